/*
 * Collects and submits a repair claim for one order: customer fields come prefilled from the
 * order, and four media slots (phone photo, hand-held ID shot, phone-and-ID photo, power-on video)
 * are captured and uploaded one by one. Each slot's view tag is the shared state. It holds a
 * remote URL once the slot is ready, or the running uploader while uploading. The submit step
 * reads those tags, posts either a new claim or an edit of the existing one, and returns the
 * server's claim to the caller. When the order already carries a claim, the screen opens read-only
 * and the cancel button toggles edit mode.
 */
package cn.dorralor.niuxiaobao.orders;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

public class ClaimActivity extends BaseActivity implements JsonCallback
{
    /**
     * Read from the "order" intent extra in onCreate and assumed non-null afterwards. A non-null
     * orderSafe means a claim already exists, which switches submit to the edit endpoint and
     * enables the view/edit toggle.
     */
    private OrderInfo   order;

    private EditText    nameEdit;
    private EditText    telEdit;
    private EditText    idNumEdit;
    private EditText    modelEdit;
    private EditText    imeiEdit;

    private ImageView   phoneImage;
    private ImageView   liveShotImage;
    private ImageView   idPhotoImage;
    private ImageView   videoImage;

    private TextView    submitButton;
    private TextView    cancelButton;

    /**
     * When true, tapping a slot starts a new capture; when false, it previews the image or plays
     * the video in the slot's tag.
     */
    private boolean     editMode;
    /**
     * The slot that launched the last capture. onActivityResult writes the result into it, so it
     * must be set before startCapture and survives recreation through onSaveInstanceState.
     */
    private ProgressImageView    currentImageView;

    /**
     * The cache file name comes from the view's resource entry name, so each slot reuses its own
     * file, e.g. iv_phone gives photo_cache_iv_phone.jpg. Both branches use request code 1, which
     * is the only code onActivityResult handles.
     */
    private void startCapture(int id, boolean video)
    {
        String name = getResources().getResourceEntryName(id);
        File dir = MiscHelper.getCacheDirectory(this);

        // The picker intent is built first and replaced in the video branch; only the image branch
        // uses it.
        Intent intent = new Intent(this, ImagePicker.class);
        if (video)
        {
            intent = new Intent(this, VideoRecordActivity.class);

            String fileName = String.format("photo_cache_%s.mp4", name);
            intent.putExtra("output", new File(dir, fileName).getPath());
            startActivityForResult(intent, 1);
        }
        else
        {
            String fileName = String.format("photo_cache_%s.jpg", name);
            File fileOutput = new File(dir, fileName);

            intent.putExtra("camera", true);
            intent.putExtra("max", 1);
            intent.putExtra("output", fileOutput.getAbsolutePath());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Each tag is set to the bare remote URL, which checkUploaded accepts as a finished upload, so
     * an existing claim can be resubmitted without re-uploading anything.
     */
    private void showClaim(ClaimInfo claim)
    {
        ImageLoader.getInstance().displayImage(claim.phoneImage1, phoneImage);
        phoneImage.setTag(claim.phoneImage1);

        ImageLoader.getInstance().displayImage(claim.idcardZm, liveShotImage);
        liveShotImage.setTag(claim.idcardZm);

        ImageLoader.getInstance().displayImage(claim.idcardFm, idPhotoImage);
        idPhotoImage.setTag(claim.idcardFm);

        // A suffix is appended only for the displayed thumbnail; the tag on the next line keeps
        // the plain video URL, which playVideo and submit use.
        ImageLoader.getInstance().displayImage(claim.phoneVideo + "?vframe/jpg/offset/0", videoImage);
        videoImage.setTag(claim.phoneVideo);
    }

    /**
     * Passing null for either label hides that button instead of leaving stale text visible.
     */
    private void setTips(String submit, String cancel)
    {
        if (cancel != null)
        {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(cancel);
        }
        else
            cancelButton.setVisibility(View.GONE);

        if (submit != null)
        {
            submitButton.setText(submit);
            submitButton.setVisibility(View.VISIBLE);
        }
        else
            submitButton.setVisibility(View.GONE);
    }

    /**
     * Returns true only when the tag is a String, i.e. a finished upload URL or a URL restored by
     * showClaim. A PictureUploader in state 1 or 2 asks the user to wait, and one in any other
     * state asks for a re-upload. Any other tag, including null after a failed upload, asks for an
     * upload. Each false result has already shown its toast.
     */
    private boolean checkUploaded(String tips, Object tag)
    {
        boolean ret = true;
        if (!(tag instanceof String))
        {
            if (tag instanceof PictureUploader)
            {
                int state = ((PictureUploader) tag).getState();
                if (state == 1 || state == 2)
                    MiscHelper.showToast(this, String.format("等待%s上传", tips));
                else
                    MiscHelper.showToast(this, String.format("请重新上传%s", tips));
            }
            else
                MiscHelper.showToast(this, String.format("请上传%s", tips));

            ret = false;
        }

        return ret;
    }

    private void previewImage(String path)
    {
        if (path.startsWith("/"))
            path = "file://" + path;

        ArrayList<String> list = new ArrayList<>();
        list.add(path);

        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putStringArrayListExtra("list", list);
        startActivity(intent);
    }

    private void playVideo(String url)
    {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, "video/mp4");
        startActivity(intent);
    }

    private void setEditMode(boolean b)
    {
        editMode = b;
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so the user sees one toast at
     * a time. The text fields are disabled in onCreate, so in practice they carry the order's
     * prefilled values.
     */
    private void submit()
    {
        String name = nameEdit.getText().toString();
        if (name.length() < 2)
        {
            MiscHelper.showToast(this, "请输入真实姓名");
            return;
        }

        String idNum = idNumEdit.getText().toString();
        // Exactly 18 characters: 17 digits, then a digit or X/x.
        if (!idNum.matches("\\d{17}[\\dXx]"))
        {
            MiscHelper.showToast(this, "请输正确的身份证号码");
            return;
        }

        String tel = telEdit.getText().toString();
        // Only the length is checked, so 11 characters of any kind pass.
        if (tel.length() != 11)
        {
            MiscHelper.showToast(this, "请输正确的手机号");
            return;
        }

        String imei = imeiEdit.getText().toString();
        if (TextUtils.isEmpty(imei))
        {
            MiscHelper.showToast(this, "请输手机串号");
            return;
        }

        String model = modelEdit.getText().toString();
        if (TextUtils.isEmpty(model))
        {
            MiscHelper.showToast(this, "请输手机型号");
            return;
        }

        // The casts to String below are valid only because checkUploaded returned true, which
        // requires a String tag.
        Object tag = phoneImage.getTag();
        if (!checkUploaded("手机照片", tag))
            return;
        String photo_1 = (String)tag;

        tag = liveShotImage.getTag();
        if (!checkUploaded("本人手持身份证照片", tag))
            return;
        String photo_2 = (String)tag;

        tag = idPhotoImage.getTag();
        if (!checkUploaded("手机与身份证", tag))
            return;
        String photo_3 = (String)tag;

        tag = videoImage.getTag();
        if (!checkUploaded("手机开机视频", tag))
            return;
        String video = (String)tag;

        // The live-shot slot feeds idcard_zm and the ID-photo slot feeds idcard_fm, so the key
        // names do not match the view names one to one.
        LinkedHashMap<String, String> param;
        if (order.orderSafe == null)
        {
            // A new claim is tied to the order, product, store and user. The three unused image
            // keys are still sent as empty strings.
            param = MiscHelper.buildLinkedMap(
                    "order_id", order.id,
                    "product_id", order.productId,
                    "store_id", MiscHelper.getStoreId(this),
                    "user_id", Account.getInstance().accountId,
                    "client_name", name,
                    "client_tel", tel,
                    "tel_imei", imei,
                    "phone_info", model,
                    "idcard_no", idNum,
                    "idcard_zm", photo_2,
                    "idcard_fm", photo_3,
                    "phone_image_1", photo_1,
                    "phone_image_2", "",
                    "phone_image_3", "",
                    "phone_image_imei", "",
                    "phone_video", video
            );
            showWaiting(true);
            HttpClient.post(ApiUrls.ADD_ORDER_SAFE_URL, param, this);
        }
        else
        {
            // An edit refers only to the existing claim's id, and the order, product and store
            // keys are not sent.
            param = MiscHelper.buildLinkedMap(
                    "id", order.orderSafe.id,
                    "user_id", Account.getInstance().accountId,
                    "client_name", name,
                    "client_tel", tel,
                    "tel_imei", imei,
                    "phone_info", model,
                    "idcard_no", idNum,
                    "idcard_zm", photo_2,
                    "idcard_fm", photo_3,
                    "phone_image_1", photo_1,
                    "phone_image_2", "",
                    "phone_image_3", "",
                    "phone_image_imei", "",
                    "phone_video", video
            );
            showWaiting(true);
            HttpClient.post(ApiUrls.EDIT_ORDER_SAFE_URL, param, this);
        }
    }
// Http callback ***************************************************************************************************
    @Override
    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error)
    {
        // On error only the waiting indicator is dismissed here; the activity stays open with its
        // tags intact, so the user can submit again.
        showWaiting(false);
        if (error == null)
        {
            MiscHelper.showToast(this, json.optString("msg"));

            // The claim parsed from the response's "data" object goes back to the caller as the
            // "claim" extra with RESULT_OK.
            ClaimInfo claim = new ClaimInfo(json.optJSONObject("data"));

            Intent data = new Intent();
            data.putExtra("claim", claim);
            setResult(RESULT_OK, data);

            finish();
        }
    }
// OnClickListener *************************************************************************************************
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.iv_phone:
            case R.id.iv_live_shot:
            case R.id.iv_id_phone:
            case R.id.iv_live_shot1:
                if (editMode)
                {
                    // The cast assumes every slot view is a ProgressImageView in the layout.
                    currentImageView = (ProgressImageView)view;
                    startCapture(view.getId(), false);
                }
                else
                    previewImage((String)view.getTag());
                // Only the image slots forward the click to the base class.
                super.onClick(view);
                break;

            case R.id.iv_video_hint:
                if (editMode)
                {
                    currentImageView = (ProgressImageView)view;
                    startCapture(view.getId(), true);
                }
                else
                    playVideo((String)view.getTag());
                break;

            case R.id.tv_submit:
                submit();
                break;

            case R.id.tv_cancel:
                // With no existing claim the cancel button does nothing here, since the screen is
                // already in edit mode.
                if (order.orderSafe != null)
                {
                    if (editMode)
                    {
                        // Uploads still running are stopped, so none overwrites a restored slot.
                        MiscHelper.cancelUploads(phoneImage, liveShotImage, idPhotoImage, videoImage);
                        // Leaving edit mode restores the server's URLs into every slot, discarding
                        // new captures, so a later submit would send the original media.
                        showClaim(order.orderSafe);
                        setEditMode(false);
                        // Back in view mode only the modify button stays visible.
                        setTips(null, "修    改");
                    }
                    else
                    {
                        setEditMode(true);
                        setTips("提    交", "取    消");
                    }
                }
                break;

            default:
                super.onClick(view);
                break;
        }
    }
// BaseActivity ****************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The order must be passed as a Serializable extra; everything below dereferences it.
        order = (OrderInfo) getIntent().getSerializableExtra("order");

        setContentView(R.layout.activity_claim);
        setTitleBar("申报维修");

        nameEdit = (EditText)findViewById(R.id.et_name);
        telEdit = (EditText)findViewById(R.id.et_tel);
        idNumEdit = (EditText)findViewById(R.id.et_id_num);
        modelEdit = (EditText)findViewById(R.id.et_model);
        imeiEdit = (EditText)findViewById(R.id.et_num);

        nameEdit.setText(order.clientName);
        telEdit.setText(order.clientTel);
        idNumEdit.setText(order.idcardNo);
        modelEdit.setText(order.phoneInfo);
        imeiEdit.setText(order.telImei);

        // The fields stay disabled even in edit mode; only the media slots can be changed on this
        // screen.
        nameEdit.setEnabled(false);
        telEdit.setEnabled(false);
        idNumEdit.setEnabled(false);
        modelEdit.setEnabled(false);
        imeiEdit.setEnabled(false);

        ImageView productImage = (ImageView)findViewById(R.id.iv_product);
        ImageLoader.getInstance().displayImage(order.mainImg, productImage);

        phoneImage = (ImageView)findViewById(R.id.iv_phone);
        phoneImage.setOnClickListener(this);

        liveShotImage = (ImageView)findViewById(R.id.iv_live_shot);
        liveShotImage.setOnClickListener(this);

        idPhotoImage = (ImageView)findViewById(R.id.iv_id_phone);
        idPhotoImage.setOnClickListener(this);

        videoImage = (ImageView)findViewById(R.id.iv_video_hint);
        videoImage.setOnClickListener(this);

        submitButton = (TextView)findViewById(R.id.tv_submit);
        submitButton.setOnClickListener(this);

        cancelButton = (TextView)findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);

        // Only a claim that is neither "on" nor "wait" leaves the cancel button enabled, so only
        // that case can reach the edit toggle in onClick.
        if (order.orderSafe != null)
        {
            showClaim(order.orderSafe);
            setEditMode(false);

            String state = order.orderSafe.isPass;
            if ("on".equals(state))
            {
                submitButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText("报修已通过");
                // Disabling the button means an approved claim can never enter edit mode.
                cancelButton.setEnabled(false);
            }
            else if ("wait".equals(state))
            {
                submitButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText("报修审核中");
                cancelButton.setEnabled(false);
            }
            else
            {
                submitButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText("修改未通过的报修");
            }
        }
        else
            setEditMode(true);

        // A capture started before the screen was recreated returns to the slot that started it.
        if (savedInstanceState != null)
            currentImageView = (ProgressImageView)findViewById(savedInstanceState.getInt("current_view", View.NO_ID));
    }
// Activity ********************************************************************************************************
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the view id is saved. The captured file path arrives in the result intent, and
        // onCreate looks the view up by this id.
        if (currentImageView != null)
            outState.putInt("current_view", currentImageView.getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Any result other than RESULT_OK, such as the user backing out, leaves the slot and its
        // tag unchanged.
        case 1:
            if (resultCode == RESULT_OK)
            {
                String path;
                // Video and picture results come back differently: the recorder returns its output
                // path as the "output" extra, and the picker returns a list whose first entry is
                // used (it was started with max 1).
                if (currentImageView.getId() == R.id.iv_video_hint)
                {
                    path = data.getStringExtra("output");

                    File file = new File(path);
                    // The limit is 50 × 1024 × 1024 = 52,428,800 bytes. A larger file is rejected
                    // before the tag changes, so the slot keeps its previous value.
                    if (file.length() > 50 * 1024 * 1024)
                    {
                        MiscHelper.showToast(this, "请不要大于50MB的视频文件");
                        return;
                    }
                }
                else
                {
                    ArrayList<String> list = data.getStringArrayListExtra("result");
                    path = list.get(0);
                }

                // The tag passes through three values: the local path now, then the uploader, then
                // the remote URL on success or null on failure. submit() reads it to decide
                // whether the slot is ready.
                // An earlier upload of this slot still running is stopped, so it cannot overwrite
                // this one.
                MiscHelper.cancelUploads(currentImageView);
                currentImageView.setTag(path);
                // The local file is shown right away so the user sees the capture while it
                // uploads.
                ImageLoader.getInstance().displayImage("file://" + path, currentImageView, App.displayOptions);

                // The listener keeps its own reference, because currentImageView can point at
                // another slot by the time callbacks arrive.
                final ProgressImageView progressView = currentImageView;
                UploadListener listener = new UploadListener()
                {
                    @Override
                    public void onProgress(double progress)
                    {
                        progressView.setProgress((float)progress);
                    }

                    @Override
                    public void onFinish(String url)
                    {
                        if (url != null)
                        {
                            // On success the progress is set to 2 and the tag becomes the remote
                            // URL, which is what checkUploaded accepts.
                            progressView.setProgress(2);
                            progressView.setTag(url);
                        }
                        else
                        {
                            // On failure the image is cleared and the tag set to null, so submit
                            // asks for this slot to be uploaded again.
                            progressView.setImageDrawable(null);
                            progressView.setTag(null);
                        }
                    }
                };

                if (currentImageView.getId() == R.id.iv_video_hint)
                {
                    VideoUploader uploader = new VideoUploader(Account.getInstance().accountId, new File(path), listener);
                    // The tag holds the uploader before start() is called, so a submit during the
                    // upload sees an uploader instead of the local path and is held back.
                    progressView.setTag(uploader);
                    uploader.start();
                }
                else
                {
                    PictureUploader uploader = new PictureUploader(Account.getInstance().accountId, new File(path), listener);
                    progressView.setTag(uploader);
                    uploader.start();
                }

                // Only a successful capture result is forwarded to the base class.
                super.onActivityResult(requestCode, resultCode, data);
            }

            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
}
