/*
 * Lists the store's workers with avatar, phone, duty state and leader badge, and opens the detail
 * screen to add or edit one. onCreate adds the title-bar add button, builds the shared image
 * options, wires the list and triggers the first refresh; onRefresh posts to the worker list
 * endpoint and onResponse refills the adapter. The add button starts EmployeeDetailActivity with
 * request code 1 and a row tap with code 2, and an OK result from either reloads the list.
 */
package cn.dorralor.niuxiaobao.shop.employee;

import android.content.Intent;
import android.os.Bundle;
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

import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.misc.CircleTransformation;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.upload.ApiUrls;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import lite.widget.pull.PullLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmployeeActivity extends BaseActivity implements AdapterView.OnItemClickListener, JsonCallback, PullLayout.OnRefreshListener {

	/**
	 * Static so EmployeeDetailActivity can read it; it is set in onCreate and nulled in onDestroy,
	 * so it holds a value only while this activity exists.
	 */
	public static DisplayImageOptions displayOptions;
	
	private EmployeeAdapter adapter;
	private PullLayout pullLayout;
	
	private void addTitleButton() {
		final FrameLayout titleBarView = (FrameLayout) findViewById(R.id.fl_title_bar);
		// Inflating against titleBarView without attaching gives the button
		// FrameLayout.LayoutParams, which the cast below depends on.
		ImageView imageButton = (ImageView) getLayoutInflater().inflate(R.layout.title_img_button, titleBarView, false);
		imageButton.setImageResource(R.drawable.ic_add_employee);
		// Giving the button the id R.id.add is what routes its click to the add branch in onClick.
		imageButton.setId(R.id.add);
		imageButton.setOnClickListener(this);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageButton.getLayoutParams();
		layoutParams.gravity = Gravity.RIGHT;
		titleBarView.addView(imageButton, layoutParams);
	}
	
	@Override
	public void onResponse(JSONObject response, Map<String, String> responseHeaders, VolleyError error) {
		pullLayout.finishRefresh();
		if (error == null) {
			// The worker list sits under data.list, and it replaces the current items wholesale.
			JSONArray array = response.optJSONObject("data").optJSONArray("list");
			adapter.items.clear();
			for (int i = 0; i < array.length(); i++) {
				adapter.items.add(array.optJSONObject(i));
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onRefresh(boolean pullDown) {
		HttpClient.post(ApiUrls.STORE_WORKER_LIST_URL, MiscHelper.buildLinkedMap("store_id", MiscHelper.getStoreId(this)), this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with code 1 (added) or 2 (edited) refreshes; anything else goes to the
		// base class.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
			case 2:
				pullLayout.autoRefresh(true, true);
				return;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			// No employee extra is attached, which puts the detail screen into add mode.
			startActivityForResult(new Intent(this, EmployeeDetailActivity.class), 1);
			return;
		default:
			super.onClick(v);
			return;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_employee);
		setTitleBar("员工管理");
		addTitleButton();
		
		// Loading, empty and failed images all fall back to the default avatar, and every image is
		// cropped by CircleTransformation; built before the first refresh so rows always find it
		// set.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar)
				.postProcessor(new CircleTransformation())
				.considerExifParams(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		
		adapter = new EmployeeAdapter();
		ListView listView = (ListView) findViewById(R.id.lv);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		pullLayout = (PullLayout) findViewById(R.id.pl);
		pullLayout.setFooterPullable(false);
		pullLayout.setOnRefreshListener(this);
		pullLayout.autoRefresh(true, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		displayOptions = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is the adapter's JSONObject; wrapping it in Employee makes it Serializable for
		// the Intent extra.
		final JSONObject item = (JSONObject) parent.getItemAtPosition(position);
		Intent intent = new Intent(this, EmployeeDetailActivity.class);
		intent.putExtra("employee", new Employee(item));
		startActivityForResult(intent, 2);
	}
	
	class EmployeeAdapter extends BaseAdapter {
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		/**
		 * Colors are resolved once per adapter instead of per row; as an inner class the adapter
		 * reads the activity's resources.
		 */
		int greenColor = getResources().getColor(R.color.green), grayColor = getResources().getColor(R.color.text_gray);
		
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
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.item_employee, parent, false);
			}
			
			final JSONObject object = items.get(position);
			
			final ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_avatar);
			ImageLoader.getInstance().displayImage(object.optString("head_img"), iconView, displayOptions);
			
			((TextView) convertView.findViewById(R.id.tv_name)).setText(object.optString("name"));
			((TextView) convertView.findViewById(R.id.tv_phone)).setText(object.optString("tel"));
			final TextView stateView = (TextView) convertView.findViewById(R.id.tv_state);
			// Each branch sets text, color and background together, because a recycled row still
			// carries the previous worker's state.
			if ("on".equals(object.optString("is_open"))) {
				stateView.setText("在职");
				stateView.setTextColor(greenColor);
				stateView.setBackgroundResource(R.drawable.round_border_green);
			} else {
				stateView.setText("离职");
				stateView.setTextColor(grayColor);
				stateView.setBackgroundResource(R.drawable.round_border_gray);
			}
			final TextView leaderView = (TextView) convertView.findViewById(R.id.tv_leader);
			// Visibility is set in both branches for the same recycling reason.
			if ("on".equals(object.optString("is_leader"))) {
				leaderView.setVisibility(View.VISIBLE);
			} else {
				leaderView.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
	}
}
