/*
 * Adds a new worker or edits an existing one, depending on whether an Employee extra arrived.
 * onCreate binds the views and fillViews shows the existing record; submit validates the fields
 * and posts either an add or a password change, while toggleState and toggleLeader post flips of
 * the duty and leader flags. Every request answers in onResponse, which uses keepPage to either
 * redraw in place or hand the new record back and finish. Tapping the avatar opens ImagePicker,
 * and the chosen image is shown on the avatar view.
 */
package cn.dorralor.niuxiaobao.shop.employee;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.upload.ApiUrls;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import gallery.picker.ImagePicker;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EmployeeDetailActivity extends BaseActivity implements JsonCallback {

	/**
	 * Null means add mode; after each successful request it is replaced by the record the server
	 * returns.
	 */
	private Employee employee;
	
	private ImageView avatarView;
	private TextView hintView;
	private TextView stateView, leaderView;
	private EditText nameEdit, phoneEdit;
	private EditText passwordEdit, passwordAgainEdit;
	private TextView submitView, quitView, leaderButton;
	
	/**
	 * Does nothing in add mode, so the layout's defaults stay; in edit mode the duty label, quit
	 * button and leader controls are redrawn from employee.
	 */
	private void fillViews() {
		if (employee != null) {
			ImageLoader.getInstance().displayImage(employee.headImg, avatarView, EmployeeActivity.displayOptions);
			hintView.setVisibility(View.GONE);
			nameEdit.setText(employee.name);
			phoneEdit.setText(employee.tel);
			submitView.setText("修    改");
			quitView.setVisibility(View.VISIBLE);
			leaderView.setVisibility(employee.leader? View.VISIBLE : View.GONE);
			final Resources res = getResources();
			if ("on".equals(employee.openState)) {
				stateView.setText("在职");
				stateView.setTextColor(res.getColor(R.color.green));
				stateView.setBackgroundResource(R.drawable.round_border_green);
				quitView.setText("离    职");
				quitView.setBackgroundResource(R.drawable.round_button_red);
			} else {
				stateView.setText("离职");
				stateView.setTextColor(res.getColor(R.color.text_gray));
				stateView.setBackgroundResource(R.drawable.round_border_gray);
				quitView.setText("复    职");
				quitView.setBackgroundResource(R.drawable.round_button_green);
			}
			// The leader button is shown only for the same role that sees full phone numbers in
			// ClientActivity.
			if ("老板".equals(Account.getInstance().role)) {
				leaderButton.setVisibility(View.VISIBLE);
				if (employee.leader) {
					leaderButton.setText("取消店长");
				} else {
					leaderButton.setText("作为店长");
				}
			}
		}
	}
	
	private void submit() {
		if (employee == null) {
			String name = nameEdit.getText().toString();
			if (TextUtils.isEmpty(name)) {
				MiscHelper.showToast(this, "请输入员工姓名");
				return;
			}
			
			String phoneNumber = phoneEdit.getText().toString();
			// The phone number is accepted on length alone, which must be exactly 11 characters.
			if (phoneNumber.length() != 11) {
				MiscHelper.showToast(this, "请输正确的手机号");
				return;
			}
			
			String password = passwordEdit.getText().toString();
			if (password.length() < 6) {
				MiscHelper.showToast(this, "密码长度不能小于6位");
				return;
			}
			
			String passwordAgain = passwordAgainEdit.getText().toString();
			if (!password.equals(passwordAgain)) {
				MiscHelper.showToast(this, "输入的两次密码不一致");
				return;
			}
			
			// False so a successful add returns the new record to the list and closes this screen.
			keepPage = false;
			showWaiting(true);
			
			HttpClient.post(ApiUrls.ADD_WORKER_URL, MiscHelper.buildLinkedMap("name", name, "store_id", MiscHelper.getStoreId(this), "tel", phoneNumber, "is_open", "on", "password", password), this);
		} else {
			// Edit mode sends only the worker id and the new password.
			String password = passwordEdit.getText().toString();
			if (password.length() < 6) {
				MiscHelper.showToast(this, "密码长度不能小于6位");
				return;
			}
			
			String passwordAgain = passwordAgainEdit.getText().toString();
			if (!password.equals(passwordAgain)) {
				MiscHelper.showToast(this, "输入的两次密码不一致");
				return;
			}
			
			keepPage = false;
			showWaiting(true);
			
			HttpClient.post(ApiUrls.CHANGE_WORKER_PWD_URL, MiscHelper.buildLinkedMap("id", employee.id, "password", password), this);
		}
	}
	
	private void toggleState() {
		showWaiting(true);
		// True so the reply redraws this screen and stays, letting the user toggle again.
		keepPage = true;
		// Sends the opposite of the current value: a worker with openState "on" is sent "off",
		// anything else is sent "on".
		if ("on".equals(employee.openState)) {
			HttpClient.post(ApiUrls.QUIT_WORKER_URL, MiscHelper.buildLinkedMap("id", employee.id, "is_open", "off"), this);
		} else {
			HttpClient.post(ApiUrls.QUIT_WORKER_URL, MiscHelper.buildLinkedMap("id", employee.id, "is_open", "on"), this);
		}
	}
	
	private void toggleLeader() {
		showWaiting(true);
		keepPage = true;
		// Same flip for the leader flag, based on the last record received.
		if (employee.leader) {
			HttpClient.post(ApiUrls.SET_LEADER_URL, MiscHelper.buildLinkedMap("id", employee.id, "is_leader", "off"), this);
		} else {
			HttpClient.post(ApiUrls.SET_LEADER_URL, MiscHelper.buildLinkedMap("id", employee.id, "is_leader", "on"), this);
		}
	}
	
	// true: stay on this page after the request, false: return the result and close
	private boolean keepPage;
	
	@Override
	public void onResponse(JSONObject response, Map<String, String> responseHeaders, VolleyError error) {
		// The waiting state is cleared before the error check so it never stays up after a failed
		// request.
		showWaiting(false);
		if (error == null) {
			MiscHelper.showToast(this, response.optString("msg"));
			if (keepPage) {
				// Rebuilding from the returned data makes fillViews show the new state and button
				// labels.
				employee = new Employee(response.optJSONObject("data"));
				fillViews();
			
				Intent data = new Intent();
				data.putExtra("employee", employee);
				// The result is set without finishing, so the list reloads whenever the user
				// leaves.
				setResult(RESULT_OK, data);
			} else {
				employee = new Employee(response.optJSONObject("data"));
				Intent data = new Intent();
				data.putExtra("employee", employee);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// The picker returns its paths under "result"; only the first is used since max
				// was set to 1.
				List<String> pathList = data.getStringArrayListExtra("result");
				String path = pathList.get(0);
				avatarView.setTag(path);
				ImageLoader.getInstance().displayImage("file://" + path, avatarView, EmployeeActivity.displayOptions);
				if (hintView.getVisibility() == View.VISIBLE) {
					hintView.setVisibility(View.GONE);
				}
			}
			return;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_avatar:
			// The clicked view's resource entry name builds the cache file name, so the avatar
			// gives photo_cache_iv_avatar.jpg in the cache directory.
			String imageName = getResources().getResourceEntryName(v.getId());
			File cacheDir = MiscHelper.getCacheDirectory(this);
			String fileName = String.format("photo_cache_%s.jpg", imageName);
			File outputFile = new File(cacheDir, fileName);
			Intent intent = new Intent(this, ImagePicker.class);
			intent.putExtra("camera", true);
			intent.putExtra("max", 1);
			intent.putExtra("output", outputFile.getAbsolutePath());
			startActivityForResult(intent, 1);
			return;
		case R.id.tv_submit:
			submit();
			return;
		case R.id.tv_quit:
			toggleState();
			return;
		case R.id.tv_leader_button:
			toggleLeader();
			return;
		default:
			super.onClick(v);
			return;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the views are bound because it decides the title and what fillViews shows.
		employee = (Employee) getIntent().getSerializableExtra("employee");
		setContentView(R.layout.activity_employee_add);
		if (employee == null) {
			setTitleBar("添加员工");
		} else {
			setTitleBar("修改员工");
		}
	
		avatarView = (ImageView) findViewById(R.id.iv_avatar);
		avatarView.setOnClickListener(this);
		hintView = (TextView) findViewById(R.id.tv_hint);
		stateView = (TextView) findViewById(R.id.tv_state);
		leaderView = (TextView) findViewById(R.id.tv_leader);
		nameEdit = (EditText) findViewById(R.id.et_name);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		passwordEdit = (EditText) findViewById(R.id.et_password);
		passwordAgainEdit = (EditText) findViewById(R.id.et_password_again);
		submitView = (TextView) findViewById(R.id.tv_submit);
		submitView.setOnClickListener(this);
		quitView = (TextView) findViewById(R.id.tv_quit);
		quitView.setOnClickListener(this);
		leaderButton = (TextView) findViewById(R.id.tv_leader_button);
		leaderButton.setOnClickListener(this);
		
		fillViews();
	}

}
