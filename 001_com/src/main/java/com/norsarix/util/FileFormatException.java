/*
 * Checked exception for badly formed input that can carry a line number, a character position, or
 * both. toString appends whichever were set to the standard exception text, but only when a
 * message is present.
 */
package com.norsarix.util;

public class FileFormatException extends Exception
{
    public static final String Ident = 
        "$Id: FileFormatException.java,v 1.2 2008-06-20 23:14:32 devuser Exp $";

    /**
     * -1 marks an unset location, so a real line or position of -1 is never shown.
     */
    private static final long NO_LINE_NUM = -1;
    private static final int NO_CHAR_NUM = -1;

    private long lineNum = NO_LINE_NUM;
    private int charNum = NO_CHAR_NUM;

    public FileFormatException()
    {
    }

    public FileFormatException(String message)
    {
        super(message);
    }

    /**
     * Overloads differ only by long versus int, so an int argument such as 12 selects the position
     * constructor; pass 12L to set a line.
     */
    public FileFormatException(String message, long line)
    {
        super(message);
        lineNum = line;
    }

    public FileFormatException(String message, int pos)
    {
        super(message);
        charNum = pos;
    }

    public FileFormatException(String message, long line, int pos)
    {
        super(message);
        lineNum = line;
        charNum = pos;
    }

    public String toString()
    {
        String sup = super.toString();
        // With no message, the location is left out even when it was set.
        if (getLocalizedMessage() == null)
        {
            return sup;
        }

        StringBuffer s = new StringBuffer(sup);
        String sep = " at ";
        if (lineNum != NO_LINE_NUM)
        {
            s.append(sep);
            s.append("line ");
            s.append(Long.toString(lineNum));
            sep = ", ";
        }
        if (charNum != NO_CHAR_NUM)
        {
            s.append(sep);
            s.append("char ");
            s.append(Integer.toString(charNum));
        }
        return s.toString();
    }
}
