/*
 * Start screen. It shows the cached start picture, or the bundled one, for one second and then
 * hands over to LoginActivity through the shared main Handler. While it waits, it requests the
 * next start picture and the home banner URLs so they can be cached for later use. It also creates
 * the MiscManager singleton and starts the region sync. The callbacks can run after the screen has
 * already moved on, and they pass StartActivity.this as the context when they store results.
 */
package cn.dorralor.niuxiaobao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import cn.dorralor.niuxiaobao.upload.ApiUrls;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.misc.MiscManager;
import cn.dorralor.niuxiaobao.misc.region.RegionDbHelper;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartActivity extends BaseActivity implements Runnable {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        //load start picture
        ImageView iv = (ImageView) findViewById(R.id.iv);
        // Whatever a previous launch downloaded is shown now; this launch's download is only seen
        // on the next start.
        Bitmap startPicture = MiscHelper.loadStartPicture(this);
        if (startPicture == null) {
            iv.setImageResource(R.drawable.start_bg);
        }
        else {
            iv.setImageBitmap(startPicture);
        }
        // Posts this activity as the Runnable; onDestroy removes it, so leaving the screen early
        // does not open the login screen.
        App.mainHandler.postDelayed(this, 1000L);

        //request for home start view picture
        HttpClient.get(ApiUrls.START_VIEW_URL, null, new JsonCallback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                if (error == null) {
                    String url = json.optString("data");
                    MiscHelper.downloadStartPicture(StartActivity.this, url);
                }
            }
        });

        // request for home banner
        HttpClient.get(ApiUrls.INDEX_BANNER_URL, null,
                new JsonCallback() {
                    @Override
                    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                        if (error == null) {
                            // Assumes "data" is present whenever there is no error; null entries
                            // in the array are skipped.
                            JSONArray ary = json.optJSONArray("data");
                            ArrayList<String> urls = new ArrayList<String>(ary.length());
                            for (int i = 0; i < ary.length(); ++i) {
                                JSONObject itemJson = ary.optJSONObject(i);
                                if (itemJson != null) {
                                    String url = itemJson.optString("banner_img_url");
                                    if (url != null) {
                                        urls.add(url);
                                    }
                                }
                            }
                            // The URLs are saved for the home screen to read later rather than
                            // displayed here.
                            MiscHelper.saveHomeBanner(StartActivity.this, urls);
                        }
                    }
                });

        // init misc data
        MiscManager.instance = new MiscManager();
        MiscManager.instance.init();

        // sync region data
        RegionDbHelper.syncRegions(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.mainHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Runs one second after onCreate; finishing removes the start screen from the back stack.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
