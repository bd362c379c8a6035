package ixtedex.modeler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A function defined in an external module.
 * @see LSPModule
 */
public class LSPFunction {
   private final LSPModeler mod;
   final LSPData data;
   private ByteBuffer argsBuffer;

   LSPFunction(LSPModeler mod, LSPData data){
      this.mod = mod;
      this.data = data;

      // Starts with room for 16 slots, which is 256 bytes.
      allocateBuffer(16);
   }

   /**
    * A new buffer is allocated only when count slots no longer fit, or while a call holds the
    * old one; otherwise the old one is reused and clear() resets its position. It is direct and
    * in native byte order so native code can read the longs in place.
    */
   private void allocateBuffer(int count){
      if (argsBuffer == null || 16 * count > argsBuffer.capacity()) {
         argsBuffer = ByteBuffer.allocateDirect(16 * count);
         argsBuffer.order(ByteOrder.nativeOrder());
      }
      else {
         argsBuffer.clear();
      }
   }

   @Override
   protected void finalize() throws Throwable {
      // Gives this wrapper's native reference back through the modeler.
      mod.finalizeRef(data.value);
      super.finalize();
   }

   /**
    * Gets the name of the function as declared in the external module.
    * @return name of the function as declared in the external module.
    */
   public String getDeclaredName(){
      synchronized (mod) {
         mod.checkEnv();
         return EntryPoint.decodeString(EntryPoint.functionName(data.value));
      }
   }

   /**
    * Calls this function with no arguments.
    * @return LSPValue
    */
   public LSPValue call(){
      return call(Collections.emptyList());
   }

   /**
    * Calls this function with the given arguments array as parameters.
    * @param args array of arguments
    * @return LSPValue
    */
   public LSPValue call(LSPValue... args){
      return call(Arrays.asList(args));
   }

   /**
    * Calls this function with the given list of arguments as parameters.
    * @param args list of arguments
    * @return LSPValue
    */
   public LSPValue call(List<LSPValue> args){
      final ByteBuffer buffer;
      synchronized (mod) {
         mod.checkEnv();

         // One extra slot, because slot 0 is written as two zero longs and the arguments start at
         // slot 1. The count passed to functionCall includes that slot.
         allocateBuffer(args.size()+1);
         argsBuffer.putLong(0);
         argsBuffer.putLong(0);
         //Put the list of data into the arguments buffer.
         for(LSPValue arg: args) {
            argsBuffer.putLong(arg.data.value);
            argsBuffer.putLong(arg.data.type);
         }
         // This call keeps the buffer until it returns; a call made meanwhile, from another thread
         // or from the function itself, allocates its own.
         buffer = argsBuffer;
         argsBuffer = null;
      }
      try {
         return mod.protectRun(() -> {
            LSPData response = EntryPoint.functionCall(data.value, buffer, args.size() + 1);
            return LSPUtils.retrieveValue(mod, response);
         });
      }
      finally {
         synchronized (mod) {
            argsBuffer = buffer;
         }
      }
   }

   /**
    * Returns function as Modeler value.
    * @return Function as Modeler value
    */
   public LSPValue asValue(){
      synchronized (mod) {
         mod.checkEnv();
         // The returned LSPValue gets its own reference, separate from the one this function
         // object holds.
         EntryPoint.incRef(data.value);
         return new LSPValue(mod, data);
      }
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
      if (!(obj instanceof LSPFunction)) {
         return false;
      }
      // Two functions are equal when they wrap the same native function pointer.
      return this.data.value == ((LSPFunction) obj).data.value;
   }

}
