package ixtedex.modeler;

/**
 * A modeler value as the native side sees it: a value word and a type word.
 */
class LSPData {
  long value;
  long type;

  /** Nil. */
  LSPData() {
  }

  LSPData(long value, long type) {
    this.value = value;
    this.type = type;
  }

  /** An int. */
  LSPData(long value) {
    this(value, LSPType.Int.ordinal());
  }

  /** A double, kept as its raw IEEE 754 bits. */
  LSPData(double value) {
    this(Double.doubleToRawLongBits(value), LSPType.Double.ordinal());
  }

  /** A bool, which is the int 0 or 1. */
  LSPData(boolean value) {
    this(value ? 1 : 0);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(value);
  }
}
