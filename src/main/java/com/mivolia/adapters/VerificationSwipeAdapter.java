/*
 * Shows sleep segments in a RecyclerView with the same row layout as the verification list, but
 * reports events to its own SwipeListener: a row tap calls onItemClick, a star tap calls
 * onFavoriteClick with the segment itself, and the popup's delete entry calls onDelete, each with
 * the row position. The verification label always uses the snoring texts. The row at
 * selectedPosition gets the title colour.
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
import com.mivolia.sleep.SleepSegment;

import java.util.List;

public class VerificationSwipeAdapter extends RecyclerView.Adapter<VerificationSwipeAdapter.VerificationListHolder> {
    private List<SleepSegment> items;
    /**
     * Not initialised, so it starts at 0 and the first row is highlighted until the field is
     * changed; it is read on each bind.
     */
    public int selectedPosition;
    private Context context;
    private SwipeListener listener;

    /**
     * items is stored, not copied; getItemCount and onBindViewHolder read it directly, so changes
     * need an adapter notify to show.
     */
    public VerificationSwipeAdapter(List<SleepSegment> items, Context context, SwipeListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public VerificationListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_verification, parent, false);
        return new VerificationListHolder(view);
    }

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
        if (position == selectedPosition) {
            holder.name.setTextColor(context.getResources().getColor(R.color.app_text_title));
        } else {
            holder.name.setTextColor(context.getResources().getColor(R.color.tutorial_text));
        }

        // A verified value of -1 hides label and icon with INVISIBLE, keeping their space;
        // otherwise 1 shows the snoring text and any other value the not-snoring text.
        if (segment.getVerified() == -1) {
            holder.verification.setVisibility(View.INVISIBLE);
            holder.imageVerified.setVisibility(View.INVISIBLE);
        } else {
            holder.verification.setVisibility(View.VISIBLE);
            holder.imageVerified.setVisibility(View.VISIBLE);
            holder.verification.setText(segment.getVerified() == 1 ? R.string.snoring : R.string.text_not_snoring);
        }
        holder.time.setText(segment.getDateText());

        // getDuration is divided by 1000 with integer division before formatting as elapsed
        // seconds: 3601500 becomes 3601, shown as "1:00:01".
        final String durationText = DateUtils.formatElapsedTime(segment.getDuration() / 1000);
        holder.duration.setText(durationText);

        // Only a favourite value of exactly 1 selects the filled star; every other value shows the
        // outline one.
        holder.imageFavorite.setImageResource((segment.getFavorite() == 1) ? R.drawable.ic_small_color_action_star_blue_selected : R.drawable.ic_small_color_action_star_blue);

        // The segment and position are captured at bind time and passed unchanged to the listener.
        holder.imageFavorite.setOnClickListener((view) -> {
            onFavoriteClick(segment, position, view);
        });
        holder.itemView.setOnClickListener((view) -> {
            onItemClick(position, view);
        });
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                segment.getId();
                // The menu is rebuilt and anchored to this row's button on every tap.
                PopupMenu popupMenu = new PopupMenu(VerificationSwipeAdapter.this.context, holder.menuButton);
                popupMenu.inflate(R.menu.popup_recording_files_adapter_recorded_sounds);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            // Delete is the only handled entry; true consumes it, and false leaves
                            // any other item unconsumed.
                            case R.id.action_delete_recorded:
                                VerificationSwipeAdapter.this.listener.onDelete(position);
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

    /**
     * Unlike the list adapter, the favourite callback also receives the SleepSegment bound to the
     * row, not just its position.
     */
    private void onFavoriteClick(SleepSegment segment, int position, View view) {
        listener.onFavoriteClick(segment, position);
    }

    private void onItemClick(int position, View view) {
        listener.onItemClick(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Callbacks for row taps, star taps and the popup's delete entry; the positions passed are
     * those from bind time.
     */
    public interface SwipeListener {
        void onItemClick(int position);
        void onFavoriteClick(SleepSegment segment, int position);
        void onDelete(int position);
    }
}
