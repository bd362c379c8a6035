package ixtedex.modeler;

import java.util.List;

import ixtedex.LSExpression;

/**
 * A module is a set of named values and functions held by the modeler.
 */
public class LSPModule {
  private final LSPModeler mod;
  final LSPData data;

  LSPModule(LSPModeler mod, LSPData data) {
    this.mod = mod;
    this.data = data;
  }

  @Override
  protected void finalize() throws Throwable {
    // Goes through finalizeRef because the collector may run while a module is running.
    mod.finalizeRef(data.value);
    super.finalize();
  }

  /**
   * Parses each string as a program argument of the module.
   *
   * @param args the arguments to be parsed.
   */
  public void parseArguments(List<String> args) {
    synchronized (mod) {
      mod.checkEnv();
      // Arguments are passed one at a time in list order while holding the modeler lock.
      for (String arg : args) {
        EntryPoint.moduleParseArgument(data.value, EntryPoint.encodeStringNoNull(arg));
      }
    }
  }

  /** @see parseArguments(List<String>) */
  public void parseArguments(String... args) {
    synchronized (mod) {
      mod.checkEnv();
      for (int i = 0;i < args.length; ++i) {
        EntryPoint.moduleParseArgument(data.value, EntryPoint.encodeStringNoNull(args[i]));
      }
    }
  }

  /**
   * Runs the module.
   */
  public void run() {
    // Not run under the modeler lock; protectRun only defers reference releases until the run
    // returns.
    mod.checkEnv();
    mod.protectRun(
        () -> { EntryPoint.moduleRun(data.value); }
    );
  }

  /** 
   * Parses all arguments and runs the module.
   */
  public void run(List<String> args) {
    // Every argument is parsed before the run starts; a failing argument stops the call before
    // running.
    parseArguments(args);
    run();
  }

  /** 
   * @see run(List<String>) 
   */
  public void run(String... args) {
    parseArguments(args);
    run();
  }

  /** Gets a symbol type. */
  public LSPType getType(String key) {
    synchronized (mod) {
      mod.checkEnv();
      // The native type code indexes LSPType, so the enum order must match the native codes.
      return LSPType.values()[EntryPoint.type(retrieveData(key).type)];
    }
  }

  /** Gets the value of the symbol named 'key'. */
  public LSPValue getValue(String key) {
    synchronized (mod) {
      mod.checkEnv();
      // A new reference is taken only when the stored value is reference-counted.
      return LSPUtils.retrieveValue(mod, retrieveData(key));
    }
  }

  /** Gets an int. */
  public long getInt(String key) {
    synchronized (mod) {
      mod.checkEnv();
      return LSPUtils.retrieveInt(retrieveData(key));
    }
  }

  /** Gets a double. */
  public double getDouble(String key) {
    synchronized (mod) {
      mod.checkEnv();
      return LSPUtils.retrieveDouble(retrieveData(key));
    }
  }

  /** Gets a bool. */
  public boolean getBool(String key) {
    synchronized (mod) {
      mod.checkEnv();
      // Only the int 1 reads as true; any other int, e.g. 2, reads as false without error.
      return LSPUtils.retrieveBool(retrieveData(key));
    }
  }

  /** Gets an LSExpression. */
  public LSExpression getExpression(String key) {
    synchronized (mod) {
      mod.checkEnv();
      return LSPUtils.retrieveExpression(mod, retrieveData(key));
    }
  }

  /** Gets a string. */
  public String getString(String key) {
    synchronized (mod) {
      mod.checkEnv();
      return LSPUtils.retrieveString(retrieveData(key));
    }
  }

  /** Gets a function. */
  public LSPFunction getFunction(String key) {
    synchronized (mod) {
      mod.checkEnv();
      return LSPUtils.retrieveFunction(mod, retrieveData(key));
    }
  }

  /** Gets a map. */
  public LSPMap getMap(String key) {
    synchronized (mod) {
      mod.checkEnv();
      return LSPUtils.retrieveMap(mod, retrieveData(key));
    }
  }

  /** Gets a module. */
  public LSPModule getModule(String key) {
    synchronized (mod) {
      mod.checkEnv();
      return LSPUtils.retrieveModule(mod, retrieveData(key));
    }
  }

  /** Sets an LSPValue in the module with the given key. */
  public void setValue(String key, LSPValue value) {
    synchronized (mod) {
      mod.checkEnv();
      pushData(key, value.data);
    }
  }

  /** Sets an integer in the module with the given key. */
  public void setInt(String key, long v) {
    synchronized (mod) {
      mod.checkEnv();
      pushData(key, new LSPData(v));
    }
  }
  /** Sets a double in the module with the given key. */
  public void setDouble(String key, double v) {
    synchronized (mod) {
      mod.checkEnv();
      pushData(key, new LSPData(v));
    }
  }

  /** Sets a bool in the module with the given key. */
  public void setBool(String key, boolean v) {
    synchronized (mod) {
      mod.checkEnv();
      pushData(key, new LSPData(v));
    }
  }

  /** Sets an expression in the module with the given key. */
  public void setExpression(String key, LSExpression expr) {
    synchronized (mod) {
      mod.checkEnv();
      // The expression is wrapped in temporary native data that is released once the key is set;
      // it must belong to this modeler's solver.
      LSPUtils.protectExpressionV(mod, expr, v -> pushData(key, v));
    }
  }

  /** Sets a string in the module with the given key. */
  public void setString(String key, String str) {
    synchronized (mod) {
      mod.checkEnv();
      // The string copy is released after the set, so the module must hold its own reference to
      // keep it.
      LSPUtils.protectStringV(mod, str, v -> pushData(key, v) );
    }
  }

  /** Sets a function in the module with the given key. */
  public void setFunction(String key, LSPFunction function) {
    synchronized (mod) {
      mod.checkEnv();
      pushData(key, function.data);
    }
  }

  /** Sets a map in the module with the given key. */
  public void setMap(String key, LSPMap map) {
    synchronized (mod) {
      mod.checkEnv();
      pushData(key, map.data);
    }
  }

  /** Sets a module in the module with the given key. */
  public void setModule(String key, LSPModule module) {
    synchronized (mod) {
      mod.checkEnv();
      pushData(key, module.data);
    }
  }
  
  /** Sets nil in the module, basically unsetting the key. */
  public void setNil(String key) {
    synchronized (mod) {
      mod.checkEnv();
      pushData(key, new LSPData());
    }
  }

  /** Unsets the given key by setting it to nil. */
  public void unset(String key) {
    setNil(key);
  }

  /** Returns true if the value at key is an integer. */
  public boolean isInt(String key) {
    return getType(key) == LSPType.Int;
  }

  /** Returns true if the value at key is a double. */
  public boolean isDouble(String key) {
    return getType(key) == LSPType.Double;
  }

  /** Returns true if the value at key is an integer equal to 0 or 1. */
  public boolean isBool(String key) {
    synchronized (mod) {
      mod.checkEnv();
      // Stricter than getBool: 0 and 1 qualify, but 2 or a double 1.0 do not.
      LSPData data = retrieveData(key);
      return EntryPoint.type(data.type) == LSPType.Int.ordinal() &&
          (data.value == 0 || data.value == 1);
    }
  }

  /** Returns true if the value at key is an expression. */
  public boolean isExpression(String key) {
    return getType(key) == LSPType.Expression;
  }

  /** Returns true if the value at key is a string. */
  public boolean isString(String key) {
    return getType(key) == LSPType.String;
  }

  /** Returns true if the value at key is a function. */
  public boolean isFunction(String key) {
    return getType(key) == LSPType.Function;
  }

  /** Returns true if the value at key is a map. */
  public boolean isMap(String key) {
    return getType(key) == LSPType.Map;
  }

  /** Returns true if the value at key is a module. */
  public boolean isModule(String key) {
    return getType(key) == LSPType.Module;
  }
  
  /** Returns true if the value at key is nil. */
  public boolean isNil(String key) {
    return getType(key) == LSPType.Nil;
  }

  /** Returns the module as a general value. */
  public LSPValue asValue()
  {
    synchronized (mod) {
      mod.checkEnv();
      // The value and this module then each own one reference to the same native object.
      EntryPoint.incRef(this.data.value);
      return new LSPValue(mod, this.data);
    }
  }

  private LSPData retrieveData(String name) {
    return EntryPoint.moduleGet(data.value, EntryPoint.encodeStringNoNull(name));
  }

  private void pushData(String key, LSPData val) {
    EntryPoint.moduleSet(data.value, EntryPoint.encodeStringNoNull(key), val);
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 53 * hash + (this.data != null ? this.data.hashCode() : 0);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof LSPModule)) {
      return false;
    }
    final LSPModule other = (LSPModule) obj;
    // Two wrappers obtained separately for the same native module compare equal.
    return this.data.value == other.data.value;
  }
}
