/*
 * Shows the product catalogue as a list of images that reloads on pull-down. Tapping a product
 * opens the order screen for it once the store is authorized. When that screen returns an order,
 * the host switches to the order page and refreshes it.
 */
package cn.dorralor.niuxiaobao.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.orders.OrderActivity;
import cn.dorralor.niuxiaobao.orders.OrderInfo;
import cn.dorralor.niuxiaobao.upload.ApiUrls;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import lite.widget.pull.PullLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListFragment extends Fragment implements AdapterView.OnItemClickListener, JsonCallback,
		PullLayout.OnRefreshListener {

	/**
	 * Each row is only an ImageView showing main_img, so the item_home_list layout's root must be
	 * an ImageView.
	 */
	class ProductAdapter extends BaseAdapter {
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = (ImageView) convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view = (ImageView) inflater.inflate(R.layout.item_home_list, parent, false);
			}
			JSONObject product = items.get(position);
			ImageLoader.getInstance().displayImage(product.optString("main_img"), view);
			return view;
		}

	}

	private PullLayout pullLayout;
	private ProductAdapter adapter;

	private ListView listView;

	/**
	 * No parameters are sent; the whole list comes back in one response, which is why paging is
	 * disabled.
	 */
	private void requestProducts() {
		HttpClient.post(ApiUrls.PRODUCT_LIST_URL, null, this);
	}

	/**
	 * The list is cleared before the error check, so a failed request leaves it empty rather than
	 * stale.
	 */
	@Override
	public void onResponse(JSONObject data, Map<String, String> headers, VolleyError error) {
		pullLayout.finishRefresh();
		adapter.items.clear();
		if (error != null) {
			adapter.notifyDataSetChanged();
		} else {
			JSONArray arr = data.optJSONArray("data");
			for (int i = 0; i < arr.length(); i++)
				adapter.items.add(arr.optJSONObject(i));
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The direction is ignored; with the footer disabled, only pull-down reaches here.
	 */
	@Override
	public void onRefresh(boolean pullDown) {
		requestProducts();
	}

	/**
	 * Code 201 comes from onItemClick. When an order comes back, the host switches to page 2 and
	 * reloads it; this relies on getFragment(2) being the OrderListFragment.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 201:// order need to refresh
				OrderInfo order = (OrderInfo) data.getSerializableExtra("order");
				if (order != null) {
					HomeActivity home = (HomeActivity) getActivity();
					home.selectPage(2);
					((OrderListFragment) home.getFragment(2)).refresh();
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new ProductAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_product, container, false);
		((TextView) view.findViewById(R.id.tv_bar_title)).setText("产品管理");
		view.findViewById(R.id.iv_back).setVisibility(View.GONE);

		listView = (ListView) view.findViewById(R.id.lv);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		pullLayout = (PullLayout) listView.getParent();
		pullLayout.setOnRefreshListener(this);
		pullLayout.setFooterPullable(false);
		pullLayout.autoRefresh(true, false);

		return view;
	}

	/**
	 * Nothing happens unless MiscHelper.checkStoreAuthorized returns true. The product id and
	 * image go to the order screen as prd_id and prd_img.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (MiscHelper.checkStoreAuthorized(getContext())) {
			JSONObject item = (JSONObject) parent.getItemAtPosition(position);
			Intent intent = new Intent(getActivity(), OrderActivity.class);
			intent.putExtra("prd_id", item.optString("id"));
			intent.putExtra("prd_img", item.optString("main_img"));
			startActivityForResult(intent, 201);
		}
	}
}
