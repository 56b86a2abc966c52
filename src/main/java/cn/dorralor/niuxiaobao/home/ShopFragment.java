/*
 * Displays the current store's name, verification state, fee and order counts inside a
 * pull-to-refresh layout, and routes taps on its cells to store pages or to other home pages.
 * onCreateView wires the cells, hides or reorders them by the account's role, and starts an
 * automatic refresh. onRefresh posts the saved store id, and onResponse builds a Shop from the
 * reply's data object, which showShop then paints. The static shop field is shared with other
 * classes (InitialActivity writes it) and is what onClick and onActivityResult read. Pages
 * launched with request codes 400 to 403 report back through onActivityResult, which either
 * reloads the store or repaints the cached one.
 */
package cn.dorralor.niuxiaobao.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.upload.ApiUrls;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.shop.IdentityActivity;
import cn.dorralor.niuxiaobao.shop.ProfileActivity;
import cn.dorralor.niuxiaobao.shop.Shop;
import cn.dorralor.niuxiaobao.shop.ShopCertificate;
import cn.dorralor.niuxiaobao.shop.ShopListActivity;
import cn.dorralor.niuxiaobao.shop.client.ClientActivity;
import cn.dorralor.niuxiaobao.shop.employee.EmployeeActivity;
import cn.dorralor.niuxiaobao.shop.recharge.RechargeActivity;

import com.android.volley.VolleyError;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;

import java.util.Map;

import lite.widget.pull.PullLayout;

import org.json.JSONObject;

/**
 * Shows the current store's summary and links to store pages. It receives the store-info response
 * through onResponse(...), which HttpClient.post(...) in onRefresh calls back with.
 */
public class ShopFragment extends Fragment implements View.OnClickListener, JsonCallback, PullLayout.OnRefreshListener {

    /**
     * Found in onCreateView and written by showShop, so showShop must only run after the view has
     * been created.
     */
    private TextView mBalance, mOrder, mAll, mTitle;
    /**
     * The certification cell's second child, which showShop colours to match the store's state.
     */
    private TextView mStatus;
    private PullLayout mPullLayout;
    /**
     * Last store shown, held statically so InitialActivity can set it and it outlives this
     * fragment; null until a load succeeds or another class sets it.
     */
    public static Shop shop;

    /**
     * Casts the home activity's page at index 2 to OrderListFragment and asks it to reload; used
     * after the store was edited, switched or added.
     */
    private void refreshOrders() {
        ((OrderListFragment) ((HomeActivity) getActivity()).getFragment(2)).refresh();
    }

    /**
     * Starts the same spinner and onRefresh call as a user pull; before onCreateView has run there
     * is no layout, so the call does nothing.
     */
    public void refresh() {
        if (mPullLayout != null) {
            mPullLayout.autoRefresh(true, true);
        }
    }

    /**
     * Keeps the store statically, then chooses title text and colours from its pass status: null
     * adds one suffix in red, "on" shows the plain name in default colours, "wait" adds another
     * suffix with a blue title, and any other value adds a third suffix in red. The status cell
     * takes the title's colour, except that during "wait" it stays in the default colours.
     */
    public void showShop(Shop shop) {
        ShopFragment.shop = shop;

        String passStatus = shop.getPassStatus();
        if (passStatus == null) {
            mTitle.setText(shop.name + " [未实名]");

            int color = getResources().getColor(R.color.red);
            mTitle.setTextColor(color);
            mStatus.setTextColor(color);
        } else {
            if ("on".equals(passStatus)) {
                ColorStateList clr = getResources().getColorStateList(R.color.text_def);
                mTitle.setText(shop.name);
                mTitle.setTextColor(clr);
                mStatus.setTextColor(clr);
            } else if ("wait".equals(passStatus)) {
                mTitle.setText(shop.name + " [审核中]");
                mTitle.setTextColor(getResources().getColor(R.color.blue));
                mStatus.setTextColor(getResources().getColorStateList(R.color.text_def));
            } else {
                mTitle.setText(shop.name + " [认证失败]");
                int color = getResources().getColor(R.color.red);
                mTitle.setTextColor(color);
                mStatus.setTextColor(color);
            }
        }
        // The fee string is shown as given, while the counts are concatenated to text. Example:
        // allOrderTotal 12 shows as "12单".
        mBalance.setText(shop.serviceFee);
        mOrder.setText("" + shop.todayOrderTotal);
        mAll.setText("" + shop.allOrderTotal + "单");
    }

    @Override
    public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
        // The spinner is stopped for success and failure alike; on error nothing is repainted, so
        // the previous values stay on screen.
        mPullLayout.finishRefresh();
        if (error == null) {
            // optJSONObject gives null when "data" is missing or is not an object, and that value
            // goes straight to the Shop constructor.
            JSONObject data = response.optJSONObject("data");
            Shop shop = new Shop(data);
            showShop(shop);
        }
    }

    @Override
    public void onRefresh(boolean pullDown) {
        // Reads the id stored by MiscHelper.saveStoreId. Without one no store can be requested, so
        // the refresh is closed and a one-button dialog finishes the host activity once it is
        // confirmed.
        String storeId = MiscHelper.getStoreId(getContext());
        if (TextUtils.isEmpty(storeId)) {
            mPullLayout.finishRefresh();
            final Dialog dialog = MiscHelper.createConfirmDialogNoCancel(getActivity(), "错误", "无法获取门店信息，请稍后再试");
            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    getActivity().finish();
                }
            });
            dialog.show();
        } else {
            // Posts store_id to the store-detail URL with this fragment as the callback, so the
            // reply arrives in onResponse.
            HttpClient.post(ApiUrls.STORE_DETAIL_URL, MiscHelper.buildLinkedMap("store_id", storeId), this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 400 (profile edit), 401 (store switch) and 402 (store add) come from onClick, and
        // each reloads both the store and the order list. Code 403 returns from the identity page
        // with a certificate, which is placed on the cached store and repainted without any
        // network call.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 400:
                case 401:
                case 402:
                    mPullLayout.autoRefresh(true, true);

                    /**
                     * 更新订单列表
                     */
                    refreshOrders();
                    break;
                case 403:
                    // getSerializableExtra gives null when the extra is absent, so the store's
                    // certificate would then be cleared.
                    shop.certificate = (ShopCertificate) data.getSerializableExtra("identity");
                    showShop(shop);
                    break;
                default:
                    // Unknown codes and results other than RESULT_OK are passed on to the base
                    // class.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Cast to HomeActivity because the order and product cells switch its pages rather than
        // start new screens.
        HomeActivity activity = (HomeActivity) getActivity();
        Intent i;
        // The store profile, recharge and identity cells need the store, which stays null until a
        // load has succeeded.
        if (shop == null && (v.getId() == R.id.ll_shop || v.getId() == R.id.ll_recharge || v.getId() == R.id.ll_certification)) {
            MiscHelper.showToast(getActivity(), "无法获取门店信息，请稍后再试");
            return;
        }
        switch (v.getId()) {
            // The edit screen receives the current store as an extra and answers with code 400.
            case R.id.ll_shop:
                i = new Intent(getActivity(), ProfileActivity.class);
                i.putExtra("shop", shop);
                startActivityForResult(i, 400);
                break;
            // Shows the home page at index 2 instead of opening a new screen.
            case R.id.ll_order:
                activity.selectPage(2);
                break;
            case R.id.ll_customer:
                i = new Intent(getActivity(), ClientActivity.class);
                startActivity(i);
                break;
            case R.id.ll_recharge:
                i = new Intent(getActivity(), RechargeActivity.class);
                startActivity(i);
                break;
            // The store list answers with code 401, which reloads the store and the orders.
            case R.id.ll_shop_switch:
                i = new Intent(getActivity(), ShopListActivity.class);
                startActivityForResult(i, 401);
                break;
            // Opens the same profile screen but without a store extra, answering with code 402.
            case R.id.ll_shop_add:
                i = new Intent(getActivity(), ProfileActivity.class);
                startActivityForResult(i, 402);
                break;
            case R.id.ll_employee:
                i = new Intent(getActivity(), EmployeeActivity.class);
                startActivity(i);
                break;
            // Shows the home page at index 1.
            case R.id.ll_product:
                activity.selectPage(1);
                break;
            case R.id.ll_certification:    // 实名认证
                // Passes the store name and, when one exists, the current certificate, so the
                // identity page can display it; the answer comes back with code 403.
                i = new Intent(getActivity(), IdentityActivity.class).putExtra("shop_name", shop.name);
                if (shop.certificate != null) {
                    i.putExtra("identity", shop.certificate);
                }
                startActivityForResult(i, 403);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shop, container, false);

        // The title takes the store's state colours (red, blue), so its bar is light.
        v.findViewById(R.id.fl_title_bar).setBackgroundResource(R.color.white);
        mTitle = (TextView) v.findViewById(R.id.tv_bar_title);
        mTitle.setText("我的门店");
        mTitle.setTextColor(getResources().getColor(R.color.text_def));

        mBalance = (TextView) v.findViewById(R.id.tv_balance);
        mOrder = (TextView) v.findViewById(R.id.tv_order);
        mAll = (TextView) v.findViewById(R.id.tv_all);

        mPullLayout = (PullLayout) v.findViewById(R.id.pl);
        // Only pull-down refreshing is used; the footer cannot be pulled.
        mPullLayout.setFooterPullable(false);
        mPullLayout.setOnRefreshListener(this);

        // The title bar's back arrow is hidden in this fragment.
        v.findViewById(R.id.iv_back).setVisibility(View.GONE);

        // Any role other than the owner string counts as staff, and the leader flag comes from the
        // account. For staff the recharge, certification, store, switch and add cells become
        // INVISIBLE, as does the employee cell unless the account is a leader; INVISIBLE keeps
        // their space, so the grid keeps its shape.
        boolean isStaff = !"老板".equals(Account.getInstance().role);
        boolean isLeader = Account.getInstance().leader;

        LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll_order);
        ll.setOnClickListener(this);

        ll = (LinearLayout) v.findViewById(R.id.ll_customer);
        ll.setOnClickListener(this);

        ll = (LinearLayout) v.findViewById(R.id.ll_employee);
        ll.setOnClickListener(this);
        /**
         * 非管理员隐藏员工设置
         */
        if (isStaff && !isLeader) {
            ll.setVisibility(View.INVISIBLE);
        }

        ll = (LinearLayout) v.findViewById(R.id.ll_recharge);
        ll.setOnClickListener(this);
        if (isStaff) {
            ll.setVisibility(View.INVISIBLE);
        }

        ll = (LinearLayout) v.findViewById(R.id.ll_certification);
        ll.setOnClickListener(this);
        /**
         * 获取认证状态
         */
        mStatus = (TextView) ll.getChildAt(1);

        if (isStaff) {
            ll.setVisibility(View.INVISIBLE);
        }

        ll = (LinearLayout) v.findViewById(R.id.ll_product);
        ll.setOnClickListener(this);

        ll = (LinearLayout) v.findViewById(R.id.ll_shop);
        ll.setOnClickListener(this);
        if (isStaff) {
            ll.setVisibility(View.INVISIBLE);
        }

        ll = (LinearLayout) v.findViewById(R.id.ll_shop_switch);
        ll.setOnClickListener(this);
        if (isStaff) {
            ll.setVisibility(View.INVISIBLE);
        }

        ll = (LinearLayout) v.findViewById(R.id.ll_shop_add);
        ll.setOnClickListener(this);
        if (isStaff) {
            ll.setVisibility(View.INVISIBLE);
        }

        // Moves cells for staff. A leader's product cell is moved to index 1 of its row. Otherwise
        // the employee and product cells swap places, so the visible product cell takes the hidden
        // employee cell's spot. Both views are removed before either is added, because a view that
        // still has a parent cannot be added again. Example: employee at index 2 of row A and
        // product at index 0 of row B end with product at A[2] and employee at B[0].
        if (isStaff) {
            LinearLayout employee, product, employeeRow, productRow;

            employee = (LinearLayout) v.findViewById(R.id.ll_employee);
            employeeRow = (LinearLayout) employee.getParent();
            int employeeIndex = employeeRow.indexOfChild(employee);

            product = (LinearLayout) v.findViewById(R.id.ll_product);
            productRow = (LinearLayout) product.getParent();
            int productIndex = productRow.indexOfChild(product);

            if (isLeader) {
                productRow.removeView(product);
                productRow.addView(product, 1);
            } else {
                employeeRow.removeView(employee);
                productRow.removeView(product);

                employeeRow.addView(product, employeeIndex);
                productRow.addView(employee, productIndex);
            }

        }

        // Loads the store as soon as the view exists. The result arrives in onResponse(...).
        mPullLayout.autoRefresh(true, false);
        return v;
    }
}
