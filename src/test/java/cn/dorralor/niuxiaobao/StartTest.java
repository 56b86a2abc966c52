package cn.dorralor.niuxiaobao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startOpensLoginAfterOneSecond() throws Exception {
        StartActivity start = start(StartActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent login = next(start);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        start(LoginActivity.class, login);
    }
}
