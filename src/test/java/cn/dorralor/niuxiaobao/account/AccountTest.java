/*
 * Tests registration, password recovery and their form rules, plus Account and MiscHelper storage:
 * per-tel profile files, the per-account store id and the AES round trip. rule and passwordRules
 * check one validation at a time. Each fills some fields, presses a button, and expects a toast
 * and no next activity. Fields typed earlier stay filled, so the order of rule calls matters: each
 * later rule corrects the field the previous one broke and exposes the next check. Flows that need
 * an SMS code read it from the server object after the send button disables, which marks the
 * request as accepted.
 */
package cn.dorralor.niuxiaobao.account;

import static cn.dorralor.niuxiaobao.StartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.dorralor.niuxiaobao.AppTestBase;
import cn.dorralor.niuxiaobao.LoginActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.initial.InitialActivity;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.misc.region.RegionDbHelper;
import cn.dorralor.niuxiaobao.shop.region.RegionActivity;

public class AccountTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Types the pairs (id, text), clicks, and expects the toast and no next screen. */
    private static void rule(Activity a, int button, String toast, Object... idText) {
        // idText alternates view id and text; an odd length would throw at idText[i + 1], and
        // wrong types throw ClassCastException.
        for (int i = 0; i < idText.length; i += 2) {
            type(a, (Integer) idText[i], (String) idText[i + 1]);
        }
        click(a, button);
        assertEquals(toast, lastToast());
        // A null next activity shows the button did not move on despite the bad input.
        assertNull(next(a));
    }

    private static void passwordRules(Activity a, int button) {
        // Each call overwrites the password, moving through length, allowed characters, need of a
        // digit, need of a letter and the repeat mismatch; afterwards the password is abc123 and
        // the repeat abc124, which callers then correct.
        rule(a, button, "密码长度不能小于6位", R.id.et_password, "abc12");
        rule(a, button, "密码必须由字母和数字组成", R.id.et_password, "abc-123");
        rule(a, button, "密码必须包含数字", R.id.et_password, "abcdef");
        rule(a, button, "密码必须包含字母", R.id.et_password, "123456");
        rule(a, button, "两次密码输入不一致", R.id.et_password, "abc123", R.id.et_password_again, "abc124");
    }

    @Test
    public void ownerRegistersAndLoginGetsTheTel() throws Exception {
        String tel = "17701020001";
        // The region picker needs the table filled first, so syncing is started and awaited
        // through its timestamp.
        RegionDbHelper.syncRegions(app);
        waitFor(() -> MiscHelper.getAppPreferences(app).contains("region_modified"));
        RegisterActivity r = start(RegisterActivity.class, null);
        type(r, R.id.et_tel, tel);
        click(r, R.id.tv_sms);
        // The send button disabling marks an accepted code request; its label then shows the
        // 60-second countdown.
        waitFor(() -> !r.findViewById(R.id.tv_sms).isEnabled());
        assertEquals("等待60秒", text(r, R.id.tv_sms));
        // A VerifyActivity started now also has its send button disabled, so the countdown carries
        // over to a fresh screen.
        assertFalse(start(VerifyActivity.class, null).findViewById(R.id.tv_sms).isEnabled());
        click(r, R.id.tv_region);
        Intent pick = next(r);
        // The picker is opened with the intent register issued; row 0 of the first list is picked
        // and submitted.
        RegionActivity g = start(RegionActivity.class, pick);
        ((ListView) g.findViewById(R.id.lv1)).performItemClick(null, 0, 0);
        click(g, R.id.tv_submit);
        // The picker's result is delivered by hand, as Robolectric does not pass results between
        // separately started activities; register then shows the picked region.
        shadowOf(r).receiveResult(pick, Activity.RESULT_OK, shadowOf(g).getResultIntent());
        assertEquals("云南省", text(r, R.id.tv_region));
        type(r, R.id.et_verify, server.smsCode(tel));
        type(r, R.id.et_password, "abc123");
        type(r, R.id.et_password_again, "abc123");
        click(r, R.id.tv_regist);
        // The login screen is built first and then given register's intent through newIntent, so
        // the tel arrives via onNewIntent rather than at creation.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().newIntent(awaitNext(r)).get();
        assertEquals(tel, text(login, R.id.et_account));
        type(login, R.id.et_password, "abc123");
        click(login, R.id.tv_login);
        is(InitialActivity.class, awaitNext(login));
    }

    @Test
    public void passwordIsRecoveredAndTheNewOneLogsIn() throws Exception {
        String tel = "17701020002";
        owner(tel);
        VerifyActivity v = start(VerifyActivity.class, null);
        type(v, R.id.et_tel, tel);
        click(v, R.id.tv_sms);
        waitFor(() -> !v.findViewById(R.id.tv_sms).isEnabled());
        type(v, R.id.et_verify, server.smsCode(tel));
        // Verifying passes the tel on; ResetActivity opened with that intent shows it.
        click(v, R.id.tv_verify);
        ResetActivity r = start(ResetActivity.class, awaitNext(v));
        assertEquals(tel, text(r, R.id.et_tel));
        type(r, R.id.et_password, "new456");
        type(r, R.id.et_password_again, "new456");
        click(r, R.id.tv_reset);
        // A successful reset finishes its screen, and the new password then logs in.
        waitFor(r::isFinishing);
        is(InitialActivity.class, awaitNext(login(tel, "new456")));
    }

    @Test
    public void registerFormRules() throws Exception {
        String tel = "17701020003";
        RegisterActivity r = start(RegisterActivity.class, null);
        // The tel is one digit short.
        rule(r, R.id.tv_regist, "手机号码必须为11数字", R.id.et_tel, "1770102000");
        type(r, R.id.et_tel, tel);
        click(r, R.id.tv_sms);
        waitFor(() -> !r.findViewById(R.id.tv_sms).isEnabled());
        // Changing the tel after a code was sent makes that code stale; the next rule restores the
        // tel along with a 5-digit code to reach the code-length check.
        rule(r, R.id.tv_regist, "手机号已修改，请重新获取验证码", R.id.et_tel, "17701020004");
        rule(r, R.id.tv_regist, "请输入6位验证码", R.id.et_tel, tel, R.id.et_verify, "12345");
        // The real code lets the password rules be reached.
        type(r, R.id.et_verify, server.smsCode(tel));
        passwordRules(r, R.id.tv_regist);
        // With everything valid but the region, the last check names the missing region, so the
        // checks run tel, code, password, region.
        rule(r, R.id.tv_regist, "请选择位置区域", R.id.et_password_again, "abc123");
    }

    @Test
    public void recoverFormRules() throws Exception {
        VerifyActivity v = start(VerifyActivity.class, null);
        rule(v, R.id.tv_sms, "请输入11位手机号码", R.id.et_tel, "1770102000");
        // Nothing is retyped: the tel is still 10 digits, so verifying gives the same toast.
        rule(v, R.id.tv_verify, "请输入11位手机号码");
        rule(v, R.id.tv_verify, "请输入6位验证码", R.id.et_tel, "17701020005", R.id.et_verify, "12345");
        // This tel was never registered: the server's refusal arrives later and the send button
        // stays enabled.
        click(v, R.id.tv_sms);
        waitFor(() -> "该手机号未注册".equals(lastToast()));
        assertTrue(v.findViewById(R.id.tv_sms).isEnabled());
        ResetActivity r = start(ResetActivity.class, new Intent().putExtra("tel", "17701020005"));
        // Opened with a tel extra, reset locks the tel field.
        assertFalse(r.findViewById(R.id.et_tel).isEnabled());
        passwordRules(r, R.id.tv_reset);
        type(r, R.id.et_password_again, "abc123");
        click(r, R.id.tv_reset);
        // All fields are valid, but no verification was done on this screen, and the refusal
        // arrives asynchronously and keeps the screen open.
        waitFor(() -> "请先验证手机号".equals(lastToast()));
        assertFalse(r.isFinishing());
    }

    @Test
    public void accountKeepsItsProfileInTheFileNamedAfterItsTel() {
        String tel = "17701020006";
        assertEquals("00000000000", Account.getInstance().tel);
        // A new Account for a tel with no saved file gets the default id and role.
        Account a = new Account(tel);
        assertEquals("no_id", a.accountId);
        assertEquals("员工", a.role);
        // update writes to the preferences file named after the tel; after the encrypted tel is
        // saved as the account and instance cleared, getInstance rebuilds from that file.
        a.update("9", "Ann", "老板", "", true);
        MiscHelper.getAppPreferences(app).edit().putString("account", MiscHelper.encryptAes(tel)).commit();
        Account.instance = null;
        Account b = Account.getInstance();
        assertEquals(tel, b.tel);
        assertEquals("Ann", b.userName);
        assertEquals("老板", b.role);
        assertNull(b.avatar);
        assertTrue(b.leader);
        assertEquals("9", app.getSharedPreferences(tel, Context.MODE_PRIVATE).getString("id", null));
        // Null and empty values leave the stored id and name as they were, while the boolean is
        // always written, as c shows.
        b.update(null, "", null, null, false);
        Account c = new Account(tel);
        assertEquals("9", c.accountId);
        assertEquals("Ann", c.userName);
        assertFalse(c.leader);
    }

    @Test
    public void storeIdIsKeptInTheAccountsFile() {
        Account.instance = new Account("17701020007");
        // saveStoreId writes store_id into the current Account's file; switching to another tel
        // reads null until that tel's file has its own.
        MiscHelper.saveStoreId(app, "5");
        assertEquals("5", MiscHelper.getAccountPreferences(app, "17701020007").getString("store_id", null));
        Account.instance = new Account("17701020008");
        assertNull(MiscHelper.getStoreId(app));
        MiscHelper.getAccountPreferences(app, "17701020008").edit().putString("store_id", "6").commit();
        assertEquals("6", MiscHelper.getStoreId(app));
    }

    @Test
    public void aesDecryptsWhatItEncrypts() {
        // For each sample, including the empty string, encryption changes the text, gives the same
        // output on each call and decrypts back.
        for (String x : new String[] {"17701020009", "密码abc123", ""}) {
            String e = MiscHelper.encryptAes(x);
            assertNotEquals(x, e);
            assertEquals(e, MiscHelper.encryptAes(x));
            assertEquals(x, MiscHelper.decryptAes(e));
        }
    }
}
