package com.evririo.lockscreen.plugins.rss.feedAbstract;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evririo.lockscreen.ui.viewWithTouch.ChildTextView;

/**
 * A one-line text that ends with an ellipsis when it does not fit, and takes part in the touch handling of its
 * parent like {@link ChildTextView}.
 */
public class TruncatedTextView extends ChildTextView {

    public TruncatedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TruncatedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
