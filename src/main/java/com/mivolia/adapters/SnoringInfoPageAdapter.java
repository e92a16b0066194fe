/*
 * Feeds a list view one title row per SnoringTopic, recycling row views through a holder kept in
 * each view's tag. Count and lookup both go back to SnoringTopic.values(), so the adapter holds no
 * state of its own.
 */
package com.mivolia.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivolia.R;
import com.mivolia.fragments.SnoringTopicsFragment.SnoringTopic;

/**
 * One row per SnoringTopic, in enum declaration order.
 */
public class SnoringInfoPageAdapter extends BaseAdapter {
    public SnoringInfoPageAdapter() {
    }

    @Override
    public Object getItem(int position) {
        return getTopic(position);
    }

    @Override
    public int getCount() {
        // Reading values() each time keeps the count in step with the enum.
        return SnoringTopic.values().length;
    }

    public SnoringTopic getTopic(int position) {
        // Throws for positions outside 0 to values().length - 1.
        return SnoringTopic.values()[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TitleViewHolder viewHolder;
        // TitleViewHolder stores itself as the view's tag, which the else branch relies on when
        // the view is recycled.
        if (convertView == null) {
            // Inflated with no parent, so the row root's layout params from the XML are not
            // applied.
            convertView = View.inflate(parent.getContext(), R.layout.list_item_info_page_title, null);
            viewHolder = new TitleViewHolder(convertView);
        } else {
            viewHolder = (TitleViewHolder) convertView.getTag();
        }
        SnoringTopic topic = getTopic(position);
        // titleResId is resolved to text with the parent's context on every bind.
        viewHolder.titleView.setText(parent.getContext().getString(topic.titleResId));
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Positions are used as ids, so ids stay stable only while the enum order is unchanged.
        return position;
    }

    private static class TitleViewHolder {
        final TextView titleView;
        public TitleViewHolder(View itemView) {
            // The cast requires text_title in the row layout to be a TextView, or construction
            // throws.
            titleView = (TextView) itemView.findViewById(R.id.text_title);
            itemView.setTag(this);
        }
    }
}
