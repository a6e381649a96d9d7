/*
 * Iterator that can also be sent back to its start.
 */
package com.norsarix.util;

import java.util.Iterator;

public interface RestartableIterator extends Iterator {
  public void restart();
}
