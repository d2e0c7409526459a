/*
 * Renders a list of ExpressInfo tips, using a title layout for group entries and a description
 * layout for the rest, and colours up to two keywords inside each entry's text. getView inflates a
 * fresh row on every call instead of reusing convertView, so the two layouts never share a
 * recycled view even though getViewTypeCount reports a single type. The dot beside each row is
 * hidden for empty content. It gets an orange background when the text contains a fixed marker
 * phrase.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.model.ExpressInfo;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.UtilString;
import com.tencent.mid.util.Util;

import java.util.List;

public class TipsAdapter extends BaseAdapter {
    private List<ExpressInfo> mList;
    private LayoutInflater inflater;
    private Context context;

    public TipsAdapter(Context context, List<ExpressInfo> beans) {
        this.inflater = LayoutInflater.from(context);
        this.mList = beans;
        this.context = context;
    }

    public long getItemId(int position) {
        return 0;
    }

    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        if (null != mList) {
            return mList.size();
        } else {
            return 0;
        }
    }

    /**
     * The position must lie in 0..getCount()-1, since it is passed straight to List.get.
     */
    public ExpressInfo getItem(int position) {
        return mList.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ExpressInfo bean = mList.get(position);
        if (bean.isGroup()) {
            convertView = this.inflater.inflate(R.layout.adapter_reward_title, null);
        } else {
            convertView = this.inflater.inflate(R.layout.adapter_reward_desc, null);
        }
        TextView nameTV = (TextView) convertView.findViewById(R.id.name);
        View dotView = (View) convertView.findViewById(R.id.dot_view);
        String content = bean.getContent();
        String keyWord = bean.getKeyword();
        // Highlighting runs only when the first keyword is non-empty. The second keyword is
        // checked only inside this branch, so a row with only keyword2 set shows plain text.
        if (!Util.isEmpty(keyWord)) {
            SpannableString sp = new SpannableString(content);
            // Only the first occurrence is coloured: for content "a b a" and keyword "a", start is
            // 0 and end is 1, and the later "a" stays plain.
            int start = content.indexOf(keyWord);
            if (start >= 0) {
                int end = start + keyWord.length();
                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#3789E8")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            String keyWord2 = bean.getKeyword2();
            if (!UtilString.isBlank(keyWord2)) {
                // start is reused, and keyword2 is searched from the beginning of content,
                // independently of where the first keyword matched.
                start = content.indexOf(keyWord2);
                if (start >= 0) {
                    int end = start + keyWord2.length();
                    sp.setSpan(new ForegroundColorSpan(Color.parseColor("#3789E8")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            nameTV.setText(sp);
        } else {
            nameTV.setText(content);
        }

        if (content == null || content.equals("")) {
            dotView.setVisibility(View.GONE);
        } else {
            // The orange background is applied only on a match. Otherwise the layout's own dot
            // background stays, because every row is freshly inflated.
            if (content.indexOf("温馨提示") >= 0) {
                dotView.setBackground(context.getResources().getDrawable(R.drawable.bg_cycle_orange_dot));
            }
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }
}
