/*
 * An owner adds an employee through the detail screen, waits for the list to show it, changes the
 * password, and flips the working state and the leader role twice each. The employee then logs in
 * with the new password, reaches home and has the owner's store id saved. send fills the trailing
 * fields it is given and submits. formRulesStopTheRequest checks each validation toast and that no
 * failed submission finishes the screen.
 */
package cn.dorralor.niuxiaobao.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.home.HomeActivity;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.shop.employee.Employee;
import cn.dorralor.niuxiaobao.shop.employee.EmployeeActivity;
import cn.dorralor.niuxiaobao.shop.employee.EmployeeDetailActivity;

import org.json.JSONObject;
import org.junit.Test;

public class EmployeeTest extends ShopTestBase {
    /**
     * The typed values fill the last typed.length of the four fields. Four values fill name
     * through confirmation; send(d, "654321", "654321") fills only the password and its
     * confirmation.
     */
    private static void send(EmployeeDetailActivity d, String... typed) throws Exception {
        int[] ids = {R.id.et_name, R.id.et_phone, R.id.et_password, R.id.et_password_again};
        for (int i = 0; i < typed.length; i++) {
            type(d, ids[ids.length - typed.length + i], typed[i]);
        }
        click(d, R.id.tv_submit);
    }

    @Test
    public void ownerManagesEmployeeWhoThenLogsIn() throws Exception {
        String tel = tel();
        String sid = store(owner(tel), "Emp");
        loginOpens(tel, "123456");
        EmployeeActivity e = start(EmployeeActivity.class, null);
        ListView lv = e.findViewById(R.id.lv);
        click(e, R.id.add);
        EmployeeDetailActivity d = open(e, EmployeeDetailActivity.class);
        String staff = tel();
        send(d, "Wang", staff, "111111", "111111");
        done(d);
        reply(e, d);
        // The list refreshes only after the detail screen's reply, so the new employee appears
        // asynchronously.
        waitFor(() -> lv.getCount() == 1);

        lv.performItemClick(null, 0, 0);
        d = open(e, EmployeeDetailActivity.class);
        assertEquals(staff, text(d, R.id.et_phone));
        send(d, "654321", "654321");
        done(d);
        reply(e, d);

        lv.performItemClick(null, 0, 0);
        d = open(e, EmployeeDetailActivity.class);
        // Each quit click flips the state: the first marks the employee as having left, the second
        // as working again.
        for (String s : new String[] {"离职", "在职"}) {
            click(d, R.id.tv_quit);
            done(d);
            assertEquals(s, text(d, R.id.tv_state));
        }
        String[] leader = {"取消店长", "作为店长"};
        for (String s : leader) {
            click(d, R.id.tv_leader_button);
            done(d);
            assertEquals(s, text(d, R.id.tv_leader_button));
            // The leader label is visible exactly while the button offers to cancel leadership,
            // that is, after the employee became leader.
            assertEquals(s == leader[0], d.findViewById(R.id.tv_leader).getVisibility() == View.VISIBLE);
        }

        // The new password from the edit is what the employee logs in with.
        Intent home = loginOpens(staff, "654321");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(sid, MiscHelper.getStoreId(d));
    }

    @Test
    public void formRulesStopTheRequest() throws Exception {
        EmployeeDetailActivity d = start(EmployeeDetailActivity.class, null);
        // Each row holds name, phone, password, confirmation and the expected toast. Each row
        // breaks one rule after passing the earlier ones: empty name, 10-digit phone, 5-character
        // password, then a mismatched confirmation.
        String[][] cases = {
                {"", "13800000000", "111111", "111111", "请输入员工姓名"},
                {"Li", "1380000000", "111111", "111111", "请输正确的手机号"},
                {"Li", "13800000000", "11111", "11111", "密码长度不能小于6位"},
                {"Li", "13800000000", "111111", "111112", "输入的两次密码不一致"}};
        for (String[] c : cases) {
            send(d, c[0], c[1], c[2], c[3]);
            assertEquals(c[4], lastToast());
        }
        // an existing employee: only the password; the leader button is the owner's alone
        d = start(EmployeeDetailActivity.class, new Intent().putExtra("employee",
                new Employee(new JSONObject("{id: 1, is_open: on, is_leader: off}"))));
        assertEquals(View.GONE, d.findViewById(R.id.tv_leader_button).getVisibility());
        send(d, "11111", "11111");
        assertEquals("密码长度不能小于6位", lastToast());
        send(d, "111111", "111112");
        assertEquals("输入的两次密码不一致", lastToast());
        // None of the rejected submissions finished the screen.
        assertFalse(d.isFinishing());
    }
}
