/*
 * Shows the store's balance, lets the user pick a preset or typed recharge amount, lists past
 * recharges, and hands the chosen amount to RechargeTypeActivity. onCreate inflates a header
 * holding the balance, the amount buttons and the input, wires it through bindViews, and posts the
 * store id to the pay-list endpoint. onResponse then fills the adapter, whose row 0 is that
 * header. The amount field is shared: selectAmount sets it from the buttons, afterTextChanged sets
 * it from the typed text, and the submit click reads it.
 */
package cn.dorralor.niuxiaobao.shop.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.upload.ApiUrls;
import cn.dorralor.niuxiaobao.home.ShopFragment;
import cn.dorralor.niuxiaobao.misc.MiscHelper;

import com.android.volley.VolleyError;
import com.net.http.core.JsonCallback;
import com.net.http.core.HttpClient;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity implements TextWatcher,
		JsonCallback {

	/**
	 * Holds the rows from the pay-list response; it is created in onCreate only after the header
	 * has been bound.
	 */
	private RechargeAdapter adapter;
	private EditText amountInput;
	private View headerView;
	/**
	 * Amount sent on submit; a value of 0 or less blocks submission.
	 */
	private double amount;
	/**
	 * Preset or custom button now shown as activated; it is null only before the first selection.
	 */
	private View selectedButton;
	private TextView amountView;

	@Override
	public void onResponse(JSONObject json, Map<String, String> headers,
			VolleyError error) {
		// Hides the spinner started in onCreate, whether or not the request failed.
		showWaiting(false);
		if (error == null) {
			JSONArray transactions = json.optJSONObject("data").optJSONArray(
					"list");
			// Clearing first makes a later response replace the rows instead of appending to them.
			adapter.items.clear();
			for (int i = 0; i < transactions.length(); i++) {
				adapter.items.add(transactions.optJSONObject(i));
			}
			adapter.notifyDataSetChanged();
		}
	}

	class RechargeAdapter extends BaseAdapter {
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();

		// The first row is the header view
		@Override
		public int getCount() {
			// Plus one for the header, so an empty history still shows the header as the only row.
			return items.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			if (position == 0) {
				return null;
			}
			return items.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				// Keeps the list from recycling the header or passing it in as convertView for
				// history rows.
				return IGNORE_ITEM_VIEW_TYPE;
			}
			return 0;
		}

		private String formatDate(String dt) {
			// Keeps only the first 10 characters, so a 19-character timestamp becomes its
			// 10-character prefix; null or shorter strings pass through unchanged.
			if (dt != null && dt.length() >= 10) {
				return dt.substring(0, 10);
			}
			return dt;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (position == 0) {
				return headerView;
			}
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_recharge_history, parent, false);
			}
			JSONObject item = items.get(position - 1);
			((TextView) view.findViewById(R.id.tv_date)).setText(formatDate(item
					.optString("created_time")));
			((TextView) view.findViewById(R.id.tv_amount)).setText(item
					.optString("pay_money"));
			return view;
		}

	}

	private void bindViews(View view) {
		((TextView) view.findViewById(R.id.tv_balance))
				.setText(ShopFragment.shop.serviceFee);
		amountView = (TextView) view.findViewById(R.id.tv_amount);
		amountInput = (EditText) view.findViewById(R.id.et_amount);
		amountInput.addTextChangedListener(this);

		View charge1View = view.findViewById(R.id.tv_charge_1);
		// Preselects the first preset (3000) before the click listeners are set; amountView and
		// amountInput must already be assigned, because selectAmount writes to both.
		onClick(charge1View);
		charge1View.setOnClickListener(this);
		view.findViewById(R.id.tv_charge_2).setOnClickListener(this);
		view.findViewById(R.id.tv_charge_3).setOnClickListener(this);
		view.findViewById(R.id.tv_charge_other).setOnClickListener(this);
		view.findViewById(R.id.tv_submit).setOnClickListener(this);
	}

	// An amount of 0 means the user enters a custom amount
	private void selectAmount(View view, int amount) {
		// Clicking the button that is already selected does nothing, so any custom amount typed so
		// far is kept.
		if (selectedButton != view) {
			if (selectedButton != null) {
				selectedButton.setActivated(false);
			}
			view.setActivated(true);
			selectedButton = view;

			amountView.setText(String.format("%d.00", amount));
			if (amount == 0) {
				amountInput.setVisibility(View.VISIBLE);
				// Clearing the text fires afterTextChanged with empty text, which shows 0.00; the
				// amount field is then set to 0 below, so submit keeps asking for input until a
				// number is typed.
				amountInput.setText(null);
				amountInput.requestFocus();
				MiscHelper.showSoftInput(amountInput);
			} else {
				amountInput.setVisibility(View.GONE);
				MiscHelper.hideSoftInput(this);
			}
			this.amount = amount;
		}
	}

	@Override
	public void afterTextChanged(Editable edit) {
		try {
			// For example, typing 12.5 sets amount to 12.5 and shows 12.50.
			amount = Double.parseDouble(edit.toString());
			amountView.setText(String.format("%.2f", amount));
		} catch (NumberFormatException e) {
			amountView.setText("0.00");
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_charge_1:
			selectAmount(v, 3000);
			break;
		case R.id.tv_charge_2:
			selectAmount(v, 5000);
			break;
		case R.id.tv_charge_3:
			selectAmount(v, 10000);
			break;
		case R.id.tv_charge_other:
			selectAmount(v, 0);
			break;
		case R.id.tv_submit:
			// This case covers the custom button when no valid number has been typed yet.
			if (amount <= 0) {
				MiscHelper.showToast(this, "请填写充值金额");
			} else {
				Intent intent = new Intent(this, RechargeTypeActivity.class);
				// Passed as a double; RechargeTypeActivity reads it back under the same key.
				intent.putExtra("amount", amount);
				startActivity(intent);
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
		setContentView(R.layout.activity_shop_recharge);
		setTitleBar("账户充值");
		ListView list = (ListView) findViewById(R.id.lv);
		headerView = getLayoutInflater().inflate(R.layout.item_recharge_head,
				list, false);
		bindViews(headerView);
		adapter = new RechargeAdapter();
		list.setAdapter(adapter);
		showWaiting(true);
		// The result arrives in onResponse, because this activity is the callback.
		HttpClient.post(ApiUrls.PAY_LIST_URL,
				MiscHelper.buildLinkedMap("store_id", MiscHelper.getStoreId(this)), this);
	}
}
