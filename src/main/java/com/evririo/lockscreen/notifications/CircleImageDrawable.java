/*
 * Renders a notification image as a circular badge. setImage pre-renders the source bitmap into a
 * square bitmap, cropped to fill a circle and ringed by a border. It also sizes a background shape
 * in the notification color to sit behind it. draw paints that background and then the cached
 * bitmap, so nothing but the background appears until setImage has run.
 */
package com.evririo.lockscreen.notifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.content.ContextCompat;

import com.evririo.lockscreen.go.R;

public class CircleImageDrawable extends Drawable {

    private Paint paint = new Paint();
    private Bitmap mBitmap;
    private int mColor;
    private int circleColor = Color.WHITE;

    private ShapeDrawable backgroundShape;

    private int borderWidth;
    private int mImagePadding;

    public CircleImageDrawable(Context context){
        paint.setAntiAlias(true);

        mColor = ContextCompat.getColor(context, R.color.notification_main_color);
        borderWidth = (int) context.getResources().getDimension(R.dimen.layout_a_image_circle_border_width);
        mImagePadding = (int) context.getResources().getDimension(R.dimen.layout_a_notification_image_padding);


        backgroundShape = new ShapeDrawable();
        backgroundShape.getPaint().setColor(mColor);

    }

    @Override
    public void draw(Canvas canvas) {
        backgroundShape.draw(canvas);
        if (mBitmap != null) {
            // The null source rect scales the whole cached bitmap to the bounds, which setImage
            // sets to size by size.
            canvas.drawBitmap(mBitmap, null, getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        backgroundShape.getPaint().setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // nothing to do
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap != null ? mBitmap.getWidth() : super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap != null ? mBitmap.getHeight() : super.getIntrinsicHeight();
    }

    public void setImage(Bitmap bitmap, int size) {
        mBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);

        // Deduce a padding
        int innerSize = size - ((mImagePadding + borderWidth) * 2);
        // Padding plus border is removed from each side: with size 100, padding 4 and border 2,
        // innerSize is 88.
        Rect imageRect = computeImageRect(bitmap, innerSize);

        float circleRadius = size / 2.f;
        float innerCircleRadius = innerSize / 2.f;

        // Draw the circle
        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(circleRadius, circleRadius, innerCircleRadius, circlePaint);

        // Draw the image
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // With SRC_IN the image only lands where the circle was already painted, so its parts
        // outside the circle are dropped.
        canvas.drawBitmap(bitmap, null, imageRect, circlePaint);

        // Draw the border
        circlePaint.setStrokeWidth(borderWidth);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setXfermode(null);
        // A stroke is centered on its path, so adding half the border width puts the stroke's
        // inner edge on the image circle; borderWidth / 2 is integer division. The paint keeps
        // circleColor, so the border has that color too.
        canvas.drawCircle(circleRadius, circleRadius, innerCircleRadius + (borderWidth / 2), circlePaint);

        imageRect.set(0, 0, size, size);
        setBounds(imageRect);

        float cornerRadius = circleRadius;
        // Radii go in x,y pairs clockwise from top-left. Top-left and bottom-left stay square,
        // while top-right and bottom-right get radius size/2, giving a square left side and a
        // half-round right side.
        float corners[] = new float[]{0, 0, circleRadius, circleRadius, cornerRadius, cornerRadius, 0, 0};
        RoundRectShape shape = new RoundRectShape(corners, null, null);
        backgroundShape.setShape(shape);
        backgroundShape.setBounds(imageRect);
    }

    private Rect computeImageRect(Bitmap image, int radius) {
        float ratio;
        float bWidth = image.getWidth();
        float bHeight = image.getHeight();

        // The shorter side is scaled to the inner size so the image covers the circle: for 200x100
        // with inner size 50, ratio is 2, giving 100x50.
        if (bWidth > bHeight) {
            ratio = bHeight / radius;
        } else {
            ratio = bWidth / radius;
        }

        float offset = mImagePadding + borderWidth;
        float right = offset + bWidth / ratio;
        float bottom = offset + bHeight / ratio;
        float left = offset;
        float top = offset;

        if (right > bottom) {
            // Landscape image: shift the left and right edges
            float shift = ((bottom - right) / 2.f);
            left += shift;
            right += shift;
        } else {
            // Portrait or square image: shift the top and bottom edges
            float shift = ((right - bottom) / 2.f);
            top += shift;
            bottom += shift;
        }

        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }
}
