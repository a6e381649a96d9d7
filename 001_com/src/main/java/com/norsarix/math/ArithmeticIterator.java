package com.norsarix.math;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Filters a collection based on an arithmetic sequence.
 * <P>
 * Arithmetic sequences have a start, limit and increment.  A start and limit
 * contain integer values of the items to retrieve from the wrapped
 * iterator.  The increment is the step between the indexes of the returned
 * items.  <BR>
 * <pre>
 * Examples:
 * 
 *    ArithmeticSequence    Description
 *    ---------------------------------------------
 *    2..5:1                Return the 3rd, 4th and 5th objects (start value is 0
 *                          relative)
 * 
 *    2..5:2                Return the 3rd and 5th objects.
 *    2..max:2              Return the 3rd, 5th, ... objects.
 * </pre>
 * Every object of the wrapped iterator up to the last returned index is
 * fetched, including the skipped ones.
 */
public class ArithmeticIterator implements Iterator {
    /**
     * Version id.
     */
    public static final String Ident =
            "$Id: ArithmeticIterator.java,v 1.2 2014-05-14 01:15:07 devuser Exp $";

    private Iterator iter;
    private ArithmeticSequence seq;
    /**
     * Count of items already taken from iter. The item at 0-based position p is fetched when index
     * goes from p to p + 1.
     */
    private int index = 0;
    private Object nextValue;
    private boolean haveNextValue;

    /**
     * Construct an iterator over a wrapped iterator.
     * 
     * @param iter  wrapped iterator.
     * @param seq   number sequence to use to determine what items to
     *              include in this iterator.  ArithmeticSequence values
     *              must be non-negative.  Increments must be a positive
     *              value.  Limits must be greater than or equal to the
     *              start value.
     * 
     * @throws IllegalArgumentException if the sequence is invalid.
     */
    public ArithmeticIterator(Iterator iter, ArithmeticSequence seq) {
        if (seq.getStart() < 0) {
            throw new IllegalArgumentException(
                    "sequence start must be non-negative");
        }
        if (seq.getLimit() < 0) {
            throw new IllegalArgumentException(
                    "sequence limit must be non-negative");
        }
        if (seq.getIncrement() < 1) {
            throw new IllegalArgumentException(
                    "sequence increment must be positive");
        }
        if (seq.getLimit() < seq.getStart()) {
            throw new IllegalArgumentException(
                    "sequence start must be less then or equal to sequence " +
                    "limit");
        }
        this.iter = iter;
        this.seq = seq;
        // Prefetches the first selected item, so construction already consumes items from iter and
        // advances seq.
        calcHaveNextValue();
    }
    
    /**
     * Pulls items from iter up to and including position seqNext and keeps only the last one.
     * Example: with index 0 and seqNext 2, items 0, 1 and 2 are fetched, index ends at 3, and 3 >
     * 2 confirms that item 2 was reached.
     */
    private void calcHaveNextValue() {
        int seqNext;
            
        if (seq.hasNext() && iter.hasNext()) {
            seqNext = seq.nextValue();
            do {
                nextValue = iter.next();
            } while (index++ < seqNext && iter.hasNext());
            // If iter runs out before position seqNext, index stays at or below it and iteration
            // ends.
            haveNextValue = index > seqNext;
        }
        else {
            haveNextValue = false;
        }
    }

    /**
     * Determines if the iteration has more elements.
     * 
     * @return True if the base iteration has more elements and the current
     *     index is less than the limit.
     */
    public boolean hasNext() {
        return haveNextValue;
    }
    
    /**
     * Retrieves the next object.
     * 
     * @return the next object.
     * @throws NoSuchElementException if there are no more elements.
     */
    public Object next() {
        if (!haveNextValue) {
            throw new NoSuchElementException();
        }
        try {
            // The return value is taken before the finally block prefetches the following item,
            // which replaces nextValue.
            return nextValue;
        } finally {
            calcHaveNextValue();
        }
    }
    
    /**
     * Not supported.
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Represent this iterator instance as a string.
     * 
     * @return String of this iterator.  Invokes toString() on the wrapped
     *     iterator.
     */
    public String toString() {
        return iter + "[" + seq + "]";
    }
}
