/*
 * Checks a store's client list. Three orders from two clients list each client once, with phone
 * numbers in full for the owner and masked as the first three digits, four stars and the last four
 * digits for staff. An answer without data lists no one. clients logs in as the given number,
 * opens the list and joins each row's name and phone.
 */
package cn.dorralor.niuxiaobao.shop;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.shop.client.ClientActivity;

import org.json.JSONObject;
import org.junit.Test;

public class ClientTest extends ShopTestBase {
    private static String clients(String tel) throws Exception {
        loginOpens(tel, "123456");
        ListView lv = start(ClientActivity.class, null).findViewById(R.id.lv);
        // Waits for exactly two rows; Ann's repeat order must not add a third.
        waitFor(() -> lv.getCount() == 2);
        String s = "";
        for (int i = 0; i < 2; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            s += text(row, R.id.tv_name) + " " + text(row, R.id.tv_phone) + ";";
        }
        return s;
    }

    @Test
    public void storeClientsMaskedForStaff() throws Exception {
        String tel = tel();
        String sid = store(owner(tel), "Cli");
        order(sid, "Ann", "13711112222");
        order(sid, "Bob", "13733334444");
        order(sid, "Ann", "13711112222");
        assertEquals("Ann 13711112222;Bob 13733334444;", clients(tel));
        String staff = tel();
        worker(sid, staff);
        assertEquals("Ann 137****2222;Bob 137****4444;", clients(staff));
        // an answer without data lists no one
        ClientActivity a = start(ClientActivity.class, null);
        // The response is fed in directly with a bare JSONObject, with no request made.
        a.onResponse(new JSONObject(), null, null);
        assertEquals(0, ((ListView) a.findViewById(R.id.lv)).getCount());
    }
}
