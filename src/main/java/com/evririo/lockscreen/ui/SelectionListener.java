/*
 * Pair of callbacks for a view becoming selected or deselected.
 */
package com.evririo.lockscreen.ui;

public interface SelectionListener {
  
  public abstract void onSelected();
  public abstract void onDeselected();
  
}
