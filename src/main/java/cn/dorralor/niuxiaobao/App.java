package cn.dorralor.niuxiaobao;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.net.http.core.HttpClient;
import com.baidu.mapapi.SDKInitializer;
import com.c.a.b.a.d;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.tencent.bugly.crashreport.CrashReport;

public class App extends Application {
    public static App instance;
    public static final Handler mainHandler = new Handler();

    public static c_2 displayOptions;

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

    private void initKickLogin() {
        HttpClient.init(this);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("reason", "kick");
        HttpClient.kickIntent = intent;
    }

    private void initImageOptions() {
        displayOptions = new c_2.a()
                .a(R.drawable.default_img)
                .b(R.drawable.default_img)
                .c(R.drawable.default_img)
                .a(d.IN_SAMPLE_POWER_OF_2)
                .c(true)
                .a(false)
                .b(false)
                .a();

        c_2 displayOptionsMemCache = new c_2.a()
                .a(R.drawable.default_img)
                .b(R.drawable.default_img)
                .c(R.drawable.default_img)
                .a(d.IN_SAMPLE_POWER_OF_2)
                .c(true)
                .a(true)
                .b(true)
                .a();

        e_2 config = new e_2.a(this)
                .a(1080, 1080)
                .a(3)
                .b(3)
                .a()
                .c(1024 * 1024 * 150)
                .d(1024 * 1024 * 400)
                .a(displayOptionsMemCache)
                .b();
        d_2.a().a(config);
    }

    private void initMap() {
        SDKInitializer.initialize(this);
    }
}
