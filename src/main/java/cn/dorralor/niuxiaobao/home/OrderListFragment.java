/*
 * Shows the current account's orders for its store as a paged list, with pull-down refresh,
 * pull-up loading and optional filters by client name, client tel and date range. Every request is
 * posted with the one queryParams map, and onResponse reads the page number back from it to splice
 * the returned rows into the adapter. The row buttons and item clicks open the order or claim
 * screens with request codes. An OK result from those screens or from the search screen, or
 * closing the criteria bar, calls refresh().
 */
package cn.dorralor.niuxiaobao.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.orders.ClaimActivity;
import cn.dorralor.niuxiaobao.orders.OrderActivity;
import cn.dorralor.niuxiaobao.orders.OrderInfo;
import cn.dorralor.niuxiaobao.orders.SearchActivity;
import cn.dorralor.niuxiaobao.upload.ApiUrls;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import lite.widget.pull.PullLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		JsonCallback, PullLayout.OnRefreshListener {
	/**
	 * Rows are the raw JSON objects from the server. onResponse edits items directly and then
	 * notifies the adapter.
	 */
	class OrderListAdapter extends BaseAdapter {

		ArrayList<JSONObject> items = new ArrayList<JSONObject>();

		/**
		 * Keeps only the first 10 characters; a 15-character value becomes its first 10, and
		 * shorter values and null pass through unchanged.
		 */
		private String truncate(String s) {
			if (s != null && s.length() > 10)
				s = s.substring(0, 10);
			return s;
		}

		/**
		 * Maps is_pass to a label, a colour and the row button. "on" shows a claim button only
		 * while the order has no ordersafe records, "off" shows an edit button, and other states
		 * hide the button. This matches onClick, which acts only on "on" and "off".
		 */
		private void updateStateView(String state, JSONObject order, TextView tvState,
				TextView tvButton) {
			switch (state) {
			case "on":
				JSONArray safes = order.optJSONArray("ordersafe");
				if (safes == null || safes.length() == 0) {
					tvState.setText("审核通过");
					tvState.setTextColor(getResources().getColor(R.color.green));
					tvButton.setVisibility(View.VISIBLE);
					tvButton.setBackgroundResource(R.drawable.round_button_primary);
					tvButton.setText("报修");
				} else {
					// Only the first ordersafe record decides the claim status; any value other
					// than "on" or "wait" is shown as not passed.
					state = safes.optJSONObject(0).optString("is_pass");
					if ("on".equals(state)) {
						tvState.setText("报修通过");
						tvState.setTextColor(getResources().getColor(R.color.green));
					} else if ("wait".equals(state)) {
						tvState.setText("报修审核中");
						tvState.setTextColor(getResources().getColor(R.color.cyan));
					} else {
						tvState.setText("报修未通过");
						tvState.setTextColor(getResources().getColor(R.color.red));
					}
					tvButton.setVisibility(View.INVISIBLE);
				}
				break;
			case "off":
				tvState.setText("审核未通过");
				tvState.setTextColor(getResources().getColor(R.color.red));
				tvButton.setVisibility(View.VISIBLE);
				tvButton.setBackgroundResource(R.drawable.round_button_blue);
				tvButton.setText("修改");
				break;
			case "wait":
				tvState.setText("审核中");
				tvState.setTextColor(getResources().getColor(R.color.blue));
				tvButton.setVisibility(View.INVISIBLE);
				break;
			default:
				tvState.setText("未知状态");
				tvState.setTextColor(getResources().getColor(R.color.text_gray));
				tvButton.setVisibility(View.INVISIBLE);
				break;
			}
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view = inflater.inflate(R.layout.item_order_list, parent, false);
				// The button listener is set once, when the row is inflated; recycled rows keep
				// it, and onClick finds the row with getPositionForView.
				view.findViewById(R.id.tv_button).setOnClickListener(OrderListFragment.this);
			}
			JSONObject order = items.get(position);

			ImageView iv = (ImageView) view.findViewById(R.id.iv_product);
			ImageLoader.getInstance().displayImage(order.optString("main_img"), iv);

			((TextView) view.findViewById(R.id.tv_name)).setText(order.optString("client_name"));

			((TextView) view.findViewById(R.id.tv_phone)).setText(order.optString("phone_info"));

			((TextView) view.findViewById(R.id.tv_amount)).setText(order.optString("price"));

			((TextView) view.findViewById(R.id.tv_date)).setText(truncate(order.optString("created_time")));

			((TextView) view.findViewById(R.id.tv_id)).setText(truncate(order.optString("id")));

			TextView tvState = (TextView) view.findViewById(R.id.tv_state);
			TextView tvButton = (TextView) view.findViewById(R.id.tv_button);
			updateStateView(order.optString("is_pass"), order, tvState, tvButton);
			return view;
		}

	}

	private PullLayout pullLayout;
	private OrderListAdapter adapter;
	private ListView listView;
	private int[] startDate;
	private int[] endDate;
	private String clientName;
	private String clientTel;

	/**
	 * Holds id and size=10 from onCreate, plus p and the current filters. It is shared by
	 * first-page and next-page requests, and onResponse reads p from it.
	 */
	private LinkedHashMap<String, String> queryParams;

	private View criteriaBar;

	/**
	 * Resets to page 1. Each filter is either put or removed, so a cleared criterion does not
	 * linger from an earlier search. Date arrays are read as year, month and day, each padded to
	 * two digits, with a midnight time appended.
	 */
	private void requestOrders() {
		final String storeId = MiscHelper.getStoreId(getContext());
		queryParams.put("p", "1");
		queryParams.put("store_id", storeId);
		if (startDate != null) {
			queryParams.put(
					"stime",
					String.format("%d-%02d-%02d 00:00:00", startDate[0], startDate[1],
							startDate[2]));
		} else {
			queryParams.remove("stime");
		}
		if (endDate != null) {
			queryParams.put(
					"etime",
					String.format("%d-%02d-%02d 00:00:00", endDate[0], endDate[1], endDate[2]));
		} else {
			queryParams.remove("etime");
		}
		if (clientName != null) {
			queryParams.put("client_name", clientName);
		} else {
			queryParams.remove("client_name");
		}
		if (clientTel != null) {
			queryParams.put("client_tel", clientTel);
		} else {
			queryParams.remove("client_tel");
		}
		HttpClient.post(ApiUrls.MY_ORDER_URL, queryParams, this);
	}

	/**
	 * The page number is count / 10 + 1. With 20 rows it asks for page 3. With 25 rows it also
	 * asks for page 3, and onResponse then replaces rows from index 20 onward.
	 */
	private void loadNextPage() {
		final int page = (adapter.getCount() / 10) + 1;
		queryParams.put("p", String.valueOf(page));
		HttpClient.post(ApiUrls.MY_ORDER_URL, queryParams, this);
	}

	/**
	 * Name and tel are joined with a newline. Dates show as start over end, with "-" for a missing
	 * side. The bar is hidden when no criterion is set.
	 */
	private void updateCriteriaBar() {
		String text = null;
		if (clientName != null)
			text = clientName;
		if (clientTel != null) {
			if (text != null)
				text = text + '\n' + clientTel;
			else
				text = clientTel;
		}
		String dates = null;
		if (startDate != null) {
			if (endDate != null)
				dates = String.format("%d-%02d-%02d\n%d-%02d-%02d", startDate[0], startDate[1],
						startDate[2], endDate[0], endDate[1], endDate[2]);
			else
				dates = String.format("%d-%02d-%02d\n-", startDate[0], startDate[1], startDate[2]);
		} else if (endDate != null)
			dates = String.format("-\n%d-%02d-%02d", endDate[0], endDate[1], endDate[2]);

		if (text != null || dates != null) {
			criteriaBar.setVisibility(View.VISIBLE);
			((TextView) criteriaBar.findViewById(R.id.tv_client)).setText(text);
			((TextView) criteriaBar.findViewById(R.id.tv_date)).setText(dates);
		} else {
			criteriaBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing before onCreateView has set pullLayout.
	 */
	public void refresh() {
		if (pullLayout != null)
			pullLayout.autoRefresh(true, true);
	}

	/**
	 * page is p - 1, and minCnt = page * 10 is the index where this page's rows begin. If fewer
	 * rows are loaded than that, the response does not line up and is dropped. Otherwise rows from
	 * minCnt onward are replaced. For p=3, minCnt is 20: with 25 rows, rows 20 to 24 are removed
	 * before the new ones are appended. For p=1, minCnt is 0, so the whole list is replaced.
	 */
	@Override
	public void onResponse(JSONObject data, Map<String, String> headers, VolleyError error) {
		// The refresh indicator is stopped before the error check, so it also stops on failure.
		pullLayout.finishRefresh();
		if (error == null) {
			final int page = Integer.parseInt(queryParams.get("p")) - 1;
			final int minCnt = page * 10;
			final ArrayList<JSONObject> items = adapter.items;
			int cnt = items.size();
			if (cnt < minCnt) {
				// wrong page
				pullLayout.setFooterPullable(true);
			} else {
				data = data.optJSONObject("data");
				JSONArray newSet = data.optJSONArray("list");
				cnt = newSet.length();
				for (int i = items.size() - 1; i >= minCnt; i--)
					items.remove(i);
				for (int i = 0; i < cnt; i++) {
					items.add(newSet.optJSONObject(i));
				}
				// Fewer than 10 rows means this was the last page; a full page may have more.
				pullLayout.setFooterPullable(cnt >= 10);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Pull-down loads the first page; pull-up appends the next.
	 */
	@Override
	public void onRefresh(boolean pullDown) {
		if (pullDown)
			requestOrders();
		else
			loadNextPage();
	}

	/**
	 * 301 and 302 come from the order and claim screens and just reload. 303 returns the search
	 * criteria, where a missing extra becomes null and so clears that filter. Other codes and
	 * non-OK results go to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 301: // order
			case 302: // claim
				refresh();
				return;
			case 303:// search
				clientName = data.getStringExtra("name");
				clientTel = data.getStringExtra("tel");
				startDate = data.getIntArrayExtra("start");
				endDate = data.getIntArrayExtra("end");
				updateCriteriaBar();
				refresh();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search: {
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			if (clientName != null)
				intent.putExtra("name", clientName);
			if (clientTel != null)
				intent.putExtra("tel", clientTel);
			if (startDate != null)
				intent.putExtra("start", startDate);
			if (endDate != null)
				intent.putExtra("end", endDate);
			startActivityForResult(intent, 303);
			break;
		}
		// Clearing the criteria also reloads, so the list stops showing filtered results.
		case R.id.iv_close: {
			clientName = null;
			clientTel = null;
			startDate = null;
			endDate = null;
			updateCriteriaBar();
			refresh();
			break;
		}
		// The state is read again from the row's JSON. "on" opens a claim and "off" reopens the
		// order for editing, while other states have a hidden button.
		case R.id.tv_button: {
			int pos = listView.getPositionForView(v);
			if (pos != ListView.INVALID_POSITION) {
				JSONObject order = (JSONObject) listView.getItemAtPosition(pos);
				String state = order.optString("is_pass");
				if ("on".equals(state)) {
					Intent intent = new Intent(getActivity(), ClaimActivity.class);
					intent.putExtra("order", new OrderInfo(order));
					startActivityForResult(intent, 302);
				} else if ("off".equals(state)) {
					Intent intent = new Intent(getActivity(), OrderActivity.class);
					intent.putExtra("order", new OrderInfo(order));
					startActivityForResult(intent, 301);
				}
			}
			break;
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new OrderListAdapter();

		Account acc = Account.getInstance();
		// The page size of 10 sent here must match the 10 used in loadNextPage, onResponse and
		// setFooterPullable.
		queryParams = MiscHelper.buildLinkedMap("id", acc.accountId, "size", String.valueOf(10));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order, container, false);
		((TextView) view.findViewById(R.id.tv_bar_title)).setText("订单管理");
		view.findViewById(R.id.iv_back).setVisibility(View.GONE);

		// Search criteria
		criteriaBar = view.findViewById(R.id.ll_criteria);
		criteriaBar.setVisibility(View.GONE);
		criteriaBar.findViewById(R.id.iv_close).setOnClickListener(this);

		// List
		listView = (ListView) view.findViewById(R.id.lv);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The ListView's direct parent is assumed to be the PullLayout.
		pullLayout = (PullLayout) listView.getParent();
		pullLayout.setOnRefreshListener(this);
		// Loads the first page as soon as the view is created.
		pullLayout.autoRefresh(true, false);

		// Search
		FrameLayout fl = (FrameLayout) view.findViewById(R.id.fl_title_bar);
		// The search button is inflated into the title bar and given R.id.search so that onClick
		// can dispatch it.
		ImageView iv = (ImageView) inflater.inflate(R.layout.title_img_button, fl, false);
		iv.setImageResource(R.drawable.ic_search);
		iv.setId(R.id.search);
		iv.setOnClickListener(this);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iv.getLayoutParams();
		lp.gravity = Gravity.RIGHT;
		fl.addView(iv, lp);

		return view;
	}

	/**
	 * Tapping a row opens the order screen with code 301, so an OK result reloads the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject order = (JSONObject) parent.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(), OrderActivity.class);
		intent.putExtra("order", new OrderInfo(order));
		startActivityForResult(intent, 301);
	}
}
