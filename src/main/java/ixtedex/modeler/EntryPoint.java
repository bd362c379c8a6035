/*
 * Binds the Java modeler layer to the native library: every method except the three string helpers
 * is a static native call that passes raw native pointers as longs, byte arrays or LSPData.
 * Loading the class loads the library and installs an exception hook before any other native
 * method can run. Strings cross the boundary only as UTF-8 byte arrays, made by encodeString or
 * encodeStringNoNull and read back by decodeString; null maps to null both ways.
 */
package ixtedex.modeler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import ixtedex.LSErrorCode;
import ixtedex.LSExpression;
import ixtedex.LSModel;
import ixtedex.IxteDex;

class EntryPoint {
	
	/**
	 * Java-side writer that createNativeStreamWriterHook wraps into a native hook pointer; it
	 * receives text as raw bytes and may throw IOException.
	 */
	interface StreamWriterHook {
		void write(byte[] txt) throws IOException;
		void flush() throws IOException;
	}

	/**
	 * Java-side function that createFunctionHook wraps; it gets its arguments as a ByteBuffer plus
	 * a value count and returns an LSPData result.
	 */
	interface NativeFunctionHook {
		LSPData call(ByteBuffer arguments, int nbValues);
	}

	static {
		// The library must be loaded first, because setExceptionCallback and
		// createNativeExceptionHook on the next line are themselves native.
		System.loadLibrary("ixtedex110");
		setExceptionCallback(createNativeExceptionHook());
	}
   
   //------------ Modeler module --------------
	public static final native long createModeler();
	public static final native void deleteModeler(long modelerPtr);
	public static final native long solver(long modelerPtr);
	public static final native void setStdStream(long modelerPtr, int stream, long streamWriter);
   
	//------------ Module --------------
	public static final native LSPData createModule(long modelerPtr, byte[] name);
	public static final native LSPData loadModule(long modelerPtr, byte[] filename);
	public static final native LSPData moduleGet(long modulePtr, byte[] id);
	public static final native void moduleSet(long modulePtr, byte[] id, LSPData value);
	public static final native void moduleParseArgument(long modulePtr, byte[] argument);
	public static final native void moduleRun(long modulePtr);
	
	//-------------- Map ------------------
	public static final native LSPData createMap(long modelerPtr);
	public static final native boolean mapIsDefined(long mapPtr, LSPData key);
	public static final native LSPData mapGet(long mapPtr, LSPData key);
	public static final native void mapSet(long mapPtr, LSPData key, LSPData value);
	public static final native void mapAdd(long mapPtr, LSPData value);
	public static final native void mapClear(long mapPtr);
	public static final native long mapCount(long mapPtr);
   
	//-------------- Expr ------------------
	public static final native LSPData createExpr(long modelerPtr, int exprIndex);
	public static final native int exprIndex(long exprPtr);

	//-------------- String -----------------
	public static final native LSPData createString(long modelerPtr, byte[] data);
	public static final native byte[] getString(long stringPtr);

	//-------------- Function -----------------
	public static final native LSPData createFunction(long modelerPtr, byte[] name, long hook);
	/**
	 * nbValues counts the 16-byte slots in buffer including the first one, so LSPFunction.call
	 * with two arguments passes 3.
	 */
	public static final native LSPData functionCall(long functionPtr, ByteBuffer buffer, int nbValues);
	public static final native byte[] functionName(long functionPtr);

	//-------------- Iterator -----------------
	public static final native LSPData createIterator(long collectionPtr);
	public static final native boolean iteratorNext(long iteratorPtr, LSPData key, LSPData value);

	// --------------- Generic types ----------------
	public static final native void incRef(long typePtr);
	/**
	 * Paired with incRef; LSPFunction.asValue calls incRef before handing out a further wrapper of
	 * the same data.
	 */
	public static final native void decRef(long typePtr);
	public static final native int type(long typePtr);	
	public static final native boolean checkType(long typePtr, int type);	
	public static final native long refModeler(long typePtr);
	public static final native long refSolver(long typePtr);

	// ---------------- Exceptions ---------------
	public static final native void setExceptionCallback(long exceptionHook);
	public static final native long createNativeExceptionHook();
	
	// ---------------- Misc ---------------
	public static final native long createFunctionHook(NativeFunctionHook hook);
	public static final native long createNativeStreamWriterHook(StreamWriterHook writer);
	public static final native void deleteNativeHook(long hookPtr);
	public static final native void throwLSException(int errorcode, byte[] context, byte[] method, byte[] message, int line);
	public static final native LSExpression createExpressionObject(LSModel model, int exprId);
	public static final native IxteDex createIxteDexObject(long solverPtr);
	public static final native void detachIxteDexObject(IxteDex solver);
	
	public static final byte[] encodeStringNoNull(String txt){
		if (txt == null) return null;
		if (txt.indexOf(0) != -1){
			EntryPoint.throwLSException(LSErrorCode.Api.ordinal(), EntryPoint.encodeString("EntryPoint"), EntryPoint.encodeString("encodeStringNoNull"), EntryPoint.encodeString("String contains an unauthorized NULL character"), -1);
		}
		return txt.getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * Same UTF-8 conversion without the U+0000 check; encodeStringNoNull uses it for its own
	 * context, method and message.
	 */
	public static final byte[] encodeString(String txt){
		if (txt == null) return null;
		return txt.getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * Inverse of both encoders, with null passed through.
	 */
	public static final String decodeString(byte[] bytes){
		if (bytes==null) return null;
		return new String(bytes, StandardCharsets.UTF_8);
	}

}
