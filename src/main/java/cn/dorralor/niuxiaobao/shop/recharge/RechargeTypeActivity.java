/*
 * Lets the user choose a payment method for the amount passed from RechargeActivity and starts an
 * Alipay payment. onCreate formats the amount and preselects the Alipay check box; the two method
 * rows keep one box checked through selectedCheckBox. On submit with Alipay, requestPayOrder
 * fetches an order string from the server, and startAlipay hands it to PayTask on a worker thread.
 * The result is posted back to the main thread, where success returns to HomeActivity and failure
 * only shows a toast.
 */
package cn.dorralor.niuxiaobao.shop.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorralor.niuxiaobao.App;
import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.upload.ApiUrls;
import cn.dorralor.niuxiaobao.home.HomeActivity;
import cn.dorralor.niuxiaobao.home.ShopFragment;
import cn.dorralor.niuxiaobao.misc.MiscHelper;

import com.android.volley.VolleyError;
import com.alipay.sdk.app.PayTask;
import com.net.http.core.JsonCallback;
import com.net.http.core.HttpClient;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class RechargeTypeActivity extends BaseActivity {

	/**
	 * Set in onCreate and never null afterwards, which the click handler relies on when it
	 * unchecks this box.
	 */
	private CheckBox selectedCheckBox;
	/**
	 * Amount with two decimals, shown on screen and sent as the price parameter.
	 */
	private String amountText;

	// Runs the Alipay payment off the main thread and reports the result on it
	private void startAlipay(final String payInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(RechargeTypeActivity.this);
                // payV2 blocks until the payment flow finishes, which is why it runs on a separate
                // thread.
                final Map<String, String> result = alipay.payV2(payInfo, true);

                // Toasts and activity starts must run on the main thread.
                App.mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        String resultStatus = result.get("resultStatus");
                        // The code treats only this status as success; any other value, including
                        // a missing one, shows the failure toast.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Toast.makeText(RechargeTypeActivity.this, "支付成功",
                                    Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(RechargeTypeActivity.this,
                                    HomeActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and drops
                            // the activities above it; the refresh_shop extra is passed along with
                            // it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("refresh_shop", true);
                            finish();
                            startActivity(intent);
                        } else {
                            Toast.makeText(RechargeTypeActivity.this, "支付失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };

        new Thread(payRunnable).start();
	}

	private void requestPayOrder() {
		LinkedHashMap<String, String> params = MiscHelper.buildLinkedMap("store_id",
                ShopFragment.shop.id, "price", amountText);
		showWaiting(true);
		HttpClient.get(ApiUrls.ALIPAY_URL, params, new JsonCallback() {

			@Override
			public void onResponse(JSONObject json,
					Map<String, String> headers, VolleyError error) {
				showWaiting(false);
				if (error == null) {
					// The server's data field is passed on unchanged as the order string.
					final String payInfo = json.optString("data");
                    startAlipay(payInfo);
				}
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_weixin: {
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_weixin);
			if (selectedCheckBox != checkBox) {
				selectedCheckBox.setChecked(false);
				checkBox.setChecked(true);
				selectedCheckBox = checkBox;
			}
			break;
		}
		case R.id.ll_zhifubao: {
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_zhifubao);
			if (selectedCheckBox != checkBox) {
				selectedCheckBox.setChecked(false);
				checkBox.setChecked(true);
				selectedCheckBox = checkBox;
			}
			break;
		}
		case R.id.tv_submit:
            // The Weixin choice only shows a toast; only the Alipay path creates an order.
            if (selectedCheckBox.getId() == R.id.cb_weixin) {
                MiscHelper.showToast(this, "抱歉，微信支付暂未开通，敬请稍等！");
            } else {
                requestPayOrder();
            }
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_recharge_type);
		setTitleBar("账户充值");
		findViewById(R.id.ll_weixin).setOnClickListener(this);
		selectedCheckBox = (CheckBox) findViewById(R.id.cb_zhifubao);
		selectedCheckBox.setChecked(true);
		findViewById(R.id.ll_zhifubao).setOnClickListener(this);
		findViewById(R.id.tv_submit).setOnClickListener(this);

		amountText = String
				.format("%.02f", getIntent().getDoubleExtra("amount", 100));
		TextView amount = (TextView) findViewById(R.id.tv_amount);
		amount.setText(amountText);
	}
}
