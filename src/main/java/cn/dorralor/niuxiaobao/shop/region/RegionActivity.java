/*
 * Lets the user pick a region level by level from a local SQLite table and returns the choice to
 * the caller. Two list views take turns: the visible one shows the current level, and entering a
 * region fills the hidden one with its children and swaps the two. A row of trace buttons records
 * the path; each button owns the cursor for its level (tag lv) and the selected position in it
 * (tag ok), and selectedTraceView is the last one. Going back swaps the lists again, restores the
 * saved cursor and selection, and closes the cursors of the dropped levels; the rest are closed in
 * onDestroy.
 */
package cn.dorralor.niuxiaobao.shop.region;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.misc.region.RegionDbHelper;

public class RegionActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Wraps a cursor it does not own; the trace button that created the cursor is the one that
	 * gets it closed.
	 */
	class RegionAdapter extends BaseAdapter {
		private Cursor cursor;

		/**
		 * Taps on the forward arrow go to the activity's onClick, which reads the row position
		 * from the tag set in bindView.
		 */
		public View createView(Context context, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.item_region, parent, false);
			view.findViewById(R.id.iv_forward).setOnClickListener(
					RegionActivity.this);
			return view;
		}

		public void setCursor(Cursor cur) {
			cursor = cur;
			notifyDataSetChanged();
		}

		// Column 1 holds the region name, column 4 the number of sub-regions
		public void bindView(View view, Cursor cursor, int position) {
			String name = cursor.getString(1);
			((TextView) view.findViewById(R.id.tv_name)).setText(name);

			int children = cursor.getInt(4);
			View forwardView = view.findViewById(R.id.iv_forward);
			// The row position goes on the arrow so onClick knows which row was tapped.
			forwardView.setTag(position);
			if (children > 0) {
				forwardView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the arrow's space in the row.
				forwardView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public int getCount() {
			return cursor == null ? 0 : cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Returns the adapter's shared cursor moved to the row, so a caller must read it
			// before anything else moves it.
			cursor.moveToPosition(position);
			return cursor;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			cursor.moveToPosition(position);
			if (convertView == null) {
				convertView = createView(parent.getContext(), parent);
			}
			bindView(convertView, cursor, position);
			return convertView;
		}

	}

	private RegionAdapter provinceAdapter;
	private RegionAdapter cityAdapter;
	private String[] initialRegion;
	private Drawable forwardIcon;
	private TextView selectedTraceView;
	private SQLiteDatabase database;
	private View enterButton;
	private ListView provinceList;
	private ListView cityList;
	private RegionAdapter currentAdapter;
	private ListView currentList;
	private LinearLayout traceLayout;

	/**
	 * Cursors stay open on purpose: each is stored on a trace button and closed when that button
	 * is removed or the activity is destroyed.
	 */
	@SuppressLint("Recycle")
	private Cursor queryRegions(String parentId) {
		if (parentId != null) {
			return database.query("regions", null, "parent_id=?",
					new String[] { parentId }, null, null, null);
		}
		// A null parent id selects the top level.
		return database.query("regions", null, "parent_id is null",
				null, null, null, null);
	}

	private Cursor selectItem(int position) {
		Cursor cursor = (Cursor) currentList.getItemAtPosition(position);
		// The current trace button shows the chosen name and remembers its position, which submit
		// and backToTrace read later.
		selectedTraceView.setText(cursor.getString(1));
		selectedTraceView.setTag(R.id.ok, position);
		// Only regions with children can be entered.
		if (cursor.getInt(4) > 0) {
			enterButton.setEnabled(true);
		} else {
			enterButton.setEnabled(false);
		}
		return cursor;
	}

	// Shows the sub-regions of the given region in the other list
	private void enterRegion(String regionId) {
		RegionAdapter adapter;
		ListView view;
		// Whichever list is current, the other one receives the sub-regions.
		if (currentAdapter == provinceAdapter) {
			adapter = cityAdapter;
			view = cityList;
		} else {
			adapter = provinceAdapter;
			view = provinceList;
		}
		// The arrow marks the old last button as having a level after it; backToTrace removes it
		// when that button becomes last again.
		selectedTraceView.setCompoundDrawables(null, null, forwardIcon, null);
		currentList.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);

		// The reused list may still have a checked row from an earlier visit; clearing it keeps
		// getCheckedItemPosition from returning a stale row.
		int pos = view.getCheckedItemPosition();
		if (pos != ListView.INVALID_POSITION) {
			view.setItemChecked(pos, false);
		}
		// The enter button stays disabled until a row of the new level is selected.
		enterButton.setEnabled(false);

		// The new button starts with no name and no position; selectItem fills in both.
		selectedTraceView = createTraceButton(regionId, adapter);
		traceLayout.addView(selectedTraceView);

		currentList = view;
		currentAdapter = adapter;
	}

	private TextView createTraceButton(String parentId, RegionAdapter adapter) {
		TextView traceButton = (TextView) getLayoutInflater().inflate(
				R.layout.item_region_button, traceLayout, false);
		Cursor cursor = queryRegions(parentId);
		traceButton.setTag(R.id.lv, cursor);
		traceButton.setTag(R.id.ok, ListView.INVALID_POSITION);
		// A null adapter lets onCreate build buttons without showing their cursors.
		if (adapter != null)
			adapter.setCursor(cursor);
		traceButton.setOnClickListener(this);
		return traceButton;
	}

	private void backToTrace(TextView traceButton) {
		// Going back to the current level changes nothing.
		if (traceButton == selectedTraceView)
			return;

		Cursor cursor = (Cursor) traceButton.getTag(R.id.lv);
		int selectedPosition = (Integer) traceButton.getTag(R.id.ok);

		RegionAdapter adapter;
		ListView view;
		// The target level always goes into the list not shown now, whichever level it is, so
		// neither list is tied to a fixed depth.
		if (currentAdapter == provinceAdapter) {
			adapter = cityAdapter;
			view = cityList;
		} else {
			adapter = provinceAdapter;
			view = provinceList;
		}
		// Skipped when the hidden list still shows this cursor, which leaves its checks and scroll
		// as they were.
		if (adapter.cursor != cursor) {
			adapter.setCursor(cursor);
            int itemHeight = currentList.getChildAt(0).getHeight();
            int listHeight = currentList.getHeight();
            int maxVisibleItems = 0;
            if (itemHeight > 0) {
                maxVisibleItems = listHeight / itemHeight;
            }
			view.setItemChecked(selectedPosition, true);
			// Scrolls so the selected row sits about a third of the way down: a 600 px list of 100
			// px rows fits 6, so selected row 10 scrolls to row 8; negative values clamp to 0.
			int pos = selectedPosition - maxVisibleItems / 3;
			view.setSelection(pos < 0 ? 0 : pos);
		}

		// Walks from the end, closing and removing every button after the target, so the indexes
		// still to be visited stay valid.
		for (int i = traceLayout.getChildCount() - 1; i >= 0; i--) {
			View child = traceLayout.getChildAt(i);
			if (child == traceButton)
				break;
			Cursor oldCursor = (Cursor) child.getTag(R.id.lv);
			oldCursor.close();
			traceLayout.removeViewAt(i);
		}
		// The current list's cursor belonged to the last removed button and is now closed, so the
		// adapter drops it.
		currentAdapter.setCursor(null);
		if (traceButton.getCompoundDrawables()[2] != null) {
			traceButton.setCompoundDrawables(null, null, null, null);
		}
		view.setVisibility(View.VISIBLE);
		currentList.setVisibility(View.GONE);
		currentList = view;
		currentAdapter = adapter;
		selectedTraceView = traceButton;
		enterButton.setEnabled(true);
	}

	private void goBack() {
		int traces = traceLayout.getChildCount();
		// With only the top level left, Back leaves the screen without setting a result.
		if (traces == 1) {
			finish();
		} else {
			// Otherwise it steps back to the level before the last one.
			backToTrace((TextView) traceLayout.getChildAt(traces - 2));
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Trace buttons have no id
		case View.NO_ID:
			backToTrace((TextView) v);
			break;
		case R.id.tv_enter: {
			// Uses the list's checked row; nothing happens if no row is checked or the checked row
			// has no children.
			int position = currentList.getCheckedItemPosition();
			if (position != ListView.INVALID_POSITION) {
				Cursor cursor = (Cursor) currentList.getItemAtPosition(position);
				if (cursor.getInt(4) > 0) {
					enterRegion(cursor.getString(0));
				}
			}
			break;
		}
		case R.id.iv_forward: {
			// Row position stored by bindView; the row is selected and checked first, so the trace
			// shows its name before entering it.
			int position = (Integer) v.getTag();
			Cursor cursor = selectItem(position);
			currentList.setItemChecked(position, true);
			enterRegion(cursor.getString(0));
			break;
		}
		case R.id.tv_submit: {
			// Position saved by selectItem on the last button; it is still invalid if nothing was
			// picked at the current level.
			int position = (Integer) selectedTraceView.getTag(R.id.ok);
			if (position == ListView.INVALID_POSITION) {
				MiscHelper.showToast(this, "请选择一个区域");
				return;
			}
			Cursor cursor = (Cursor) selectedTraceView.getTag(R.id.lv);
			cursor.moveToPosition(position);
			String selectedId = cursor.getString(0);
			int children = traceLayout.getChildCount();
			// Result: the selected region id followed by the names along the trace
			String region[] = new String[children + 1];
			region[0] = selectedId;
			// For a trace of two buttons, the array holds the picked row's id, the name chosen at
			// the first level, and the picked row's name, which the last button shows.
			for (int i = 0; i < children; i++) {
				TextView button = (TextView) traceLayout.getChildAt(i);
				region[i + 1] = button.getText().toString();
			}
			Intent result = new Intent();
			result.putExtra("region", region);
			setResult(RESULT_OK, result);
			finish();
			break;
		}
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = new RegionDbHelper(this).getReadableDatabase();
		// Optional region names, top level first, used to reopen the picker at an earlier choice.
		initialRegion = getIntent().getStringArrayExtra("region");

		setContentView(R.layout.activity_region);
		setTitleBar("选择区域");
		provinceList = (ListView) findViewById(R.id.lv1);
		cityList = (ListView) findViewById(R.id.lv2);
		traceLayout = (LinearLayout) findViewById(R.id.ll_trace);

		findViewById(R.id.tv_submit).setOnClickListener(this);
		enterButton = findViewById(R.id.tv_enter);
		enterButton.setOnClickListener(this);

		provinceAdapter = new RegionAdapter();
		cityAdapter = new RegionAdapter();
		currentList = provinceList;
		currentAdapter = provinceAdapter;
		provinceList.setAdapter(provinceAdapter);
		cityList.setAdapter(cityAdapter);
		provinceList.setOnItemClickListener(this);
		cityList.setOnItemClickListener(this);

		forwardIcon = getResources().getDrawable(R.drawable.ic_forward);
		// setCompoundDrawables uses the drawable's own bounds, so they are set once here.
		forwardIcon.setBounds(0, 0, forwardIcon.getIntrinsicWidth(),
				forwardIcon.getIntrinsicHeight());

		if (initialRegion == null || initialRegion.length == 0) {
			enterButton.setEnabled(false);
			selectedTraceView = createTraceButton(null, currentAdapter);
			traceLayout.addView(selectedTraceView);
		} else {
			// Rebuild the trace from the given region names
			String parentId = null;
			for (String name : initialRegion) {
				int pos = ListView.INVALID_POSITION;
				TextView traceButton = createTraceButton(parentId, null);
				traceButton.setText(name);
				Cursor cursor = (Cursor) traceButton.getTag(R.id.lv);
				// Scans the level's rows for an exact name match; on a match the cursor stays on
				// that row.
				while (cursor.moveToNext()) {
					if (cursor.getString(1).equals(name)) {
						pos = cursor.getPosition();
						break;
					}
				}
				traceButton.setTag(R.id.ok, pos);
				if (pos != ListView.INVALID_POSITION) {
					// The cursor still sits on the matched row, so its id becomes the parent for
					// the next name.
					parentId = cursor.getString(0);
					traceLayout.addView(traceButton);
					traceButton.setCompoundDrawables(null, null, forwardIcon,
							null);
				} else {
					// The button is dropped, so its cursor is closed here.
					cursor.close();
					// Names after the first one that fails to match are ignored, so the trace
					// keeps the longest matching prefix.
					break;
				}
			}
			// The last matched level becomes current: its arrow is removed, and its matched row is
			// checked, scrolled to and selected.
			int last = traceLayout.getChildCount() - 1;
			if (last >= 0) {
				TextView traceButton = (TextView) traceLayout.getChildAt(last);
				selectedTraceView = traceButton;
				selectedTraceView.setCompoundDrawables(null, null, null, null);
				Cursor cursor = (Cursor) traceButton.getTag(R.id.lv);
				int pos = (Integer) traceButton.getTag(R.id.ok);
				currentAdapter.setCursor(cursor);
				if (pos >= 0) {
					currentList.setItemChecked(pos, true);
					currentList.setSelection(pos);
					selectItem(pos);
				}
			} else {
				// Not even the first name matched: start at the top level, as with no region.
				enterButton.setEnabled(false);
				selectedTraceView = createTraceButton(null, currentAdapter);
				traceLayout.addView(selectedTraceView);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The trace cursors are closed here too, since the buttons still in the row own them.
		database.close();
		for (int i = traceLayout.getChildCount() - 1; i >= 0; i--) {
			View traceButton = traceLayout.getChildAt(i);
			((Cursor) traceButton.getTag(R.id.lv)).close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping a row only updates the trace and the enter button; moving down a level needs the
		// arrow or the enter button.
		selectItem(position);
	}

}
