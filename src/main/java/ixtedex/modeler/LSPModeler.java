package ixtedex.modeler;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import ixtedex.LSErrorCode;
import ixtedex.LSExpression;
import ixtedex.IxteDex;

/**
 * A Modeler is the entry point of a modeling program.<br>
 *
 * <p>
 * This class manages the life cycle of a Modeler object.<br>
 * <p>
 * Its main use is to load module files and to execute their code.
 */
public class LSPModeler implements AutoCloseable {
  /**
   * Held for the modeler's whole life and detached from the native side in delete().
   */
  private final IxteDex solver;
  /**
   * Native hook handles created for streams and functions; they are freed only in delete().
   */
  private final List<Long> hooks = new ArrayList<>();
  /**
   * Reference releases requested while a run is in progress, applied once native code is no longer
   * running.
   */
  private final List<Long> pendingDecRefs = new ArrayList<>();
  /**
   * Number of runs, on any thread, whose native module code runs under protectRun and is not
   * paused in unprotectRun; guarded by the lock on this.
   */
  private int running;

  private PrintStream stdOut;
  private PrintStream stdErr;

  /**
   * Native handle of the modeler, 0 once the modeler is deleted.
   */
  long modelerPtr;

  /**
   * Every public entry point calls this first, so nothing reaches native code with a zero handle
   * after delete().
   */
  void checkEnv() {
    if (modelerPtr == 0)
      EntryPoint.throwLSException(LSErrorCode.Api.ordinal(), EntryPoint.encodeString("LSPModeler"),
          EntryPoint.encodeString("checkEnv"),
          EntryPoint.encodeString("Cannot call this method on a deleted environment"), -1);
  }

  void checkSameModel(LSExpression expr) {
    if (expr != null && !solver.getModel().equals(expr.getModel())) {
      EntryPoint.throwLSException(LSErrorCode.Api.ordinal(), EntryPoint.encodeString("LSModel"),
          EntryPoint.encodeString("checkSameModel"),
          EntryPoint.encodeString("The given element does not belong to the same IxteDex instance"), -1);
    }
  }

  /**
   * Only data whose type has both low bits set carries a reference count, e.g. type 3 or 7 is
   * released, type 1 or 2 is ignored.
   */
  void autoFinalizeRef(LSPData data) {
    if ((data.type & 3L) != 3L)
      return;

    finalizeRef(data.value);
  }

  /**
   * Called from finalizers, which may run on another thread while a module is running; the release
   * is then queued instead of applied.
   */
  void finalizeRef(long value) {
    synchronized (this) {
      if (running > 0) {
        // queue the unref for later
        pendingDecRefs.add(value);
      }
      else {
        EntryPoint.decRef(value);
      }
    }
  }
  
  <T> T protectRun(Supplier<T> lambda) {
    // count this run to support nested and concurrent runs
    synchronized (this) {
      this.running++;
    }

    try {
      return lambda.get();
    }
    finally {
      synchronized (this) {
        this.running--;
        // The queue is drained only when no other run is left.
        if (this.running == 0)
          cleanPendingDecRefs();
      }
    }
  }
  
  void protectRun(Runnable lambda) {
    // count this run to support nested and concurrent runs
    synchronized (this) {
      this.running++;
    }

    try {
      lambda.run();
    }
    finally {
      synchronized (this) {
        this.running--;
        if (this.running == 0)
          cleanPendingDecRefs();
      }
    }
  }

  <T> T unprotectRun(Supplier<T> lambda) {
    // the run that called back is paused until the lambda returns
    synchronized (this) {
      this.running--;
      if (this.running == 0)
        cleanPendingDecRefs();
    }

    try {
      return lambda.get();
    }
    finally {
      synchronized (this) {
        this.running++;
      }
    }
  }

  /**
   * Callers must hold the lock on this; the list is not thread-safe.
   */
  private void cleanPendingDecRefs() {
    for (Long ref : pendingDecRefs) {
      EntryPoint.decRef(ref);
    }
    pendingDecRefs.clear();
  }

  public LSPModeler() {
    // The handle must be set before setStdOut and setStdErr, which call checkEnv and register
    // native stream hooks.
    this.modelerPtr = EntryPoint.createModeler();
    solver = EntryPoint.createIxteDexObject(EntryPoint.solver(modelerPtr));
    // By default native output is forwarded to the JVM's standard streams.
    setStdOut(System.out);
    setStdErr(System.err);
  }

  /**
   * Deletes the native Modeler object and its hooks.
   */
  public void delete() {
    synchronized (this) {
      if (this.modelerPtr == 0)
        return;

      if (solver != null)
        EntryPoint.detachIxteDexObject(solver);

      final long ptr = this.modelerPtr;
      // Zeroed before the native delete so that any later checkEnv fails rather than using a freed
      // handle.
      this.modelerPtr = 0;
      EntryPoint.deleteModeler(ptr);

      if (hooks != null) {
        // Hooks are freed only after the modeler that may call them is gone.
        for (long hook : hooks) {
          EntryPoint.deleteNativeHook(hook);
        }
        hooks.clear();
      }
    }
  }

  /** @see delete */
  @Override
  public void close() {
    delete();
  }

  /**
   * Loads a module file and returns it as a LSPModule object.
   *
   * @param path the file to be loaded.
   * @return a LSPModule object representing the loaded module.
   */
  public LSPModule loadModule(String path) {
    synchronized (this) {
      checkEnv();

      LSPData retval = EntryPoint.loadModule(modelerPtr, EntryPoint.encodeStringNoNull(path));
      // The returned module owns this reference; its finalizer gives it back through finalizeRef.
      EntryPoint.incRef(retval.value);
      return new LSPModule(this, retval);
    }
  }

  /**
   * Creates a new module with the given name.
   *
   * @param name the name of the module.
   * @return a LSPModule object representing the created module.
   */
  public LSPModule createModule(String name) {
    synchronized (this) {
      checkEnv();

      LSPData retval = EntryPoint.createModule(modelerPtr, EntryPoint.encodeStringNoNull(name));
      EntryPoint.incRef(retval.value);
      return new LSPModule(this, retval);
    }
  }

  /**
   * Deletes the Modeler when the object is garbage collected.
   */
  @Override
  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }

  public IxteDex getSolver()
  {
    checkEnv();
    return solver;
  }

  /**
   * Creates a function object backed by Java code.
   *
   * @param name the name of the function, may be null.
   * @param functor the code to be executed.
   * @return an LSPFunction object.
   */
  public LSPFunction createFunction(String name, LSPFunctor functor)
  {
    checkEnv();

    // Checked before the native hook is created, so a null functor registers nothing.
    Objects.requireNonNull(functor);

    LSPModeler modeler = this;

    long hookPtr = EntryPoint.createFunctionHook(new EntryPoint.NativeFunctionHook() {
      @Override
      public LSPData call(ByteBuffer buffer, int nbValues) {
        // argument holder of this call alone, since calls of the function may overlap
        LSPArrayData arguments = new LSPArrayData(modeler);
        arguments.buffer = buffer;
        // Each value takes 16 bytes, e.g. 3 values limit the view to 48 bytes; clear resets
        // position and limit first.
        arguments.buffer.clear();
        arguments.buffer.order(ByteOrder.nativeOrder());
        arguments.buffer.limit(nbValues * 16);

        // release pending references before calling user code
        return unprotectRun(
            () -> {
              return functor.call(modeler, arguments).data;
            }
        );
      }
    });

    synchronized (this) {
      LSPData retval = EntryPoint.createFunction(modelerPtr, EntryPoint.encodeStringNoNull(name), hookPtr);
      EntryPoint.incRef(retval.value);
      // Recorded so delete() can free the hook; the hook lives as long as the modeler, not the
      // returned function.
      hooks.add(hookPtr);
      return new LSPFunction(this, retval);
    }
  }
  
  /**
   * Creates an anonymous function object.
   *
   * @see createFunction
   */
  public LSPFunction createFunction(LSPFunctor functor)
  {
    return createFunction(null, functor);
  }

  /**
   * Creates an empty map.
   */
  public LSPMap createMap() {
    synchronized (this) {
      checkEnv();

      LSPData data = EntryPoint.createMap(modelerPtr);
      EntryPoint.incRef(data.value);
      return new LSPMap(this, data);
    }
  }

  /** Creates a map with unnamed values from a list. */
  public <E> LSPMap createMap(List<E> source) {
    LSPMap retval = createMap();
    if (source.isEmpty())
      return retval;

    for (Object arg: source) {
      // Byte, Short, Integer and Long are all stored as 64-bit ints; Float is widened to double.
      if (arg instanceof Byte) {
        retval.addInt((Byte)arg);
      }
      else if (arg instanceof Short) {
        retval.addInt((Short)arg);
      }
      else if (arg instanceof Integer) {
        retval.addInt((Integer)arg);
      }
      else if (arg instanceof Long) {
        retval.addInt((Long)arg);
      }
      else if (arg instanceof Float) {
        retval.addDouble((Float)arg);
      }
      else if (arg instanceof Double) {
        retval.addDouble((Double)arg);
      }
      else if (arg instanceof Boolean) {
        retval.addBool((Boolean)arg);
      }
      else if (arg instanceof String) {
        retval.addString((String)arg);
      }
      else if (arg instanceof LSPFunction) {
        retval.addFunction((LSPFunction)arg);
      }
      else if (arg instanceof LSPModule) {
        retval.addModule((LSPModule)arg);
      }
      else if (arg instanceof LSPMap) {
        retval.addMap((LSPMap)arg);
      }
      else if (arg instanceof LSPValue) {
        retval.addValue((LSPValue)arg);
      }
      else {
        EntryPoint.throwLSException(
            LSErrorCode.Api.ordinal(),
            EntryPoint.encodeString("LSPModeler"),
            EntryPoint.encodeString("createMap"),
            EntryPoint.encodeString("Cannot fill map because the input list contains an unsupported type."),
            -1
        );
      }
    }

    return retval;
  }

  /**
   * Creates a nil LSPValue object.
   */
  public LSPValue createNil()
  {
    // Nil, int, double and bool values are built on the Java side and take no native reference.
    checkEnv();

    LSPData data = new LSPData();
    return new LSPValue(this, data);
  }

  /**
   * Creates a LSPValue object holding an integer value.
   *
   * @param v a 64 bits integer.
   * @return a LSPValue object.
   */
  public LSPValue createInt(long v)
  {
    checkEnv();

    LSPData data = new LSPData(v);
    return new LSPValue(this, data);
  }

  /**
   * Creates a LSPValue object holding a double value.
   *
   * @param v a double value.
   * @return a LSPValue object.
   */
  public LSPValue createDouble(double v)
  {
    checkEnv();

    LSPData data = new LSPData(v);
    return new LSPValue(this, data);
  }

  /**
   * Creates a LSPValue object holding a boolean value.
   *
   * @param v a boolean value.
   * @return a LSPValue object.
   */
  public LSPValue createBool(boolean v)
  {
    checkEnv();

    LSPData data = new LSPData(v);
    return new LSPValue(this, data);
  }

  /**
   * Creates a LSPValue object holding a string.
   *
   * @param name the string value.
   * @return a LSPValue object.
   */
  public LSPValue createString(String name)
  {
    synchronized (this) {
      checkEnv();

      LSPData data = EntryPoint.createString(modelerPtr, EntryPoint.encodeString(name));
      // Native strings are reference-counted, so the returned value owns one reference.
      EntryPoint.incRef(data.value);
      return new LSPValue(this, data);
    }
  }

  /**
   * Returns the stream currently used as standard output.
   *
   * @return the standard output stream in use.
   */
  public PrintStream getStdOut()
  {
    checkEnv();
    return stdOut;
  }

  /**
   * Sets the stream used as standard output.
   *
   * @param hook the stream to be used. If null, there will be no outputs.
   */
  public void setStdOut(PrintStream hook)
  {
    checkEnv();
    // Stream type 1 is standard output and 2 is standard error. Each call registers a new hook;
    // earlier ones stay in hooks until delete().
    setStream(1, hook);
    this.stdOut = hook;
  }

  /**
   * Returns the stream currently used as standard error.
   *
   * @return the standard error stream in use.
   */
  public PrintStream getStdErr() {
    checkEnv();
    return stdErr;
  }

  /**
   * Sets the stream used as standard error.
   *
   * @param hook the stream to be used. If null, there will be no error outputs.
   */
  public void setStdErr(PrintStream hook) {
    checkEnv();
    setStream(2, hook);
    this.stdErr = hook;
  }

  private void setStream(int type, final PrintStream stream) {
    synchronized (this) {
      long ptr = EntryPoint.createNativeStreamWriterHook(
          new EntryPoint.StreamWriterHook() {
        @Override
        public void write(byte[] string) {
          // A null stream silently drops output and flushes.
          if (stream == null)
            return;
          stream.print(EntryPoint.decodeString(string));
        }

        @Override
        public void flush() {
          if (stream == null)
            return;
          stream.flush();
        }
      }
      );
      hooks.add(ptr);
      EntryPoint.setStdStream(this.modelerPtr, type, ptr);
    }
  }

  @Override
  public int hashCode() {
    int hash = 3;
    // Based on the native handle, so the hash changes after delete() and all deleted modelers
    // compare equal.
    hash = 89 * hash + (int) (this.modelerPtr ^ (this.modelerPtr >>> 32));
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof LSPModeler)) {
      return false;
    }
    LSPModeler other = (LSPModeler) obj;
    return other.modelerPtr == this.modelerPtr;
  }
}
