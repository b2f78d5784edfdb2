/*
 * Panel child that draws nothing and never animates; its purpose is to turn selection changes into
 * SelectionListener calls. setSelected compares the state before and after the superclass call.
 * Only when the state changed does it notify every non-null listener in the supplied list, and a
 * null list means no notifications.
 */
package com.evririo.lockscreen.ui;

import android.content.Context;
import android.graphics.Canvas;

import java.util.List;

public class SelectionNotifyingView extends PanelChild {
  
  private List<SelectionListener> listeners2;

    public SelectionNotifyingView(Context context, int id, List<SelectionListener> listeners2) {
        super(context, null, id);
        this.listeners2 = listeners2;
    }

    @Override
    public void onDraw(Canvas canvas) {
    }

    @Override
    public boolean isAnimated() {
        return false;
    }
    
    @Override
    public void setSelected(boolean selected) {
      boolean s = isSelected();
      super.setSelected(selected);
      if (selected != s && listeners2 != null) {
        for (SelectionListener listener : listeners2) {
          if (listener == null) continue;
          if (isSelected()) {
            listener.onSelected();
          } else {
            listener.onDeselected();
          }
        }        
      }
    }

}
