/*
 * Keeps year, month and day NumberPickers, and optionally hour and minute pickers, consistent with
 * each other and with an optional minimum and maximum date. Picked values live in current, and
 * onValueChange is the central path: it stores the changed field, lets updateMinBounds and
 * updateMaxBounds tighten or loosen later pickers' ranges depending on how many leading fields
 * equal each bound, then caps the day at the month's length. minSetCount and maxSetCount remember
 * how many fields each bound pinned last time, so only the difference is applied. setDateRange
 * resets them and replays a year change, and setValues calls onValueChange after each programmatic
 * set.
 */
package cn.dorralor.niuxiaobao.view.datepicker;

import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 日期选择控制器，完成日期的选择
 */
public class DatePickerController implements NumberPicker.OnValueChangeListener {

    /**
     * Year, month (1-12), day, plus hour and minute when time pickers exist; length 3 or 5 limits
     * how far the bound walks go.
     */
    private int[] current;
    /**
     * Lets one listener find which field of current a picker edits.
     */
    Map<NumberPicker, Integer> pickerIndexMap = new HashMap<NumberPicker, Integer>();
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private NumberPicker minutePicker;
    private NumberPicker hourPicker;
    /**
     * Reused to compute month lengths; each use overwrites its fields with set.
     */
    private Calendar calendar;
    /**
     * Five values (year, 1-based month, day, hour, minute), or null for no bound.
     */
    public int[] minDate;
    public int[] maxDate;
    /**
     * Leading fields of current that equaled minDate at the last update; the minimums of fields 1
     * to minSetCount are held at minDate's values.
     */
    private int minSetCount;
    private int maxSetCount;


    /**
     * 不带时间设置
     */
    public DatePickerController(NumberPicker yearPicker,
                                NumberPicker monthPicker, NumberPicker dayPicker) {
        // Null time pickers make current a three-field array.
        this(yearPicker, monthPicker, dayPicker, null, null);
    }

    public DatePickerController(NumberPicker yearPicker,
                                NumberPicker monthPicker, NumberPicker dayPicker,
                                NumberPicker hourPicker, NumberPicker minutePicker) {
        calendar = Calendar.getInstance();
        this.yearPicker = yearPicker;
        this.monthPicker = monthPicker;
        this.dayPicker = dayPicker;
        this.hourPicker = hourPicker;
        this.minutePicker = minutePicker;

        pickerIndexMap.put(yearPicker, 0);
        pickerIndexMap.put(monthPicker, 1);
        pickerIndexMap.put(dayPicker, 2);
        pickerIndexMap.put(hourPicker, 3);
        pickerIndexMap.put(minutePicker, 4);

        // Only the hour picker decides whether time fields are used.
        boolean setTime = hourPicker != null;

        if (setTime) {
            this.current = new int[] {calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)};
        } else {
            this.current = new int[] {calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH)};
        }

        // Starts ten years either side of the current year, with the day range taken from the
        // current month.
        yearPicker.setMinValue(current[0] - 10);
        yearPicker.setMaxValue(current[0] + 10);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        if (setTime) {
            hourPicker.setMaxValue(23);
            minutePicker.setMaxValue(59);
        }

        yearPicker.setValue(current[0]);
        monthPicker.setValue(current[1]);
        dayPicker.setValue(current[2]);
        if (setTime) {
            hourPicker.setValue(current[3]);
            minutePicker.setValue(current[4]);
        }

        yearPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangedListener(this);
        dayPicker.setOnValueChangedListener(this);
        if (setTime) {
            hourPicker.setOnValueChangedListener(this);
            minutePicker.setOnValueChangedListener(this);
        }
    }

    /**
     * 根据最小日期更新各选择器的最小值
     *
     * @param min 最小日期
     */
    private void updateMinBounds(int[] min) {
        // setIndex counts the leading fields equal to min; each field up to index setIndex has all
        // earlier fields matching, so it must not go below min's value.
        int setIndex = 0;
        while (setIndex < current.length
                && current[setIndex] == min[setIndex]) {
            setIndex += 1;
        }

        // Fields pinned last time but outside the new prefix get their full lower range back.
        for (int i = setIndex; i < minSetCount; i += 1) {
            switch (i + 1) {
                case 1:
                    monthPicker.setMinValue(1);
                    break;
                case 2:
                    dayPicker.setMinValue(1);
                    break;
                case 3:
                    if (hourPicker != null)
                        hourPicker.setMinValue(0);
                    break;
                case 4:
                    minutePicker.setMinValue(0);
                    break;
            }
        }

        // Newly pinned fields take min's value as their minimum; when the last one sits at that
        // minimum, current is synced and setIndex grows, so the next field is pinned too.
        for (int i = minSetCount; i < setIndex; i += 1) {
            boolean change = false;
            switch (i + 1) {
                case 1:
                    monthPicker.setMinValue(min[1]);
                    change = i + 1 == setIndex
                            && min[1] == monthPicker.getValue();
                    break;
                case 2:
                    dayPicker.setMinValue(min[2]);
                    change = i + 1 == setIndex
                            && min[2] == dayPicker.getValue();
                    break;
                case 3:
                    if (hourPicker != null) {
                        hourPicker.setMinValue(min[3]);
                        change = i + 1 == setIndex
                                && min[3] == hourPicker.getValue();
                    }
                    break;
                case 4:
                    minutePicker.setMinValue(min[4]);
                    change = i + 1 == setIndex
                            && min[4] == minutePicker.getValue();
                    break;
            }
            // Example: min 2020-05-10, year set to 2020 with month 3 and day 3: the month minimum
            // becomes 5 and the month lands on 5, so the day minimum becomes 10 and the day lands
            // on 10, leaving minSetCount at 3.
            if (change) {
                current[i + 1] = min[i + 1];
                setIndex += 1;
            }
        }

        // Stored so the next call only changes fields whose pinning differs.
        minSetCount = setIndex;
    }

    /**
     * 根据最大日期更新各选择器的最大值
     *
     * @param max 最大日期
     */
    private void updateMaxBounds(int[] max) {
        // Same prefix walk as updateMinBounds, applied to maximums against max.
        int setIndex = 0;
        while (setIndex < current.length
                && current[setIndex] == max[setIndex]) {
            setIndex += 1;
        }

        for (int i = setIndex; i < maxSetCount; i += 1) {
            switch (i + 1) {
                case 1:
                    monthPicker.setMaxValue(12);
                    break;
                case 2:
                    // Releasing the day restores the month's real length and lowers the stored day
                    // if it no longer fits, so day 31 in a 30-day month becomes 30.
                    calendar.set(current[0], current[1] - 1, 1);
                    int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    dayPicker.setMaxValue(maxDay);
                    if (maxDay < current[2]) {
                        current[2] = maxDay;
                    }
                    break;
                case 3:
                    if (hourPicker != null)
                        hourPicker.setMaxValue(23);
                    break;
                case 4:
                    minutePicker.setMaxValue(59);
                    break;
            }
        }

        // As with minimums, reaching the last newly pinned maximum carries the pin on to the next
        // field.
        for (int i = maxSetCount; i < setIndex; i += 1) {
            boolean change = false;
            switch (i + 1) {
                case 1:
                    monthPicker.setMaxValue(max[1]);
                    change = i + 1 == setIndex
                            && max[1] == monthPicker.getValue();
                    break;
                case 2:
                    dayPicker.setMaxValue(max[2]);
                    change = i + 1 == setIndex
                            && max[2] == dayPicker.getValue();
                    break;
                case 3:
                    if (hourPicker != null) {
                        hourPicker.setMaxValue(max[3]);
                        change = i + 1 == setIndex
                                && max[3] == hourPicker.getValue();
                    }
                    break;
                case 4:
                    minutePicker.setMaxValue(max[4]);
                    change = i + 1 == setIndex
                            && max[4] == minutePicker.getValue();
                    break;
            }
            if (change) {
                current[i + 1] = max[i + 1];
                setIndex += 1;
            }
        }

        maxSetCount = setIndex;
    }

    /**
     * 设置日期选择范围
     *
     * @param min 最小日期，可为空
     * @param max 最大日期，可为空
     */
    public void setDateRange(Calendar min, Calendar max) {
        if (min != null) {
            // The bound is copied into five values; only the year picker takes it directly.
            int[] a = new int[] {min.get(Calendar.YEAR),
                    min.get(Calendar.MONTH) + 1,
                    min.get(Calendar.DAY_OF_MONTH),
                    min.get(Calendar.HOUR_OF_DAY),
                    min.get(Calendar.MINUTE)};
            yearPicker.setMinValue(a[0]);
            minDate = a;
        } else {
            minDate = null;
            // Without a minimum, the year range reaches 500 years below the maximum's year, or
            // below the current year when neither bound exists.
            if (max != null) {
                yearPicker.setMinValue(max.get(Calendar.YEAR) - 500);
            } else {
                yearPicker.setMinValue(Calendar.getInstance()
                        .get(Calendar.YEAR) - 500);
            }
        }

        if (max != null) {
            int[] a = new int[] {max.get(Calendar.YEAR),
                    max.get(Calendar.MONTH) + 1,
                    max.get(Calendar.DAY_OF_MONTH),
                    max.get(Calendar.HOUR_OF_DAY),
                    max.get(Calendar.MINUTE)};
            yearPicker.setMaxValue(a[0]);
            maxDate = a;
        } else {
            maxDate = null;
            // Likewise 500 years upward when there is no maximum.
            if (min != null) {
                yearPicker.setMaxValue(min.get(Calendar.YEAR) + 500);
            } else {
                yearPicker.setMaxValue(Calendar.getInstance()
                        .get(Calendar.YEAR) + 500);
            }
        }

        // Later fields return to their full ranges and both pin counts restart at zero, so the
        // replayed change below applies the new bounds from scratch.
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        dayPicker.setMinValue(1);
        if (hourPicker != null) {
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
        }
        if (minutePicker != null) {
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(59);
        }

        maxSetCount = 0;
        minSetCount = 0;

        // Uses the year picker's value, which the new year range may have moved, as if picked by
        // the user; index 0 also recomputes the day maximum.
        onValueChange(yearPicker, current[0], yearPicker.getValue());
    }

    /**
     * Five or more values set date and time, three or four set only the date, and null or shorter
     * arrays change nothing.
     */
    public void setValues(int[] value) {
        if (value != null) {
            if (value.length >= 5) {
                // Each set is followed by onValueChange, from year to minute, because a field's
                // bounds and the day maximum depend on the fields before it.
                yearPicker.setValue(value[0]);
                onValueChange(yearPicker, current[0], value[0]);

                monthPicker.setValue(value[1]);
                onValueChange(monthPicker, current[1], value[1]);

                dayPicker.setValue(value[2]);
                onValueChange(dayPicker, current[2], value[2]);

                // Time values are applied only when the minute picker exists.
                if (minutePicker != null) {
                    hourPicker.setValue(value[3]);
                    onValueChange(hourPicker, current[3], value[3]);

                    minutePicker.setValue(value[4]);
                    onValueChange(minutePicker, current[4], value[4]);
                }
            } else if (value.length >= 3){
                yearPicker.setValue(value[0]);
                onValueChange(yearPicker, current[0], value[0]);

                monthPicker.setValue(value[1]);
                onValueChange(monthPicker, current[1], value[1]);

                dayPicker.setValue(value[2]);
                onValueChange(dayPicker, current[2], value[2]);
            }
        }
    }

    public int[] getValues() {
        // The live array, not a copy: later picker changes show up in whatever the caller holds.
        return current;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The picker must be one registered in the constructor.
        int index = pickerIndexMap.get(picker);
        current[index] = newVal;

        // Bounds are reapplied on every change, since any field can alter how many leading fields
        // equal a bound.
        if (minDate != null) {
            updateMinBounds(minDate);
        }

        if (maxDate != null) {
            updateMaxBounds(maxDate);
        }

        // 更新日期最大天数
        if (index < 2) {
            // Example: year 2024, day 31, month changed to 2: February 2024 has 29 days, so the
            // day maximum and stored day become 29.
            calendar.set(current[0], current[1] - 1, 1);
            int maxDay = calendar
                    .getActualMaximum(Calendar.DAY_OF_MONTH);
            // While the day maximum is pinned by maxDate (maxSetCount ≥ 2), the month length must
            // not override it. The stored day is lowered if the month is shorter.
            if (maxDate == null || maxSetCount < 2) {
                dayPicker.setMaxValue(maxDay);
                if (maxDay < current[2]) {
                    current[2] = maxDay;
                }
            }
        }
    }
}
