/*
 * Shows the sleep segments of one verification list in a RecyclerView, one row per SleepSegment
 * with name, verification label, date, duration and favourite star. Row taps, star taps and the
 * delete entry of each row's popup menu are not handled here but passed to the
 * VerificationListListener as onSelect, onSecondaryAction and onPrimaryAction with the row
 * position. mode chooses whether the label uses the snoring or the grinding texts.
 */
package com.mivolia.adapters;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivolia.R;
import com.mivolia.fragments.FragmentVerificationList;
import com.mivolia.sleep.SleepSegment;

import java.util.List;

public class VerificationListAdapter extends RecyclerView.Adapter<VerificationListAdapter.VerificationListHolder> {
    private List<SleepSegment> items;
    /**
     * -1 matches no row, so nothing is highlighted until setSelectedPosition is called.
     */
    public int selectedPosition = -1;
    private Context context;
    private FragmentVerificationList.VerificationListListener listener;
    // 1 = snoring, 0 = grinding
    public int mode = -1;

    /**
     * The list is stored, not copied; getItemCount and binding read it directly, so changes to it
     * need an adapter notify to show.
     */
    public VerificationListAdapter(List<SleepSegment> items, Context context, FragmentVerificationList.VerificationListListener  listener, int mode) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public VerificationListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_verification, parent, false);
        return new VerificationListHolder(view);
    }

    /**
     * Holder for one list_item_verification row; ButterKnife.bind fills the annotated fields
     * through the matching ViewBinding class, which requires every id to exist in the layout.
     */
    class VerificationListHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.text_name_soundbar)
        TextView name;

        @BindView(R.id.sample_verification)
        TextView verification;

        @BindView(R.id.text_time_soundbar)
        TextView time;

        @BindView(R.id.text_duration_soundbar)
        TextView duration;

        @BindView(R.id.image_favourite_command_soundbar)
        ImageView imageFavorite;

        @BindView(R.id.image_right_command_soundbar)
        ImageView menuButton;

        @BindView(R.id.layout_sample)
        ConstraintLayout row;

        @BindView(R.id.image_verified)
        ImageView imageVerified;

        VerificationListHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public void onBindViewHolder(final VerificationListHolder holder, final int position) {
        final SleepSegment segment = items.get(position);
        holder.name.setText(segment.getSampleName());
        // The colour is set on every bind, so a recycled view never keeps the highlight of the row
        // it showed before.
        if (position == selectedPosition) {
            holder.name.setTextColor(context.getResources().getColor(R.color.app_text_title));
        } else {
            holder.name.setTextColor(context.getResources().getColor(R.color.tutorial_text));
        }

        // -1 hides label and icon with INVISIBLE, which keeps their space; any other value shows
        // them, and 1 picks the positive text while every other value picks the negative one.
        if (segment.getVerified() == -1) {
            holder.verification.setVisibility(View.INVISIBLE);
            holder.imageVerified.setVisibility(View.INVISIBLE);
        } else {
            holder.verification.setVisibility(View.VISIBLE);
            holder.imageVerified.setVisibility(View.VISIBLE);
            if (mode == 1) {
                holder.verification.setText(segment.getVerified() == 1 ? R.string.snoring : R.string.text_not_snoring);
            } else if (mode == 0) {
                holder.verification.setText(segment.getVerified() == 1 ? R.string.grinding : R.string.text_not_grinding);
            }
        }
        holder.time.setText(segment.getDateText());

        // Integer division drops the milliseconds before formatting: 125999 becomes 125 seconds,
        // shown as "02:05".
        final String durationText = DateUtils.formatElapsedTime(segment.getDuration() / 1000);
        holder.duration.setText(durationText);

        holder.imageFavorite.setImageResource((segment.getFavorite() == 1) ? R.drawable.ic_small_color_action_star_blue_selected : R.drawable.ic_small_color_action_star_blue);

        // The lambdas capture the bind-time position and pass it to the listener unchanged.
        holder.imageFavorite.setOnClickListener((view) -> {
            onFavoriteClick(position, view);
        });
        holder.itemView.setOnClickListener((view) -> {
            onItemClick(position, view);
        });
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                segment.getId();
                PopupMenu popupMenu = new PopupMenu(VerificationListAdapter.this.context, holder.menuButton);
                popupMenu.inflate(R.menu.popup_recording_files_adapter_recorded_sounds);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            // Only the delete entry is handled and consumed with true; false
                            // leaves any other item unconsumed.
                            case R.id.action_delete_recorded:
                                VerificationListAdapter.this.listener.onPrimaryAction(position);
                                break;
                            default:
                                return false;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    private void onFavoriteClick(int position, View view) {
        listener.onSecondaryAction(position);
    }

    private void onItemClick(int position, View view) {
        listener.onSelect(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only stores the index; rows change colour when next bound, so the old and new rows redraw
     * only after the adapter is notified.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
