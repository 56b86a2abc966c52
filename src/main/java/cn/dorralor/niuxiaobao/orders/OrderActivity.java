/*
 * Runs the insurance order form for a new or an existing order. Each media tile's view tag carries
 * its upload state: a String URL or local path, the uploader while a transfer runs, or null after
 * a failure, and submission accepts only String tags. A tap on an editable tile stores it in
 * currentImageView and starts a picker or recorder with request code 1, whose result
 * onActivityResult shows in that tile and uploads. A successful save returns the order to the
 * caller and closes; request code 2 from the claim screen triggers a reload.
 */
package cn.dorralor.niuxiaobao.orders;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.App;
import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.misc.video.VideoRecordActivity;
import cn.dorralor.niuxiaobao.upload.ApiUrls;
import cn.dorralor.niuxiaobao.upload.PictureUploader;
import cn.dorralor.niuxiaobao.upload.UploadListener;
import cn.dorralor.niuxiaobao.upload.VideoUploader;
import cn.dorralor.niuxiaobao.view.ProgressImageView;

import com.android.volley.VolleyError;
import com.net.http.core.JsonCallback;
import com.net.http.core.HttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import gallery.picker.ImagePicker;
import gallery.picker.PreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves both a new order (no "order" extra: an editable blank form) and an existing one
 * (read-only, with buttons driven by its review state). The submit request reports back to
 * onResponse(...) below.
 */
public class OrderActivity extends BaseActivity implements JsonCallback {

	/**
	 * Null while creating a new order; replaced by the server's copy after a save or a reload.
	 */
	private OrderInfo order;
	private String productId;
	private String productImage;
	private EditText nameInput;
	private EditText phoneInput;
	private EditText idNumInput;
	private EditText modelInput;
	private EditText imeiInput;
	private ProgressImageView idFrontView;
	private ProgressImageView idBackView;
	private ProgressImageView liveShot1View;
	private ProgressImageView liveShot2View;
	private ProgressImageView liveShot3View;
	private ProgressImageView imeiImageView;
	private ProgressImageView videoView;
	private TextView submitButton;
	private TextView cancelButton;

	/**
	 * The tile whose pick is in flight; onActivityResult writes the result into it, so it must be
	 * set before pickMedia starts an activity.
	 */
	private ProgressImageView currentImageView;
	/**
	 * Decides whether tile taps pick new media or only preview, and what the cancel button does.
	 */
	private boolean editable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		order = (OrderInfo) getIntent().getSerializableExtra("order");
		// Product id and image are read only for a new order; an existing order shows its own main
		// image and posts its own id.
		productId = getIntent().getStringExtra("prd_id");
		productImage = getIntent().getStringExtra("prd_img");
		
		setContentView(R.layout.activity_insurance);
		setTitleBar("购买保障");

		nameInput = (EditText) findViewById(R.id.et_name);
		phoneInput = (EditText) findViewById(R.id.et_tel);
		idNumInput = (EditText) findViewById(R.id.et_id_num);
		modelInput = (EditText) findViewById(R.id.et_model);
		imeiInput = (EditText) findViewById(R.id.et_num);

		idFrontView = (ProgressImageView) findViewById(R.id.iv_id_front);
		idFrontView.setOnClickListener(this);
		idBackView = (ProgressImageView) findViewById(R.id.iv_id_back);
		idBackView.setOnClickListener(this);
		liveShot1View = (ProgressImageView) findViewById(R.id.iv_live_shot1);
		liveShot1View.setOnClickListener(this);
		liveShot2View = (ProgressImageView) findViewById(R.id.iv_live_shot2);
		liveShot2View.setOnClickListener(this);
		liveShot3View = (ProgressImageView) findViewById(R.id.iv_live_shot3);
		liveShot3View.setOnClickListener(this);
		
		imeiImageView = (ProgressImageView) findViewById(R.id.iv_num);
		imeiImageView.setOnClickListener(this);
		videoView = (ProgressImageView) findViewById(R.id.iv_video_hint);
		videoView.setOnClickListener(this);

		submitButton = (TextView) findViewById(R.id.tv_submit);
		submitButton.setOnClickListener(this);
		cancelButton = (TextView) findViewById(R.id.tv_cancel);
		cancelButton.setOnClickListener(this);

		// An existing order opens locked, with its buttons chosen by its review state.
		if (order != null) {
			fillForm(order);
			setFormEnabled(false);
			refreshStatus();
		} else {
			ImageView imageView = (ImageView) findViewById(R.id.iv_product);
			ImageLoader.getInstance().displayImage(productImage, imageView);
			// editable is set directly here, so the text inputs keep their layout's enabled state.
			editable = true;
		}
		// A pick started before the screen was recreated returns to the tile that started it.
		if (savedInstanceState != null) {
			currentImageView = (ProgressImageView) findViewById(savedInstanceState.getInt("current_view", View.NO_ID));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the id is saved, since the view object itself is rebuilt with the screen.
		if (currentImageView != null) {
			outState.putInt("current_view", currentImageView.getId());
		}
	}

	private void pickMedia(int id, boolean video) {
		// Each tile caches to its own file named after its resource entry, e.g. iv_id_front gives
		// photo_cache_iv_id_front.jpg, so tiles never share a cache file.
		String tag = getResources().getResourceEntryName(id);

		File baseDir = MiscHelper.getCacheDirectory(this);
		Intent pickIntent = new Intent(this, ImagePicker.class);

		if (video) {
			Intent recordIntent = new Intent(this, VideoRecordActivity.class);
			String fileName = String.format("photo_cache_%s.mp4", tag);
			recordIntent.putExtra(MediaStore.EXTRA_OUTPUT, new File(baseDir, fileName).getPath());
			// Photos and videos share request code 1; onActivityResult tells them apart by the id
			// of currentImageView.
			startActivityForResult(recordIntent, 1);
			return;
		}

		// set cache file path
		String fileName = String.format("photo_cache_%s.jpg", tag);
		File cameraFile = new File(baseDir, fileName);

		// set params
		pickIntent.putExtra("camera", true);
		// One item per pick, matching onActivityResult, which reads only the first entry of the
		// result list.
		pickIntent.putExtra("max", 1);
		pickIntent.putExtra("output", cameraFile.getAbsolutePath());

		startActivityForResult(pickIntent, 1);
	}

	private void fillForm(OrderInfo order) {
		ImageView imageView = (ImageView) findViewById(R.id.iv_product);
		ImageLoader.getInstance().displayImage(order.mainImg, imageView);
		nameInput.setText(order.clientName);
		phoneInput.setText(order.clientTel);
		idNumInput.setText(order.idcardNo);
		modelInput.setText(order.phoneInfo);
		imeiInput.setText(order.telImei);

		// Tags hold the server URLs, so an unchanged tile passes checkUploaded on resubmission and
		// a read-only tap previews that URL.
		ImageLoader.getInstance().displayImage(order.idcardZm, idFrontView);
		idFrontView.setTag(order.idcardZm);
		ImageLoader.getInstance().displayImage(order.idcardFm, idBackView);
		idBackView.setTag(order.idcardFm);
		ImageLoader.getInstance().displayImage(order.phoneImage1, liveShot1View);
		liveShot1View.setTag(order.phoneImage1);
		ImageLoader.getInstance().displayImage(order.phoneImage2, liveShot2View);
		liveShot2View.setTag(order.phoneImage2);
		ImageLoader.getInstance().displayImage(order.phoneImage3, liveShot3View);
		liveShot3View.setTag(order.phoneImage3);
		
		ImageLoader.getInstance().displayImage(order.phoneImageImei, imeiImageView);
		imeiImageView.setTag(order.phoneImageImei);
		// first frame of the video as thumbnail
		ImageLoader.getInstance().displayImage(order.phoneVideo + "?vframe/jpg/offset/0", videoView);
		// The tag keeps the bare video URL, without the frame query used for the thumbnail.
		videoView.setTag(order.phoneVideo);
	}

	/**
	 * A null label hides its button; a non-null one shows it with that text.
	 */
	private void setHintTexts(String positive, String negative) {
		if (negative != null) {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(negative);
		} else {
			cancelButton.setVisibility(View.GONE);
		}

		if (positive != null) {
			submitButton.setText(positive);
			submitButton.setVisibility(View.VISIBLE);
		} else {
			submitButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only for a String tag. Otherwise it toasts which item is missing and returns
	 * false: a PictureUploader in state 1 or 2 gets the wait message, one in any other state the
	 * re-upload message, and anything else, including null or a video uploader, the plain upload
	 * prompt.
	 */
	private boolean checkUploaded(String hint, Object uploader) {
		if (uploader instanceof String) {
			return true;
		}
		if (uploader instanceof PictureUploader) {
			int state = ((PictureUploader) uploader).getState();
			if (state != 1 && state != 2) {
				MiscHelper.showToast(this, String.format("请重新上传%s", hint));
			} else {
				MiscHelper.showToast(this, String.format("等待%s上传", hint));
			}
		} else {
			MiscHelper.showToast(this, String.format("请上传%s", hint));
		}

		return false;
	}

	private void openPreview(String url) {
		if (url.startsWith("/")) {
			url = "file://" + url;
		}
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(url);

		Intent previewIntent = new Intent(this, PreviewActivity.class);
		previewIntent.putStringArrayListExtra("list", urls);
		startActivity(previewIntent);
	}

	private void playVideo(String url) {
		// 视频
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// setDataAndType replaces the data given to the constructor and adds the MIME type, so the
		// intent resolves to apps that handle MP4 video.
		intent.setDataAndType(uri, "video/mp4");
		startActivity(intent);
	}

	/**
	 * Only the text inputs are toggled; tiles stay clickable and consult editable instead.
	 */
	private void setFormEnabled(boolean enabled) {
		editable = enabled;
		nameInput.setEnabled(enabled);
		phoneInput.setEnabled(enabled);
		idNumInput.setEnabled(enabled);
		modelInput.setEnabled(enabled);
		imeiInput.setEnabled(enabled);
	}

	private void refreshStatus() {
		// An "on" state shows the claim button, labelled with the claim's review state when a
		// claim exists; "off" shows only the modify button; any other value, including the parsed
		// default wait, shows a disabled under-review label.
		if ("on".equals(order.isPass)) {
			if (order.orderSafe != null) {
				ClaimInfo claim = order.orderSafe;
				String hint;
				if ("on".equals(claim.isPass)) {
					hint = "报修通过";
				} else if ("wait".equals(claim.isPass)) {
					hint = "报修审核中";
				} else {
					hint = "报修未通过";
				}
				setHintTexts("查看报修 [" + hint + "]", null);
			} else {
				setHintTexts("报    修", null);
			}
			cancelButton.setEnabled(true);
		} else if ("off".equals(order.isPass)) {
			setHintTexts(null, "修    改");
			cancelButton.setEnabled(true);
		} else {
			setHintTexts(null, "审核中");
			cancelButton.setEnabled(false);
		}
	}

	private void submitForm() {
		// Checks stop at the first failure with a toast: text fields first, then the media tiles
		// in screen order.
		String name = nameInput.getText().toString();
		if (name.length() < 2) {
			MiscHelper.showToast(this, "请输入真实姓名");
			return;
		}
		String id = idNumInput.getText().toString();
		// Accepts exactly 18 characters: 17 digits then a digit or X/x.
		if (!id.matches("\\d{17}[\\dXx]")) {
			MiscHelper.showToast(this, "请输正确的身份证号码");
			return;
		}
		String phone = phoneInput.getText().toString();
		// Only the length is checked, so any 11 characters pass.
		if (phone.length() != 11) {
			MiscHelper.showToast(this, "请输正确的手机号");
			return;
		}
		String imei = imeiInput.getText().toString();
		if (TextUtils.isEmpty(imei)) {
			MiscHelper.showToast(this, "请输手机串号");
			return;
		}
		String model = modelInput.getText().toString();
		if (TextUtils.isEmpty(model)) {
			MiscHelper.showToast(this, "请输手机型号");
			return;
		}
		Object frontImg = idFrontView.getTag();
		if (!checkUploaded("身份证正面照", frontImg)) {
			return;
		}
		Object backImg = idBackView.getTag();
		if (!checkUploaded("身份证背面照", backImg)) {
			return;
		}
		Object liveShot1Img = liveShot1View.getTag();
		if (!checkUploaded("手机照片1", liveShot1Img)) {
			return;
		}
		Object liveShot2Img = liveShot2View.getTag();
		if (!checkUploaded("手机照片2", liveShot2Img)) {
			return;
		}
		Object liveShot3Img = liveShot3View.getTag();
		if (!checkUploaded("手机照片3", liveShot3Img)) {
			return;
		}
		
		Object imeiImg = imeiImageView.getTag();
		if (!checkUploaded("手机串号照片", imeiImg)) {
			return;
		}
		
		Object video = videoView.getTag();
		if (!checkUploaded("手机外观视频", video)) {
			return;
		}

		// The casts hold because every tag has just passed checkUploaded as a String. A new order
		// also sends product and store ids; an edit sends the order id instead.
		if (order == null) {
			LinkedHashMap<String, String> params = MiscHelper.buildLinkedMap("product_id", productId, "store_id", MiscHelper.getStoreId(this),
					"user_id", Account.getInstance().accountId, "client_name", name, "client_tel", phone, "tel_imei", imei, "phone_info", model, "idcard_no", id,
					"idcard_zm", (String) frontImg, "idcard_fm", (String) backImg, "phone_image_1", (String) liveShot1Img, "phone_image_2", (String) liveShot2Img,
					"phone_image_3", (String) liveShot3Img,"phone_image_imei",(String)imeiImg,"phone_video",(String)video);
			// The waiting state is cleared in onResponse whether or not the request failed.
			showWaiting(true);
			HttpClient.post(ApiUrls.ADD_ORDER_URL, params, this);
		} else {
			LinkedHashMap<String, String> params = MiscHelper.buildLinkedMap("id", order.id, "user_id", Account.getInstance().accountId, "client_name", name,
					"client_tel", phone, "tel_imei", imei, "phone_info", model, "idcard_no", id, "idcard_zm", (String) frontImg, "idcard_fm", (String) backImg,
					"phone_image_1", (String) liveShot1Img, "phone_image_2", (String) liveShot2Img, "phone_image_3", (String) liveShot3Img,"phone_image_imei",(String)imeiImg,"phone_video",(String)video);
			showWaiting(true);
			HttpClient.post(ApiUrls.EDIT_ORDER_URL, params, this);
		}
	}

	@Override
	public void onResponse(JSONObject response, Map<String, String> headers, VolleyError e) {
		showWaiting(false);
		// On error the screen stays open with the form as entered.
		if (e == null) {
			JSONObject data = response.optJSONObject("data");
			order = new OrderInfo(data);

			// return the saved order to the caller
			Intent result = new Intent();
			result.putExtra("order", order);
			setResult(RESULT_OK, result);

			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				String mediaPath;
				if (currentImageView.getId() == R.id.iv_video_hint) {
					mediaPath = data.getStringExtra(MediaStore.EXTRA_OUTPUT);
					// 50*1024*1024 is 52,428,800 bytes; a larger file is rejected and the tile
					// keeps its previous content and upload.
					if (new File(mediaPath).length() > 50*1024*1024) {
						MiscHelper.showToast(this, "请不要大于50MB的视频文件");
						return;
					}
				} else {
					ArrayList<String> returnArray = data.getStringArrayListExtra("result");
					mediaPath = returnArray.get(0);
				}

				// An earlier upload of this tile still running is stopped, so it cannot overwrite
				// this one.
				MiscHelper.cancelUploads(currentImageView);

				// show it in ImageView
				currentImageView.setTag(mediaPath);
				// The tag briefly holds the local path, then the uploader below, then the URL or
				// null from onFinish.
				ImageLoader.getInstance().displayImage("file://" + mediaPath, currentImageView, App.displayOptions);

				// The listener captures this tile, so a later pick that moves currentImageView
				// cannot redirect these callbacks.
				final ProgressImageView imageView = currentImageView;
				UploadListener listener = new UploadListener() {

					@Override
					public void onFinish(String url) {
						if (url != null) {
							imageView.setProgress(2);
							imageView.setTag(url);
						} else {
							// A failed upload empties the tile and its tag, so submitForm asks for
							// that item again.
							imageView.setImageDrawable(null);
							imageView.setTag(null);
						}
					}

					@Override
					public void onProgress(double progress) {
						imageView.setProgress((float) progress);
					}
				};

				if (currentImageView.getId() == R.id.iv_video_hint) {
					VideoUploader uploader = new VideoUploader(Account.getInstance().accountId, new File(mediaPath), listener);
					// Storing the uploader in the tag lets checkUploaded see an upload still
					// running.
					imageView.setTag(uploader);
					uploader.start();
				} else {
					PictureUploader uploader = new PictureUploader(Account.getInstance().accountId, new File(mediaPath), listener);
					imageView.setTag(uploader);
					uploader.start();
				}
			}
			break;
		case 2:
			// Returning from the claim screen with success reloads the order by id, so the claim
			// status on the button is refreshed and the form is relocked.
			if (resultCode == RESULT_OK) {
				// reload order
				showWaiting(true);
				LinkedHashMap<String, String> params = MiscHelper.buildLinkedMap("id", order.id);
				HttpClient.post(ApiUrls.ORDER_URL, params, new JsonCallback() {
					@Override
					public void onResponse(JSONObject response, Map<String, String> headers, VolleyError e) {
						showWaiting(false);
						if (e == null) {
							JSONObject data = response.optJSONObject("data");
							order = new OrderInfo(data);
							fillForm(order);
							setFormEnabled(false);
							refreshStatus();
						}
					}
				});
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			// For an "on" order the submit button opens the claim screen; otherwise it submits a
			// new order or the edits.
			if (order != null && "on".equals(order.isPass)) {
				// go to ClaimActivity
				Intent claimIntent = new Intent(this, ClaimActivity.class);
				claimIntent.putExtra("order", order);
				startActivityForResult(claimIntent, 2);
			} else {
				submitForm();
			}
			return;
		case R.id.tv_cancel:
			// A new order has nothing to restore, so cancel does nothing.
			if (order == null) {
				return;
			}
			if (editable) {
				// cancel: uploads still running are stopped, so none overwrites a restored tile
				MiscHelper.cancelUploads(idFrontView, idBackView, liveShot1View, liveShot2View, liveShot3View, imeiImageView, videoView);
				// Refilling from order restores the server URLs in every tile tag, discarding
				// local picks.
				fillForm(order);
				setFormEnabled(false);
				setHintTexts(null, "修    改");
			} else {
				// enter edit mode
				setFormEnabled(true);
				setHintTexts("提    交", "取    消");
			}
			return;
		case R.id.iv_id_front:
		case R.id.iv_id_back:
		case R.id.iv_live_shot1:
		case R.id.iv_live_shot2:
		case R.id.iv_live_shot3:
		case R.id.iv_num:
			// Editable tiles start a pick; locked ones preview the tag, which fillForm set to the
			// server URL.
			if (editable) {
				currentImageView = (ProgressImageView) v;
				pickMedia(v.getId(), false);
			} else {
				openPreview((String) v.getTag());
			}
			// Image tiles break instead of returning, so they also reach super.onClick.
			break;
		case R.id.iv_video_hint:
			if (editable) {
				currentImageView = (ProgressImageView) v;
				pickMedia(v.getId(), true);
			} else {
				// Playback uses the order's video URL, not the tile tag.
				playVideo(order.phoneVideo);
			}
			return;
		}

		super.onClick(v);
	}
}
