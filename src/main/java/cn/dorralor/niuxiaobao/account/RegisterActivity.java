/*
 * Registration screen that collects a nickname, phone number, SMS code, password (entered twice)
 * and a region, then posts them to the register endpoint. Requesting a code starts a 60-second
 * countdown on the button. The countdown deadline is saved in app preferences under "sms_time", so
 * reopening the screen resumes it. The region comes back from RegionActivity as a String[] kept in
 * regionView's tag, with the id at index 0 and names after it. The activity is also the Runnable
 * for countdown ticks on App.mainHandler and the JsonCallback for registration, which on success
 * hands the number to LoginActivity.
 */
package cn.dorralor.niuxiaobao.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.App;
import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.LoginActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.shop.region.RegionActivity;
import cn.dorralor.niuxiaobao.upload.ApiUrls;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, JsonCallback, Runnable {
    private EditText accountInput, telInput, verifyInput, passwordInput, passwordAgainInput;
    private TextView smsButton, regionView;

    /**
     * Epoch milliseconds at which the SMS button becomes usable again; 0 until a code is sent or a
     * saved deadline is restored in onCreate.
     */
    private long smsDeadline;
    /**
     * Number the last code was requested for, and then the number being registered; null until
     * either happens. Register compares against it, and onResponse passes it to LoginActivity as
     * "account".
     */
    private String tel;

    /**
     * true disables the button and calls run() at once, so the label shows the remaining seconds
     * without waiting 998 ms and the tick loop starts. false restores the label and drops pending
     * ticks; run() calls it this way when the deadline passes.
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

    /**
     * Register response. On success it opens LoginActivity with the registered number; on error
     * only the waiting view is hidden.
     */
    @Override
    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
        showWaiting(false);

        if (error == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            // With REORDER_TO_FRONT, a LoginActivity already in the task is moved to the front
            // instead of a second one being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("account", tel);
            startActivity(intent);
            // Removes the register screen, so back from login does not return to it.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    String[] region = data.getStringArrayExtra("region");
                    if (region != null) {
                        StringBuilder regionNames = new StringBuilder();
                        // Index 0 is the region id, so only the names are joined. Example: {"id",
                        // "A", "B"} builds "A B " and the trailing space is cut below.
                        for (int i = 1; i < region.length; ++i) {
                            regionNames.append(region[i]).append(' ');
                        }
                        // With only an id and no names, the label is cleared, but the tag is still
                        // stored, so the register check on index 0 still passes.
                        if (regionNames.length() > 0) {
                            regionNames.deleteCharAt(regionNames.length() - 1);
                            regionView.setText(regionNames.toString());
                        } else {
                            regionView.setText(null);
                        }
                        regionView.setTag(region);
                    }
                    // Handled results return here; other request codes and non-OK results go to
                    // super.
                    return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_sms:
                String tel = telInput.getText().toString();
                // Only the length is checked, not that the characters are digits.
                if (tel.length() != 11) {
                    MiscHelper.showToast(this, "手机号码必须为11数字");
                    break;
                }
                // Stored before the request is sent, so it stays set even if sending the code
                // fails.
                this.tel = tel;
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("tel", tel);

                showWaiting(true);
                HttpClient.post(ApiUrls.SMS_CODE_URL, params,
                        new JsonCallback() {
                            @Override
                            public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                                showWaiting(false);
                                if (error == null) {
                                    // Deadline is 60 s from now. The key is shared with
                                    // VerifyActivity, so a code requested on either screen blocks
                                    // the button on both.
                                    smsDeadline = System.currentTimeMillis() + 60000;
                                    MiscHelper.getAppPreferences(RegisterActivity.this).edit().putLong("sms_time", smsDeadline).apply();
                                    // On an error the button stays enabled and no countdown
                                    // starts.
                                    setSmsCountdown(true);
                                }
                            }
                        });
                break;
            case R.id.tv_region:
                Intent intent = new Intent(this, RegionActivity.class);
                Object tag = regionView.getTag();
                // RegionActivity is given only the names, with the id at index 0 dropped. Example:
                // {"id", "A", "B"} becomes {"A", "B"}.
                if (tag instanceof String[]) {
                    String[] savedRegion = (String[]) tag;
                    String[] regionArgs = new String[savedRegion.length - 1];
                    System.arraycopy(savedRegion, 1, regionArgs, 0, regionArgs.length);
                    intent.putExtra("region", regionArgs);
                }
                // Request code 1 is the case handled in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            case R.id.tv_regist:
                String nickname = accountInput.getText().toString();

                // This tel is the local declared in the tv_sms case, because all cases share one
                // scope. The field is set only once all checks have passed.
                tel = telInput.getText().toString();
                if (tel.length() != 11) {
                    MiscHelper.showToast(this, "手机号码必须为11数字");
                    break;
                }
                // If no code was requested on this screen, this.tel is null and this check is
                // skipped.
                if (this.tel != null && !tel.equals(this.tel)) {
                    MiscHelper.showToast(this, "手机号已修改，请重新获取验证码");
                    break;
                }

                String verify = verifyInput.getText().toString();
                if (verify.length() != 6) {
                    MiscHelper.showToast(this, "请输入6位验证码");
                    break;
                }

                String password = passwordInput.getText().toString();
                // Rules run in order and only the first failing one is shown. The password needs 6
                // or more characters, ASCII letters and digits only, at least one digit and at
                // least one letter. "abc123" passes; "abcdef" fails the digit rule.
                if (password.length() < 6) {
                    MiscHelper.showToast(this, "密码长度不能小于6位");
                    break;
                }
                if (!password.matches("^[A-Za-z0-9]+$")) {
                    MiscHelper.showToast(this, "密码必须由字母和数字组成");
                    break;
                }
                if (!password.matches(".*\\d+.*")) {
                    MiscHelper.showToast(this, "密码必须包含数字");
                    break;
                }
                if (!password.matches(".*[A-Za-z]+.*")) {
                    MiscHelper.showToast(this, "密码必须包含字母");
                    break;
                }
                String passwordAgain = passwordAgainInput.getText().toString();
                if (!password.equals(passwordAgain)) {
                    MiscHelper.showToast(this, "两次密码输入不一致");
                    break;
                }

                // The tag is null until a region has been returned in onActivityResult.
                Object regionTag = regionView.getTag();
                if (!(regionTag instanceof String[])) {
                    MiscHelper.showToast(this, "请选择位置区域");
                    break;
                }

                String[] region = (String[]) regionTag;
                if (region.length == 0 || TextUtils.isEmpty(region[0])) {
                    MiscHelper.showToast(this, "请选择位置区域");
                    break;
                }

                String regionId = region[0];
                LinkedHashMap<String, String> registerParams = new LinkedHashMap<>();
                // The name is sent only when entered. LinkedHashMap keeps the parameters in
                // insertion order.
                if (nickname.length() > 0) {
                    registerParams.put("name", nickname);
                }
                registerParams.put("tel", tel);
                registerParams.put("vcode", verify);
                registerParams.put("password", password);
                registerParams.put("place_id", regionId);
                // The registered number is the one handed to login, also when no code was
                // requested on this screen.
                this.tel = tel;
                showWaiting(true);
                // The response arrives in this activity's onResponse.
                HttpClient.post(ApiUrls.REGISTER_URL, registerParams, this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_register);
        accountInput = (EditText) findViewById(R.id.et_account);
        telInput = (EditText) findViewById(R.id.et_tel);
        verifyInput = (EditText) findViewById(R.id.et_verify);
        passwordInput = (EditText) findViewById(R.id.et_password);
        passwordAgainInput = (EditText) findViewById(R.id.et_password_again);
        smsButton = (TextView) findViewById(R.id.tv_sms);
        regionView = (TextView) findViewById(R.id.tv_region);
        smsButton.setOnClickListener(this);
        regionView.setOnClickListener(this);
        findViewById(R.id.tv_regist).setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);

        // Default 0 means no saved deadline, so no countdown starts.
        long deadline = MiscHelper.getAppPreferences(this).getLong("sms_time", 0);
        if (System.currentTimeMillis() < deadline) {
            smsDeadline = deadline;
            setSmsCountdown(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the tick loop; otherwise the handler keeps posting run() against this finished
        // activity.
        App.mainHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        long current = System.currentTimeMillis();
        if (smsDeadline < current) {
            setSmsCountdown(false);
            return;
        }
        // Adding 500 rounds to the nearest second. Example: 59 600 ms left gives (59600 + 500) /
        // 1000 = 60.
        int seconds = (int) ((smsDeadline - current + 500) / 1000);
        smsButton.setText(String.format("等待%d秒", seconds));
        // Every tick recomputes the time from the clock, so handler delays do not pile up into a
        // wrong count.
        App.mainHandler.postDelayed(this, 998);
    }
}
