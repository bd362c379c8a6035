/*
 * Presents a ByteBuffer of 16-byte slots as a read-only list: slot 0 is skipped and element i sits
 * at byte 16*(i+1), a value long then a type long. The constructor leaves buffer unset, so it must
 * be assigned before any list method runs.
 */
package ixtedex.modeler;

import java.nio.ByteBuffer;
import java.util.AbstractList;

class LSPArrayData extends AbstractList<LSPValue> {
   private final LSPModeler mod;
   ByteBuffer buffer;


   LSPArrayData(LSPModeler mod){
      this.mod = mod;
   }

   /**
    * Matches the raw value and type words, not equals, so indexOf finds the first slot holding the
    * same pair.
    */
   private boolean isSame(LSPValue element, int pos){
      LSPData data = element.data;
      long value = buffer.getLong(16 * (pos + 1));
      long type = buffer.getLong(16 * (pos + 1) + 8);
      return (data.value == value) && (data.type == type);
   }


   @Override
   public boolean contains(Object element) {
      return indexOf(element) != -1;
   }

   @Override
   public LSPValue get(int i) {
      synchronized (mod) {
         if (i<0 || i>=size()){
            throw new IndexOutOfBoundsException();
         }
         long value = buffer.getLong(16 * (i + 1));
         long type = buffer.getLong(16 * (i + 1) + 8);
         return LSPUtils.retrieveValue(mod , new LSPData(value, type));
      }
   }

   @Override
   public int indexOf(Object element) {
      if (element == null) return -1;
      if (!(element instanceof LSPValue)) return -1;
      for (int i = 0; i < size(); ++i) {
         if (isSame((LSPValue)element, i)) return i;
      }
      return -1;
   }


   @Override
   public int lastIndexOf(Object element) {
      if (element == null) return -1;
      if (!(element instanceof LSPValue)) return -1;
      for (int i = size() - 1; i >= 0; --i) {
         if (isSame((LSPValue)element, i)) return i;
      }
      return -1;
   }

   @Override
   public boolean isEmpty() {
      return size()==0;
   }


   @Override
   public int size() {
      // A limit of 48 bytes is 3 slots, so size 2, with element 1 read at offsets 32 and 40.
      return buffer.limit() / 16 - 1;
   }

}
