package com.norsarix.math;

import com.norsarix.util.ExtensibleIterator;
import com.norsarix.util.RestartableIterator;

import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Defines an arithmatic sequence.
 * 
 * Arithmetic sequences have a start, limit and increment.  A start and limit
 * contain integer values of values to retrieve or extract.  The increment is
 * the step between two returned values.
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
 */
public class ArithmeticSequence implements ExtensibleIterator,
                                           RestartableIterator {
    /**
     * Version id.
     */
    public static final String Ident =
            "$Id: ArithmeticSequence.java,v 1.2 2014-05-14 01:15:07 devuser Exp $";

    private int start;
    private int limit;
    private int increment;
    /**
     * Held as a long so that stepping past Integer.MAX_VALUE or Integer.MIN_VALUE does not wrap;
     * hasExtendedNext() relies on this.
     */
    private long nextValue;
    private boolean haveNextValue;
    /**
     * True once a value has been returned, meaning nextValue is one increment past the last
     * returned value. setStart() and setIncrement() use it to recover that value.
     */
    private boolean nextValueCalced = false;
    /**
     * Accepts start..limit with an optional :increment. Start and limit may be signed integers or
     * min/max, and the increment only a signed integer.
     */
    private static final Pattern SEQUENCE_PATTERN =
            Pattern.compile("^([-+]?\\d+|min|max)\\.\\.([-+]?\\d+|min|max)" +
                            "(?::([-+]?\\d+))?$");

    /**
     * Construct a sequencer from a string which defines the sequence start,
     * limit and increment.
     * <pre>
     * Examples:
     * 
     *    ArithmeticSequence    Description
     *    ---------------------------------------------
     *    2..5:1                Return the 3rd, 4th and 5th objects (start
     *                          value is 0 relative)
     * 
     *    2..5:2                Return the 3rd and 5th objects.
     *    2..max:2              Return the 3rd, 5th, ... objects.
     * </pre>
     * 
     * @param seq   string representation of an arithmetic sequence.
     * 
     * @throws IllegalArgumentException if the string isn't formatted
     *     correctly.
     */
    public ArithmeticSequence(CharSequence seq) {
        Matcher    m = SEQUENCE_PATTERN.matcher(seq);
        int        startInt = 0;
        int        limitInt = 0;
        int        incInt = 0;
        String     s;
        
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid sequence");
        }
        s = m.group(1);
        if (s.equals("min")) {
            startInt = Integer.MIN_VALUE;
        }
        else if (s.equals("max")) {
            startInt = Integer.MAX_VALUE;
        }
        else {
            try {
                // The sign is stripped so a leading '+' parses the same as none. A number outside
                // int range leaves the value at 0, and the same holds for limit and increment
                // below.
                startInt = Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
            } catch (NumberFormatException e) {
            }
        }
        s = m.group(2);
        if (s.equals("min")) {
            limitInt = Integer.MIN_VALUE;
        }
        else if (s.equals("max")) {
            limitInt = Integer.MAX_VALUE;
        }
        else {
            try {
                limitInt = Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
            } catch (NumberFormatException e) {
            }
        }
        s = m.group(3);
        if (s == null || s.length() == 0) {
            // Without an increment, the step points from start toward limit: 5..2 gives -1, and so
            // does max..min.
            incInt = startInt <= limitInt ? 1 : -1;
        }
        else {
            try {
                incInt = Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
            } catch (NumberFormatException e) {
            }
        }
        start = startInt;
        limit = limitInt;
        increment = incInt;
        nextValue = start;
        calcHaveNextValue();
    }
    
    /**
     * Construct a sequencer defaulting to return 2^31 - 1 objects.
     */
    public ArithmeticSequence() {
        // The limit is exclusive, so this yields 0 through Integer.MAX_VALUE - 1.
        this(0, Integer.MAX_VALUE, 1);
    }
    
    /**
     * Construct a sequencer ending before Integer.MAX_VALUE with an
     * increment of 1.
     * 
     * @param start Sequence start value.
     */
    public ArithmeticSequence(int start) {
        this(start, Integer.MAX_VALUE, 1);
    }
    
    /**
     * Construct a sequencer defaulting to return objects starting with start
     * and ending before limit.  The increment is 1, or -1 if start is greater
     * than limit.
     * 
     * @param start Sequence start value.
     * @param limit Sequence limit value.
     */
    public ArithmeticSequence(int start, int limit) {
        this(start, limit, start <= limit ? 1 : -1);
    }
    
    /**
     * Construct a sequencer defaulting to return objects starting with start
     * and ending before limit.  The increment determins every n object to
     * return.
     * 
     * @param start     Sequence start value.
     * @param limit     Sequence limit value.
     * @param increment Sequence increment value.
     */
    public ArithmeticSequence(int start, int limit, int increment) {
        this.start = start;
        this.limit = limit;
        this.increment = increment;
        nextValue = start;
        calcHaveNextValue();
    }
    
    /**
     * Calculates the haveNextValue variable
     */
    protected void calcHaveNextValue() {
        // The limit is exclusive in both directions. With increment 0 the value never moves, so
        // start and limit set the direction, and hasNext() stays true while start is short of
        // limit.
        if (increment > 0) {
            haveNextValue = nextValue < limit;
        }
        else if (increment < 0) {
            haveNextValue = nextValue > limit;
        }
        else if (start <= limit) {
            haveNextValue = nextValue < limit;
        }
        else {
            haveNextValue = nextValue > limit;
        }   
    }

    /**
     * Determines if hasNext() can return any more values.
     * 
     * @return  True if nextValue is less than limit or greater than limit
     *     and increment is negative.
     */
    public boolean hasNext() {
        return haveNextValue;
    }

    /**
     * Retrieve the next integer in the sequence wrapped as an Integer.
     */
    public Object next() {
        return new Integer(nextValue());
    }

    /**
     * Retrieve the next integer in the sequence.
     */
    public int nextValue() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return extendedNextValue();
    }

    /**
     * Determines if extendedNext() can return any more values, even beyond
     * the limit.
     * 
     * @return  True if nextValue has not passed the maximum integer value
     *     for a non-negative increment or the minimum integer value for a
     *     negative increment.
     */
    public boolean hasExtendedNext() {
        // After Integer.MAX_VALUE is returned with increment 1, nextValue holds 2147483648 in the
        // long, so this turns false instead of wrapping.
        return increment >= 0 ? nextValue <= Integer.MAX_VALUE :
                nextValue >= Integer.MIN_VALUE;
    }

    /**
     * Retrieve the next integer in the sequence, even if beyond the limit.
     * The returned value is wrapped as an Integer.
     */
    public Object extendedNext() {
        return new Integer(extendedNextValue());
    }

    /**
     * Retrieve the next integer in the sequence, even if beyond the limit.
     */
    public int extendedNextValue() {
        if (!hasExtendedNext()) {
            throw new NoSuchElementException();
        }
        try {
            // The value is returned before the finally block steps nextValue and recomputes
            // hasNext().
            return (int) nextValue;
        } finally {
            nextValue += increment;
            nextValueCalced = true;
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
     * Returns the sequence start value.
     * 
     * @return  ArithmeticSequence start value.
     */
    public int getStart() {
        return start;
    }

    /**
     * Sets the sequence start value.
     * 
     * @param   start  ArithmeticSequence start value.
     */
    public void setStart(int start) {
        // next becomes the last returned value if there is one, otherwise the pending value. The
        // new start moves the position only if it lies ahead of that value in the step direction.
        // Example: with increment 1 and 3 last returned, setStart(6) makes 6 next, while
        // setStart(2) leaves 4 next.
        long next = nextValue;
        this.start = start;
        if (nextValueCalced) {
            next -= increment;
        }
        if (increment >= 0 ? this.start > next : this.start < next) {
            nextValue = this.start;
            nextValueCalced = false;
            calcHaveNextValue();
        }
    }

    /**
     * Returns the sequence limit value.
     * 
     * @return  ArithmeticSequence limit value.
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Sets the sequence limit value.
     * 
     * @param     limit     ArithmeticSequence limit value.
     */
    public void setLimit(int limit) {
        this.limit = limit;
        calcHaveNextValue();
    }

    /**
     * Returns the sequence increment value.
     * 
     * @return  ArithmeticSequence increment value.
     */
    public int getIncrement() {
        return increment;
    }

    /**
     * Sets the sequence increment value.
     * 
     * @param  increment ArithmeticSequence increment value.
     */
    public void setIncrement(int increment) {
        // Rebases the pending value on the last returned one. Example: with 3 returned under
        // increment 1 (pending 4), setIncrement(5) makes 8 next. Before any value is returned, the
        // pending value stays at start.
        if (nextValueCalced) {
            nextValue -= this.increment;
            nextValue += increment;
        }
        this.increment = increment;
        calcHaveNextValue();
    }

    /**
     * Start the sequence over.
     */
    public void restart() {
        nextValue = start;
        nextValueCalced = false;
        calcHaveNextValue();
    }

    /**
     * Returns the sequence as a formatted string.  The output format is
     * <i>start</i>..<i>limit</i>:<i>increment</i>
     * 
     * @return String representation of the sequence.
     */
    public String toString() {
        // This output matches the string constructor's pattern, so it rebuilds the same start,
        // limit and increment, but not the current position.
        return start + ".." + limit + ":" + increment;
    }
}
