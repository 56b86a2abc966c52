/*
 * Crops a bitmap into a centred circle, sized to the avatar dimension, scaling it so that its
 * short side fills the square; it serves as a Universal Image Loader BitmapProcessor.
 */
package cn.dorralor.niuxiaobao.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import cn.dorralor.niuxiaobao.App;
import cn.dorralor.niuxiaobao.R;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class CircleTransformation implements BitmapProcessor {

    @Override
    public Bitmap process(Bitmap source) {
        // Side length of the output in pixels; the source is never resized itself, because the
        // shader matrix does the scaling.
        int size = App.instance.getResources().getDimensionPixelSize(R.dimen.def_avatar_size);

        Matrix m = new Matrix();
        float xOffset = 0.0f;
        float yOffset = 0.0f;
        float scale;
        int w = source.getWidth();
        int h = source.getHeight();
        // A wide image is scaled by height, so the short side fills the square and the overflow is
        // centred. Example: size 100, 200x100 source gives scale 1 and xOffset (100 - 200) * 0.5 =
        // -50.
        if (w > h) {
            scale = (float) size / h;
            xOffset = (size - w * scale) * 0.5f;
        } else {
            scale = (float) size / w;
            yOffset = (size - h * scale) * 0.5f;
        }
        m.setScale(scale, scale);
        // Adding 0.5 before the int cast rounds the offset. Offsets here are zero or negative,
        // since the scaled long side is at least size, and the cast truncates them toward zero.
        m.postTranslate((int) (xOffset + 0.5f), (int) (yOffset + 0.5f));

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP would repeat edge pixels, but the scaled source already covers the whole square.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(m);
        paint.setShader(shader);

        float r = size / 2f;
        // A circle filled with the shader paints only pixels inside the radius, so the ARGB_8888
        // corners stay transparent.
        canvas.drawCircle(r, r, r, paint);

        return result;
    }
}
