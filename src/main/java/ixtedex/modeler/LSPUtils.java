/*
 * Helpers that move values between native LSPData and Java wrappers, and keep reference-counted
 * native values alive while native code uses them. The protect variants raise the count before
 * running a lambda and lower it in a finally block, so the pin is dropped even if the lambda
 * throws. The retrieve variants check the type tag and then wrap the data; most of them add a
 * reference that the wrapper owns.
 */
package ixtedex.modeler;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import ixtedex.LSExpression;

final class LSPUtils {
  // data whose type has both low bits set holds a reference-counted value
  static LSPData autoIncRef(LSPData data) {
    if ((data.type & 3L) == 3L)
      EntryPoint.incRef(data.value);
    return data;
  }

  static LSPData autoDecRef(LSPData data) {
    if ((data.type & 3L) == 3L)
      EntryPoint.decRef(data.value);
    return data;
  }

  /**
   * Pins only data whose tag marks it as reference-counted: a type of 7 has both low bits set and
   * is pinned, while a type of 5 is left untouched.
   */
  static void autoProtect(LSPData data, Runnable lambda) {
    try {
      autoIncRef(data);
      lambda.run();
    }
    finally {
      autoDecRef(data);
    }
  }

  /**
   * Unlike autoProtect, the reference is always raised, so the data must be reference-counted.
   */
  static void protect(LSPData data, Runnable lambda) {
    try {
      EntryPoint.incRef(data.value);
      lambda.run();
    }
    finally {
      EntryPoint.decRef(data.value);
    }
  }

  static <T> T autoProtect(LSPData data, Supplier<T> lambda) {
    try {
      autoIncRef(data);
      return lambda.get();
    }
    finally {
      autoDecRef(data);
    }
  }

  static <T> T protect(LSPData data, Supplier<T> lambda) {
    try {
      EntryPoint.incRef(data.value);
      return lambda.get();
    }
    finally {
      EntryPoint.decRef(data.value);
    }
  }

  static void protectExpressionV(LSPModeler modeler,
                                 LSExpression expression,
                                 Consumer<LSPData> lambda) {
    // Checked first so that an expression index from another model never reaches createExpr.
    modeler.checkSameModel(expression);
    LSPData data = EntryPoint.createExpr(modeler.modelerPtr, expression.getIndex());
    try {
      EntryPoint.incRef(data.value);
      lambda.accept(data);
    }
    finally {
      EntryPoint.decRef(data.value);
    }
  }

  static void protectStringV(LSPModeler modeler,
          String string,
          Consumer<LSPData> lambda) {
    // The new string value is pinned only while the lambda runs; a consumer such as moduleSet must
    // take its own reference to keep it.
    LSPData data = EntryPoint.createString(modeler.modelerPtr, EntryPoint.encodeString(string));
    try {
      EntryPoint.incRef(data.value);
      lambda.accept(data);
    }
    finally {
      EntryPoint.decRef(data.value);
    }
  }

  static <T> T protectExpression(LSPModeler modeler, 
          LSExpression expression, 
          Function<LSPData, T> lambda) {
    modeler.checkSameModel(expression);
    LSPData data = EntryPoint.createExpr(modeler.modelerPtr, expression.getIndex());
    try {
      EntryPoint.incRef(data.value);
      return lambda.apply(data);
    }
    finally {
      EntryPoint.decRef(data.value);
    }
  }

 static <T> T protectString(LSPModeler modeler,
          String string, 
          Function<LSPData, T> lambda) {
    LSPData data = EntryPoint.createString(modeler.modelerPtr, EntryPoint.encodeString(string));
    try {
      EntryPoint.incRef(data.value);
      return lambda.apply(data);
    }
    finally {
      EntryPoint.decRef(data.value);
    }
  }

  /**
   * Raises the count only for reference-counted tags, matching LSPModeler.autoFinalizeRef, which
   * releases only the same tags.
   */
  static LSPValue retrieveValue(LSPModeler modeler, LSPData data) {
    autoIncRef(data);
    return new LSPValue(modeler, data);
  }

  static LSExpression retrieveExpression(LSPModeler modeler, LSPData data) {
    EntryPoint.checkType(data.type, LSPType.Expression.ordinal());
    // No reference is taken, because the result is looked up again by index in the solver's model.
    int exprIndex = EntryPoint.exprIndex(data.value);
    return EntryPoint.createExpressionObject(modeler.getSolver().getModel(), exprIndex);
  }

  static LSPFunction retrieveFunction(LSPModeler modeler, LSPData data) {
    EntryPoint.checkType(data.type, LSPType.Function.ordinal());
    EntryPoint.incRef(data.value);
    return new LSPFunction(modeler, data);
  }

  static LSPMap retrieveMap(LSPModeler modeler, LSPData data) {
    EntryPoint.checkType(data.type, LSPType.Map.ordinal());
    EntryPoint.incRef(data.value);
    return new LSPMap(modeler, data);
  }

  static LSPModule retrieveModule(LSPModeler modeler, LSPData data) {
    EntryPoint.checkType(data.type, LSPType.Module.ordinal());
    // The new module owns this reference, which its finalizer hands back through
    // LSPModeler.finalizeRef.
    EntryPoint.incRef(data.value);
    return new LSPModule(modeler, data);
  }
  
  static boolean retrieveBool(LSPData data) {
    EntryPoint.checkType(data.type, LSPType.Int.ordinal());
    // Any Int other than 1 reads as false, so 2 gives false, while LSPModule.isBool accepts only 0
    // or 1.
    return data.value == 1;
  }
  
  static long retrieveInt(LSPData data) {
    EntryPoint.checkType(data.type, LSPType.Int.ordinal());
    return data.value;
  }
  
  static double retrieveDouble(LSPData data) {
    EntryPoint.checkType(data.type, LSPType.Double.ordinal());
    // A double travels as its raw IEEE 754 bits in the long field.
    return Double.longBitsToDouble(data.value);
  }
  
  static String retrieveString(LSPData data) {
    EntryPoint.checkType(data.type, LSPType.String.ordinal());
    return EntryPoint.decodeString(EntryPoint.getString(data.value));
  }
}
