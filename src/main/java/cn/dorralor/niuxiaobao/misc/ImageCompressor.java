/*
 * Makes an upload-sized copy of a picture in two passes. A bounds-only decode reads the size, and
 * a power-of-two sample size brings the long side down near MAX_SIDE during decoding. An exact
 * scale then finishes the job, and the bitmap is written as JPEG at quality 80 into a new temp
 * file in the app cache directory. Pictures that are already small in both dimensions and bytes
 * pass through untouched.
 */
package cn.dorralor.niuxiaobao.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a picture before upload: both sides at most MAX_SIDE, saved as JPEG.
 */
public class ImageCompressor {
    private static final int MAX_SIDE = 1280;
    /**
     * A picture within MAX_SIDE but over this size is still re-encoded, keeping its own
     * dimensions.
     */
    private static final long MAX_BYTES = 300 * 1024;

    /**
     * Returns the same file when it is already small, a new JPEG in the cache directory
     * otherwise, and null when the file cannot be decoded or the JPEG cannot be written.
     */
    public static File compress(Context context, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        // A file the decoder cannot read leaves the bounds not positive, so it is rejected before
        // any pixels are loaded.
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (width <= MAX_SIDE && height <= MAX_SIDE && file.length() <= MAX_BYTES) {
            return file;
        }

        // Halve while the long side stays at least MAX_SIDE, then scale down exactly.
        int longSide = Math.max(width, height);
        int sample = 1;
        // Worked example: a 4000x3000 picture gives a long side of 4000. With sample 1, 4000/2 =
        // 2000 ≥ 1280, so sample becomes 2. Then 4000/4 = 1000 < 1280 stops the loop. The decode
        // gives 2000x1500, and the exact scale of 0.64 below gives 1280x960.
        while (longSide / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide > MAX_SIDE) {
            float scale = (float) MAX_SIDE / longSide;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap may hand back the same object, and recycling it then would
            // destroy the bitmap still in use.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }

        // out stays null when createTempFile fails, so the finally block closes only a stream that
        // was opened.
        FileOutputStream out = null;
        try {
            // A new name each time: several uploads may compress at once.
            File result = File.createTempFile("compress_", ".jpg", MiscHelper.getCacheDirectory(context));
            out = new FileOutputStream(result);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return result;
        } catch (IOException e) {
            return null;
        } finally {
            // Recycled on every path, success included, because the JPEG has already been written
            // by then.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
