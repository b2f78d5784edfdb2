package com.evririo.lockscreen.controller;

import android.app.Activity;
import android.content.Context;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.DrawController;
import com.evririo.lockscreen.ui.OpacityGroup;
import com.evririo.lockscreen.ui.PanelChild;
import com.evririo.lockscreen.ui.child.SceneChild;

/**
 * Factory class that creates panels.
 */
public class PanelFactory {
    private static final String TAG = PanelFactory.class.getSimpleName();
    
    /**
     * Context required to initialize view elements.
     */
    private final Context mContext;

    private Activity mActivity;

    private DrawController uiFactory;
    /**
     * Constructor. 
     */
    public PanelFactory(Activity activity, Context context, DrawController uiFactory) {
        mActivity = activity;
        this.uiFactory = uiFactory;
        mContext = context;
    }

    /**
     * Creates the panel with the given id.
     * 
     * @param id - panel identifier.
     * @return panel with <code>id</code> id.
     */
    public PanelChild createPanel(int id, SceneChild parent, int paddingHorizontal) {
        // Only panel_drawers is supported; any other id throws IllegalArgumentException.
        switch (id) {
        case R.id.panel_drawers:
            // The group receives the same id it was requested with.
            return new OpacityGroup(mContext, parent, R.id.panel_drawers);
        default:
            throw new IllegalArgumentException("Such panel is not supported.");
        }
    }
}
