/*
 * Checks the store identity screen. A certificate rejected by review opens read-only with its
 * state and store. Cancel enters editing, where the name and business license are changed and
 * resent under the same id; the unchanged images keep their stored values.
 * formRulesStopTheFirstSubmission walks the first validation toasts, then recreates the screen
 * while the picker is open and checks that the picked photo still lands on the tapped image.
 */
package cn.dorralor.niuxiaobao.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import cn.dorralor.niuxiaobao.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class IdentityTest extends ShopTestBase {
    @Test
    public void rejectedIdentityShownThenModifiedAndSentAgain() throws Exception {
        String tel = tel();
        String sid = store(owner(tel), "Id");
        loginOpens(tel, "123456");
        String cid = api("/Boss/addStoreCert", "real_name", "李四", "idcard_no", "530102198001011234",
                "idcard_zm", "a", "idcard_fm", "b", "business_license", "c", "hand_license", "d", "store_id", sid).getString("id");
        api("/Admin/review", "kind", "cert", "is_pass", "off", "id", cid);
        // The certificate is read back through the store lookup, so it carries the rejected review
        // state.
        ShopCertificate cert = new Shop(api("/Boss/getStoreById", "store_id", sid)).certificate;

        IdentityActivity a = start(IdentityActivity.class, new Intent().putExtra("identity", cert));
        assertEquals("[未通过]", text(a, R.id.tv_state));
        assertEquals("Id", text(a, R.id.tv_shop));
        assertFalse(a.findViewById(R.id.et_name).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.tv_submit).getVisibility());

        // leaving the edit stops the upload: the stored image stays
        pickThenLeaveEdit(a, a.findViewById(R.id.iv_license));
        assertEquals("c", a.findViewById(R.id.iv_license).getTag());
        click(a, R.id.tv_cancel);
        type(a, R.id.et_name, "李四四");
        pick(a, a.findViewById(R.id.iv_license));
        // The wait ends only when the tag starts with "http", that is, when the uploaded URL has
        // replaced the stored "c".
        waitFor(() -> String.valueOf(a.findViewById(R.id.iv_license).getTag()).startsWith("http"));
        click(a, R.id.tv_submit);
        done(a);
        ShopCertificate sent = (ShopCertificate) shadowOf(a).getResultIntent().getSerializableExtra("identity");
        assertEquals(cid, sent.id);
        assertEquals("李四四", sent.realName);
        assertEquals("wait", sent.isPass);
        // The back image was not touched, so it keeps its stored value "b"; only the license
        // changed.
        assertEquals("b", sent.idcardBack);
        assertEquals(a.findViewById(R.id.iv_license).getTag(), sent.businessLicense);
    }

    @Test
    public void formRulesStopTheFirstSubmission() throws Exception {
        // The screen is built rather than started so pick can recreate it through the controller.
        ActivityController<IdentityActivity> screen = build(IdentityActivity.class, null);
        IdentityActivity a = screen.get();
        // The rows fail in order: a one-character name, a "Y" check character, then a lowercase
        // "x" that passes, so the missing front photo is reported next.
        String[][] cases = {
                {"张", "53010219800101123X", "请输入真实姓名"},
                {"张三", "53010219800101123Y", "请输正确的身份证号码"},
                {"张三", "53010219800101123x", "请上传身份证正面照"}};
        for (String[] c : cases) {
            type(a, R.id.et_name, c[0]);
            type(a, R.id.et_id_num, c[1]);
            click(a, R.id.tv_submit);
            assertEquals(c[2], lastToast());
        }
        // the screen recreated while the picker is open: the photo still goes to the image tapped
        IdentityActivity b = pick(screen, a.findViewById(R.id.iv_id_front));
        View front = b.findViewById(R.id.iv_id_front);
        click(b, R.id.tv_submit);
        // Once the photo is picked but not yet uploaded, the rule turns from asking for the photo
        // to waiting for it.
        assertEquals("等待身份证正面照上传", lastToast());
        waitFor(() -> front.getTag() instanceof String);
        click(b, R.id.tv_submit);
        // With the front photo uploaded, validation moves on to the back photo, and the screen
        // stays open.
        assertEquals("请上传身份证背面照", lastToast());
        assertFalse(b.isFinishing());
    }
}
