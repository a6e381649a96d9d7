/*
 * Iterator that also exposes a hasExtendedNext/extendedNext pair beside the standard methods.
 */
package com.norsarix.util;

import java.util.Iterator;

public interface ExtensibleIterator extends Iterator 
{
    public boolean hasExtendedNext();
    public Object extendedNext();
}
