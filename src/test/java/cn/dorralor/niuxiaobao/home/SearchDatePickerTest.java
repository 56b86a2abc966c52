/*
 * Tests the search screen's date dialog, with the screen started directly from start and end dates
 * given as int-array extras {year, month, day}. assertRange reads a picker's bounds as one
 * "min..max" string, so a failure shows both ends at once. The test walks the start and then the
 * end dialog, checking how the bounds move as fields change. It then checks OK, cancel and the
 * clearing button, and that submit returns the start array while a cleared end gives no extra.
 */
package cn.dorralor.niuxiaobao.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.orders.SearchActivity;

public class SearchDatePickerTest extends OwnerTestBase {
    private static void assertRange(Dialog d, int id, int min, int max) {
        NumberPicker p = (NumberPicker) d.findViewById(id);
        assertEquals(min + ".." + max, p.getMinValue() + ".." + p.getMaxValue());
    }

    /**
     * The start is bounded above by the end, the end below by the start, the other side 500 years
     * off; a bound pins the month or day only while the fields before it sit on the bound, and the
     * day follows the month's length, the picked day too. Cancel keeps a date, "any" clears it.
     */
    @Test
    public void startAndEndBoundEachOther() throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("start", new int[] {2020, 3, 10}).putExtra("end", new int[] {2020, 3, 15});
        SearchActivity s = start(SearchActivity.class, in);
        click(s, R.id.tv_start);
        Dialog d = ShadowDialog.getLatestDialog();
        // Start 2020-03-10 with end 2020-03-15: year 1520..2020, 500 years below the end's year;
        // month up to 3 and day up to 15, while year and month sit on the end's.
        assertRange(d, R.id.year, 1520, 2020);
        assertRange(d, R.id.month, 1, 3);
        assertRange(d, R.id.day, 1, 15);
        spin(d, R.id.month, 2);
        assertRange(d, R.id.month, 1, 3);
        // Month 2 leaves the bound, so the day covers February 2020's 29 days.
        assertRange(d, R.id.day, 1, 29);
        spin(d, R.id.year, 2019);
        assertRange(d, R.id.month, 1, 12);
        // Year 2019 frees the month to 1..12, and the day covers February 2019's 28.
        assertRange(d, R.id.day, 1, 28);
        press(d, R.id.bt_cancel);
        // Cancel leaves the start as it was.
        assertEquals("2020-03-10", ((TextView) s.findViewById(R.id.tv_start)).getText().toString());

        click(s, R.id.tv_end);
        // The same dialog serves the end: bounded below by the start 2020-03-10 and above at 2520.
        assertRange(d, R.id.year, 2020, 2520);
        assertRange(d, R.id.month, 3, 12);
        assertRange(d, R.id.day, 10, 31);
        spin(d, R.id.day, 31);
        // Day 31 is picked and then April chosen: the day range shrinks to 30 and the picked day
        // follows, so OK writes 2020-04-30.
        spin(d, R.id.month, 4);
        assertRange(d, R.id.day, 1, 30);
        press(d, R.id.bt_ok);
        assertEquals("2020-04-30", ((TextView) s.findViewById(R.id.tv_end)).getText().toString());
        click(s, R.id.tv_end);
        // The clearing button empties the end, and submit returns the start array with no end
        // extra.
        press(d, R.id.bt_free);
        assertEquals("", ((TextView) s.findViewById(R.id.tv_end)).getText().toString());
        click(s, R.id.fl_submit);
        Intent result = shadowOf(s).getResultIntent();
        assertArrayEquals(new int[] {2020, 3, 10}, result.getIntArrayExtra("start"));
        assertNull(result.getIntArrayExtra("end"));
    }
}
