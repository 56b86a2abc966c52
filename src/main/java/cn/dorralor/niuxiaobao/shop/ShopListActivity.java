/*
 * Lists the logged-in account's stores and saves the one the user taps as the current store. The
 * rows come either from a list extra, when the screen is opened with to_home, or from one request
 * to the store list endpoint whose reply onResponse appends to the adapter. A tap writes the store
 * id to the account's preferences, returns RESULT_OK and, in the to_home case, opens the home
 * screen.
 */
package cn.dorralor.niuxiaobao.shop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.home.HomeActivity;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.upload.ApiUrls;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopListActivity extends BaseActivity
    implements AdapterView.OnItemClickListener, JsonCallback
{
  /**
   * Set from the to_home extra; it decides both where the rows come from and whether a tap opens
   * HomeActivity.
   */
  private boolean toHome;

  private ShopAdapter adapter;

  @Override
  public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error)
  {
    // Rows are appended, not replaced, and a missing or empty data array leaves the list as it
    // was; on error only the waiting indicator is cleared.
    showWaiting(false);
    if (error == null) {
      JSONArray array = json.optJSONArray("data");
      if (array != null && array.length() > 0) {
        ArrayList<Shop> list = adapter.shops;
        Shop shop;
        for (int i = 0; i < array.length(); i++) {
          shop = new Shop(array.optJSONObject(i));
          list.add(shop);
        }
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId()) {
      case R.id.iv_back:
        // Back closes the list without setting a result, so the caller gets no RESULT_OK.
        finish();
        break;
      default:
        super.onClick(v);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    toHome = getIntent().getBooleanExtra("to_home", false);
    setContentView(R.layout.activity_shop_list);
    setTitleBar("\u9009\u62E9\u95E8\u5E97");
    adapter = new ShopAdapter();
    ListView lv = (ListView) findViewById(R.id.lv);
    lv.setAdapter(adapter);
    lv.setOnItemClickListener(this);
    if (toHome) {
      // The caller supplies the stores it already loaded, so no request is made in this case.
      ArrayList<Shop> shops = (ArrayList<Shop>) getIntent().getSerializableExtra("list");
      adapter.shops.addAll(shops);
    }
    else {
      showWaiting(true);
      Map<String, String> params = MiscHelper.buildLinkedMap(
          "store_boss", Account.instance.accountId);
      HttpClient.post(ApiUrls.STORE_LIST_URL, params, this);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    Shop shop = (Shop) parent.getItemAtPosition(position);
    // The choice is stored under store_id in the preferences opened for the account's tel, so each
    // account keeps its own current store.
    SharedPreferences preferences = MiscHelper.getAccountPreferences(this, Account.getInstance().tel);
    preferences.edit().putString("store_id", shop.id).apply();
    setResult(RESULT_OK);
    finish();
    // HomeActivity is started after finish() only when this screen was opened with to_home (from
    // login).
    if (toHome) {
      Intent intent = new Intent(this, HomeActivity.class);
      startActivity(intent);
    }
  }

  /**
   * Adapter over an in-memory list filled by onCreate or onResponse; getItem returns the Shop that
   * onItemClick reads.
   */
  class ShopAdapter extends BaseAdapter
  {
    ArrayList<Shop> shops = new ArrayList<>();

    @Override
    public int getCount()
    {
      return shops.size();
    }

    @Override
    public Object getItem(int position)
    {
      return shops.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      // Rows have no stable id, so the position serves as one.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view;
      // Rows are recycled, so the code below sets the image, the scale type and the labels again
      // instead of relying on the old row.
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        view = inflater.inflate(R.layout.item_shop_list, parent, false);
      }
      else {
        view = convertView;
      }
      Shop shop = shops.get(position);
      ImageView iv_shot = (ImageView) view.findViewById(R.id.iv_shot);
      // The first image URL is the thumbnail; a store with no images shows the default drawable
      // centred.
      if (shop.images.size() > 0) {
        iv_shot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ImageLoader.getInstance().displayImage(shop.images.get(0), iv_shot);
      }
      else {
        iv_shot.setImageResource(R.drawable.default_img);
        iv_shot.setScaleType(ImageView.ScaleType.CENTER);
      }
      TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
      tv_name.setText(shop.name);
      TextView tv_cert = (TextView) view.findViewById(R.id.tv_cert);
      // The label depends only on whether a certificate id is present, not on whether it passed:
      // an empty id gives the red label, anything else the normal one.
      if (TextUtils.isEmpty(shop.certificateId)) {
        tv_cert.setText("\u672A\u8BA4\u8BC1");
        tv_cert.setTextColor(getResources().getColor(R.color.red));
      }
      else {
        tv_cert.setText("\u5DF2\u8BA4\u8BC1");
        tv_cert.setTextColor(getResources().getColor(R.color.text_normal));
      }
      return view;
    }
  }
}
