package com.norsarix.common;

public class Utility {

    /**
     * <p>
     * This method is to be used in order to determine if a given Object[] was initialized and
     * contains any elements.
     * </p>
     * 
     * @param array An Object[]
     * @return True if the Object[] has elements, false otherwise.
     */
    public static boolean hasContents(Object[] array) {
        return (array != null && array.length > 0);
    }

    /**
     * Returns the length of an Object array.
     * 
     * @param array An object array.
     * @return Length of the array; -1 if none.
     */
    public static int length(Object[] array) {
        // Both null and an empty array give -1, never 0.
        return (array != null && array.length > 0) ? array.length : -1;
    }

}
