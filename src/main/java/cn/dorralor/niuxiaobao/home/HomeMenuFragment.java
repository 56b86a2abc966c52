/*
 * Shows the landing page: a title, a version label and two image shortcuts that switch the host's
 * pager to the product page (1) or the order page (2).
 */
package cn.dorralor.niuxiaobao.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.R;

public class HomeMenuFragment extends Fragment implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		// The cast assumes this fragment is only hosted by HomeActivity; the page numbers must
		// match the order of its pager adapter.
		HomeActivity home = (HomeActivity) getActivity();
		switch (v.getId()) {
		case R.id.iv_product:
			home.selectPage(1);
			break;
		case R.id.iv_claim:
			home.selectPage(2);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		((TextView) view.findViewById(R.id.tv_bar_title)).setText("示例应用");
		// There is no back button on a top-level page.
		view.findViewById(R.id.iv_back).setVisibility(View.GONE);
		view.findViewById(R.id.iv_product).setOnClickListener(this);
		view.findViewById(R.id.iv_claim).setOnClickListener(this);
		((TextView) view.findViewById(R.id.tv_version)).setText(String.format("版本: %s", "1.0.7"));
		return view;
	}

}
