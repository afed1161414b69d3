/*
 * Elements sit in an array that starts at 16 slots and doubles when full. head is the slot of the
 * oldest element and size the count, so position i lives at (head + i) modulo the array length.
 * Every reader (get, peek, getLast and both iterators) goes through that mapping.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.util;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A FIFO queue on a circular array that also reads any position in constant time: get(0) is the
 * oldest element (the head), get(size() - 1) the newest. Null elements are not supported.
 */
public class ArrayDequeWithGet<E> extends AbstractQueue<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object[] elements = new Object[16];
    private int head;
    private int size;

    @Override
    public boolean offer(E e) {
        // Growing copies the elements in order into the front of the new array, so head becomes 0.
        // For example, at length 16 with head 10, old slots 10..15 and then 0..9 become new slots
        // 0..15.
        if (size == elements.length) {
            Object[] grown = new Object[elements.length * 2];
            for (int i = 0; i < size; i++) {
                grown[i] = elements[(head + i) % elements.length];
            }
            elements = grown;
            head = 0;
        }
        // This is the first free slot after the newest element, wrapping around; for example, head
        // 14, size 5 and length 16 give slot 3.
        elements[(head + size) % elements.length] = e;
        size++;
        return true;
    }

    @Override
    public E poll() {
        if (size == 0) {
            return null;
        }
        E first = get(0);
        // Clearing the slot drops the array's reference to the removed element.
        elements[head] = null;
        head = (head + 1) % elements.length;
        size--;
        return first;
    }

    @Override
    public E peek() {
        return size == 0 ? null : get(0);
    }

    @Override
    public int size() {
        return size;
    }

    @SuppressWarnings("unchecked")
    public E get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        return (E) elements[(head + index) % elements.length];
    }

    public E getFirst() {
        // AbstractQueue.element() throws NoSuchElementException on an empty queue, where peek
        // gives null.
        return element();
    }

    public E getLast() {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        return get(size - 1);
    }

    public E removeFirst() {
        // AbstractQueue.remove() likewise throws on an empty queue, where poll returns null.
        return remove();
    }

    /**
     * Oldest first.
     */
    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < size;
            }

            @Override
            public E next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return get(next++);
            }
        };
    }

    /**
     * Newest first.
     */
    public Iterator<E> descendingIterator() {
        return new Iterator<E>() {
            // On an empty queue this starts at -1, so hasNext is false at once.
            private int next = size - 1;

            @Override
            public boolean hasNext() {
                return next >= 0;
            }

            @Override
            public E next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return get(next--);
            }
        };
    }
}
