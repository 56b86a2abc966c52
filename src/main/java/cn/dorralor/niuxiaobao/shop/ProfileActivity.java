/*
 * Shows one store's profile form and lets the user either create a store or view and then edit an
 * existing one, posting the form to the add or edit store endpoint. onCreate fills the form
 * through fillForm when a Shop extra is present, and setEditMode switches every input, the map
 * gestures and the bottom buttons between view and edit states. The chosen location lives in a
 * Baidu map text overlay. showMarker moves it and starts a reverse geocode whose reply fills its
 * label, drags re-run it at the new map centre, and submit reads its position. Region and photo
 * choices come back through onActivityResult and are kept in view tags, which submit later reads.
 */
package cn.dorralor.niuxiaobao.shop;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.App;
import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.shop.region.RegionActivity;
import cn.dorralor.niuxiaobao.upload.ApiUrls;
import cn.dorralor.niuxiaobao.upload.PictureUploader;
import cn.dorralor.niuxiaobao.upload.UploadListener;
import cn.dorralor.niuxiaobao.view.ProgressImageView;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Text;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.platform.comapi.util.CoordTrans;
import com.nostra13.universalimageloader.core.ImageLoader;

import gallery.picker.ImagePicker;
import gallery.picker.PreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity
    implements
    LocationListener, // 当前位置
    BaiduMap.OnMapStatusChangeListener, // 拖拽地图
    BaiduMap.OnMapTouchListener, // 触摸地图
    OnGetGeoCoderResultListener,
    JsonCallback
{
  // 模式
  private Shop shop;
  /**
   * True while the form is editable; set only by setEditMode and read by the cancel and photo
   * clicks to choose between edit actions and view actions.
   */
  private boolean editing;

  // 视图
  private EditText nameEdit;
  private TextView regionView;
  private EditText addressEdit;
  private LinearLayout photoLayout;
  /**
   * Read by onActivityResult for request 1 to find the ProgressImageView that receives the picked
   * file.
   */
  private int clickedIndex; // 上次点击的照片索引

  private TextureMapView mapView;
  private ScrollView scrollView;
  /**
   * Baidu text overlay whose position is the selected store location; null until the first
   * showMarker call, and its label shows an address only after a geocode reply arrives.
   */
  private Text markerText;
  /**
   * Pin image from the layout; raised by markerOffset while the map is dragged and dropped back
   * when the drag ends.
   */
  private ImageView markerIcon;
  private float markerOffset;
  private View locateButton;
  private TextView submitButton;
  private TextView cancelButton;

  // 地图
  private LatLng shopLocation;
  /**
   * Last device fix in Baidu coordinates, set by onLocationChanged; the locate button switches
   * between it and shopLocation.
   */
  private LatLng currentLocation;
  /**
   * Created together with markerText in showMarker; its reverse geocode replies arrive in
   * onGetReverseGeoCodeResult.
   */
  private GeoCoder geoCoder;

  /**
   * Loads a Shop into the three form sections and returns the screen to view mode. It runs when
   * the screen opens for an existing shop and again when an edit is cancelled, so whatever it sets
   * is what a cancelled edit returns to.
   */
  private void fillForm(Shop s)
  {
    // 第一块
    nameEdit.setText(s.name);
    // Region tag layout: slot 0 is the region id that submit sends as place_id, and the rest are
    // the names shown. Here slot 0 is the shop's own region id and only the non-null names follow,
    // so an edit keeps the region unless another is picked.
    ArrayList<String> regions = new ArrayList<>();
    regions.add(s.placeId);
    StringBuilder sb = new StringBuilder();
    if (s.province != null) {
      regions.add(s.province);
      sb.append(s.province);
    }
    if (s.city != null) {
      regions.add(s.city);
      sb.append(' ').append(s.city);
    }
    if (s.area != null) {
      regions.add(s.area);
      sb.append(' ').append(s.area);
    }
    regionView.setText(sb);
    // For province P, city C and no area, the text is "P C" and the tag is {placeId, P, C}.
    regionView.setTag(regions.toArray(new String[regions.size()]));
    addressEdit.setText(s.address);
    // 第二块
    shopLocation = new LatLng(s.latitude, s.longitude);
    BaiduMap map = mapView.getMap();
    // The map jumps to the shop at zoom 16 without animation, so the animated move in showMarker
    // already starts at its target.
    MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(shopLocation, 16.0f);
    map.setMapStatus(update);
    showMarker(shopLocation, true);
    // 第三块
    ArrayList<String> images = s.images;
    // Only the first two slots are filled; extra URLs are ignored, and with fewer than two the
    // remaining slots keep what they held.
    int imgCount = Math.min(2, images.size());
    for (int i = 0; i < imgCount; i++) {
      ImageView img = (ImageView) photoLayout.getChildAt(i);
      String url = images.get(i);
      ImageLoader.getInstance().displayImage(url, img);
      // The URL becomes the slot tag, which submit counts as a photo and previewPhoto opens in
      // view mode.
      img.setTag(url);
    }
    // Ending in view mode is what lets the cancel path leave editing.
    setEditMode(false);
  }

  // 显示地图中点的标记
  private void showMarker(LatLng latLng, boolean anim)
  {
    // Moves the overlay to latLng, hides its label and asks the geocoder for the address there;
    // the label reappears only on a successful reply. With anim the map also pans so the point is
    // centred.
    BaiduMap map = mapView.getMap();
    // The overlay, the geocoder and the map status listener are created together on the first
    // call, so the drag callbacks never run before markerText exists.
    if (markerText == null) {
      TextOptions options = new TextOptions();
      int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
      options.align(4, 8)
             .bgColor(0xE0FFFFFF).fontColor(0xFF333333)
             .fontSize(fontSize)
             .position(latLng);
      markerText = (Text) map.addOverlay(options);
      geoCoder = GeoCoder.newInstance();
      geoCoder.setOnGetGeoCodeResultListener(this);
      map.setOnMapStatusChangeListener(this);
    }
    markerText.setPosition(latLng);
    markerText.setVisible(false);
    ReverseGeoCodeOption option = new ReverseGeoCodeOption().location(latLng);
    geoCoder.reverseGeoCode(option);
    if (anim) {
      MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(latLng);
      map.animateMapStatus(update);
    }
  }

  private void previewPhoto(String url)
  {
    if (url.startsWith("/")) {
      url = "file://" + url;
    }
    ArrayList<String> list = new ArrayList<>();
    list.add(url);
    Intent intent = new Intent(this, PreviewActivity.class);
    intent.putStringArrayListExtra("list", list);
    startActivity(intent);
  }

  /**
   * Edit mode allows only scroll and zoom and listens for touches; view mode turns every gesture
   * off and removes the listener, so onTouch acts only while editing.
   */
  private void setMapGesturesEnabled(boolean enabled)
  {
    UiSettings settings = mapView.getMap().getUiSettings();
    if (enabled) {
      settings.setScrollGesturesEnabled(true);
      settings.setZoomGesturesEnabled(true);
      mapView.getMap().setOnMapTouchListener(this);
    }
    else {
      settings.setAllGesturesEnabled(false);
      mapView.getMap().setOnMapTouchListener(null);
    }
  }

  /**
   * Applies one mode to the whole form. The cancel button stays visible in both modes and serves
   * as the toggle: its click reverts through fillForm while editing and enters edit mode
   * otherwise, which is why its label is swapped here.
   */
  private void setEditMode(boolean editMode)
  {
    // 名称
    if (editMode) {
      nameEdit.setEnabled(true);
    }
    else {
      nameEdit.setEnabled(false);
    }
    // 门店地址
    if (editMode) {
      regionView.setEnabled(true);
    }
    else {
      regionView.setEnabled(false);
    }
    if (editMode) {
      addressEdit.setEnabled(true);
    }
    else {
      addressEdit.setEnabled(false);
    }
    // 门店位置
    if (editMode) {
      // The locate button and the map gestures are the user's ways of moving the marker, and both
      // are off in view mode.
      locateButton.setVisibility(View.VISIBLE);
      setMapGesturesEnabled(true);
    }
    else {
      locateButton.setVisibility(View.GONE);
      setMapGesturesEnabled(false);
    }
    // 底部按钮
    if (editMode) {
      submitButton.setVisibility(View.VISIBLE);
      cancelButton.setVisibility(View.VISIBLE);
      cancelButton.setText("\u53D6    \u6D88");
    }
    else {
      submitButton.setVisibility(View.GONE);
      cancelButton.setVisibility(View.VISIBLE);
      cancelButton.setText("\u4FEE    \u6539");
    }
    // Updated after the views; onClick reads it to decide what cancel and photo clicks do.
    editing = editMode;
  }

  /**
   * Both branches end in onRequestPermissionsResult with request code 1. Before Android M, or when
   * the permission is already granted, it is called directly with a granted result; otherwise the
   * system dialog answers it.
   */
  private void checkLocationPermission()
  {
    String permission = Manifest.permission.ACCESS_FINE_LOCATION;
    String[] permissions = new String[] { permission };
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
      onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
    }
    else {
      requestPermissions(permissions, 1);
    }
  }

  /**
   * Asks for one fix from the first enabled provider, in the order network, GPS, passive. With no
   * looper passed, the answer arrives in onLocationChanged on the calling thread's looper.
   */
  private void requestLocation()
  {
    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    try {
      if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
      }
      else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
      }
      else if (manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
        manager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this, null);
      }
      else {
        showLocationError();
      }
    } catch (SecurityException e) {
      // Thrown when the permission is missing at call time; it is reported the same way as having
      // no provider.
      showLocationError();
    }
  }

  private void showLocationError()
  {
    MiscHelper.showToast(this, "\u65E0\u6CD5\u83B7\u53D6\u5F53\u524D\u4F4D\u7F6E");
  }

  /**
   * Checks the form in order and stops at the first problem with a toast, sending nothing; only a
   * fully valid form reaches the request.
   */
  private void submit()
  {
    // 验证
    // 名称
    String name = nameEdit.getText().toString();
    if (TextUtils.isEmpty(name)) {
      MiscHelper.showToast(this, "\u5E97\u94FA\u540D\u79F0\u4E0D\u80FD\u4E3A\u7A7A");
      return;
    }
    // 门店地址
    Object tag = regionView.getTag();
    if (!(tag instanceof String[])) {
      MiscHelper.showToast(this, "\u8BF7\u9009\u62E9\u4F4D\u7F6E\u533A\u57DF");
      return;
    }
    String[] regions = (String[]) tag;
    if (regions.length == 0 || TextUtils.isEmpty(regions[0])) {
      MiscHelper.showToast(this, "\u8BF7\u9009\u62E9\u4F4D\u7F6E\u533A\u57DF");
      return;
    }
    // Slot 0 of the region tag is the id sent as place_id; the names after it only label the view.
    String locationId = regions[0];
    String location = addressEdit.getText().toString();
    if (TextUtils.isEmpty(location)) {
      MiscHelper.showToast(this, "\u8BE6\u7EC6\u5730\u5740\u4E0D\u80FD\u4E3A\u7A7A");
      return;
    }
    if (markerIcon == null) {
      MiscHelper.showToast(this, "\u8BF7\u5728\u5730\u56FE\u4E0A\u9009\u62E9\u5E97\u94FA\u4F4D\u7F6E");
      return;
    }
    // 门店照片
    ArrayList<String> images = new ArrayList<>();
    // A slot counts only while its tag is a String: a loaded shop URL or a finished upload URL.
    // While an upload runs the tag is the uploader, and a failed upload clears it, so neither
    // counts.
    for (int i = 0; i < 2; i++) {
      tag = photoLayout.getChildAt(i).getTag();
      if (tag instanceof String) {
        images.add((String) tag);
      }
    }
    // Both slots must hold a photo; e.g. one uploaded and one still uploading gives size 1 and
    // stops here.
    if (images.size() < 2) {
      MiscHelper.showToast(this, "\u95E8\u5E97\u7167\u7247\u4E0D\u80FD\u5C11\u4E8E2\u5F20");
      return;
    }
    // 更新
    LatLng latLng;
    // The marker position is preferred because it is the point the user placed; the other sources
    // are used only when no marker exists.
    if (markerText != null) {
      latLng = markerText.getPosition();
    }
    else if (currentLocation != null) {
      latLng = currentLocation;
    }
    else if (shopLocation != null) {
      latLng = shopLocation;
    }
    else {
      latLng = mapView.getMap().getMapStatus().target;
    }
    // The image list goes out as a JSON array string in img_json, and the owner is the logged-in
    // account.
    LinkedHashMap<String, String> params = MiscHelper.buildLinkedMap(
        "name", name,
        "longitude", String.valueOf(latLng.longitude),
        "latitude", String.valueOf(latLng.latitude),
        "place_id", locationId,
        "address", location,
        "img_json", String.valueOf(MiscHelper.toImageJsonArray(images)),
        "store_boss", Account.getInstance().accountId);
    // The waiting indicator shown here is cleared in onResponse on success and on error.
    showWaiting(true);
    // An existing shop is edited by its id; without a shop the same fields create a new one.
    if (shop != null) {
      params.put("id", shop.id);
      HttpClient.post(ApiUrls.EDIT_STORE_URL, params, this);
    }
    else {
      HttpClient.post(ApiUrls.ADD_STORE_URL, params, this);
    }
  }

  /**
   * On success shows the server's msg, rebuilds the Shop from data and returns it to the caller as
   * the shop extra with RESULT_OK before closing. On error only the waiting indicator is removed
   * and the form stays as it was.
   */
  @Override
  public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error)
  {
    showWaiting(false);
    if (error == null) {
      MiscHelper.showToast(this, json.optString("msg"));
      JSONObject data = json.optJSONObject("data");
      shop = new Shop(data);
      Intent intent = new Intent();
      intent.putExtra("shop", shop);
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 1 is the photo picker and 6 the region picker; other codes go to the base class.
    switch (requestCode) {
      case 1:
        if (resultCode == RESULT_OK) {
          ArrayList<String> files = data.getStringArrayListExtra("result");
          // The picker is opened with max 1, so only the first result is used.
          String file = files.get(0);
          final ProgressImageView progressImage = (ProgressImageView) photoLayout.getChildAt(clickedIndex);
          // An earlier upload of this slot still running is stopped, so it cannot overwrite this one.
          MiscHelper.cancelUploads(progressImage);
          progressImage.setTag(file);
          ImageLoader.getInstance().displayImage("file://" + file, progressImage, App.displayOptions);
          // The local file is shown at once and then uploaded under the account id, with progress
          // and outcome drawn on the same slot view.
          PictureUploader uploader = new PictureUploader(Account.getInstance().accountId, new File(file), new UploadListener() {
            @Override
            public void onProgress(double progress)
            {
              progressImage.setProgress((float) progress);
            }

            @Override
            public void onFinish(String url)
            {
              if (url != null) {
                // On success the server URL replaces the tag, so the slot now counts for submit.
                progressImage.setProgress(2f);
                progressImage.setTag(url);
              }
              else {
                // A failed upload empties the slot, so the user has to pick again.
                progressImage.setImageDrawable(null);
                progressImage.setTag(null);
              }
            }
          });
          uploader.start();
          // Set after start and replacing the file path, so during the upload the slot tag is the
          // uploader itself.
          progressImage.setTag(uploader);
        }
        break;
      case 6:
        if (resultCode == RESULT_OK) {
          // The returned array is read with the tag layout, id first and names after. For {id, P,
          // C, A} the text becomes "P C A"; with only an id the text is cleared.
          String[] regions = data.getStringArrayExtra("region");
          if (regions != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < regions.length; i++) {
              sb.append(regions[i]).append(' ');
            }
            String regionText;
            if (sb.length() > 0) {
              // Drops the trailing space added after the last name.
              regionText = sb.substring(0, sb.length() - 1);
            }
            else {
              regionText = null;
            }
            regionView.setText(regionText);
            regionView.setTag(regions);
          }
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId()) {
      case R.id.iv_back:
        super.onClick(v);
        break;
      case R.id.tv_region:
        Intent intent = new Intent(this, RegionActivity.class);
        Object tag = regionView.getTag();
        if (tag instanceof String[]) {
          String[] regions = (String[]) tag;
          // RegionActivity receives only the names; copying from index 1 leaves out the id in slot
          // 0.
          String[] dest = new String[regions.length-1];
          System.arraycopy(regions, 1, dest, 0, dest.length);
          intent.putExtra("region", dest);

        }
        startActivityForResult(intent, 6);
        break;
      case R.id.iv_loc:
        // Switches between the two known points. When the marker already sits exactly on the
        // device location it goes back to the shop, otherwise it goes to the device location; with
        // no fix yet it goes to the shop.
        if (currentLocation != null) {
          if (markerText != null) {
            LatLng latLng = markerText.getPosition();
            if (currentLocation.latitude == latLng.latitude &&
                currentLocation.longitude == latLng.longitude) {
              if (shopLocation != null) {
                showMarker(shopLocation, true);
              }
            }
            else {
              showMarker(currentLocation, true);
            }
          }
        }
        else if (shopLocation != null) {
          showMarker(shopLocation, true);
        }
        break;
      case R.id.tv_submit:
        submit();
        break;
      case R.id.tv_cancel:
        // Cancel is hidden for a new store, so shop is always set when an edit is reverted here.
        if (editing) {
          // Uploads still running are stopped first, so none overwrites a restored photo.
          MiscHelper.cancelUploads(photoLayout.getChildAt(0), photoLayout.getChildAt(1));
          // 恢复视图
          fillForm(shop);
        }
        else {
          // Outside edit mode the same button switches the form into editing.
          setEditMode(true);
        }
        break;
      // In this class only the photo slots reach this branch, since every other view given this
      // listener is matched by id above.
      default:
        if (editing) {
          // Remembered for onActivityResult, which puts the picked photo into this slot.
          clickedIndex = photoLayout.indexOfChild(v);
          File cacheDir = MiscHelper.getCacheDirectory(this);
          // Each slot gets its own camera output file, e.g. slot 1 writes photo_cache_1.jpg in the
          // cache directory, so the two slots never share one capture.
          String fileName = String.format("photo_cache_%d.jpg", clickedIndex);
          File file = new File(cacheDir, fileName);
          Intent imgIntent = new Intent(this, ImagePicker.class);
          imgIntent.putExtra("camera", true);
          imgIntent.putExtra("max", 1);
          imgIntent.putExtra("output", file.getAbsolutePath());
          startActivityForResult(imgIntent, 1);
          super.onClick(v);
        }
        else if (v.getTag() instanceof String) {
          // In view mode a slot holding a URL tag opens the full-screen preview.
          previewPhoto((String) v.getTag());
        }
        break;
    }
  }

  /**
   * Wires the views, then picks the mode: an incoming Shop is shown read-only, and no Shop opens
   * an empty form in edit mode. The location request starts last, once the map and mode are set.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shop_profile);
    setTitleBar("\u5E97\u94FA\u4FE1\u606F");
    // 照片
    photoLayout = (LinearLayout) findViewById(R.id.ll_shots);
    for (int i = 0; i < photoLayout.getChildCount(); i++) {
      photoLayout.getChildAt(i).setOnClickListener(this);
    }
    shop = (Shop) getIntent().getSerializableExtra("shop");
    // 名称
    nameEdit = (EditText) findViewById(R.id.et_name);
    // 门店地址
    regionView = (TextView) findViewById(R.id.tv_region);
    regionView.setOnClickListener(this);
    addressEdit = (EditText) findViewById(R.id.et_location);
    // 门店位置
    scrollView = (ScrollView) findViewById(R.id.sv);
    mapView = (TextureMapView) findViewById(R.id.map);
    // Gestures start off; setEditMode turns scroll and zoom on when editing.
    mapView.getMap().getUiSettings().setAllGesturesEnabled(false);
    markerIcon = (ImageView) findViewById(R.id.iv_marker);
    // 20dp converted to pixels, the height the pin rises while the map is dragged.
    markerOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    locateButton = findViewById(R.id.iv_loc);
    locateButton.setOnClickListener(this);
    // 底部按钮
    submitButton = (TextView) findViewById(R.id.tv_submit);
    submitButton.setOnClickListener(this);
    cancelButton = (TextView) findViewById(R.id.tv_cancel);
    cancelButton.setOnClickListener(this);
    if (shop != null) {
      fillForm(shop);
      if (shop.certificate != null && shop.certificate.isPassed()) {
        // A store whose certificate has passed gets no cancel button, and since that button is the
        // edit toggle the profile stays read-only. This must come after fillForm, which makes the
        // button visible.
        cancelButton.setVisibility(View.GONE);
      }
    }
    else {
      // A new store starts at fixed default coordinates at zoom 16, and no marker exists until the
      // first device fix calls showMarker.
      mapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(40.047669, 116.313082), 16.0f));
      setEditMode(true);
      // Hidden after setEditMode, which made it visible; a new store has nothing to revert to.
      cancelButton.setVisibility(View.GONE);
    }
    // A pick started before the screen was recreated returns to the slot that started it.
    if (savedInstanceState != null) {
      clickedIndex = savedInstanceState.getInt("clicked_index");
    }
    checkLocationPermission();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Keeps the slot of a pending photo pick for the recreated screen.
    outState.putInt("clicked_index", clickedIndex);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    mapView.onDestroy();
    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Cancels any pending single update so no fix is delivered to the destroyed screen.
    manager.removeUpdates(this);
  }

  @Override
  public void onGetGeoCodeResult(GeoCodeResult geoCodeResult)
  {

  }

  @Override
  public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult)
  {
    // Only a successful reply sets and shows the label; a failed lookup leaves it hidden while the
    // marker position stays set.
    if (reverseGeoCodeResult != null) {
      if (reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
        markerText.setText(reverseGeoCodeResult.getAddress());
        markerText.setVisible(true);
      }
    }
  }

  @Override
  public void onLocationChanged(Location location)
  {
    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
    // Android fixes are WGS-84 coordinates; converting them lines them up with the Baidu map and
    // with the equality check of the locate button.
    latLng = CoordTrans.wgsToBaidu(latLng);
    // Only a new store, which has no shopLocation, follows the device; an existing store keeps its
    // saved point.
    if (shopLocation == null) {
      showMarker(latLng, true);
    }
    currentLocation = latLng;
  }

  @Override
  public void onMapStatusChange(MapStatus mapStatus)
  {

  }

  @Override
  public void onMapStatusChangeFinish(MapStatus mapStatus)
  {
    // Reacts only while the label is hidden, that is after a drag began or while a lookup is
    // pending. The pin drops back and the marker moves, without animation, to the new map centre.
    if (!markerText.isVisible()) {
      markerIcon.animate().translationY(0f).start();
      showMarker(mapStatus.target, false);
    }
  }

  @Override
  public void onMapStatusChangeStart(MapStatus mapStatus)
  {

  }

  @Override
  public void onMapStatusChangeStart(MapStatus mapStatus, int reason)
  {
    if (reason == REASON_GESTURE) { // 开始拖拽
      // Only user gestures raise the pin and hide the label; moves made by animateMapStatus leave
      // them alone.
      markerIcon.animate().translationY(-markerOffset).start();
      markerText.setVisible(false);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    mapView.onPause();
  }

  @Override
  public void onProviderDisabled(String s)
  {

  }

  @Override
  public void onProviderEnabled(String s)
  {

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    if (requestCode == 1) { // 位置权限
      // Request 1 is the location permission; both the dialog answer and the direct call from
      // checkLocationPermission land here.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 有位置权限
        requestLocation();
      }
      else { // 无位置权限
        showLocationError();
      }
    }
    else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    mapView.onResume();
  }

  @Override
  public void onStatusChanged(String s, int i, Bundle bundle)
  {

  }

  @Override
  public void onTouch(MotionEvent motionEvent)
  {
    // When a touch starts on the map the ScrollView is told not to intercept it, so the drag pans
    // the map instead of scrolling the page.
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      scrollView.requestDisallowInterceptTouchEvent(true);
    }
  }
}
