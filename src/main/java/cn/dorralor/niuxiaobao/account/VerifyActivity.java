/*
 * First step of password recovery. The screen requests a reset SMS code, then posts the number and
 * code to the verify endpoint. On success it opens ResetActivity with the number and finishes. The
 * code button uses the same 60-second countdown as registration, driven by this activity as a
 * Runnable on App.mainHandler. The deadline is stored under the same "sms_time" preference, so
 * both screens share one wait.
 */
package cn.dorralor.niuxiaobao.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.App;
import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.upload.ApiUrls;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyActivity extends BaseActivity implements View.OnClickListener, Runnable {
    private EditText telInput, verifyInput;
    private TextView smsButton;

    /**
     * Epoch milliseconds when the code button unlocks; 0 until a code is sent or a saved deadline
     * is restored.
     */
    private long smsDeadline;

    /**
     * true disables the button and calls run() right away to show the seconds and start the ticks.
     * false re-enables the button, restores its label and removes queued ticks.
     */
    private void setSmsCountdown(boolean enabled) {
        if (enabled) {
            smsButton.setEnabled(false);
            run();
        } else {
            smsButton.setEnabled(true);
            smsButton.setText("获取验证码");
            App.mainHandler.removeCallbacks(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sms:
                String tel = telInput.getText().toString();
                if (tel.length() != 11) {
                    MiscHelper.showToast(this, "请输入11位手机号码");
                    break;
                }
                // A plain HashMap is enough here because there is only one key.
                HashMap<String, String> params = new HashMap<>();
                params.put("tel", tel);

                showWaiting(true);
                HttpClient.post(ApiUrls.RESET_SMS_URL, params,
                        new JsonCallback() {
                            @Override
                            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                                showWaiting(false);
                                if (error == null) {
                                    // Sets a deadline 60 s ahead and saves it, so reopening either
                                    // account screen resumes the wait. On an error nothing changes
                                    // and the button stays usable.
                                    smsDeadline = System.currentTimeMillis() + 60000;
                                    MiscHelper.getAppPreferences(VerifyActivity.this).edit().putLong("sms_time", smsDeadline).apply();
                                    setSmsCountdown(true);
                                }
                            }
                        }
                );
                break;
            case R.id.tv_verify:
                // Final because the callback captures it. The number read at click time is the one
                // forwarded, even if the field is edited while waiting.
                final String verifyTel = telInput.getText().toString();
                if (verifyTel.length() != 11) {
                    MiscHelper.showToast(this, "请输入11位手机号码");
                    break;
                }
                String verify = verifyInput.getText().toString();
                if (verify.length() != 6) {
                    MiscHelper.showToast(this, "请输入6位验证码");
                    break;
                }
                // Unlike the code request, the order of tel and vcode is kept here by a
                // LinkedHashMap.
                LinkedHashMap<String, String> verifyParams = MiscHelper.buildLinkedMap("tel", verifyTel, "vcode", verify);
                showWaiting(true);
                HttpClient.post(ApiUrls.RESET_VCODE_URL, verifyParams,
                        new JsonCallback() {
                            @Override
                            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                                showWaiting(false);

                                if (error == null) {
                                    Intent intent = new Intent(VerifyActivity.this, ResetActivity.class);
                                    intent.putExtra("tel", verifyTel);
                                    startActivity(intent);
                                    // Closes this screen, so back from ResetActivity does not come
                                    // back to verification.
                                    finish();
                                }
                            }
                        }
                );
                break;
            default:
                // Clicks other than the two buttons are handled by BaseActivity.
                super.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_verify);
        setTitleBar("找回密码");
        findViewById(R.id.tv_sms).setOnClickListener(this);
        findViewById(R.id.tv_verify).setOnClickListener(this);
        telInput = (EditText) findViewById(R.id.et_tel);
        verifyInput = (EditText) findViewById(R.id.et_verify);
        smsButton = (TextView) findViewById(R.id.tv_sms);

        // A default of 0 means no saved deadline, so the button starts enabled.
        long deadline = MiscHelper.getAppPreferences(this).getLong("sms_time", 0);
        if (System.currentTimeMillis() < deadline) {
            smsDeadline = deadline;
            setSmsCountdown(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks would otherwise keep updating this destroyed activity's button.
        App.mainHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        long current = System.currentTimeMillis();
        // Once the deadline has passed, the button is reset and run() stops re-posting itself.
        if (smsDeadline < current) {
            setSmsCountdown(false);
            return;
        }
        // Rounds to the nearest second. Example: 1 400 ms left gives (1400 + 500) / 1000 = 1.
        int seconds = (int) ((smsDeadline - current + 500) / 1000);
        smsButton.setText(String.format("等待%d秒", seconds));
        // Each tick reads the clock again, so late ticks do not add up to a wrong count.
        App.mainHandler.postDelayed(this, 998);
    }
}
