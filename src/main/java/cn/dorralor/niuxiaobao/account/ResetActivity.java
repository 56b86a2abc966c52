/*
 * Last step of password recovery. The screen shows the number passed by VerifyActivity as the
 * "tel" extra in a locked field. It checks the new password against the same rules as
 * registration, then posts the number and password. On success it shows the server's "msg" and
 * closes; any click other than the reset button goes to BaseActivity.onClick.
 */
package cn.dorralor.niuxiaobao.account;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.upload.ApiUrls;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetActivity extends BaseActivity implements JsonCallback {
    private EditText telInput, passwordInput, passwordAgainInput;

    @Override
    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
        // On an error only the waiting view is hidden and the screen stays open for another try.
        showWaiting(false);

        if (error == null) {
            MiscHelper.showToast(this, json.optString("msg"));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_reset:
                // The number is not checked here; it is whatever onCreate put into the locked
                // field.
                String tel = telInput.getText().toString();
                String password = passwordInput.getText().toString();
                // Rules run in order with only the first failure shown: at least 6 characters,
                // ASCII letters and digits only, at least one digit and at least one letter.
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
                LinkedHashMap<String, String> params = MiscHelper.buildLinkedMap(
                        "tel", tel,
                        "password", password
                );
                showWaiting(true);
                HttpClient.post(ApiUrls.RESET_PWD_URL, params, this);
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the activity is started without the extra, which leaves the field empty.
        String tel = getIntent().getStringExtra("tel");
        setContentView(R.layout.activity_account_reset);
        setTitleBar("重置密码");
        telInput = (EditText) findViewById(R.id.et_tel);
        telInput.setText(tel);
        // Locked so the number verified in the previous step cannot be changed before the reset.
        telInput.setEnabled(false);
        passwordInput = (EditText) findViewById(R.id.et_password);
        passwordAgainInput = (EditText) findViewById(R.id.et_password_again);
        findViewById(R.id.tv_reset).setOnClickListener(this);
    }
}
