/*
 * Extends ArrayList so that each change to its contents calls onAdded or onRemoved for the
 * affected elements, letting subclasses keep other state in step with the list. Single-element
 * adds and removes call the callback after the list has changed, while clear calls onRemoved
 * before emptying the list. The iterators handed out refuse remove, but the list iterator's set
 * and add still report through the callbacks.
 */
package com.dalrovia.droidcontrol.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * List that reports additions and removal of elements.
 * @param <E> Type of elements.
 */
public abstract class ObservableList<E>
      extends ArrayList<E> {

   @Override
   public boolean add(E object) {
      // The callback runs after the element is stored, so onAdded already sees it in the list.
      super.add(object);
      onAdded(object);
      return true;
   }

   @Override
   public void add(int index, E object) {
      super.add(index, object);
      onAdded(object);
   }

   @Override
   public boolean addAll(Collection<? extends E> arg0) {
      boolean result = super.addAll(arg0);
      // Each element of the argument is reported, including each copy of a duplicate; an empty
      // argument reports nothing.
      onAddedAll(arg0);
      return result;
   }

   @Override
   public boolean addAll(int arg0, Collection<? extends E> arg1) {
      boolean result = super.addAll(arg0, arg1);
      onAddedAll(arg1);
      return result;
   }

   @Override
   public E remove(int index) {
      E result = super.remove(index);
      onRemoved(result);
      return result;
   }

   @Override
   public boolean remove(Object object) {
      boolean result = super.remove(object);
      // Nothing is reported when the object was not in the list, and the argument is what gets
      // passed to onRemoved, not the stored element.
      if (result)
         onRemoved(object);
      return result;
   }

   @Override
   public boolean removeAll(Collection<?> arg0) {
      boolean result = false;

      // super.iterator is used because this class's own iterator throws on remove. Each matching
      // element gets its own callback; for example, removing [a] from [a, b, a] calls onRemoved
      // twice.
      Iterator<E> it = super.iterator();
      while (it.hasNext()) {
         E e = it.next();
         if (arg0.contains(e)) {
            it.remove();
            onRemoved(e);
            result = true;
         }
      }

      return result;
   }

   @Override
   public boolean retainAll(Collection<?> arg0) {
      boolean result = false;

      // Same as removeAll with the test inverted: elements missing from the argument are removed
      // and reported.
      Iterator<E> it = super.iterator();
      while (it.hasNext()) {
         E e = it.next();
         if (!arg0.contains(e)) {
            it.remove();
            onRemoved(e);
            result = true;
         }
      }

      return result;
   }

   @Override
   public E set(int index, E object) {
      E result = super.set(index, object);
      // The replaced element is reported as removed before the new one is reported as added;
      // setting an element to itself still fires both callbacks.
      onRemoved(result);
      onAdded(object);
      return result;
   }

   @Override
   public void clear() {
      // The callbacks run while the elements are still in the list, and only then is it emptied.
      // This loop uses the overriding iterator, which is fine here because it only reads.
      for (E e : this)
         onRemoved(e);
      super.clear();
   }

   private void onAddedAll(Collection<? extends E> items) {
      for (E e : items)
         onAdded(e);
   }

   /**
    * Callback for elements added to the array.
    */
   protected abstract void onAdded(E item);

   /**
    * Callback for elements removed from the array.
    */
   protected abstract void onRemoved(Object item);

   @Override
   public Iterator<E> iterator() {
      final Iterator<E> it = super.iterator();

      // Blocking remove here means no element can leave the list through an iterator without
      // onRemoved being called.
      return new Iterator<E>() {

         @Override
         public boolean hasNext() {
            return it.hasNext();
         }

         @Override
         public E next() {
            return it.next();
         }

         @Override
         public void remove() {
            throw new UnsupportedOperationException();
         }
      };
   }

   @Override
   public ListIterator<E> listIterator() {
      ListIterator<E> it = super.listIterator();
      return new ObservableListIterator(it);
   }

   @Override
   public ListIterator<E> listIterator(int index) {
      ListIterator<E> it = super.listIterator(index);
      return new ObservableListIterator(it);
   }

   /**
    * ListIterator that does not support removal of elements.
    */
   private class ObservableListIterator
         implements ListIterator<E> {

      private final ListIterator<E> delegate;
      private E lastReturned;

      ObservableListIterator(ListIterator<E> delegate) {
         this.delegate = delegate;
      }

      @Override
      public boolean hasNext() {
         return delegate.hasNext();
      }

      @Override
      public E next() {
         // lastReturned keeps the element that a later set will replace, so that set can report
         // that element as removed.
         return lastReturned = delegate.next();
      }

      @Override
      public boolean hasPrevious() {
         return delegate.hasPrevious();
      }

      @Override
      public E previous() {
         return lastReturned = delegate.previous();
      }

      @Override
      public int nextIndex() {
         return delegate.nextIndex();
      }

      @Override
      public int previousIndex() {
         return delegate.previousIndex();
      }

      @Override
      public void remove() {
         throw new UnsupportedOperationException();
      }

      @Override
      public void set(E object) {
         // If next or previous has not been called yet, delegate.set throws before any callback
         // runs.
         delegate.set(object);
         onRemoved(lastReturned);
         lastReturned = object;
         onAdded(object);
      }

      @Override
      public void add(E object) {
         delegate.add(object);
         onAdded(object);
      }
   }
}
