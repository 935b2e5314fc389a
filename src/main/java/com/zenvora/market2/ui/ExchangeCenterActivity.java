/*
 * Shows a pull-to-refresh list of redeemable gifts and walks the user through claiming one.
 * Pull-down fetches the first page and pull-up fetches the next. Both replies reach onResponse
 * under tag 0, which updates giftBagBean and rebuilds the adapter rows from it. Tapping a row's
 * claim button sends tag 1 to fetch that item's form fields, and the reply builds a dialog of text
 * and drop-down inputs collected in editTexts. Submitting the dialog sends tag 2 with goodsId and
 * the filled values as JSON, and the reply is shown in a message dialog.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.AbstractSpinerAdapter;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.EntityBagGetBean;
import com.zenvora.market2.model.GiftBagBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.SpinerPopWindow;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExchangeCenterActivity extends AsyncActivity implements QuickAdapter.ViewBinder, AbstractSpinerAdapter.IOnItemSelectListener
        , View.OnClickListener {
    private PullToRefreshListView mPullListView;
    private ListView mListView;
    private QuickAdapter mAdapter;
    /**
     * Row maps keyed by the adapter's from-keys; handleData clears and refills them, so they
     * mirror giftBagBean's item list.
     */
    private List<Map<String, Object>> mData;
    /**
     * Current list state: the latest first page plus any merged load-more pages. setViewValue
     * indexes its info list by row position, so it must stay in step with mData.
     */
    private GiftBagBean giftBagBean;
    /**
     * First page kept only to tell whether a refresh brought anything new, by comparing first item
     * ids.
     */
    private GiftBagBean firstBagBean;
    private EntityBagGetBean getBean;
    /**
     * Id of the gift whose claim form was last requested. It is set on the claim click and read on
     * submit, so the submission targets that gift.
     */
    private String goodsId;
    /**
     * Drop-down input currently being edited; onItemClick writes the chosen option into it.
     */
    private EditText mSpEditText;
    private SpinerPopWindow mSpinerPopWindow;
    /**
     * Inputs of the current claim form in layout order. Each carries its field id as its tag,
     * which becomes the JSON key on submit.
     */
    private List<EditText> editTexts;
    private DialogHelper dh;
    /**
     * Options of the active drop-down; onItemClick's position indexes into this list.
     */
    private List<String> values;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_exchange_center);
        setLeft(R.drawable.slt_ic_back);
        setTitle("兑换中心");
        mData = New.list();
        // The claim button (v_get) is paired with an empty key, and setViewValue draws it from the
        // row's GiftBagInfo rather than from the bound value.
        mAdapter = new QuickAdapter(this, mData, R.layout.item_list_exchange, new String[]{"icon", "name", "remain", "etime", "", "consume"},
                new int[]{R.id.ic_img, R.id.tv_name, R.id.tv_residue2, R.id.tv_time, R.id.v_get, R.id.tv_score2});
        mPullListView = findViewById(R.id.ptr_list);
        mListView = mPullListView.getRefreshableView();
        mPullListView.setPullRefreshEnabled(true);
        mPullListView.setScrollLoadEnabled(true);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always refetches page one; onResponse then decides whether the list
                // counts as new.
                performRequest();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Load-more builds on the last successful page; with none yet, no request is sent.
                if (giftBagBean != null) {
                    // The REQUEST_LOAD_MORE arg1 on the tag makes onResponse merge this page into
                    // giftBagBean instead of replacing it.
                    addRequest(DataController.buildLoadMoreUrl("http://mobileapi.market.example/index.php?tp=andv4/gift3&op=goodsList", giftBagBean), Tag.create(0,
                            REQUEST_LOAD_MORE), User.getInstance().isLogin()).request();
                }
            }
        });
        mAdapter.setViewBinder(this);
        mListView.setAdapter(mAdapter);
        // Starts a refresh without user action so the first page is requested when the screen
        // opens.
        mPullListView.doPullRefreshing(true, 500);
    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        super.allRequestFinished(requestData);
        // Both indicators are closed because either a pull-down or a pull-up request may be the
        // one that finished.
        mPullListView.onPullDownRefreshComplete();
        mPullListView.onPullUpRefreshComplete();
    }

    private void performRequest() {
        // Tag.create(0) carries no load-more marker, so onResponse treats the reply as a fresh
        // first page.
        addRequest(DataController.buildUrl("http://mobileapi.market.example/index.php?tp=andv4/gift3&op=goodsList", User.getInstance().isLogin()),
                Tag.create(0)).request();
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        Tag tag = (Tag) data.getTag();
        // Tags: 0 is a gift list page, 1 is the claim form's fields, 2 is the claim submission
        // result.
        switch (tag.what) {
            case 0:
                GiftBagBean tmpBean = New.parse(data.getContent(), GiftBagBean.class);
                if (tmpBean != null && tmpBean.isSuccess()) {
                    if (tag.arg1 == REQUEST_LOAD_MORE) {
                        // Load-more merges the new page into the existing giftBagBean, which must
                        // already exist; the pull-up handler guarantees this.
                        DataController.loadMore(giftBagBean, tmpBean);
                    } else if (giftBagBean == null || firstBagBean == null ||
                            !firstBagBean.getInfo().get(0).getId().equals(tmpBean.getInfo().get(0)
                                    .getId())) {
                        // A refresh replaces both beans when there is no list yet or when the
                        // first item's id differs from the saved first page. For example, a first
                        // id changing from 12 to 15 counts as new content.
                        giftBagBean = tmpBean;
                        firstBagBean = tmpBean;
                    } else {
                        // When the first id is unchanged the list is still replaced, but
                        // firstBagBean stays and the user is told nothing new arrived.
                        T.toast("暂时没有新内容哦!");
                        giftBagBean = tmpBean;
                    }
                    handleData();
                    // Scroll loading is switched on or off from the page just received, not from
                    // the merged total.
                    mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
                }
                break;
            case 1:
                getBean = New.parse(data.getContent(), EntityBagGetBean.class);
                if (getBean != null && getBean.isSuccess()) {
                    // Both a failed parse and a reply without success end in the error toast.
                    initDialog(getBean.getInfo());
                } else {
                    T.toast("服务器不知道去哪儿了.....亲请稍后再试！");
                }
                break;
            case 2:
                BaseBean baseBean = New.parse(data.getContent(), BaseBean.class);
                // The progress dialog from submit is hidden before the result is examined.
                DialogHelper.hidePbarDialog();
                if (baseBean.isSuccess()) {
                    // The counter is raised only when the claim succeeded.
                    T.increaseCount("giftbag_sum");
                    new DialogHelper(this, "礼品兑换", "领取成功，我们会尽快安排工作人员进行奖品发放！");
                } else {
                    new DialogHelper(this, "礼品兑换", baseBean.getMsg());
                }
                break;
        }
    }

    private void handleData() {
        if (giftBagBean.isSuccess()) {
            // All rows are cleared and rebuilt from every item in giftBagBean, so after load-more
            // the whole merged list is redrawn.
            mData.clear();
            for (GiftBagBean.GiftBagInfo info : giftBagBean.getInfo()) {
                Map<String, Object> map = New.map();
                map.put("name", info.getName());
                map.put("icon", info.getIcon());
                map.put("remain", info.getRemain());
                map.put("etime", info.getEtime());
                map.put("id", info.getId());
                map.put("consume", info.getConsume());
                mData.add(map);
            }
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public boolean setViewValue(View parent, View view, Object data, int position) {
        boolean result = true;
        if (position == giftBagBean.getInfo().size()) {
            L.e("数组越界");
        }
        // The row's bean, looked up by position, decides the claim button's state and its click
        // target.
        final GiftBagBean.GiftBagInfo info = giftBagBean.getInfo().get(position);
        switch (view.getId()) {
            case R.id.tv_time:  //兑换期限
                String etime = data.toString();
                TextView tv_time = view.findViewById(R.id.tv_time);
                tv_time.setText("有效日期：" + etime);
                break;
            case R.id.tv_residue2://剩余数量
                String remain = data.toString();
                TextView tv_remain = (TextView) view;
                tv_remain.setText(remain);
                break;
            case R.id.v_get:
                view.setVisibility(View.VISIBLE);
                TextView tv_get = (TextView) view;
                // Three states: unclaimed with stock above zero is enabled; unclaimed with zero
                // stock and already claimed are both disabled grey buttons.
                if (info.getIsget() == 0) {
                    if (info.getRemain() > 0) {
                        tv_get.setText("立即领取");
                        tv_get.setTextColor(getResources().getColorStateList(R.color.slt_yellow_white));
                        tv_get.setBackgroundResource(R.drawable.slt_rect_stroke_yellow);
                        tv_get.setEnabled(true);
                    } else {
                        tv_get.setText("已领完");
                        tv_get.setTextColor(getResources().getColorStateList(R.color.text_color));
                        tv_get.setBackgroundResource(R.drawable.slt_rect_stroke_gray);
                        tv_get.setEnabled(false);
                    }
                } else {
                    tv_get.setText("已领取");
                    tv_get.setTextColor(getResources().getColorStateList(R.color.text_color));
                    tv_get.setBackgroundResource(R.drawable.slt_rect_stroke_gray);
                    tv_get.setEnabled(false);
                }
                // The listener is replaced on every bind so it captures this position's info.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logged-out users are sent to login, and no form request is made.
                        if (!User.getInstance().isLogin()) {
                            startActivity(new Intent(ExchangeCenterActivity.this, LoginActivity.class));
                        } else {
                            // goodsId is recorded before the request so the later submit refers to
                            // this gift.
                            goodsId = info.getId();
                            addRequest("http://mobileapi.market.example/index.php?tp=andv4/gift3&op=setUI&id=" + goodsId, Tag.create(1)).request();
                        }
                    }
                });
                break;
            default:
                // Returns false for any view this method does not set itself.
                result = false;
                break;
        }
        return result;
    }


    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    public void initDialog(List<EntityBagGetBean.EntityBagGetInfo> list) {
        // Any earlier form dialog is dismissed first, so only one is open at a time.
        if (dh != null) {
            dh.dismiss();
            dh = null;
        }
        dh = new DialogHelper(this, R.style.Mydialog);

        View dialog_view = App.getView(R.layout.dialog_events_apply);
        TextView title = dialog_view.findViewById(R.id.dialog_title_tv);
        title.setText("实物领取");

        TextView submit_btn = dialog_view.findViewById(R.id.dialog_submit_btn);
        submit_btn.setOnClickListener(this);
        LinearLayout content_layout = dialog_view.findViewById(R.id.dialog_content_layout);
        // Fills the content area with one input row per field and resets editTexts for this form.
        setDialogView(list, content_layout);
        dh.setView(dialog_view);
        dh.setCancel(true);
        dh.show();


        Window dialogWindow = dh.getDialog().getWindow();
        //设置弹出框的宽度
        Display d = getWindowManager().getDefaultDisplay();
        // Layout params come from the activity's window and are applied to the dialog window with
        // width set to 95% of the display width; for example, 1080 px gives 1026.
        android.view.WindowManager.LayoutParams p = getWindow()
                .getAttributes();
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.width = (int) (d.getWidth() * 0.95);
        p.dimAmount = 0.7f;
        dialogWindow.setAttributes(p);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        // 对话框后方背景变暗
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 软键盘弹出时平移窗口
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public LinearLayout setDialogView(List<EntityBagGetBean.EntityBagGetInfo> list, LinearLayout layout) {
        // A new list is created for each dialog, so submit validates only this form's inputs.
        editTexts = new ArrayList<EditText>();
        View v = null;
        for (final EntityBagGetBean.EntityBagGetInfo info : list) {
            // Type 1 builds a plain text input and type 2 builds a drop-down.
            if (info.getType() == 1) {
                v = App.getView(R.layout.item_apply_dialog_single);
                TextView tv = v.findViewById(R.id.dialog_tv);
                EditText et = v.findViewById(R.id.dialog_et);
                tv.setText(info.getLabel());
                et.setTag(info.getId());
                editTexts.add(et);
            } else if (info.getType() == 2) {
                v = App.getView(R.layout.item_apply_dialog_multi);
                TextView tv = v.findViewById(R.id.dialog_tv);
                mSpEditText = v.findViewById(R.id.dialog_et);
                // A drop-down starts filled with its first option, so it passes the empty check on
                // submit without user action.
                mSpEditText.setText(info.getValues().get(0));
                tv.setText(info.getLabel());
                editTexts.add(mSpEditText);
                // Holds the options of the last drop-down built; the click handler resets it to
                // the tapped field's own options.
                values = info.getValues();
                mSpEditText.setTag(info.getId());
                mSpEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retargets the shared field and options to the tapped input, so
                        // onItemClick writes into the right one when a form has several
                        // drop-downs.
                        mSpEditText = (EditText) v;
                        values = info.getValues();
                        mSpinerPopWindow = new SpinerPopWindow(ExchangeCenterActivity.this);
                        mSpinerPopWindow.refreshData(values, 0);
                        mSpinerPopWindow.setItemListener(ExchangeCenterActivity.this);
                        // The popup is as wide as the field it drops from.
                        mSpinerPopWindow.setWidth(mSpEditText.getWidth());
                        mSpinerPopWindow.showAsDropDown(mSpEditText);
                    }
                });
            }
            layout.addView(v);
        }
        return layout;
    }

    @Override
    public void onItemClick(int pos) {
        // Positions outside the current options are ignored.
        if (pos >= 0 && pos < values.size()) {
            mSpEditText.setText(values.get(pos));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_submit_btn:
                HashMap<String, String> map = new HashMap<>();
                // Any empty input aborts with a toast before a request is sent; otherwise its tag
                // id maps to its text.
                for (int i = 0; i < editTexts.size(); i++) {
                    if (TextUtils.isEmpty(editTexts.get(i).getText().toString())) {
                        T.toast("信息未填写完整，请检查后重试！");
                        return;
                    }
                    map.put((String) editTexts.get(i).getTag(), editTexts.get(i).getText().toString());
                }
                String uid = User.getInstance().getUid();
                // content is the JSON of field ids to values, URL-encoded; gtype is fixed at 2.
                addRequest("https://mobileapi.market.example/index.php?tp=andv4/gift3&op=getgift&giftid=" + goodsId +
                        "&uid=" + uid + "&code=" + T.addKey(uid) + "&gtype=2&content=" + URLEncoder.encode(new
                        Gson().toJson(map)), Tag.create(2)).request();
                // The form closes and a progress dialog shows until the tag 2 reply hides it.
                dh.dismiss();
                DialogHelper.showPbarDialog(this);
                break;

        }
    }
}
