/*
 * Shows a store read-only with its region, then edits it. A photo is picked while the screen is
 * recreated, the name is changed, a district is picked in RegionActivity, and the map is dragged.
 * Submitting returns a Shop carrying every change. A second edit starts from that Shop: leaving
 * the edit keeps the stored photo, and saving without a region pick keeps the district already
 * chosen.
 */
package cn.dorralor.niuxiaobao.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.shop.region.RegionActivity;

import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ProfileTest extends ShopTestBase {
    @Test
    public void storeIsShownThenEditedWithRegionMapAndPhoto() throws Exception {
        String tel = tel();
        String sid = store(owner(tel), "Shop");
        loginOpens(tel, "123456");
        ActivityController<ProfileActivity> c = build(ProfileActivity.class,
                new Intent().putExtra("shop", new Shop(api("/Boss/getStoreById", "store_id", sid))));
        // The region reads as province, city and district separated by spaces.
        assertEquals("云南省 昆明市 五华区", text(c.get(), R.id.tv_region));
        assertFalse(c.get().findViewById(R.id.et_name).isEnabled());
        assertEquals(View.GONE, c.get().findViewById(R.id.tv_submit).getVisibility());

        click(c.get(), R.id.tv_cancel);
        // the screen recreated while the picker is open: the photo still goes to the slot tapped
        ProfileActivity p = pick(c, ((ViewGroup) c.get().findViewById(R.id.ll_shots)).getChildAt(1));
        View photo = ((ViewGroup) p.findViewById(R.id.ll_shots)).getChildAt(1);
        // The wait ends when the slot's tag is a String other than "-".
        waitFor(() -> photo.getTag() instanceof String && !"-".equals(photo.getTag()));
        click(p, R.id.tv_cancel);
        type(p, R.id.et_name, "New");
        // Regions are synced first so the picker has lists to show.
        syncRegions();
        click(p, R.id.tv_region);
        RegionActivity r = open(p, RegionActivity.class);
        ((ListView) r.findViewById(R.id.lv1)).performItemClick(null, 1, 1);
        click(r, R.id.tv_submit);
        reply(p, r);
        assertEquals("云南省 昆明市 盘龙区", text(p, R.id.tv_region));

        TextureMapView map = p.findViewById(R.id.map);
        // The main looper is idled so the map status has settled before the starting target is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        LatLng before = map.getMap().getMapStatus().target;
        // Down at (100,100), then move and up at (160,160): a 60-pixel drag that must shift the
        // target latitude.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 160}, {MotionEvent.ACTION_UP, 160}}) {
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[1], 0));
        }
        LatLng target = map.getMap().getMapStatus().target;
        assertNotEquals(before.latitude, target.latitude, 1e-6);

        click(p, R.id.tv_submit);
        done(p);
        Shop s = (Shop) shadowOf(p).getResultIntent().getSerializableExtra("shop");
        assertEquals(sid, s.id);
        assertEquals("New", s.name);
        assertEquals("盘龙区", s.area);
        // The submitted coordinates are the map's target after the drag.
        assertEquals(target.latitude, s.latitude, 1e-9);
        assertEquals(target.longitude, s.longitude, 1e-9);
        // The returned images keep slot order; slot 1 holds the URL uploaded above.
        assertEquals(photo.getTag(), s.images.get(1));

        // leaving an edit stops its upload; edited again without picking a region: it keeps its own
        ProfileActivity q = start(ProfileActivity.class, new Intent().putExtra("shop", s));
        View first = ((ViewGroup) q.findViewById(R.id.ll_shots)).getChildAt(0);
        pickThenLeaveEdit(q, first);
        assertEquals(s.images.get(0), first.getTag());
        click(q, R.id.tv_cancel);
        type(q, R.id.et_name, "Newer");
        click(q, R.id.tv_submit);
        done(q);
        s = (Shop) shadowOf(q).getResultIntent().getSerializableExtra("shop");
        // The region was not picked in this edit, so the area stays 盘龙区 from the previous save.
        assertEquals("Newer 盘龙区", s.name + " " + s.area);
    }
}
