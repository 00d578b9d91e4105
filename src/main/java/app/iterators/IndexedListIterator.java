/*
 * Walks a zzp list both ways with one cursor, position, that sits between elements: next reads at
 * the cursor and then moves it forward, and previous moves it back and then reads. The size is
 * read once in the constructor, so hasNext and hasPrevious test against that stored value and not
 * the live list.
 */
package app.iterators;

import com.google.android.gms.internal.play_billing.zzj;
import com.google.android.gms.internal.play_billing.zzp;
import com.google.android.gms.internal.play_billing.zzs;

import java.util.NoSuchElementException;

public final class IndexedListIterator extends zzs {

   // the size of the iteration
   public final int size;
   // the current iteration position
   public int position;
   // the iterated list
   public final zzp list;


   public IndexedListIterator(zzp list,int index) {
      super();

      int size = list.size();
      // The index may equal the size, which puts the cursor after the last element; for size 3,
      // the values 0 to 3 are accepted.
      if ((index >= 0) && (index <= size)) {
         this.size = size;
         this.position = index;
         this.list = list;
      } else {
         throw new IndexOutOfBoundsException(zzj.c(index, size, "index"));
      }
   }

   @Override
   public boolean hasNext() {
      return position < size;
   }

   @Override
   public boolean hasPrevious() {
      return position > 0;
   }

   @Override
   public Object next() {
      if (!hasNext()) {
         throw new NoSuchElementException();
      }

      // Post-increment: at position 2 this returns element 2 and leaves position at 3.
      return list.get(position++);
   }

   @Override
   public int nextIndex() {
      return position;
   }

   @Override
   public Object previous() {
      if (!hasPrevious()) {
         throw new NoSuchElementException();
      }

      return list.get(--position);
   }

   @Override
   public int previousIndex() {
      return position - 1;
   }
}
