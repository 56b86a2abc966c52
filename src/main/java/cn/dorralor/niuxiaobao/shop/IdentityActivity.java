/*
 * Shows a shop's real-name certification and lets the user create or edit it: a name, an ID
 * number, and four photos (ID front, ID back, hand-held ID and business license). Each photo
 * view's tag carries its upload state: null when nothing is picked, a PictureUploader while an
 * upload runs, and a url String once it is done. Clicking a photo in editing mode opens
 * ImagePicker, and onActivityResult starts the upload that updates the tag. submit checks the
 * fields and tags, then posts to the add or edit url depending on whether a certificate was passed
 * in. A successful response returns the new certificate to the caller and closes the screen.
 */
package cn.dorralor.niuxiaobao.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.App;
import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.upload.ApiUrls;
import cn.dorralor.niuxiaobao.upload.PictureUploader;
import cn.dorralor.niuxiaobao.upload.UploadListener;
import cn.dorralor.niuxiaobao.view.ProgressImageView;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import gallery.picker.ImagePicker;
import gallery.picker.PreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class IdentityActivity extends BaseActivity implements JsonCallback {

	private TextView shopNameView;
	private TextView statusView;
	private TextView submitButton;
	private TextView cancelButton;
	private EditText nameField;
	private EditText idNumberField;
	private ProgressImageView frontImage;
	private ProgressImageView backImage;
	private ProgressImageView liveShotImage;
	private ProgressImageView licenseImage;
	/**
	 * The photo view whose pick is in progress; onActivityResult applies the picked file to it,
	 * and its id is kept across recreation.
	 */
	private ProgressImageView pickedImage;
	/**
	 * Certificate passed in by the caller; null means none exists yet, which selects the add url
	 * in submit and starts the screen in editing mode.
	 */
	private ShopCertificate identity;
	
	/**
	 * Fills the views from a stored certificate and ends read-only. Each image tag is set to its
	 * stored url, so submit accepts these photos unchanged when the user edits only text.
	 */
	private void bindIdentity(ShopCertificate identity){
		shopNameView.setText(identity.store);
		// Any isPass value other than "on" or "wait", null included, shows the not-passed status
		// in red.
		if ("on".equals(identity.isPass)){
			statusView.setText("[已通过]");
			statusView.setTextColor(getResources().getColor(R.color.green));
			submitButton.setVisibility(View.GONE);
		} else if ("wait".equals(identity.isPass)){
			statusView.setText("[审核中]");
			statusView.setTextColor(getResources().getColor(R.color.blue));
		} else {
			statusView.setText("[未通过]");
			statusView.setTextColor(getResources().getColor(R.color.red));
		}
		nameField.setText(identity.realName);
		idNumberField.setText(identity.idcardNo);
		ImageLoader.getInstance().displayImage(identity.idcardFront, frontImage);
		frontImage.setTag(identity.idcardFront);
		ImageLoader.getInstance().displayImage(identity.idcardBack, backImage);
		backImage.setTag(identity.idcardBack);
		ImageLoader.getInstance().displayImage(identity.handLicense, liveShotImage);
		liveShotImage.setTag(identity.handLicense);
		ImageLoader.getInstance().displayImage(identity.businessLicense, licenseImage);
		licenseImage.setTag(identity.businessLicense);
		setEditable(false);
	}
	
	// An image view's tag holds the uploaded url, or the uploader while the upload is in progress
	private boolean checkImage(String name, Object tag){
		boolean result = true;
		// Only a String tag passes. A null tag asks for an upload, and an uploader tag reports the
		// photo as still uploading or failed. The toast names the photo.
		if (!(tag instanceof String)){
			result = false;
			if (tag instanceof PictureUploader) {
				int state = ((PictureUploader)tag).getState();
				// State 1 or 2 gives the "wait" toast; any other uploader state asks the user to
				// upload again.
				if (state == 1 || state == 2) {
					MiscHelper.showToast(this, String.format("等待%s上传", name));
				} else {
					MiscHelper.showToast(this, String.format("请重新上传%s", name));
				}
			} else {
				MiscHelper.showToast(this, String.format("请上传%s", name));
			}
		}
		return result;
	}
	
	private void previewImage(String url){
		if (url.startsWith("/")) {
			url = "file://" + url;
		}
		ArrayList<String> list = new ArrayList<String>();
		list.add(url);
		Intent intent = new Intent(this, PreviewActivity.class);
		intent.putStringArrayListExtra("list", list);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the views are bound, because the branch at the end of view setup depends on
		// it.
		identity = (ShopCertificate) getIntent().getSerializableExtra("identity");
		setContentView(R.layout.activity_shop_identity);
		setTitleBar("实名认证");
		
		shopNameView = (TextView) findViewById(R.id.tv_shop);
		statusView = (TextView) findViewById(R.id.tv_state);
		nameField = (EditText) findViewById(R.id.et_name);
		idNumberField = (EditText) findViewById(R.id.et_id_num);
		frontImage = (ProgressImageView) findViewById(R.id.iv_id_front);
		frontImage.setOnClickListener(this);
		backImage = (ProgressImageView) findViewById(R.id.iv_id_back);
		backImage.setOnClickListener(this);
		liveShotImage = (ProgressImageView) findViewById(R.id.iv_live_shot);
		liveShotImage.setOnClickListener(this);
		licenseImage = (ProgressImageView) findViewById(R.id.iv_license);
		licenseImage.setOnClickListener(this);
		submitButton = (TextView) findViewById(R.id.tv_submit);
		submitButton.setOnClickListener(this);
		cancelButton = (TextView) findViewById(R.id.tv_cancel);
		cancelButton.setOnClickListener(this);
		if (identity != null){
			bindIdentity(identity);
		} else {
			String shopName = getIntent().getStringExtra("shop_name");
			shopNameView.setText(shopName);
			statusView.setText("未认证");
			// Only the flag is set here, without setEditable, so the fields' enabled state and the
			// buttons' visibility stay as the layout declares them.
			editing = true;
		}
		// A pick started before the screen was recreated returns to the image that started it.
		if (savedInstanceState != null) {
			pickedImage = (ProgressImageView) findViewById(savedInstanceState.getInt("picked_view", View.NO_ID));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pickedImage != null) {
			outState.putInt("picked_view", pickedImage.getId());
		}
	}
	
	private void setEditable(boolean editable){
		nameField.setEnabled(editable);
		idNumberField.setEnabled(editable);
		if (editable) {
			submitButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText("取    消");
		} else {
			submitButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText("修    改");
		}
		editing = editable;
	}
	
	private void submit(){
		String name = nameField.getText().toString();
		// A name must have at least two characters.
		if (name.length() < 2){
			MiscHelper.showToast(this, "请输入真实姓名");
			return;
		}
		String idNumber = idNumberField.getText().toString();
		// Accepts 17 digits followed by a digit, X or x, e.g. "12345678901234567X"; only the shape
		// is checked.
		if (!idNumber.matches("\\d{17}[\\dXx]")) {
			MiscHelper.showToast(this, "请输正确的身份证号码");
			return;
		} 
		
		Object tag;
		
		// The photos are checked in order and the first failure stops the submit, so at most one
		// toast appears.
		tag = frontImage.getTag();
		if (!checkImage("身份证正面照", tag)){
			return;
		}
		String frontUrl = (String)tag;
		
		tag = backImage.getTag();
		if (!checkImage("身份证背面照", tag)){
			return;
		}
		String backUrl = (String)tag;
		
		tag = liveShotImage.getTag();
		if (!checkImage("手持身份证照", tag)){
			return;
		}
		String handUrl = (String)tag;
		
		tag = licenseImage.getTag();
		if (!checkImage("营业执照", tag)){
			return;
		}
		String licenseUrl = (String)tag;
		
		LinkedHashMap<String, String> params = null;
		// With no certificate the add url is used; otherwise the same fields go to the edit url,
		// led by the certificate id.
		if (identity == null) {
			params = MiscHelper.buildLinkedMap(
					"real_name", name,
					"idcard_no", idNumber,
					"idcard_zm", frontUrl,
					"idcard_fm", backUrl,
					"business_license", licenseUrl,
					"hand_license", handUrl,
					"store_id", MiscHelper.getStoreId(this)
					);
			showWaiting(true);
			HttpClient.post(ApiUrls.ADD_STORE_CERT_URL, params, this);
		} else {
			params = MiscHelper.buildLinkedMap(
					"id", identity.id,
					"real_name", name,
					"idcard_no", idNumber,
					"idcard_zm", frontUrl,
					"idcard_fm", backUrl,
					"business_license", licenseUrl,
					"hand_license", handUrl,
					"store_id", MiscHelper.getStoreId(this)
					);
			showWaiting(true);
			HttpClient.post(ApiUrls.EDIT_STORE_CERT_URL, params, this);
		}
	}
	
	@Override
	public void onResponse(JSONObject response, Map<String, String> headers,
			VolleyError error) {
		showWaiting(false);
		// On error only the waiting state is cleared, so the screen stays open and the user can
		// submit again.
		if (error == null) {
			JSONObject data = response.optJSONObject("data");
			identity = new ShopCertificate(data);
			Intent intent = new Intent();
			intent.putExtra("identity", identity);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_id_front:
		case R.id.iv_id_back:
		case R.id.iv_license:
		case R.id.iv_live_shot:
			
			// In read-only mode a click only previews a photo that has a url tag; empty or
			// uploading photos do nothing.
			if (!editing){
				Object tag = view.getTag();
				if (tag instanceof String) {
					previewImage((String)tag);
				}
				return;
			}
			
			pickedImage = (ProgressImageView) view;
			// The cache file is named after the view's resource entry name, e.g. iv_id_front gives
			// photo_cache_iv_id_front.jpg. Each photo therefore has its own output file, and
			// picking the same photo again reuses it.
			String name = getResources().getResourceEntryName(view.getId());
			File dir = MiscHelper.getCacheDirectory(this);
			name = String.format("photo_cache_%s.jpg", name);
			File f = new File(dir, name);
			Intent intent = new Intent(this, ImagePicker.class);
			intent.putExtra("camera", true);
			intent.putExtra("max", 1);
			intent.putExtra("output", f.getAbsolutePath());
			// Request code 1 is the one handled in onActivityResult.
			startActivityForResult(intent, 1);
			break;
		case R.id.tv_cancel:
			// Cancel while editing stops the uploads still running and restores the stored
			// certificate. Otherwise this button acts as "modify" and unlocks editing.
			if (editing) {
				MiscHelper.cancelUploads(frontImage, backImage, liveShotImage, licenseImage);
				bindIdentity(identity);
			} else {
				setEditable(true);
			}
			super.onClick(view);
			break;
		case R.id.tv_submit:
			submit();
			break;
		default:
			super.onClick(view);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK){
				// Takes the first path from the result list, since the picker was limited to one
				// image.
				String path = data.getStringArrayListExtra("result").get(0);
				// Captured in a final local so the listener keeps updating this view even if
				// pickedImage later points at another photo.
				final ProgressImageView iv = pickedImage;
				// An earlier upload of this image still running is stopped, so it cannot overwrite
				// this one.
				MiscHelper.cancelUploads(iv);
				iv.setTag(path);
				ImageLoader.getInstance().displayImage("file://" + path, pickedImage, App.displayOptions);
				PictureUploader uploader = new PictureUploader(Account.getInstance().accountId, new File(path), new UploadListener(){

					@Override
					public void onProgress(double progress) {
						iv.setProgress((float)progress);
					}

					@Override
					public void onFinish(String url) {
						// On success the url becomes the tag, which checkImage accepts. A null url
						// clears both the image and the tag, so submit asks for this photo again.
						if (url != null) {
							iv.setProgress(2);
							iv.setTag(url);
						} else {
							iv.setImageDrawable(null);
							iv.setTag(null);
						}
					}});
				uploader.start();
				// The tag ends as the uploader, replacing the path set above, so submit keeps
				// waiting until onFinish stores the url.
				iv.setTag(uploader);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	/**
	 * True while the fields can be changed; it decides whether photo clicks pick or preview and
	 * whether the cancel button restores or unlocks.
	 */
	private boolean editing;
}
