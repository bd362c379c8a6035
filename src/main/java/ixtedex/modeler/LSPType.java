package ixtedex.modeler;

/**
 * Types of modeler values. The ordinals are the codes of the native side.
 */
public enum LSPType {
  Nil,
  Int,
  Double,
  Module,
  Map,
  Function,
  Expression,
  String
}
