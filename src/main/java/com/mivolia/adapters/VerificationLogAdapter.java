/*
 * Lists sleep summaries for the verification log, one row per SleepSummary with date, verified
 * count, score and a delete icon. mode picks the snoring or grinding score label. A delete tap
 * hands the summary's session id and row position to DeleteListener; the adapter itself removes
 * nothing.
 */
package com.mivolia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivolia.R;
import com.mivolia.core.TimeFormatter;
import com.mivolia.sleep.SleepSummary;

import java.util.List;

public class VerificationLogAdapter extends RecyclerView.Adapter<VerificationLogAdapter.VerificationListHolder> {
    private List<SleepSummary> items;
    private Context context;
    private DeleteListener listener;
    // 1 = snoring, 0 = grinding
    private int mode = -1;

    public VerificationLogAdapter(List<SleepSummary> items, Context context, DeleteListener listener, int mode) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public VerificationListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_verification_log, parent, false);
        return new VerificationListHolder(view);
    }

    class VerificationListHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.text_date_log)
        TextView textDateLog;

        @BindView(R.id.text_number_verified_log)
        TextView textNumberVerified;

        @BindView(R.id.ic_delete_log)
        ImageView iconDelete;

        @BindView(R.id.text_score_log)
        TextView textScoreLog;

        VerificationListHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public void onBindViewHolder(final VerificationListHolder holder, final int position) {
        final SleepSummary summary = items.get(position);

        // The date line is built from getDateModified.
        holder.textDateLog.setText(TimeFormatter.formatDate(summary.getDateModified()));
        // Verified files over total segments: 3 verified of 10 segments gives "3/10 " followed by
        // the verified string.
        holder.textNumberVerified.setText(summary.getNumberOfFilesVerified() + "/" + summary.getSegments().size() + " " + context.getString(R.string.text_verified));
        // Stays empty for any mode other than 0 or 1, so the score line is then cleared.
        String score = "";
        if(mode == 1) {
            // The snoring score is rounded and shown as a percent, so 72.6 gives the label
            // followed by "73%"; the grinding score below is rounded with no unit.
            score = context.getString(R.string.text_snoring_score_with_points) + Math.round(summary.getVerifiedScore()) + "%";
        } else if(mode == 0) {
            score = context.getString(R.string.text_grinding_score_with_points) + Math.round(summary.getVerifiedScore());
        }
        holder.textScoreLog.setText(score);

        // The last row never shows a delete icon; visibility is set in both branches because row
        // views are recycled.
        if(position == items.size() - 1) {
            holder.iconDelete.setVisibility(View.GONE);
        } else {
            holder.iconDelete.setVisibility(View.VISIBLE);
        }

        holder.iconDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sessionId and position are those captured when the row was bound.
                listener.onDelete(summary.getSessionId(), position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Called with the session id and bind-time position of the row whose delete icon was tapped.
     */
    public interface DeleteListener {
        void onDelete(long sessionId, int position);
    }
}
