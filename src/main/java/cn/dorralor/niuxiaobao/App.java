/*
 * Sets up app-wide services once when the process starts: crash reporting, push messaging, the
 * HTTP client, image loading and the map SDK, called in that order from onCreate. It keeps a
 * static handle to the application and a static Handler that other classes use to post delayed
 * work. initKickLogin prepares a ready-made intent that sends the user back to the login screen
 * and hands it to HttpClient. The image setup builds two option sets: an uncached set exposed for
 * explicit use, and a cached set installed as the loader's default.
 */
package cn.dorralor.niuxiaobao;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.net.http.core.HttpClient;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.bugly.crashreport.CrashReport;

public class App extends Application {
    /**
     * Assigned in onCreate, so it stays null until the application object has been created.
     */
    public static App instance;
    public static final Handler mainHandler = new Handler();

    /**
     * Caches neither in memory nor on disk, so an image shown with these options is fetched again
     * each time; callers that pass no options get the cached default instead.
     */
    public static DisplayImageOptions displayOptions;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initBugly();
        initJPush();
        initKickLogin();
        initImageOptions();
        initMap();
    }

    private void initBugly() {
        CrashReport.initCrashReport(this);
    }

    private void initJPush() {
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
    }

    /**
     * The intent is stored on HttpClient with the "reason" extra set to "kick". NEW_TASK together
     * with CLEAR_TASK means that launching it wipes the current task and leaves a fresh
     * LoginActivity as its only screen.
     */
    private void initKickLogin() {
        HttpClient.init(this);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("reason", "kick");
        HttpClient.kickIntent = intent;
    }

    private void initImageOptions() {
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img)
                .showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .considerExifParams(true)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();

        // Identical to displayOptions except that it caches in memory and on disk; it is used only
        // as the loader-wide default below.
        DisplayImageOptions displayOptionsMemCache = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img)
                .showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Decoded images kept in memory are capped at 1080x1080. The memory cache is 150 MiB
        // (1024*1024*150 = 157,286,400 bytes) and the disk cache 400 MiB. Only one size of each
        // image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(1080, 1080)
                .threadPoolSize(3)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(1024 * 1024 * 150)
                .diskCacheSize(1024 * 1024 * 400)
                .defaultDisplayImageOptions(displayOptionsMemCache)
                .build();
        ImageLoader.getInstance().init(config);
    }

    private void initMap() {
        SDKInitializer.initialize(this);
    }
}
