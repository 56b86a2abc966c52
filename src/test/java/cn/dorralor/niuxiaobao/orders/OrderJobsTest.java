/*
 * Runs the order and claim screens end to end against the API. approvedOwner creates an owner, a
 * store and a certificate passed by review, then sets Account and the saved store id as login
 * leaves them. order stores an order and reviews it. Tests drive OrderActivity, ClaimActivity and
 * VideoRecordActivity: they pick photos whose finished uploads leave a String tag, submit, and
 * compare the returned extras with what the API reads back. rules walks a form's validation toasts
 * in the order the screen checks them.
 */
package cn.dorralor.niuxiaobao.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.View;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import cn.dorralor.niuxiaobao.AppTestBase;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.misc.video.VideoRecordActivity;

public class OrderJobsTest extends AppTestBase {
    /**
     * These are the tiles a new order needs: both ID card sides, three phone shots, the number
     * photo and the video. pickAll picks each one and waits for all of them.
     */
    static final int[] ORDER_TILES = {R.id.iv_id_front, R.id.iv_id_back, R.id.iv_live_shot1,
            R.id.iv_live_shot2, R.id.iv_live_shot3, R.id.iv_num, R.id.iv_video_hint};
    /**
     * These are the tiles a claim needs, in the same order as the last four checks of
     * claimFormRulesInOrder.
     */
    static final int[] CLAIM_TILES = {R.id.iv_phone, R.id.iv_live_shot, R.id.iv_id_phone, R.id.iv_video_hint};
    /**
     * Set by approvedOwner and reused by order and the listing query.
     */
    String uid, sid;

    /**
     * optString returns an empty string instead of throwing when the response has no "id".
     */
    String id(JSONObject o) {
        return o.optString("id");
    }

    /** An owner with a store whose certificate passed, and the app as login leaves it. */
    void approvedOwner(String tel) throws Exception {
        uid = owner(tel);
        sid = id(api("/Boss/addStoreInfo", "name", "S", "longitude", "1", "latitude", "1", "place_id", "530102",
                "address", "A", "img_json", "[]", "store_boss", uid));
        String cert = id(api("/Boss/addStoreCert", "real_name", "R", "idcard_no", "1", "idcard_zm", "u", "idcard_fm", "u",
                "business_license", "u", "hand_license", "u", "store_id", sid));
        // An is_pass of "on" passes and "off" rejects; the order and claim tests use the same
        // switch.
        api("/Admin/review", "kind", "cert", "id", cert, "is_pass", "on");
        // Account and the saved store id are set directly, so no login screen runs.
        Account.instance = new Account(tel);
        Account.instance.update(uid, "O", "老板", "", false);
        MiscHelper.saveStoreId(RuntimeEnvironment.getApplication(), sid);
    }

    /** A stored order reviewed as given, read back as the order list hands it on. */
    OrderInfo order(String isPass) throws Exception {
        // Every image field points at this one served file, and the video gets its own upload URL.
        String img = server.baseUrl() + "/data/product1.png";
        String oid = id(api("/Order/addOrder", "product_id", "1", "store_id", sid, "user_id", uid, "client_name", "李四",
                "client_tel", "13900000000", "tel_imei", "86", "phone_info", "M1", "idcard_no", "11010119900101123X",
                "idcard_zm", img, "idcard_fm", img, "phone_image_1", img, "phone_image_2", img, "phone_image_3", img,
                "phone_image_imei", img, "phone_video", server.baseUrl() + "/upload/v.mp4"));
        api("/Admin/review", "kind", "order", "id", oid, "is_pass", isPass);
        // Reads the order back by id, so the caller sees the reviewed state rather than the create
        // response.
        return get(oid);
    }

    OrderInfo get(String oid) throws Exception {
        return new OrderInfo(api("/Order/getOrderById", "id", oid));
    }

    /**
     * All tiles are picked first, then polled together. The wait ends only when every tile's tag
     * is a String; a null tag or one of any other type keeps it waiting.
     */
    void pickAll(final Activity a, final int... tiles) throws Exception {
        for (int tile : tiles) {
            pick(a, a.findViewById(tile));
        }
        waitFor(() -> {
            for (int tile : tiles) {
                if (!(a.findViewById(tile).getTag() instanceof String)) {
                    return false;
                }
            }
            return true;
        });
    }

    String text(Activity a, int id) {
        TextView v = (TextView) a.findViewById(id);
        // A view that is not VISIBLE reads as null, so tests can assert a hidden button with
        // assertNull and still read the label of a shown one.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /** Submits, waits for the screen to close and answers what it hands back. */
    Intent submit(Activity a) throws Exception {
        click(a, R.id.tv_submit);
        // The result is read only after the screen finishes. It must be RESULT_OK, and the
        // returned Intent carries the saved object as a Serializable extra.
        waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void newOrderWithSixPhotosAndVideoIsListed() throws Exception {
        approvedOwner("15530000001");
        ActivityController<OrderActivity> c = build(OrderActivity.class, new Intent().putExtra("prd_id", "1")
                .putExtra("prd_img", server.baseUrl() + "/data/product1.png"));
        // pick goes through the controller and returns the activity to use afterwards, which need
        // not be c.get().
        OrderActivity a = pick(c, c.get().findViewById(R.id.iv_video_hint));
        pickAll(a, ORDER_TILES);
        assertEquals(2f, (float) ReflectionHelpers.getField(a.findViewById(R.id.iv_num), "progress"), 0f);
        type(a, R.id.et_name, "张三");
        type(a, R.id.et_id_num, "11010119900101123X");
        type(a, R.id.et_tel, "13812345678");
        type(a, R.id.et_num, "860001");
        type(a, R.id.et_model, "Mi 5");
        // A newly submitted order comes back unreviewed ("wait").
        OrderInfo o = (OrderInfo) submit(a).getSerializableExtra("order");
        assertEquals("wait", o.isPass);
        // The store is new and holds only this order, so the first listed entry must be it.
        JSONObject listed = (api("/Order/getMyOrder", "store_id", sid, "p", "1", "size", "10"))
                .getJSONArray("list").getJSONObject(0);
        assertEquals(o.id, listed.getString("id"));
        assertEquals("张三", listed.getString("client_name"));
        // The number photo's uploaded URL contains the tile's id name, which shows the photo came
        // from that tile.
        assertTrue(listed.getString("phone_image_imei").contains("iv_num"));
        assertTrue(listed.getString("phone_video").endsWith(".mp4"));
    }

    /** The recorder as a new order opens it: refused closes with the toast, granted records. */
    @Test
    public void recorderAsksForCameraAndMicrophoneThenRecords() throws Exception {
        // A camera and a low-quality camcorder profile are registered so the recorder can open
        // both under Robolectric.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(0, 0, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
        OrderActivity a = start(OrderActivity.class, new Intent().putExtra("prd_id", "1"));
        click(a, R.id.iv_video_hint);
        // The same recording intent is reused for both runs, so the returned "output" can be
        // compared with the one requested.
        Intent record = shadowOf(a).getNextStartedActivityForResult().intent;

        VideoRecordActivity refused = start(VideoRecordActivity.class, record);
        PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        // Both permissions are asked for in one request, camera first and then microphone.
        assertEquals(Manifest.permission.CAMERA + " " + Manifest.permission.RECORD_AUDIO, String.join(" ", asked.requestedPermissions));
        // A result of 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED: the camera is granted
        // and the microphone refused. One refusal is enough to close the screen with the toast and
        // no result.
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, -1});
        assertEquals("无法打开相机", lastToast());
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getResultIntent());

        // Granting at application level means the second instance needs no answer to a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        VideoRecordActivity v = start(VideoRecordActivity.class, record);
        // There is no real surface under Robolectric, so the callback is invoked by hand before
        // recording.
        v.surfaceCreated(null);
        click(v, R.id.tv_record);
        click(v, R.id.tv_record);
        // After two record clicks the screen answers RESULT_OK and hands back the same output path
        // it was given.
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        assertEquals(record.getStringExtra("output"), shadowOf(v).getResultIntent().getStringExtra("output"));
    }

    @Test
    public void rejectedOrderIsViewedEditedAndSentAgain() throws Exception {
        approvedOwner("15530000002");
        // A rejected order opens read-only: name disabled, submit hidden, cancel labelled for
        // modifying.
        OrderInfo o = order("off");
        OrderActivity a = start(OrderActivity.class, new Intent().putExtra("order", o));
        assertFalse(a.findViewById(R.id.et_name).isEnabled());
        assertNull(text(a, R.id.tv_submit));
        assertEquals("修    改", text(a, R.id.tv_cancel));
        click(a, R.id.iv_live_shot1);
        Intent preview = next(a);
        assertEquals(o.phoneImage1, preview.getStringArrayListExtra("list").get(0));
        click(a, R.id.iv_video_hint);
        Intent play = next(a);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(o.phoneVideo, play.getDataString());
        assertEquals("video/mp4", play.getType());

        // leaving the edit stops the upload: the stored photo stays
        pickThenLeaveEdit(a, a.findViewById(R.id.iv_live_shot1));
        assertEquals(o.phoneImage1, a.findViewById(R.id.iv_live_shot1).getTag());
        // Cancel switches the read-only order into editing; the name field accepts text only after
        // this.
        click(a, R.id.tv_cancel);
        type(a, R.id.et_name, "王五");
        OrderInfo sent = (OrderInfo) submit(a).getSerializableExtra("order");
        // Resending updates the stored order in place under the same id.
        assertEquals("王五", get(o.id).clientName);
        OrderActivity again = start(OrderActivity.class, new Intent().putExtra("order", sent));
        // The resent order reopens as under review, with cancel disabled so it cannot be edited
        // again.
        assertEquals("审核中", text(again, R.id.tv_cancel));
        assertFalse(again.findViewById(R.id.tv_cancel).isEnabled());
    }

    @Test
    public void claimIsMadeRejectedAndSentAgain() throws Exception {
        approvedOwner("15530000003");
        OrderInfo o = order("on");
        OrderActivity a = start(OrderActivity.class, new Intent().putExtra("order", o));
        // A passed order offers a claim through its submit button.
        assertEquals("报    修", text(a, R.id.tv_submit));
        click(a, R.id.tv_submit);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        ActivityController<ClaimActivity> cc = build(ClaimActivity.class, r.intent);
        ClaimActivity c = pick(cc, cc.get().findViewById(R.id.iv_phone));
        pickAll(c, CLAIM_TILES);
        ClaimInfo claim = (ClaimInfo) submit(c).getSerializableExtra("claim");
        // Under Robolectric the claim screen's result is not delivered by itself, so it is handed
        // to the order screen, which then labels the claim as under review.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        waitFor(() -> "查看报修 [报修审核中]".equals(text(a, R.id.tv_submit)));

        api("/Admin/review", "kind", "claim", "id", claim.id, "is_pass", "off");
        // A new screen opened with the re-read order shows the claim's rejected state.
        OrderActivity b = start(OrderActivity.class, new Intent().putExtra("order", get(o.id)));
        assertEquals("查看报修 [报修未通过]", text(b, R.id.tv_submit));
        click(b, R.id.tv_submit);
        r = shadowOf(b).getNextStartedActivityForResult();
        c = start(ClaimActivity.class, r.intent);
        assertEquals("修改未通过的报修", text(c, R.id.tv_cancel));
        click(c, R.id.iv_video_hint);
        // The claim's video tile opens the stored claim video.
        assertEquals(get(o.id).orderSafe.phoneVideo, next(c).getData().toString());
        pickThenLeaveEdit(c, c.findViewById(R.id.iv_phone));
        assertEquals(get(o.id).orderSafe.phoneImage1, c.findViewById(R.id.iv_phone).getTag());
        click(c, R.id.tv_cancel);
        // Only the phone photo is picked again; the other claim tiles keep their stored URLs.
        pickAll(c, R.id.iv_phone);
        submit(c);
        // Resubmitting the rejected claim returns it to "wait".
        assertEquals("wait", get(o.id).orderSafe.isPass);
        shadowOf(b).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        waitFor(() -> "查看报修 [报修审核中]".equals(text(b, R.id.tv_submit)));
    }

    /**
     * Clicks submit and checks each message in turn, then fills what it asked for: text for a
     * field, an uploaded URL (the tag a finished upload leaves) for a tile.
     */
    void rules(Activity a, Object... steps) {
        // Steps come in triples: expected toast, view id, value. Each submit must show the
        // expected toast. The value then goes in as text for a TextView (EditText included) or as
        // the tag for anything else, so the next submit reaches the following rule.
        for (int i = 0; i < steps.length; i += 3) {
            click(a, R.id.tv_submit);
            assertEquals(steps[i], lastToast());
            View v = a.findViewById((Integer) steps[i + 1]);
            if (v instanceof TextView) {
                ((TextView) v).setText((String) steps[i + 2]);
            } else {
                v.setTag(steps[i + 2]);
            }
        }
    }

    @Test
    public void orderFormRulesInOrder() throws Exception {
        OrderActivity a = start(OrderActivity.class, new Intent().putExtra("prd_id", "1"));
        // Two checks repeat because the first fix is still invalid: "张" fails the name rule and
        // "…Y" fails the ID rule. After "…x" the next toast is about the phone, so a lowercase x
        // passes. The 10-digit phone then fails and the 11-digit one passes.
        rules(a, "请输入真实姓名", R.id.et_name, "张",
                "请输入真实姓名", R.id.et_name, "张三",
                "请输正确的身份证号码", R.id.et_id_num, "12345678901234567Y",
                "请输正确的身份证号码", R.id.et_id_num, "12345678901234567x",
                "请输正确的手机号", R.id.et_tel, "1381234567",
                "请输正确的手机号", R.id.et_tel, "13812345678",
                "请输手机串号", R.id.et_num, "86",
                "请输手机型号", R.id.et_model, "M");
        // a picked photo whose upload has not finished
        pick(a, a.findViewById(R.id.iv_id_front));
        // A tag of "u" counts as uploaded because it is a String. The front tile fails with the
        // waiting message, not the upload message, because its upload has started. The last step
        // sets the video tag without submitting again.
        rules(a, "等待身份证正面照上传", R.id.iv_id_front, "u",
                "请上传身份证背面照", R.id.iv_id_back, "u",
                "请上传手机照片1", R.id.iv_live_shot1, "u",
                "请上传手机照片2", R.id.iv_live_shot2, "u",
                "请上传手机照片3", R.id.iv_live_shot3, "u",
                "请上传手机串号照片", R.id.iv_num, "u",
                "请上传手机外观视频", R.id.iv_video_hint, "u");
    }

    @Test
    public void claimFormRulesInOrder() throws Exception {
        // the fields are the order's (disabled); an order without them fails each check in turn
        ClaimActivity c = start(ClaimActivity.class, new Intent().putExtra("order", new OrderInfo(new JSONObject())));
        // Each field of the claim form fails once in turn, then the four tiles.
        rules(c, "请输入真实姓名", R.id.et_name, "张三",
                "请输正确的身份证号码", R.id.et_id_num, "11010119900101123X",
                "请输正确的手机号", R.id.et_tel, "13812345678",
                "请输手机串号", R.id.et_num, "86",
                "请输手机型号", R.id.et_model, "M",
                "请上传手机照片", R.id.iv_phone, "u",
                "请上传本人手持身份证照片", R.id.iv_live_shot, "u",
                "请上传手机与身份证", R.id.iv_id_phone, "u",
                "请上传手机开机视频", R.id.iv_video_hint, "u");
    }
}
