/*
 * Callback through which a scene child reports that it was clicked.
 */
package com.evririo.lockscreen.ui;

import com.evririo.lockscreen.ui.child.SceneChild;

public interface ClickListener {
  public void onChildClicked(SceneChild child);
}
