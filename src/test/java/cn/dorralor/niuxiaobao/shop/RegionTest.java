/*
 * Drives RegionActivity in Robolectric over the region table that syncRegions fills. It checks the
 * string array the screen returns under "region": the place id first, then the province, city and
 * district names. Each test reaches rows through the list adapters and reads the result straight
 * from the activity's shadow.
 */
package cn.dorralor.niuxiaobao.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.shop.region.RegionActivity;

import org.junit.Test;

public class RegionTest extends ShopTestBase {
    /**
     * Builds a fresh row from the list's adapter instead of taking the laid-out child, so a row
     * can be clicked before any layout pass.
     */
    private static View row(RegionActivity r, int list, int pos) {
        ListView lv = r.findViewById(list);
        return lv.getAdapter().getView(pos, null, lv);
    }

    /**
     * Joins the returned array with spaces, so {"530103", "云南省", "昆明市", "盘龙区"} gives "530103 云南省
     * 昆明市 盘龙区". If no result was set, String.join or getStringArrayExtra fails with a
     * NullPointerException.
     */
    private static String submit(RegionActivity r) {
        click(r, R.id.tv_submit);
        return String.join(" ", shadowOf(r).getResultIntent().getStringArrayExtra("region"));
    }

    @Test
    public void drillDownGivesIdAndNames() throws Exception {
        syncRegions();
        RegionActivity r = start(RegionActivity.class, null);
        // The first forward arrow enters province row 0 and the second enters city row 0. The
        // final click chooses row 1 of the level now shown in lv1.
        row(r, R.id.lv1, 0).findViewById(R.id.iv_forward).performClick();
        row(r, R.id.lv2, 0).findViewById(R.id.iv_forward).performClick();
        ((ListView) r.findViewById(R.id.lv1)).performItemClick(null, 1, 1);
        assertEquals("530103 云南省 昆明市 盘龙区", submit(r));
    }

    @Test
    public void givenRegionRestoresDrillDown() throws Exception {
        syncRegions();
        RegionActivity r = start(RegionActivity.class, new Intent().putExtra("region", new String[] {"广东省", "深圳市", "南山区"}));
        // A given name path is restored by checking the matching row on each level: 广东省 is row 1
        // of the top list, and submit returns its full id at once.
        assertEquals(1, ((ListView) r.findViewById(R.id.lv1)).getCheckedItemPosition());
        assertEquals("440305 广东省 深圳市 南山区", submit(r));
        // an unknown name keeps the levels before it; the last one can be entered further
        r = start(RegionActivity.class, new Intent().putExtra("region", new String[] {"云南省", "曲靖市", "无"}));
        // Entering from 曲靖市 shows its districts in lv2, where row 1 is 沾益区.
        click(r, R.id.tv_enter);
        ((ListView) r.findViewById(R.id.lv2)).performItemClick(null, 1, 1);
        assertEquals("530303 云南省 曲靖市 沾益区", submit(r));
        // no name known at all: the top level, nothing chosen yet
        r = start(RegionActivity.class, new Intent().putExtra("region", new String[] {"无"}));
        // The top list shows the 2 provinces of the synced table.
        assertEquals(2, ((ListView) r.findViewById(R.id.lv1)).getCount());
        click(r, R.id.tv_submit);
        assertEquals("请选择一个区域", lastToast());
    }
}
