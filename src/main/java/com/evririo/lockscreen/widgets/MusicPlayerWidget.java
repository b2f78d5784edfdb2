package com.evririo.lockscreen.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayerWidgetController;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.child.SceneChild;

/**
 * The music player on the lock screen: the current track and the previous, play/pause and next
 * buttons on a panel across the lower part of the screen. Swiping the panel sideways by more than
 * a third of its width dismisses it.
 */
public class MusicPlayerWidget extends SceneChild {

    private static final float HEIGHT_DP = 88;
    private static final float MARGIN_DP = 16;
    /** Top of the panel, as a fraction of the screen height. */
    private static final float TOP_RATIO = 0.62f;

    private final MusicPlayerWidgetController controller;
    private final float density;
    private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF panel = new RectF();
    private final Path path = new Path();

    private MusicPlayer player;
    private String title = "";
    private String artist = "";
    private boolean playing;

    private boolean touching;
    private float downX;
    private float downY;
    private float dragX;
    private boolean dragging;

    public MusicPlayerWidget(Context context, int id, MusicPlayerWidgetController controller) {
        super(context, id);
        this.controller = controller;
        density = context.getResources().getDisplayMetrics().density;
        panelPaint.setColor(Color.argb(140, 0, 0, 0));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(15 * density);
        iconPaint.setColor(Color.WHITE);
    }

    /**
     * @param player the player the buttons control
     */
    public void setCallback(MusicPlayer player) {
        this.player = player;
    }

    public void setState(TrackItem track, MusicPlayer.PlayingState state) {
        title = track == null || track.getTitle() == null ? "" : track.getTitle();
        artist = track == null || TextUtils.isEmpty(track.getArtistName()) ? "" : track.getArtistName();
        playing = state == MusicPlayer.PlayingState.Playing;
        invalidate();
    }

    @Override
    public void onMeasure(int width, int height) {
        final int margin = (int) (MARGIN_DP * density);
        mWidth = Math.max(0, width - 2 * margin);
        mHeight = (int) (HEIGHT_DP * density);
        setPosition(margin, (int) (height * TOP_RATIO));
    }

    @Override
    public void onLayout() {
        // the position is the top left corner
        setOffset(dragX, 0);
    }

    @Override
    public void setOpacity(int opacity) {
        super.setOpacity(opacity);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // fades out while it is dragged away
        final float dragFade = mWidth == 0 ? 1f : Math.max(0f, 1f - Math.abs(dragX) / mWidth);
        final int alpha = (int) (mOpacity * dragFade);
        panelPaint.setAlpha(alpha * 140 / 255);
        textPaint.setAlpha(alpha);
        iconPaint.setAlpha(alpha);

        final float corner = 8 * density;
        panel.set(0, 0, mWidth, mHeight);
        canvas.drawRoundRect(panel, corner, corner, panelPaint);

        final float padding = 12 * density;
        final float textWidth = mWidth - 2 * padding;
        canvas.drawText(ellipsize(title, textWidth), padding, padding - textPaint.ascent(), textPaint);
        final float artistBaseline = padding - textPaint.ascent() + textPaint.getFontSpacing();
        textPaint.setAlpha(alpha * 180 / 255);
        canvas.drawText(ellipsize(artist, textWidth), padding, artistBaseline, textPaint);

        final float iconSize = 10 * density;
        final float cy = mHeight - padding - iconSize;
        drawPrevious(canvas, buttonCenter(0), cy, iconSize);
        if (playing) {
            drawPause(canvas, buttonCenter(1), cy, iconSize);
        } else {
            drawPlay(canvas, buttonCenter(1), cy, iconSize);
        }
        drawNext(canvas, buttonCenter(2), cy, iconSize);
    }

    private String ellipsize(String text, float width) {
        return TextUtils.ellipsize(text, textPaint, width, TextUtils.TruncateAt.END)
                .toString();
    }

    /** Centre of button 0 (previous), 1 (play/pause) or 2 (next): the panel is split in thirds. */
    private float buttonCenter(int index) {
        return mWidth * (2 * index + 1) / 6f;
    }

    private void drawPlay(Canvas canvas, float cx, float cy, float size) {
        path.reset();
        path.moveTo(cx - size * 0.6f, cy - size);
        path.lineTo(cx + size, cy);
        path.lineTo(cx - size * 0.6f, cy + size);
        path.close();
        canvas.drawPath(path, iconPaint);
    }

    private void drawPause(Canvas canvas, float cx, float cy, float size) {
        final float bar = size * 0.6f;
        canvas.drawRect(cx - size, cy - size, cx - size + bar, cy + size, iconPaint);
        canvas.drawRect(cx + size - bar, cy - size, cx + size, cy + size, iconPaint);
    }

    private void drawNext(Canvas canvas, float cx, float cy, float size) {
        path.reset();
        path.moveTo(cx - size, cy - size);
        path.lineTo(cx + size * 0.6f, cy);
        path.lineTo(cx - size, cy + size);
        path.close();
        canvas.drawPath(path, iconPaint);
        canvas.drawRect(cx + size * 0.6f, cy - size, cx + size, cy + size, iconPaint);
    }

    private void drawPrevious(Canvas canvas, float cx, float cy, float size) {
        path.reset();
        path.moveTo(cx + size, cy - size);
        path.lineTo(cx - size * 0.6f, cy);
        path.lineTo(cx + size, cy + size);
        path.close();
        canvas.drawPath(path, iconPaint);
        canvas.drawRect(cx - size, cy - size, cx - size * 0.6f, cy + size, iconPaint);
    }

    @Override
    public boolean isAnimated() {
        return false;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        final float x = event.getX() - getX();
        final float y = event.getY() - getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (x < 0 || x > mWidth || y < 0 || y > mHeight) {
                    return false;
                }
                touching = true;
                dragging = false;
                downX = x;
                downY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!touching) {
                    return false;
                }
                final float dx = x - downX;
                if (!dragging && Math.abs(dx) > 12 * density && Math.abs(dx) > Math.abs(y - downY)) {
                    dragging = true;
                }
                if (dragging) {
                    moveBy(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!touching) {
                    return false;
                }
                touching = false;
                if (dragging) {
                    dragging = false;
                    if (Math.abs(x - downX) > mWidth / 3f) {
                        controller.onWidgetDismissed(this);
                    }
                    moveBy(0);
                } else {
                    onTap(x);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                dragging = false;
                moveBy(0);
                return false;
            default:
                return touching;
        }
    }

    @Override
    public void cancel() {
        touching = false;
        dragging = false;
        moveBy(0);
    }

    private void onTap(float x) {
        if (player == null) {
            return;
        }
        final int third = (int) (3 * x / Math.max(1, mWidth));
        if (third <= 0) {
            player.previous();
        } else if (third == 1) {
            player.togglePlayPause();
        } else {
            player.next();
        }
    }

    private void moveBy(float dx) {
        dragX = dx;
        setOffset(dragX, 0);
        invalidate();
    }

    private static void invalidate() {
        final SurfaceView surface = SurfaceView.getInstance();
        if (surface != null) {
            surface.invalidateView();
        }
    }
}
