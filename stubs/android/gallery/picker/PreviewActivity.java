// Stand-in for the outside image picker library gallery.picker (not served by any registry):
// only the members the app calls.
package gallery.picker;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/** Shows the images of the "list" extra (URIs for Universal Image Loader), one under another. */
public class PreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(0xFF000000);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);
        ArrayList<String> list = getIntent().getStringArrayListExtra("list");
        for (String url : list) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            layout.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageLoader.getInstance().displayImage(url, image);
        }
        setContentView(scrollView);
    }
}
