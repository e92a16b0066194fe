/*
 * Shows the rows of a content URI as a RecyclerView list in which each row carries a check icon,
 * and keeps the checked row ids in memory for getCheckedIds. Tapping a row or its icon toggles its
 * id, and a row tap also logs an analytics event and calls the OnItemCheckedListener. One row at a
 * time can be selected through setSelectedId. Its icon then becomes a delete button and, when
 * editable, its title becomes an edit field whose Done action writes an update through
 * CPOExecutor. Every state change calls notifyDataSetChanged, so bindItemHolder redraws all rows
 * from checkedIds and selectedId.
 */
package com.mivolia.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.R;
import com.mivolia.core.Constants;
import com.mivolia.core.KeyboardUtil;
import com.mivolia.fragments.RecyclerFragment;
import com.mivolia.services.CPOExecutor;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

public class CheckableCursorAdapter extends RecyclerFragment.CursorRecyclerAdapter {
    private final Uri contentUri;
    private final String column;
    private final boolean editable;

    /**
     * Checked ids in insertion order, which getCheckedIds preserves. Toggles add an id only when
     * it is absent and remove it when present.
     */
    private final List<Long> checkedIds = new ArrayList<Long>();
    private final boolean selectionDisabled;
    /**
     * A value from Constants.nextId, distinct for each adapter instance, passed to CPOExecutor
     * with every delete and update this adapter issues.
     */
    private final int uniqueId = Constants.nextId();
    private OnItemCheckedListener listener;
    /**
     * 2 replaces names with predefined factor strings, 1 with predefined remedy strings, and any
     * other value shows the stored names.
     */
    private int mode = 0;
    /**
     * -1 means no row is selected. Only the row whose _ID equals this value is drawn in
     * delete/edit state.
     */
    private long selectedId = -1;

    @Override
    public void onBindViewHolder(ItemHolder viewHolder, int position) {
        bindItemHolder(viewHolder, position);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * When selectionDisabled is true the initial ids are ignored, so nothing starts checked and
     * check icons stay hidden.
     */
    public CheckableCursorAdapter(Context context, Uri contentUri, String column, boolean selectionDisabled,
                                  boolean editable, int mode, long... initialCheckedIds) {
        super(context);
        this.contentUri = contentUri;
        this.column = column;
        this.selectionDisabled = selectionDisabled;
        this.editable = editable;
        this.mode = mode;
        if (!selectionDisabled && initialCheckedIds != null) {
            for (long id : initialCheckedIds) {
                checkedIds.add(id);
            }
        }
    }

    @Override
    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple_db, parent, false);
        return new CheckableViewHolder(itemView);
    }

    @Override
    public void bindItemHolder(ItemHolder itemHolder, int position) {
        // If the position is out of range or the cursor is closed (IllegalStateException), the
        // holder is left without any binding.
        try {
            if (!getCursor().moveToPosition(position)) {
                return;
            }
        } catch (IllegalStateException e) {
            return;
        }
        final CheckableViewHolder viewHolder = (CheckableViewHolder) itemHolder;
        viewHolder.bindClickListener();
        if (getCursor().isClosed()) {
            return;
        }
        final long id = getCursor().getLong(getCursor().getColumnIndex(BaseColumns._ID));
        String itemName = getCursor().getString(getCursor().getColumnIndex(column));
        // Predefined rows show a localized name by id, with id 1 mapped to entry 0. For example,
        // id 3 shows factors[2]. Only ids up to the array length are replaced; others keep the
        // stored name.
        if (mode == 2) {
           String[] factors = getContext().getResources().getStringArray(R.array.predefined_factors);
            if (id <= factors.length) {
                itemName = factors[(int)id - 1];
            }
        } else if (mode == 1) {
            String[] remedies = getContext().getResources().getStringArray(R.array.predefined_remedies);
            if (id <= remedies.length) {
                itemName = remedies[(int)id -1];
            }
        }

        // The column holds epoch milliseconds as a string, and parseLong throws on a null or
        // non-numeric value. Because the difference is absolute, a timestamp up to 3000 ms ahead
        // also counts. Once added the id stays checked on later binds until it is toggled off.
        long dateCreated = Long.parseLong(getCursor().getString(getCursor().getColumnIndex("_date_created")));
        if (!checkedIds.contains(id) && Math.abs(dateCreated - System.currentTimeMillis()) <= 3000) { // items created within the last 3 seconds start checked
            checkedIds.add(id);
        }

        // The selected row always shows the bin icon, even when selectionDisabled would otherwise
        // hide the icon.
        if (id == selectedId) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setImageResource(R.drawable.ic_small_bin_unchecked);
        } else {
            if (selectionDisabled) {
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                // Checked rows get a filled icon and emphasized text, and unchecked rows get a
                // disabled icon and secondary text color.
                if (checkedIds.contains(id)) {
                    viewHolder.checkBox.setImageResource(R.drawable.ic_small_color_action_checkmark_light_blue);
                    viewHolder.titleText.setTextColor(getContext().getResources().getColor(R.color.app_text_emphasize));
                } else {
                    viewHolder.checkBox.setImageResource(R.drawable.ic_small_color_action_checkmark_light_blue_disabled);
                    viewHolder.titleText.setTextColor(getContext().getResources().getColor(R.color.app_secondary_text));
                }
            }
        }

        if (id == selectedId) {
            // In the selected row the icon deletes that row through the provider and hides the
            // keyboard.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = ContentUris.withAppendedId(contentUri, id);
                    ContentProviderOperation cpo = ContentProviderOperation.newDelete(uri).build();
                    CPOExecutor.execute(getContext(), uniqueId, contentUri.getAuthority(), cpo);
                    KeyboardUtil.toggleKeyboard(CheckableCursorAdapter.this.getContext(), viewHolder.titleEdit, false);
                }
            });
            if (editable) {
                viewHolder.titleText.setVisibility(View.GONE);
                viewHolder.titleEdit.setText(itemName);
                viewHolder.titleEdit.setVisibility(View.VISIBLE);
                viewHolder.editAction.setText(R.string.done);
                viewHolder.editAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                viewHolder.editAction.setVisibility(View.VISIBLE);
                // Any editor action, whatever its actionId, is routed to the Done button, so the
                // keyboard's action key commits exactly like a tap.
                viewHolder.titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        viewHolder.editAction.performClick();
                        return true;
                    }
                });
                viewHolder.editAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Whitespace-only input such as "  " trims to empty, so no update is
                        // written, yet edit mode still closes below.
                        String newText = viewHolder.titleEdit.getText().toString().trim();
                        if (!TextUtils.isEmpty(newText)) {
                            Uri uri = ContentUris.withAppendedId(contentUri, id);
                            ContentProviderOperation cpo = ContentProviderOperation.newUpdate(uri).withValue(column, newText).build();
                            CPOExecutor.execute(getContext(), uniqueId, contentUri.getAuthority(), cpo);
                        }
                        KeyboardUtil.toggleKeyboard(getContext(), viewHolder.titleEdit, false);
                        // Clearing the selection rebinds every row, so the edited row returns to
                        // plain text display.
                        setSelectedId(-1);
                    }
                });
                // Posting defers focus, select-all and showing the keyboard until the current bind
                // pass has finished.
                viewHolder.titleEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.titleEdit.requestFocus();
                        viewHolder.titleEdit.selectAll();
                        KeyboardUtil.toggleKeyboard(getContext(), viewHolder.titleEdit, true);
                    }
                });
            } else {
                viewHolder.editAction.setVisibility(View.GONE);
            }
        } else {
            // A recycled holder may come from a previously selected row, so the edit field is
            // hidden and the plain title restored here.
            viewHolder.titleEdit.setVisibility(View.GONE);
            viewHolder.titleText.setVisibility(View.VISIBLE);
            viewHolder.titleText.setText(itemName);
            if (editable) {
                viewHolder.editAction.setText(null);
                viewHolder.editAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_small_color_action_edit_blue, 0);
                viewHolder.editAction.setVisibility(View.VISIBLE);
                viewHolder.editAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selecting this row replaces any earlier selection, because selectedId
                        // holds a single id.
                        setSelectedId(id);
                    }
                });
            } else {
                viewHolder.editAction.setVisibility(View.GONE);
            }

            // Toggles the checked state like a row tap, but without the analytics events or the
            // listener call.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkedIds.contains(id)) {
                        checkedIds.remove(id);
                    } else {
                        checkedIds.add(id);
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Does nothing when the id is unchanged. Otherwise it rebinds all rows, which also re-runs the
     * focus and keyboard step for an editable selected row.
     */
    public void setSelectedId(long selectedId) {
        if (this.selectedId != selectedId) {
            this.selectedId = selectedId;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns a new array each call, in the order ids were checked.
     */
    public long[] getCheckedIds() {
        long[] ids = new long[checkedIds.size()];
        for (int i = 0 ; i < ids.length ; i++) {
            ids[i] = checkedIds.get(i);
        }
        return ids;
    }

    public OnItemCheckedListener getListener() {
        return listener;
    }

    public void setListener(OnItemCheckedListener listener) {
        this.listener = listener;
    }

    /**
     * The holder is itself the row's click handler, and the constructor attaches it to itemView.
     */
    private class CheckableViewHolder extends ItemHolder implements View.OnClickListener {
        public final ImageView checkBox;
        public final TextView titleText;
        public final EditText titleEdit;
        public final TextView editAction;


        public CheckableViewHolder(View itemView) {
            super(itemView);
            checkBox = (ImageView) itemView.findViewById(R.id.image_checked);
            titleText = (TextView) itemView.findViewById(R.id.text_title);
            titleEdit = (EditText) itemView.findViewById(R.id.edit_title);
            editAction = (TextView) itemView.findViewById(R.id.text_editor);
            bindClickListener();
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while layout is pending, and
            // moveToPosition(-1) returns false, so such taps are dropped.
            if (!getCursor().moveToPosition(getAdapterPosition())) {
                return;
            }
            long id = getCursor().getLong(getCursor().getColumnIndex(BaseColumns._ID));

            // Only the "factor" and "remedy" columns log an event, sent to both Branch and the
            // Facebook logger, and this happens on every tap, whether it checks or unchecks.
            if (column.equals("factor")) {
                AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                io.branch.referral.Branch.getInstance(getContext()).userCompletedAction(Constants.eventActionOnFactors);
                logger.logEvent(Constants.eventActionOnFactors);
            } else if (column.equals("remedy")) {
                AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                io.branch.referral.Branch.getInstance(getContext()).userCompletedAction(Constants.eventActionOnRemedies);
                logger.logEvent(Constants.eventActionOnRemedies);
            }

            if (checkedIds.contains(id)) {
                checkedIds.remove(id);
            } else {
                checkedIds.add(id);
            }
            notifyDataSetChanged();
            // The listener runs after the toggle, so a getCheckedIds call inside it already
            // reflects the new state.
            if (getListener() != null) {
                getListener().onItemChecked(id);
            }
        }
        private void bindClickListener() {
            itemView.setOnClickListener(this);
        }
    }

    /**
     * Called with the row's _ID after a row tap toggles it, not after taps on the check icon.
     */
    public static interface OnItemCheckedListener {
        public void onItemChecked(long id);
    }
}
