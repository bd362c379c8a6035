/*
 * Declares the solver's native entry points as static methods and loads the native library when
 * the class is first initialized. Native calls return handles that callers pass back into later
 * calls. The two hook interfaces let native code run Java code once the create...Hook methods have
 * wrapped them in handles, which deleteNativeHook releases. The two string helpers convert between
 * Java strings and the byte arrays these methods take and return.
 */
package ixtedex;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Static native bindings of the solver. All native objects are passed as long pointers, and
 * strings as UTF-8 byte arrays.
 */
class EntryPoint {

	/**
	 * Invoked from native code through a handle made by createNativeCallbackHook; it takes no
	 * arguments, so any context must be captured by the implementation.
	 */
	interface NativeCallbackHook {
		void call();
	}

	/**
	 * Receives raw bytes from native code; LSParam decodes them with decodeString before printing.
	 */
	interface StreamWriterHook {
		void write(byte[] txt);
	}

	static {
		// Runs once at class initialization, before any native method declared here can be bound.
		System.loadLibrary("ixtedex110");
	}

	//------------ Solver --------------
	static final native long createSolver();
	static final native void deleteSolver(long solverPtr);
	static final native int state(long solverPtr);
	static final native void solve(long solverPtr);
	static final native void stop(long solverPtr);
	static final native void computeIIS(long solverPtr);
	static final native long addPhase(long solverPtr);
	static final native long phase(long solverPtr, int index);
	static final native int nbPhases(long solverPtr);
	static final native long bestSolution(long solverPtr);
	/**
	 * Returns bytes rather than a String; decode them with decodeString.
	 */
	static final native byte[] toString(long solverPtr);
	static final native void saveEnvironment(long solverPtr, byte[] filename);
	static final native void loadEnvironment(long solverPtr, byte[] filename);
	static final native void setLogWriter(long solverPtr, long streamWriter);
	static final native void checkExprType(long solverPtr, int exprId, int typeMask);

	//------------ Callbacks --------------
	static final native void addCallback(long solverPtr, int type, long hook);
	static final native void removeCallback(long solverPtr, int type, long hook);

	//------------ Solution --------------
	static final native void solutionSetIntValue(long solutionPtr, int exprId, long value);
	static final native void solutionSetDoubleValue(long solutionPtr, int exprId, double value);
	static final native long solutionIntValue(long solutionPtr, int exprId);
	static final native double solutionDoubleValue(long solutionPtr, int exprId);
	static final native ByteBuffer solutionBufferValue(long solutionPtr, int exprId);
	static final native boolean solutionIsViolated(long solutionPtr, int exprId);
	static final native boolean solutionIsUndefined(long solutionPtr, int exprId);
	static final native int solutionStatus(long solutionPtr);
	static final native long solutionIntObjectiveBound(long solutionPtr, int index);
	static final native double solutionDoubleObjectiveBound(long solutionPtr, int index);
	static final native void solutionClear(long solutionPtr);

	// ---------------- Hooks ---------------
	static final native long createNativeCallbackHook(NativeCallbackHook hook);
	/**
	 * The returned handle is what setLogWriter takes; LSParam also adds it to the environment's
	 * hooks list.
	 */
	static final native long createNativeStreamWriterHook(StreamWriterHook writer);
	static final native void deleteNativeHook(long hookPtr);

	/**
	 * A null string maps to null. A string containing a NUL character raises an Api error.
	 */
	static final byte[] encodeStringNoNull(String txt) {
		// Null passes through unchanged, so optional string arguments need no separate check.
		if (txt == null) return null;
		// indexOf(0) looks for the character U+0000, so a string such as 'a', NUL, 'b' is
		// rejected, with -1 as the error's line.
		if (txt.indexOf(0) != -1) {
			throw new LSException(LSErrorCode.Api.ordinal(), "EntryPoint", "encodeStringNoNull",
					"String contains an unauthorized NULL character", -1);
		}
		// Non-ASCII characters take several bytes: "hé" encodes to 3 bytes.
		return txt.getBytes(StandardCharsets.UTF_8);
	}

	static final String decodeString(byte[] bytes) {
		// Mirrors encodeStringNoNull: a null array gives null.
		if (bytes == null) return null;
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
