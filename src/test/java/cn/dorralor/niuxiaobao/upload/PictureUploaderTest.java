/*
 * Tests ImageCompressor and the picture and video uploaders on real PNG files written by
 * javax.imageio and on a junk file that no decoder reads. The compression test checks the size
 * limit, the output folder and the null result for undecodable input. The uploader tests check
 * that a failed compression ends with a null URL. They also check that a cancel stops both
 * uploaders before they report, and that a later start runs them to a URL.
 */
package cn.dorralor.niuxiaobao.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import cn.dorralor.niuxiaobao.misc.ImageCompressor;
import cn.dorralor.niuxiaobao.shop.ShopTestBase;

public class PictureUploaderTest extends ShopTestBase {
    Context context = RuntimeEnvironment.getApplication();

    /** Undecodable data gives no bitmap, as on a device (Robolectric makes one by default). */
    @Before
    public void strictDecoding() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    File png(int w, int h) throws Exception {
        File f = File.createTempFile("img", ".png");
        // An all-black RGB image of w by h pixels, saved as PNG in a temp file.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    File junk() throws Exception {
        File f = File.createTempFile("junk", ".jpg");
        // Plain text saved under a .jpg name, so the content alone makes it undecodable.
        Files.write(f.toPath(), "not an image".getBytes());
        return f;
    }

    @Test
    public void compressKeepsSmallScalesLargeAndRefusesUndecodable() throws Exception {
        File small = png(64, 48);
        // A small picture comes back as the very same File object, not a copy.
        assertSame(small, ImageCompressor.compress(context, small));

        // 2600 by 1000 is scaled to a width of 1280 with the ratio kept: 1000 × 1280 / 2600 ≈
        // 492.3, which gives 492. The output is written to the cache directory.
        File out = ImageCompressor.compress(context, png(2600, 1000));
        assertEquals(context.getCacheDir(), out.getParentFile());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds only, so the size is read without decoding any pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), o);
        assertEquals(1280, o.outWidth);
        assertEquals(492, o.outHeight);

        assertNull(ImageCompressor.compress(context, junk()));
    }

    /** A listener that keeps the finished URL in url[i]. */
    UploadListener into(String[] url, int i) {
        // onProgress is ignored; only the final URL, or null, is kept.
        return new UploadListener() {
            public void onProgress(double progress) {
            }

            public void onFinish(String u) {
                url[i] = u;
            }
        };
    }

    @Test
    public void failedCompressionFinishesWithNull() throws Exception {
        // Starting with "none" lets the wait tell a reported null from no report at all.
        final String[] url = {"none"};
        PictureUploader uploader = new PictureUploader("1", junk(), into(url, 0));
        uploader.start();
        waitFor(() -> url[0] == null);
        assertEquals(3, uploader.getState());
    }

    /** A cancelled upload (the picture's while still compressing) reports nothing; start sends again. */
    @Test
    public void cancelledUploadsStopAndStartAgain() throws Exception {
        String tel = tel();
        owner(tel);
        // Logs an owner in before any upload is sent.
        loginOpens(tel, "123456");
        String[] url = {"none", "none"};
        PictureUploader picture = new PictureUploader("1", png(2600, 1000), into(url, 0));
        // The video is the junk file, yet it still ends with a URL, so the video uploader sends it
        // without decoding it.
        VideoUploader video = new VideoUploader("1", junk(), into(url, 1));
        picture.start();
        picture.cancel();
        video.start();
        video.cancel();
        // After settle both slots still read "none", so neither listener was called.
        settle();
        assertEquals("none none", url[0] + " " + url[1]);
        // The same uploader objects are started again after their cancel and run to the end.
        picture.start();
        video.start();
        waitFor(() -> url[0].startsWith("http") && url[1].startsWith("http"));
    }
}
