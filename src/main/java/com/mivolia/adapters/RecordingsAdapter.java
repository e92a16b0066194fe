/*
 * Binds recording rows from a cursor into list items that show a grinding figure, a snoring
 * percentage, the date, a start–end time range, verification badges and a favorite star. In
 * VIEWING mode, a long press on a row or its star switches the adapter to DELETING and toggles
 * that row's id in selectedIds. In DELETING mode, rows show checkboxes whose clicks edit the same
 * set. deleteSelected confirms the set with a dialog, then either removes the recordings' folders
 * on disk or deletes their provider rows on a background thread. Afterwards it clears the
 * selection and returns to VIEWING on the UI thread, which requires the context to be an Activity.
 */
package com.mivolia.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.R;
import com.mivolia.core.Constants;
import com.mivolia.core.TimeFormatter;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.services.CPOExecutor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RecordingsAdapter extends ResourceCursorAdapter {
    /**
     * Passed with every delete operation handed to CPOExecutor, so all deletes from this adapter
     * share one id.
     */
    private final int operationId = Constants.nextId();
    private ViewMode mode = ViewMode.VIEWING;
    /**
     * -1 means no row is singled out. A row whose id equals this keeps the viewing layout (star,
     * no checkbox) even while in DELETING mode.
     */
    private long selectedId = -1;
    Set<Long> selectedIds = new HashSet<>();
    /**
     * Changed by toggleSelectAll and reset when a delete pass empties the selection; ticking rows
     * one by one does not update it.
     */
    public boolean selectAll = false;
    /**
     * A 24-hour pattern with a fixed locale, so the time range reads like "22:15 - 06:40"
     * regardless of device settings.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    private RecordingActionListener listener;
    /**
     * Caches the row's child views on the row itself through setTag, so recycled rows skip the
     * findViewById lookups.
     */
    private static class RecordingViewHolder {
        public final TextView dateText;
        public final TextView timeText;
        public final TextView gradeText;
        public final TextView snoringScoreText;
        public final ImageView favoriteButton;
        public final ImageView snoringBadge;
        public final ImageView grindingBadge;
        public final CheckBox selectBox;
        public final View itemView;

        public RecordingViewHolder(View root) {
            dateText = (TextView) root.findViewById(R.id.text_date_recordings);
            timeText = (TextView) root.findViewById(R.id.text_time);
            gradeText = (TextView) root.findViewById(R.id.text_grinding_score);
            favoriteButton = (ImageView) root.findViewById(R.id.image_right_command);
            snoringBadge = (ImageView) root.findViewById(R.id.image_snoring_verified);
            grindingBadge = (ImageView) root.findViewById(R.id.image_grinding_verified);
            selectBox = (CheckBox) root.findViewById(R.id.checkbox);
            itemView = root;
            snoringScoreText = (TextView)root.findViewById(R.id.text_snoring_score);
            root.setTag(this);
        }
    }

    private Context context;
    public RecordingsAdapter(Context context, RecordingActionListener listener) {
        super(context, R.layout.list_item_recording, null, 0);
        this.context = context;
        this.listener = listener;
    }

    public enum ViewMode {
        VIEWING, DELETING
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        // The creation time is stored as text and parsed to epoch milliseconds; a non-numeric
        // value throws NumberFormatException here.
        final long dateCreated = Long.parseLong(cursor.getString(cursor.getColumnIndex("_date_created")));
        final long duration = cursor.getLong(cursor.getColumnIndex("duration"));
        final int snoringVerified = cursor.getInt(cursor.getColumnIndex("snoring_verified"));
        final int grindingVerified = cursor.getInt(cursor.getColumnIndex("grinding_verified"));
        // A recycled row already carries its holder; a fresh row gets one, and the holder
        // constructor tags the row so the next bind finds it.
        RecordingViewHolder holder = (RecordingViewHolder) view.getTag();
        if (holder == null) {
            holder = new RecordingViewHolder(view);
        }

        final RecordingViewHolder viewHolder = holder;
        final int grindingScore = cursor.getInt(cursor.getColumnIndex("grinding_score"));
        final double snoringScore = cursor.getDouble(cursor.getColumnIndex("snoring_score"));
        final int isFavorite = cursor.getInt(cursor.getColumnIndex("favorite"));
        final int totalGrinds = cursor.getInt(cursor.getColumnIndex("grinding_total_samples"));
        long snoringTotalMinutes = cursor.getLong(cursor.getColumnIndex("snoring_total_minutes"));
        // Snoring minutes as a percentage of duration, in double arithmetic: 30 and 120 give 25.0,
        // shown as "25%". A zero duration yields NaN or infinity rather than an exception.
        double snoringMinutesPercent = (double)snoringTotalMinutes / duration  * 100.0;
        // The grinding total takes priority. When it is zero or negative and the stored grinding
        // score is non-negative, the score is shown instead: total 0 with score 7 shows "7", while
        // total -1 with score -1 shows "-".
        double score =  totalGrinds;
        if(grindingScore >= 0 && score <= 0) {
            score =  grindingScore;
        }
        // Same fallback for snoring: a non-positive percentage is replaced by snoring_score when
        // that score is non-negative.
        if(snoringScore >= 0 && snoringMinutesPercent <= 0) {
            snoringMinutesPercent = snoringScore;
        }
        if (snoringVerified == 1) {
            viewHolder.snoringBadge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.snoringBadge.setVisibility(View.INVISIBLE);
        }
        if (grindingVerified == 1) {
            viewHolder.grindingBadge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.grindingBadge.setVisibility(View.INVISIBLE);
        }
        if(score >= 0) {
            viewHolder.gradeText.setText(String.format("%d", (int)Math.round(score)));
        } else {
            viewHolder.gradeText.setText("-");
        }

        String scoreText = "-";
        if(snoringMinutesPercent >= 0) {
            scoreText = String.format("%d%%", (int)Math.round(snoringMinutesPercent));
        }
        viewHolder.snoringScoreText.setText(scoreText);

        viewHolder.dateText.setText(TimeFormatter.formatDate(dateCreated));
        String time = timeFormat.format(new Date(dateCreated))+" - "+
                timeFormat.format(new Date(dateCreated + duration));
        viewHolder.timeText.setText(time.toLowerCase());
        // The singled-out row takes this branch in either mode, so it can still toggle favorite
        // and start or extend a selection.
        if (getMode() == ViewMode.VIEWING || getSelectedId() == id) {
            viewHolder.selectBox.setVisibility(View.GONE);
            viewHolder.favoriteButton.setVisibility(View.VISIBLE);
            viewHolder.favoriteButton.setImageResource(isFavorite == 1 ?
                    R.drawable.ic_small_color_action_star_blue_selected :
                    R.drawable.ic_small_color_action_star_blue);
            viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavorite(id);
                    // toggleFavorite writes synchronously through the content resolver, so a
                    // rebind right after shows the new star once the cursor reflects the update.
                    notifyDataSetChanged();
                }
            });
            viewHolder.favoriteButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        setMode(ViewMode.DELETING);
                        // The long press both enters DELETING and flips membership, so
                        // long-pressing an already selected row deselects it.
                        if(!selectedIds.contains(id))
                            selectedIds.add(id);
                        else
                            selectedIds.remove(id);
                        listener.onItemLongPressed(id);
                        notifyDataSetChanged();
                        return true;
                    } catch (NoSuchMethodError e) {
                        return false;
                    }
                }
            });
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onItemClicked(id);
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    try {
                        setMode(ViewMode.DELETING);
                        if(!selectedIds.contains(id))
                            selectedIds.add(id);
                        else
                            selectedIds.remove(id);
                        listener.onItemLongPressed(id);
                        notifyDataSetChanged();
                        return true;
                    } catch (NoSuchMethodError e) {
                        return false;
                    }
                }
            });
        } else {
            // Only DELETING reaches this switch, because VIEWING is handled by the branch above.
            switch (getMode()) {
                case DELETING:
                    viewHolder.favoriteButton.setVisibility(View.INVISIBLE);
                    viewHolder.selectBox.setVisibility(View.VISIBLE);
                    // Rows are recycled, so the checked state is always reset from the set rather
                    // than left from a previous binding.
                    viewHolder.selectBox.setChecked(selectedIds.contains(id));
                    // The checkbox flips its own checked state on click; this listener only keeps
                    // the set in step with it.
                    viewHolder.selectBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!selectedIds.contains(id))
                                selectedIds.add(id);
                            else
                                selectedIds.remove(id);
                        }
                    });
                    final CheckBox checkBox = viewHolder.selectBox;
                    // Clicking anywhere on the row flips membership, then pushes the result into
                    // the checkbox so the two agree.
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!selectedIds.contains(id))
                                selectedIds.add(id);
                            else
                                selectedIds.remove(id);
                            checkBox.setChecked(selectedIds.contains(id));
                        }
                    });
                    // Replaces the star listener left over from a recycled viewing row, so the
                    // hidden star does nothing here.
                    viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    break;
            }
        }
    }

    public ViewMode getMode() {
        return mode;
    }

    /**
     * Notifies even when the mode is unchanged, so calling it always rebinds the visible rows.
     */
    public void setMode(ViewMode newMode) {
        if (newMode != null && this.mode != newMode) {
            this.mode = newMode;
        }
        notifyDataSetChanged();
    }

    public long getSelectedId() {
        return selectedId;
    }

    /**
     * Rebinds only when the singled-out id actually changes.
     */
    public void setSelectedId(long selectedId) {
        if (this.selectedId != selectedId) {
            this.selectedId = selectedId;
            notifyDataSetChanged();
        }
    }

    public interface RecordingActionListener {
        void onItemClicked(long recordingId);
        void onItemLongPressed(long recordingId);
    }

    public void deleteSelected() {
        // With nothing selected, only a toast is shown and no dialog opens.
        if(selectedIds.size() == 0) {
            Toast.makeText(context, R.string.select_recordings_to_delete, Toast.LENGTH_SHORT).show();
            return;
        }
        // The selection the dialog confirms, taken on the UI thread: the delete loops run off it
        // while the user may still tick rows.
        final Long[] ids = selectedIds.toArray(new Long[0]);

        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Cancel leaves both the selection and the mode unchanged.
                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Removes only the recording folders on disk
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                for(final Long id : ids) {
                                    // Only the folder column is read; each non-empty path is
                                    // removed from disk while the provider row stays.
                                    final String[] columns = {"root_folder"};
                                    StringBuilder where = new StringBuilder();
                                    where.append("_id").append("=").append(id);

                                    Uri uri = RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(RecordingsAdapter.this.context));
                                    Cursor c = context.getContentResolver().query(uri, columns, where.toString(), null, null);
                                    if(c != null) {
                                        if(c.moveToFirst()) {
                                            for(String column : columns) {
                                                final String folder = c.getString(c.getColumnIndex(column));
                                                if(!TextUtils.isEmpty(folder)) {
                                                    File folderFile = new File(folder);
                                                    deleteRecursively(folderFile);
                                                }
                                            }
                                        }
                                        c.close();
                                    }
                                }
                                ((Activity) RecordingsAdapter.this.context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectedIds.clear();
                                        selectAll = false;
                                        setMode(ViewMode.VIEWING);
                                    }
                                });
                            }
                        });
                        // The toast appears as soon as the task is queued, before the background
                        // deletes finish.
                        Toast.makeText(
                                context, context.getString(R.string.text_deleted), Toast.LENGTH_SHORT
                        ).show();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Deletes the recording rows through the content provider
                        AsyncTask.execute(() -> deleteSelectedRecordings());
                        Toast.makeText(
                                context, context.getString(R.string.text_deleted), Toast.LENGTH_SHORT
                        ).show();
                        break;
                }

            }

            // Issues one delete per id through CPOExecutor rather than a single batch, then resets
            // selection and mode on the UI thread. The shown code does not touch folders on disk
            // here.
            private void deleteSelectedRecordings() {
                for(final Long id : ids) {
                    Uri uri = RecordingsAuthority.itemUri(RecordingsAuthority.getRecordingsAuthority(context), id);
                    ContentProviderOperation operation = ContentProviderOperation.newDelete(uri).build();
                    CPOExecutor.execute(context, operationId, RecordingsAuthority.getRecordingsAuthority(context),
                            operation);
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectedIds.clear();
                        selectAll = false;
                        setMode(ViewMode.VIEWING);
                    }
                });
            }
        };

        // Not cancelable, so the user must pick one of the three buttons. The message is
        // pluralised by the current selection size, which matches the ids snapshot taken above.
        new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setCancelable(false)
                .setMessage(context.getResources().getQuantityString(
                        R.plurals.ptext_deleting_recording_pop_up, selectedIds.size(), selectedIds.size()
                ))
                .setPositiveButton(R.string.text_both, dialogListener)
                .setNegativeButton(R.string.text_only_files, dialogListener)
                .setNeutralButton(R.string.cancel, dialogListener)
                .show();
    }

    /**
     * Returns the new state. Selecting adds every _id in the current cursor to the existing set;
     * deselecting clears the whole set, including rows ticked by hand.
     */
    public boolean toggleSelectAll() {
        if(!selectAll) {
            Cursor c = getCursor();

            // With an empty cursor no ids are added, yet selectAll still becomes true.
            if (c.moveToFirst()) {
                do {
                    long id = c.getLong(c.getColumnIndex("_id"));
                    selectedIds.add(id);
                } while (c.moveToNext());
            }
            notifyDataSetChanged();
            selectAll = true;
        } else {
            selectedIds.clear();
            selectAll = false;
            notifyDataSetChanged();
        }
        return selectAll;
    }

    /**
     * Reads the row's current favorite flag, writes the inverse through the item URI and returns
     * it. Zero becomes 1 and any other value becomes 0, so 1 gives 0 and 2 gives 0. An
     * SQLException returns 0, and the cursor is closed in every case.
     */
    int toggleFavorite(final long recordingId) {
        String[] columns = new String[]{
                "_id", "favorite"
        };
        StringBuilder where = new StringBuilder();
        where.append("_id").append("=").append(recordingId);

        Cursor cursor = context.getContentResolver().query(
                RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(context)),
                columns, where.toString(), null, null);
        try {
            cursor.moveToFirst();
            int newValue = cursor.getInt(cursor.getColumnIndex("favorite"));
            newValue = newValue == 0 ? 1 : 0;

            ContentValues values = new ContentValues();
            values.put("favorite", newValue);
            context.getContentResolver().update(RecordingsAuthority.itemUri(
                    RecordingsAuthority.getRecordingsAuthority(context), recordingId), values, null, null);
            return newValue;
        } catch (SQLException e){
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Depth-first, so each directory's children are removed before the directory itself, because
     * File.delete only removes a directory once it is empty.
     */
    void deleteRecursively(File file) {
        if (file.isDirectory())  {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

}
