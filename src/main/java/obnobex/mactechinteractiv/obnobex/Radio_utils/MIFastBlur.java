package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;

/**
 * A box blur: each pixel becomes the mean of the pixels within radius of it, first along the rows,
 * then along the columns, for each of the four ARGB channels.
 */
public class MIFastBlur {

    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurLines(pixels, h, w, 1, w, radius);
        blurLines(pixels, w, h, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs `lines` lines of `length` pixels each; pixel i of line l is at l * lineStep + i * step.
     */
    private static void blurLines(int[] pixels, int lines, int length, int step, int lineStep, int radius) {
        long[][] sums = new long[4][length + 1];
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < length; i++) {
                int pixel = pixels[start + i * step];
                for (int c = 0; c < 4; c++) {
                    sums[c][i + 1] = sums[c][i] + ((pixel >>> (8 * c)) & 0xff);
                }
            }
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius);
                int to = Math.min(length, i + radius + 1);
                int pixel = 0;
                for (int c = 0; c < 4; c++) {
                    pixel |= (int) ((sums[c][to] - sums[c][from]) / (to - from)) << (8 * c);
                }
                pixels[start + i * step] = pixel;
            }
        }
    }
}
