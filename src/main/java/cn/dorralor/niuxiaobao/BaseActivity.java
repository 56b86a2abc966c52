/*
 * Base screen for the app's activities. It locks every screen to portrait, wires a title bar whose
 * back icon finishes the activity, and owns one reusable waiting dialog that subclasses show and
 * hide around network calls.
 */
package cn.dorralor.niuxiaobao;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {
    protected Dialog waitingDialog;

    /**
     * Looks up tv_bar_title and iv_back in the current layout, so it must be called after
     * setContentView, and that layout must contain both views.
     */
    protected void setTitleBar(String title) {
        ((TextView)findViewById(R.id.tv_bar_title)).setText(title);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    /**
     * Builds the dialog on first use and reuses it afterwards. The back key can cancel it, but a
     * touch outside it cannot.
     */
    public void showWaiting(boolean waiting) {
        if (waiting) {
            if (waitingDialog == null) {
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_waiting);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                waitingDialog = dialog;
            }
            waitingDialog.show();
        }
        else {
            if (waitingDialog != null && waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only iv_back is handled; clicks on any other view are ignored here.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog before the window goes away and then drops the reference, so a
        // screen that finishes while the dialog is still up leaves nothing showing.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
        waitingDialog = null;
    }
}
