/*
 * Feeds a ListView with one comment thread taken from a ReplyCommentsBean: row 0 shows the
 * question and each later row shows one answer. getCount adds one row when the info reports
 * success, plus one row per answer. getItem and getView map row n (n ≥ 1) to answer n - 1. getView
 * inflates one of three layouts by row type, caches a matching holder in the row's tag, then binds
 * either the question or an answer. Taps on the question's like area go to onClickLike, which a
 * subclass can override.
 */
package com.zenvora.market2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.zenvora.market2.R;
import com.zenvora.market2.model.ReplyCommentsBean;
import com.zenvora.market2.util.ViewHelper;

import java.util.List;

public class ReplyCommentsAdapter extends BaseAdapter {

    /**
     * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
     * 1, so 0, 1 and 2 here.
     */
    public static final int TYPE_01 = 0;
    public static final int TYPE_02 = 1;
    public static final int TYPE_03 = 2;
    private Context mContext;
    /**
     * Current thread data, replaced as a whole by refreshData and read on every getCount, getItem
     * and getView call, so it must not be null.
     */
    private ReplyCommentsBean mData;

    public ReplyCommentsAdapter(Context context, ReplyCommentsBean bean) {
        mContext = context;
        mData = bean;
    }

    /**
     * Swaps in the new bean and asks attached lists to re-query the count and rebind visible rows.
     */
    public void refreshData(ReplyCommentsBean bean){
        mData = bean;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: success with 4 answers gives 1 + 4 = 5 rows; a null answer list gives just the
        // question row, or 0 rows when success is false.
        int count = 0;
        if(mData.getInfo().isSuccess()) {
            count = 1;
        }

        if(mData.getInfo().getAnswer() != null) {
            count += mData.getInfo().getAnswer().size();
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 returns the question; any other position p returns answer p - 1, e.g.
        // position 3 returns the answer at index 2.
        return position == 0 ? mData.getInfo().getQuestion() : mData.getInfo().getAnswer().get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Answers alternate between two layouts by row parity: position 1 gives TYPE_03, position
        // 2 gives TYPE_02, position 3 gives TYPE_03 again.
        return position == 0 ? TYPE_01 : (position % 2 == 0 ? TYPE_02 : TYPE_03);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        Object holder = null;
        final ReplyCommentsBean.ReplyCommentsInfo.Question question = mData.getInfo().getQuestion();
        List<ReplyCommentsBean.ReplyCommentsInfo.Answer> answerList = mData.getInfo().getAnswer();
        // Stays null for the question row; the answer branches below check it before binding.
        ReplyCommentsBean.ReplyCommentsInfo.Answer answer = position == 0 ? null : answerList.get(position - 1);

        // The list only hands back a recycled view of the type it reported for this position, so
        // the tag read on reuse always holds the holder class matching type.
        if(convertView == null) {
            switch (type) {
                case TYPE_01:
                    // Each type inflates its own layout and creates the holder class for it; these
                    // cases must stay in step with getItemViewType.
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_reply_comments_01, null);
                    holder = new ViewHolder01(convertView);
                    break;
                case TYPE_02:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_reply_comments_02, null);
                    holder = new ViewHolder02(convertView);
                    break;
                case TYPE_03:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_reply_comments_03, null);
                    holder = new ViewHolder03(convertView);
                    break;
            }
            // Keeping the holder in the tag lets later reuse skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = convertView.getTag();
        }

        switch (type) {
            case TYPE_01:
                ViewHolder01 holder01 = (ViewHolder01) holder;
                // showUserName picks which of the two names the row shows.
                if (question.showUserName()){
                    holder01.tv_name.setText(question.getUsername());
                }else{
                    holder01.tv_name.setText(question.getNickname());
                }
                holder01.tv_content.setText(question.getContent());
                holder01.tv_date.setText(question.getCommentTime());
                holder01.tv_reply.setText(question.getAnsCount());
                holder01.tv_like.setText(String.valueOf(question.getGood()));
                // A fresh listener is set on every bind, so a recycled row never keeps an older
                // reference; it captures the question read at the start of this call.
                holder01.v_like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickLike(v, question);
                    }
                });
                break;
            case TYPE_02:
                ViewHolder02 holder02 = (ViewHolder02) holder;
                if(answer != null){
                    if (answer.showUserName()){
                        holder02.tv_name.setText(answer.getUsername());
                    }else{
                        holder02.tv_name.setText(answer.getNickname());
                    }
                    holder02.tv_content.setText(answer.getContent());
                    // Passes the answer's image source to the shared loader, along with the
                    // default avatar drawable.
                    ViewHelper.display(holder02.iv_icon, answer.getHpic(), R.drawable.pic_default_avatar);
                }
                break;
            // Same binding as TYPE_02; only the inflated layout and holder class differ.
            case TYPE_03:
                ViewHolder03 holder03 = (ViewHolder03) holder;
                if(answer != null) {
                    if (answer.showUserName()) {
                        holder03.tv_name.setText(answer.getUsername());
                    } else {
                        holder03.tv_name.setText(answer.getNickname());
                    }
                    holder03.tv_content.setText(answer.getContent());
                    ViewHelper.display(holder03.iv_icon, answer.getHpic(), R.drawable.pic_default_avatar);
                }
                break;
        }

        return convertView;
    }

    /**
     * Empty hook: does nothing unless a subclass overrides it, and then it receives the tapped
     * view and the question shown in row 0.
     */
    public void onClickLike(View v, ReplyCommentsBean.ReplyCommentsInfo.Question question){}

    /**
     * Caches the question row's child views, looked up once when the row is first inflated.
     */
    private static class ViewHolder01{
        private TextView tv_name;
        private TextView tv_date;
        private TextView tv_content;
        private TextView tv_reply;
        private TextView v_divider;
        private TextView tv_like;
        private View v_like;
        private RelativeLayout rl_container;

        ViewHolder01(View view) {
            initViews(view);
        }

        private void initViews(View view) {
            tv_name = view.findViewById(R.id.tv_name);
            tv_date = view.findViewById(R.id.tv_date);
            tv_content = view.findViewById(R.id.tv_content);
            tv_reply = view.findViewById(R.id.tv_reply);
            v_divider = view.findViewById(R.id.v_divider);
            tv_like = view.findViewById(R.id.tv_like);
            v_like = view.findViewById(R.id.v_like);
            rl_container = view.findViewById(R.id.rl_container);
        }
    }

    /**
     * Holder for the even-position answer layout; it has the same fields as ViewHolder03 but is
     * built from a different layout.
     */
    private static class ViewHolder02{
        private RoundedImageView iv_icon;
        private TextView tv_name;
        private RelativeLayout rl_comment_container;
        private TextView tv_content;

        ViewHolder02(View view) {
            initViews(view);
        }

        private void initViews(View view) {
            tv_name = view.findViewById(R.id.tv_name);
            rl_comment_container = view.findViewById(R.id.rl_comment_container);
            tv_content = view.findViewById(R.id.tv_content);
            iv_icon = view.findViewById(R.id.iv_icon);
        }
    }

    private static class ViewHolder03{
        private RoundedImageView iv_icon;
        private TextView tv_name;
        private RelativeLayout rl_comment_container;
        private TextView tv_content;

        ViewHolder03(View view) {
            initViews(view);
        }

        private void initViews(View view) {
            tv_name = view.findViewById(R.id.tv_name);
            rl_comment_container = view.findViewById(R.id.rl_comment_container);
            tv_content = view.findViewById(R.id.tv_content);
            iv_icon = view.findViewById(R.id.iv_icon);
        }
    }
}
