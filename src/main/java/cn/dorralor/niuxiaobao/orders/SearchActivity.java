/*
 * Edits a search filter of name, phone and a start and end date, seeded from the launching
 * intent's extras and handed back through setResult when the submit view is tapped. One lazily
 * created date dialog serves both dates; the tapped date view is remembered in pickedView, and
 * onDismiss copies the dialog's result into the matching date field and label. Each picker is
 * bounded by the other date so start cannot be set after end.
 */
package cn.dorralor.niuxiaobao.orders;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.view.datepicker.DatePickerDialog;

public class SearchActivity extends BaseActivity implements DialogInterface.OnDismissListener {

	private String searchName;
	private String searchTel;
	/**
	 * Dates are three-int arrays of year, month and day; null means the filter has no bound there.
	 */
	private int[] startDate;
	private int[] endDate;
	private EditText nameInput;
	private EditText phoneInput;
	private TextView startDateView;
	private TextView endDateView;
	private DatePickerDialog dateDialog;
	private TextView pickedView;

	private void showDate(TextView view, int[] date) {
		if (date == null) {
			view.setText(null);
		} else {
			// Year is printed unpadded and month and day padded to two digits.
			view.setText(String.format("%d-%02d-%02d", date[0], date[1], date[2]));
		}
	}

	private void showDatePicker(int[] defaultDate, int[] minDate, int[] maxDate) {
		if (dateDialog == null) {
			dateDialog = new DatePickerDialog(this);
			dateDialog.setOnDismissListener(this);
		}
		// 0xff in the first slot marks an unset date
		if (minDate != null && minDate[0] == 0xff) {
			minDate = null;
		}
		if (maxDate != null && maxDate[0] == 0xff) {
			maxDate = null;
		}
		// Bounds that are null or marked unset are passed as null, leaving that side of the range
		// open.
		dateDialog.setDateRange(minDate, maxDate);
		// With no usable default, setDate is not called at all.
		if (defaultDate != null && defaultDate[0] != 0xff) {
			dateDialog.setDate(defaultDate);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_search);
		setTitleBar("搜      索");

		Intent intent = getIntent();
		searchName = intent.getStringExtra("name");
		searchTel = intent.getStringExtra("tel");
		startDate = intent.getIntArrayExtra("start");
		endDate = intent.getIntArrayExtra("end");

		nameInput = (EditText) findViewById(R.id.et_name);
		phoneInput = (EditText) findViewById(R.id.et_phone);
		startDateView = (TextView) findViewById(R.id.tv_start);
		endDateView = (TextView) findViewById(R.id.tv_end);

		startDateView.setOnClickListener(this);
		endDateView.setOnClickListener(this);
		findViewById(R.id.fl_submit).setOnClickListener(this);

		nameInput.setText(searchName);
		phoneInput.setText(searchTel);
		showDate(startDateView, startDate);
		showDate(endDateView, endDate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_start:
			showDatePicker(startDate, null, endDate);
			pickedView = (TextView) v;
			dateDialog.show();
			break;
		case R.id.tv_end:
			showDatePicker(endDate, startDate, null);
			pickedView = (TextView) v;
			dateDialog.show();
			break;
		case R.id.fl_submit:
			// A fresh intent carries only non-empty fields, so a field the user cleared comes back
			// absent rather than as an empty string.
			Intent intent = new Intent();
			String name = nameInput.getText().toString();
			if (!TextUtils.isEmpty(name)) {
				intent.putExtra("name", name);
			}
			String tel = phoneInput.getText().toString();
			if (!TextUtils.isEmpty(tel)) {
				intent.putExtra("tel", tel);
			}
			if (startDate != null) {
				intent.putExtra("start", startDate);
			}
			if (endDate != null) {
				intent.putExtra("end", endDate);
			}
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		int[] result = dateDialog.getResult();
		// A null result leaves both dates untouched, while the unset marker clears the date for
		// the tapped view.
		if (result != null) {
			if (result[0] == 0xff) {
				result = null;
			}
			// remember the picked date
			switch (pickedView.getId()) {
			case R.id.tv_start:
				if (result == null) {
					startDate = null;
				} else {
					// The picked date is copied into the existing array, allocated on first use,
					// rather than aliasing the dialog's array.
					if (startDate == null) {
						startDate = new int[3];
					}
					System.arraycopy(result, 0, startDate, 0, result.length);
				}
				showDate(startDateView, result);
				break;
			case R.id.tv_end:
				if (result == null) {
					endDate = null;
				} else {
					if (endDate == null) {
						endDate = new int[3];
					}
					System.arraycopy(result, 0, endDate, 0, result.length);
				}
				showDate(endDateView, result);
				break;
			}

			// show it on pickedView
			if (result != null) {
				if (result[0] == 0xff) {
					pickedView.setText(null);
				} else {
					pickedView.setText(String.format("%04d-%02d-%02d", result[0], result[1], result[2]));
				}
			} else {
				pickedView.setText(null);
			}
		}
	}

}
