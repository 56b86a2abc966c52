/*
 * Handles login. It checks the phone number and password, posts them to the login URL, and acts as
 * the callback for that request itself. A successful response updates the shared Account, saves
 * the AES-encrypted credentials in app preferences, and picks the next screen. Employees go
 * straight to the home screen with the store id taken from the response. Everyone else triggers a
 * store-list request whose callback routes by how many stores come back. On creation it fills the
 * fields from the saved credentials, and a new intent may overwrite the account field.
 */
package cn.dorralor.niuxiaobao;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.account.RegisterActivity;
import cn.dorralor.niuxiaobao.account.VerifyActivity;
import cn.dorralor.niuxiaobao.upload.ApiUrls;
import cn.dorralor.niuxiaobao.home.HomeActivity;
import cn.dorralor.niuxiaobao.initial.InitialActivity;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.misc.MiscManager;
import cn.dorralor.niuxiaobao.shop.Shop;
import cn.dorralor.niuxiaobao.shop.ShopListActivity;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, JsonCallback {

    private EditText accountInput;
    private EditText passwordInput;

    /**
     * Posts store_boss set to the current account id, so it relies on onResponse having updated
     * Account.instance first. No stores opens InitialActivity, exactly one store saves its id and
     * opens HomeActivity, and two or more open ShopListActivity. Every branch finishes this
     * screen.
     */
    private void loadShops() {
        HttpClient.post(ApiUrls.STORE_LIST_URL,
                MiscHelper.buildLinkedMap("store_boss", Account.instance.accountId),
                new JsonCallback() {
                    @Override
                    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
                        // This is where the waiting dialog shown by the login click is hidden for
                        // non-employees.
                        showWaiting(false);
                        if (error != null) {
                            showShopError();
                        }
                        else {
                            JSONArray ary = json.optJSONArray("data");

                            LoginActivity self = LoginActivity.this;
                            // A missing "data" array is treated the same as an empty one, so the
                            // user goes to the initial-setup screen.
                            if (ary == null || ary.length() == 0) {
                                Intent intent = new Intent(self, InitialActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            else if (ary.length() == 1) {
                                JSONObject shopJson = ary.optJSONObject(0);
                                MiscHelper.saveStoreId(self, shopJson.optString("id"));
                                Intent intent = new Intent(self, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                ArrayList<Shop> shops = new ArrayList<Shop>();
                                for (int i = 0; i < ary.length(); ++i) {
                                    shops.add(new Shop(ary.optJSONObject(i)));
                                }

                                Intent intent = new Intent(self, ShopListActivity.class);
                                // The list goes in as a Serializable extra, and to_home tells the
                                // list screen to continue to the home screen once a store is
                                // chosen.
                                intent.putExtra("list", shops);
                                intent.putExtra("to_home", true);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                });
    }

    /**
     * Non-cancellable dialog whose OK button closes both the dialog and the login screen.
     */
    private void showShopError() {
        final Dialog dialog = MiscHelper.createConfirmDialogNoCancel(this,
                "错误", "无法获取门店信息，请稍后再试");
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LoginActivity.this.finish();
            }
        });

        dialog.show();
    }

    // request for login
    @Override
    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
        // On a network error the spinner is hidden and nothing else happens; the user stays on the
        // form with the same input.
        if (error != null) {
            showWaiting(false);
            return;
        }

        // Assumes a successful response always carries a "data" object; any missing fields inside
        // it read as "".
        JSONObject data = json.optJSONObject("data");

        // save account
        String accountId = data.optString("id");
        String name = data.optString("name");
        String tel = data.optString("tel");
        String role = data.optString("role");
        String avatar = data.optString("head_img");
        // Leader status is true only when is_leader is exactly "on".
        boolean isLeader = "on".equals(data.optString("is_leader"));
        Account account = Account.getInstance();
        // A new Account is created only when the phone number differs from the current one;
        // logging in again with the same number updates the existing object in place.
        if (!TextUtils.equals(tel, account.tel)) {
            Account.instance = new Account(tel);
            account = Account.instance;
        }
        account.update(accountId, name, role, avatar, isLeader);

        //保存账号密码
        String saveAccount = MiscHelper.encryptAes(accountInput.getText().toString());
        // The text in the fields is what gets saved, not values from the response. An editor is
        // created only if a stored value differs, so an unchanged login writes nothing; apply()
        // writes in the background.
        String savePassword = MiscHelper.encryptAes(passwordInput.getText().toString());
        SharedPreferences sp = MiscHelper.getAppPreferences(this);
        SharedPreferences.Editor editor = null;
        if (!TextUtils.equals(saveAccount, sp.getString("account", null))) {
            editor = sp.edit();
            editor.putString("account", saveAccount);
        }
        if (!TextUtils.equals(savePassword, sp.getString("password", null))) {
            if (editor == null) {
                editor = sp.edit();
            }
            editor.putString("password", savePassword);
        }
        if (editor != null) {
            editor.apply();
        }

        if ("员工".equals(account.role)) { //员工，直接进入主页
            // Employees skip the store list; their store id comes from data.store.store_id. The
            // waiting dialog is left up here and goes away in BaseActivity.onDestroy once finish()
            // runs.
            MiscHelper.saveStoreId(this, data.optJSONObject("store").optString("store_id"));
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
        else { //非员工，请求门店列表
            loadShops();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_regist:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tv_reset:
                startActivity(new Intent(this, VerifyActivity.class));
                break;
            case R.id.tv_login:
                String account = accountInput.getText().toString();
                // Only the length is checked, so the number must be exactly 11 characters; for
                // example, a 10-character entry is rejected with a toast and no request is sent.
                if (account.length() != 11) {
                    MiscHelper.showToast(this, "手机号码必须为11数字");
                    return;
                }
                String password = passwordInput.getText().toString();
                // The password must have at least 6 characters; a 5-character one stops here.
                if (password.length() < 6) {
                    MiscHelper.showToast(this, "密码长度不能小于6位");
                    return;
                }
                showWaiting(true);
                // Passes this activity as the callback, so the result arrives in onResponse above.
                HttpClient.post(ApiUrls.LOGIN_URL,
                        MiscHelper.buildLinkedMap("tel", account, "password", password),
                        this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        accountInput = (EditText) findViewById(R.id.et_account);
        passwordInput = (EditText) findViewById(R.id.et_password);
        ((TextView) findViewById(R.id.tv_version)).setText(String.format("版本: %s", "1.0.7"));

        findViewById(R.id.tv_reset).setOnClickListener(this);
        findViewById(R.id.tv_regist).setOnClickListener(this);
        findViewById(R.id.tv_login).setOnClickListener(this);

        // print JPUSH registrationID
        Log.d("LoginActivity", "Registration ID: " + JPushInterface.getRegistrationID(this));

        // MiscManager.instance is created by StartActivity, so it is null if this screen starts
        // without the start screen having run.
        if (MiscManager.instance != null) {
            MiscManager.instance.bind(this);
        }

        // fill in saved account and password
        SharedPreferences sp = MiscHelper.getAppPreferences(this);
        String savedAccount = sp.getString("account", null);
        String savedPassword = sp.getString("password", null);
        // Decrypts only values that are present, so a first launch leaves both fields empty.
        if (!TextUtils.isEmpty(savedAccount)) {
            accountInput.setText(MiscHelper.decryptAes(savedAccount));
        }
        if (!TextUtils.isEmpty(savedPassword)) {
            passwordInput.setText(MiscHelper.decryptAes(savedPassword));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Another screen can reopen this one with an "account" extra to prefill the phone number;
        // the password field is left as it is.
        String newAccount = intent.getStringExtra("account");
        if (!TextUtils.isEmpty(newAccount)) {
            accountInput.setText(newAccount);
        }
    }
}
