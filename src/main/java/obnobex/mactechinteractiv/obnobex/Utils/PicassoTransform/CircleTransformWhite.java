/*
 * Picasso passes each loaded image to transform and uses key to tell this transform's results
 * apart in its cache.
 */
package obnobex.mactechinteractiv.obnobex.Utils.PicassoTransform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops the picture to a centred circle and draws a white ring around it.
 */
public class CircleTransformWhite implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // Takes the largest centred square: a 300x200 image gives size 200, cut from x 50, y 0.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(Color.WHITE);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(size / 20f);
        // With size 200 the stroke is 10 wide on radius 95, so it covers 90 to 100 and ends at the
        // circle's edge.
        canvas.drawCircle(r, r, r - size / 40f, ring);

        // createBitmap can return source itself for a full-size crop; this check keeps that bitmap
        // from being recycled twice.
        if (squared != source) {
            squared.recycle();
        }
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        return "circleWhite";
    }
}
