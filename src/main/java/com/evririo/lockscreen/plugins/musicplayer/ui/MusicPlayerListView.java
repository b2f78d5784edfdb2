/*
 * A RecyclerView that lays its rows out in one vertical, non-reversed list with a drawable divider
 * between rows. After every layout pass it sets music_player_margin_sides as its own margin on all
 * four sides. Only the one- and two-argument constructors install the layout manager and the
 * divider.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evririo.lockscreen.go.R;

public class MusicPlayerListView extends RecyclerView{

    public MusicPlayerListView(Context context) {
        super(context);
        initialize();
    }

    public MusicPlayerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
     }

    public MusicPlayerListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initialize(){
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        setLayoutManager(layoutManager);
        // A 2 px line in music_player_divider between the rows.
        DividerItemDecoration mDivider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        mDivider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.music_player_list_divider));
        addItemDecoration(mDivider);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // getDimension converts the dimension resource to pixels, and the int cast drops the
        // fraction, so 12.75 px becomes 12.
        int margin  = (int) getContext().getResources().getDimension(R.dimen.music_player_margin_sides);
        // The cast requires the parent's layout params to be MarginLayoutParams, and throws
        // ClassCastException otherwise.
        ViewGroup.MarginLayoutParams params = ViewGroup.MarginLayoutParams.class.cast(getLayoutParams());
        params.topMargin    = margin;
        params.bottomMargin = margin;
        params.leftMargin   = margin;
        params.rightMargin  = margin;
        // setLayoutParams asks for a new layout, which is how the changed margins take effect.
        setLayoutParams(params);
    }
}
