/*
 * Confirms a finished recharge; its OK button returns to HomeActivity as the start of a fresh
 * task, while the detail button falls through to the base class handler.
 */
package cn.dorralor.niuxiaobao.shop.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.home.HomeActivity;

public class RechargeSuccessActivity extends BaseActivity {

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ok:
			Intent intent = new Intent(this, HomeActivity.class);
			// NEW_TASK together with CLEAR_TASK discards the whole back stack, so Back from home
			// cannot return to the recharge screens.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_recharge_success);
		setTitleBar("账户充值");

		findViewById(R.id.tv_ok).setOnClickListener(this);
		findViewById(R.id.tv_detail).setOnClickListener(this);
	}
}
