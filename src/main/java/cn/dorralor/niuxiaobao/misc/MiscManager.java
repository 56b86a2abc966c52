/*
 * Checks for a newer app version. init sends one GET to VERSION_URL with this object as the
 * callback, onResponse keeps the version and url from data, and bind records the activity weakly.
 * showUpdate runs from both bind and onResponse, so the dialog appears whichever of the two comes
 * second. It appears again on every later bind while the server version is newer. An activity that
 * is finishing or already collected gets no dialog.
 */
package cn.dorralor.niuxiaobao.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.upload.ApiUrls;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks once for the newest version and prompts for the update on the bound activity.
 */
public class MiscManager implements JsonCallback {
    /**
     * Static slot that the tests reset to null; this class never assigns it.
     */
    public static MiscManager instance;

    private String newestVersion;
    private String downloadUrl;
    /**
     * Weak so that the manager does not keep a closed activity in memory.
     */
    private WeakReference<Activity> boundActivity;

    public void init() {
        HttpClient.get(ApiUrls.VERSION_URL, null, this);
    }

    /**
     * Shows the prompt now when the answer is already here, else when it arrives.
     */
    public void bind(Activity activity) {
        boundActivity = new WeakReference<Activity>(activity);
        showUpdate();
    }

    @Override
    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
        if (error == null) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                // optString gives an empty string for a missing version. That compares as 0, so it
                // never prompts against a real version name.
                newestVersion = data.optString("version");
                downloadUrl = data.optString("url");
                showUpdate();
            }
        }
    }

    private void showUpdate() {
        // newestVersion stays null until a successful response, which holds the dialog back when
        // bind comes first.
        if (newestVersion == null || boundActivity == null) {
            return;
        }
        final Activity activity = boundActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String current;
        try {
            current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // Only a strictly newer version prompts; equal versions give 0.
        if (compareVersion(newestVersion, current) <= 0) {
            return;
        }
        final Dialog dialog = MiscHelper.createConfirmDialogNoCancel(activity, "发现新版本",
                String.format("最新版本 %s，请下载更新", newestVersion));
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Opens the URL from the response with ACTION_VIEW, so whichever app handles that
                // URI fetches the file.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
            }
        });
        dialog.show();
    }

    /**
     * Compares dotted numbers part by part, so 1.0.10 is newer than 1.0.7. A part that is not a
     * number counts as 0.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        // A null versionName is treated as having no parts, so every part of a is compared against
        // 0.
        String[] pb = b == null ? new String[0] : b.split("\\.");
        // Worked example: for 1.0.10 against 1.0.7, the first two parts are equal and 10 > 7 gives
        // 1. For 1.2 against 1.2.0, the missing third part counts as 0, so the result is 0.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parsePart(pa[i]) : 0;
            int y = i < pb.length ? parsePart(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        try {
            // trim lets " 3" count as 3; "3a" or an empty part throws and counts as 0.
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
