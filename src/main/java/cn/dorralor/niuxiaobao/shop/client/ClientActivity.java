/*
 * Shows the store's member list in a pull-to-refresh list. onCreate picks the adapter from the
 * account role, wires the PullLayout and starts a first refresh. onRefresh posts the store id to
 * the member list endpoint with this activity as the callback, and onResponse stops the refresh
 * and replaces the adapter's items with the returned list. Phone text goes through the adapter's
 * formatText hook, which MaskedClientAdapter overrides.
 */
package cn.dorralor.niuxiaobao.shop.client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.upload.ApiUrls;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;

import java.util.ArrayList;
import java.util.Map;

import lite.widget.pull.PullLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientActivity extends BaseActivity implements JsonCallback, PullLayout.OnRefreshListener {

	private ClientAdapter adapter;
	private PullLayout pullLayout;
	
	@Override
	public void onResponse(JSONObject response, Map<String, String> responseHeaders, VolleyError error) {
		// Called before the error check so the refresh indicator stops on failure too; on error
		// the previously shown items stay.
		pullLayout.finishRefresh();
		if (error == null) {
			// An answer without data lists no one.
			JSONObject data = response.optJSONObject("data");
			JSONArray array = data == null ? null : data.optJSONArray("list");
			// Clearing first makes each reply replace the list rather than append, so a reply
			// without a list leaves the view empty.
			adapter.items.clear();
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					adapter.items.add(array.optJSONObject(i));
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh(boolean pullDown) {
		HttpClient.post(ApiUrls.MEMBER_LIST_URL, MiscHelper.buildLinkedMap("store_id", MiscHelper.getStoreId(this)), this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client);
		setTitleBar("客户管理");
		
		// Only the owner sees full phone numbers
		if ("老板".equals(Account.getInstance().role)) {
			// The adapter is picked once here, so a role change takes effect only when the
			// activity is created again.
			adapter = new ClientAdapter();
		} else {
			adapter = new MaskedClientAdapter();
		}
		((ListView) findViewById(R.id.lv)).setAdapter(adapter);
		
		pullLayout = (PullLayout) findViewById(R.id.pl);
		pullLayout.setFooterPullable(false);
		pullLayout.setOnRefreshListener(this);
		pullLayout.autoRefresh(true, false);
	}
	
	class ClientAdapter extends BaseAdapter {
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
			// The position doubles as the id, so ids are not stable across refreshes.
			return position;
		}

		/**
		 * Returns the text unchanged; it is the single point a subclass overrides to change how
		 * the phone column is shown.
		 */
		protected CharSequence formatText(String text) {
			return text;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and their text is always overwritten below, so no stale
			// values carry over.
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.item_client, parent, false);
			}
			
			final JSONObject object = items.get(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(object.optString("name"));
			((TextView) convertView.findViewById(R.id.tv_phone)).setText(formatText(object.optString("tel")));
			
			return convertView;
		}
	}
	
	class MaskedClientAdapter extends ClientAdapter {
		@Override
		protected CharSequence formatText(String text) {
			return MiscHelper.maskPhoneNumber(text);
		}
	}
	
}
