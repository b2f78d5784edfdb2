package com.evririo.lockscreen.ui.demo;

import android.content.Context;

/**
 * Marks a screen of the demo version.
 */
public class DemoDecorator {

    private final DemoDecoratable decoratable;
    private final Context context;

    public DemoDecorator(DemoDecoratable decoratable, Context context) {
        this.decoratable = decoratable;
        this.context = context;
    }

    /**
     * Adds the mark of the given type, built with the given context, to the screen.
     */
    public void attach(Context context, DemoDecoratorCreator.DECORATOR_TYPE type) {
        decoratable.addDecorView(DemoDecoratorCreator.createView(context != null ? context : this.context, type),
                DemoDecoratorCreator.createLayoutParams(type));
    }
}
