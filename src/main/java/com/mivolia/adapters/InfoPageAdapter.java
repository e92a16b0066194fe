/*
 * Lists every BruxismTopic constant as a row of titles, in enum declaration order, so position n
 * maps to the n-th constant. getView inflates a row only when no recycled view is supplied, and
 * keeps the title TextView in a holder stored as the view's tag so that reuse skips the lookup.
 */
package com.mivolia.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivolia.R;
import com.mivolia.fragments.BruxismTopicsFragment.BruxismTopic;

public class InfoPageAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return BruxismTopic.values().length;
    }

    @Override
    public Object getItem(int position) {
        return getTopic(position);
    }

    public BruxismTopic getTopic(int position) {
        // values() returns a fresh array on each call; a position outside 0..count-1 throws
        // ArrayIndexOutOfBoundsException.
        return BruxismTopic.values()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.list_item_info_page_title, null);
            holder = new TitleHolder(convertView);
        } else {
            holder = (TitleHolder) convertView.getTag();
        }

        BruxismTopic topic = getTopic(position);
        holder.titleView.setText(parent.getContext().getString(topic.titleResId));

        return convertView;
    }

    private static class TitleHolder {
        final TextView titleView;

        public TitleHolder(View convertView) {
            titleView = (TextView) convertView.findViewById(R.id.text_title);
            // Storing the holder as the tag is what lets getView recover it by cast when this view
            // comes back as convertView.
            convertView.setTag(this);
        }
    }
}
