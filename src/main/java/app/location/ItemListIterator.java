/*
 * Bidirectional cursor over a zzbs list. position is the index the next call to next() will read,
 * and it stays between 0 and the size captured at construction. hasNext, hasPrevious and both
 * index methods are derived from position alone.
 */
package app.location;

import com.google.android.gms.internal.location.zzbm;
import com.google.android.gms.internal.location.zzbs;
import com.google.android.gms.internal.location.zzbv;

import java.util.NoSuchElementException;

public final class ItemListIterator extends zzbv {

 /**
  * Size of the underlying collection.
  */
 public final int size;

 /**
  * Cursor, or index of the next element in the list.
  */
 public int position;

 /**
  * Underlying collection.
  */
 public final zzbs list;

 public ItemListIterator(zzbs immutablelist, int i) {
  int i1 = immutablelist.size();
  // Start positions 0 through size inclusive are accepted; starting at size puts the cursor at the
  // end, so size 3 with i 3 allows only previous().
  if (i >= 0 && i <= i1) {
   this.size = i1;
   this.position = i;
   this.list = immutablelist;
  } else {
   throw new IndexOutOfBoundsException(zzbm.c(i, i1, "index"));
  }
 }

 @Override
 public final boolean hasNext() {
  return this.position < this.size;
 }

 @Override
 public final boolean hasPrevious() {
  return this.position > 0;
 }

 @Override
 public final int nextIndex() {
  return this.position;
 }

 @Override
 public final int previousIndex() {
  return this.position - 1;
 }

 @Override
 public final Object next() {
  if (hasNext()) {
   zzbs zzbs2 = list;
   // next() reads and then advances, while previous() steps back and then reads, so alternating
   // the two returns the same element twice.
   int i = position++;
   return zzbs2.get(i);
  } else {
   throw new NoSuchElementException();
  }
 }

 @Override
 public final Object previous() {
  if (hasPrevious()) {
   zzbs zzbs2 = list;
   int i = --position;
   return zzbs2.get(i);
  } else {
   throw new NoSuchElementException();
  }
 }
}
