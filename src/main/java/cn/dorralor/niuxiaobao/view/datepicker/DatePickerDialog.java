/*
 * Dialog that shows year, month and day pickers driven by a date-only DatePickerController and
 * records the pressed button's outcome in result, which callers read with getResult after it
 * closes. Dates go in and out as arrays of year, 1-based month and day.
 */
package cn.dorralor.niuxiaobao.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import cn.dorralor.niuxiaobao.R;

import java.util.GregorianCalendar;

public class DatePickerDialog extends Dialog implements View.OnClickListener {

    private DatePickerController controller;
    private int[] result;

    public DatePickerDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_date_picker);
        setCanceledOnTouchOutside(false);

        NumberPicker year = (NumberPicker) findViewById(R.id.year);
        NumberPicker month = (NumberPicker) findViewById(R.id.month);
        NumberPicker day = (NumberPicker) findViewById(R.id.day);

        controller = new DatePickerController(year, month, day);

        findViewById(R.id.bt_ok).setOnClickListener(this);
        findViewById(R.id.bt_free).setOnClickListener(this);
        findViewById(R.id.bt_cancel).setOnClickListener(this);
    }

    public void setDate(int[] date) {
        controller.setValues(date);
    }

    public void setDateRange(int[] from, int[] to) {
        GregorianCalendar fromDate = null;
        GregorianCalendar toDate = null;
        if (from != null) {
            // Months are 1-based here and 0-based in GregorianCalendar; the time is midnight, so
            // the bound's hour and minute are 0.
            fromDate = new GregorianCalendar(from[0], from[1] - 1, from[2]);
        }
        if (to != null) {
            toDate = new GregorianCalendar(to[0], to[1] - 1, to[2]);
        }
        controller.setDateRange(fromDate, toDate);
    }

    public int[] getResult() {
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_ok:
                // Holds the controller's live array, not a copy.
                result = controller.getValues();
                dismiss();
                break;
            case R.id.bt_free:
                // A fixed three-element array whose entries are all 0xFF.
                result = new int[] {0xFF, 0xFF, 0xFF};
                dismiss();
                break;
            case R.id.bt_cancel:
                // Cancel clears result; closing the dialog any other way keeps the previous value.
                result = null;
                dismiss();
                break;
        }
    }
}
