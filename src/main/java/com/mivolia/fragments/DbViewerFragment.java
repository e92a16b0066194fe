/*
 * Shows the rows behind a content URI as a checkable list, lets the user add a row by typing a
 * title, and reports the checked row ids when the fragment is destroyed. Callers fill a Bundle
 * through ArgumentsBuilder and pass it to newInstance. onActivityCreated builds the adapter from
 * those arguments and starts a CursorLoader whose cursor is swapped into the adapter. The add
 * button, title field, done button and action icon switch between an add mode and an edit mode.
 * Done hands an insert operation to CPOExecutor. onDestroy sends the adapter's checked ids to the
 * host activity as its result and to the target fragment's onActivityResult.
 */
package com.mivolia.fragments;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.R;
import com.mivolia.adapters.CheckableCursorAdapter;
import com.mivolia.core.Constants;
import com.mivolia.core.KeyboardUtil;
import com.mivolia.services.CPOExecutor;

 public class DbViewerFragment extends RecyclerFragment
implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Prefix shared by every argument key. selectedIdsKey is also the extra name under which
     * onDestroy puts the checked ids in the result Intent.
     */
    private static final String keyPrefix = "com.mivolia.fragments.p";

    /**
     * Keys of the argument Bundle. Only column title, add-button title and remedy-or-factor are
     * required by build. The others are optional and fall back to defaults in onActivityCreated.
     */
    public static final String
            contentUriKey = keyPrefix + ".CONTENT_URI",
            contentItemBaseUriKey = keyPrefix + ".CONTENT_ITEM_BASE_URI",
            querySelectionKey = keyPrefix + ".QUERY_SELECTION",
            newInsertionDefaultValuesKey = keyPrefix + ".NEW_INSERTION_DEFAULT_VALUES",
            columnTitleKey = keyPrefix + ".COLUMN_TITLE",
            titleButtonAddKey = keyPrefix + ".TITLE_BUTTON_ADD",
            remedyOrFactorKey = keyPrefix + ".REMEDY_OR_FACTOR",
            selectedIdsKey = keyPrefix + ".SELECTED_IDS",
            emptyTextKey = keyPrefix + ".EMPTY_TEXT",
            subtitleKey = keyPrefix + ".SUBTITLE",
            noCheckmarksKey = keyPrefix + ".NO_CHECKMARKS",
            editableKey = keyPrefix + ".EDITABLE";

    /**
     * Fills a single Bundle. The constructor stores both URIs. Query selection, default insertion
     * values, no-checkmarks and editable have no with-method here, so they only get set by adding
     * them to the built Bundle directly.
     */
    public static class ArgumentsBuilder {

        private final static String[] requiredExtras = new String[] {
                columnTitleKey,
                titleButtonAddKey,
                remedyOrFactorKey
        };

        private final Bundle args;

        public ArgumentsBuilder(Uri contentUri, Uri contentItemBaseUri) {
            args = new Bundle();
            args.putParcelable(contentUriKey, contentUri);
            args.putParcelable(contentItemBaseUriKey, contentItemBaseUri);
        }

        /**
         * Checks requiredExtras in order and throws on the first key that is absent. For example,
         * if only withColumnTitle was called, the message names the TITLE_BUTTON_ADD key. The
         * builder's own Bundle is returned, so later with-calls still change it.
         */
        public Bundle build() {
            for (String key : requiredExtras) {
                if (!args.containsKey(key)) {
                    throw new IllegalArgumentException("Missing extra: " + key);
                }
            }

            return args;
        }

        public ArgumentsBuilder withColumnTitle(String columnTitle) {
            args.putString(columnTitleKey, columnTitle);
            return this;
        }

        public ArgumentsBuilder withAddButtonTitle(CharSequence addButtonTitle) {
            args.putCharSequence(titleButtonAddKey, addButtonTitle);
            return this;
        }

        public ArgumentsBuilder withRemedyOrFactor(int remedyOrFactor) {
            args.putInt(remedyOrFactorKey, remedyOrFactor);
            return this;
        }

        /**
         * A null or empty array leaves the key absent, so onActivityCreated passes null ids to the
         * adapter rather than an empty array.
         */
        public ArgumentsBuilder withSelectedIds(long[] selectedIds) {
            if (selectedIds != null && selectedIds.length > 0) {
                args.putLongArray(selectedIdsKey, selectedIds);
            }
            return this;
        }

        public ArgumentsBuilder withEmptyText(CharSequence emptyText) {
            args.putCharSequence(emptyTextKey, emptyText);
            return this;
        }

        public ArgumentsBuilder withSubtitle(CharSequence subtitle) {
            args.putCharSequence(subtitleKey, subtitle);
            return this;
        }
    }

    /**
     * Each fragment instance takes its own ids once. The loader callbacks compare against
     * loaderId, and cpoExecutorId tags the inserts run by CPOExecutor.
     */
    private final int loaderId = Constants.nextId();
    private final int cpoExecutorId = Constants.nextId();
    private CheckableCursorAdapter adapter;
    /**
     * When a row is checked while the title editor is open (done button shown), the action icon is
     * clicked. In edit mode that clears the title and clicks done, so the typed entry is dropped
     * without an insert and the view goes back to add mode.
     */
    private final CheckableCursorAdapter.OnItemCheckedListener selectionListener =
            new CheckableCursorAdapter.OnItemCheckedListener() {

                public void onItemChecked(long id) {
                    if (doneButton.isShown()) {
                        actionIcon.performClick();
                    }
                }
            };

    private ImageView actionIcon;
    private Button addButton;
    private View doneButton;
    private EditText titleEdit;

    /**
     * args is expected to come from ArgumentsBuilder.build, because later lifecycle methods read
     * the column title, add-button title and remedy-or-factor from it.
     */
    public static DbViewerFragment newInstance(Context ctx, Bundle args) {
        DbViewerFragment f = new DbViewerFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context ctx) {
        return new LinearLayoutManager(ctx);
    }

    @Override
    public void onViewCreated(View fragView, Bundle savedInstanceState) {

        // The header stays in its layout state unless a non-empty subtitle was given.
        CharSequence subtitle = getArguments().getCharSequence(subtitleKey);
        if (!TextUtils.isEmpty(subtitle)) {
            TextView tvSubtitle = (TextView) fragView.findViewById(R.id.text_subtitle);
            tvSubtitle.setText(subtitle);
            fragView.findViewById(R.id.header).setVisibility(View.VISIBLE);
        }

        actionIcon = (ImageView) fragView.findViewById(R.id.image_icon);
        addButton = (Button) fragView.findViewById(R.id.button_add);
        doneButton = fragView.findViewById(R.id.button_done);
        titleEdit = (EditText) fragView.findViewById(R.id.edit_title);

        // The icon has two roles. In add mode it triggers the add button. In edit mode the title
        // is emptied first, so done skips the insert and only restores add mode, which makes the
        // icon a cancel.
        actionIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (addButton.isShown()) {
                    addButton.performClick();
                } else {
                    titleEdit.setText(null);
                    doneButton.performClick();
                }
            }
        });

        addButton.setText(getArguments().getCharSequence(titleButtonAddKey));
        addButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Before editing starts, -1L is passed as the adapter's selected id, and the icon
                // switches to the bin image used while editing.
                adapter.setSelectedId(-1L);
                actionIcon.setImageResource(R.drawable.ic_small_bin_unchecked);

                titleEdit.setText(null);
                addButton.setVisibility(View.GONE);
                titleEdit.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.VISIBLE);
                // Focus and the keyboard are requested in a posted Runnable, so they run after
                // this click has finished and the field has just become visible.
                titleEdit.post(new Runnable() {

                    public void run() {
                        titleEdit.requestFocus();
                        KeyboardUtil.toggleKeyboard(getActivity(), titleEdit, true);
                    }
                });
            }
        });

        // Any editor action, for example the keyboard's done key, commits through the done button.
        // Returning true consumes the action.
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int i, KeyEvent e) {
                doneButton.performClick();
                return true;
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The title is trimmed, so a whitespace-only entry counts as empty and inserts
                // nothing. The UI reset below still runs in that case.
                String title = titleEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(title)) {
                    // Optional default column values from the arguments form the base of the new
                    // row. The typed title is then put under the column named by columnTitleKey,
                    // overriding any default stored for that column.
                    ContentValues values = getArguments().getParcelable(newInsertionDefaultValuesKey);
                    if (values == null) {
                        values = new ContentValues();
                    }

                    values.put(getArguments().getString(columnTitleKey), title);
                    Uri contentUri = getArguments().getParcelable(contentUriKey);
                    ContentProviderOperation op = ContentProviderOperation
                            .newInsert(contentUri)
                            .withValues(values)
                            .build();

                    // The insert is not run here. It is handed to CPOExecutor with this fragment's
                    // executor id and the authority taken from the content URI.
                    CPOExecutor.execute(getActivity(), cpoExecutorId,
                            contentUri.getAuthority(), op);
                }

                // This runs whether or not a row was inserted: it hides the keyboard and goes back
                // to add mode.
                KeyboardUtil.toggleKeyboard(getActivity(), titleEdit, false);
                actionIcon.setImageResource(R.drawable.ic_small_color_action_add_blue);
                titleEdit.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Defaults for keys the builder cannot set: checkmarks are shown (noCheckmarks false) and
        // rows are editable (editable true).
        adapter = new CheckableCursorAdapter(
                getActivity(),
                (Uri) getArguments().getParcelable(contentItemBaseUriKey),
                getArguments().getString(columnTitleKey),
                getArguments().getBoolean(noCheckmarksKey, false),
                getArguments().getBoolean(editableKey, true),
                getArguments().getInt(remedyOrFactorKey),
                getArguments().getLongArray(selectedIdsKey)
        );
        adapter.setListener(selectionListener);
        setAdapter(adapter);

        CharSequence emptyText =  getArguments().getCharSequence(emptyTextKey);
        // An empty or missing empty-text argument falls back to the app's generic no-data string.
        setMessage(TextUtils.isEmpty(emptyText) ? getString(R.string.text_no_data) : emptyText);
        getLoaderManager().initLoader(loaderId, null, this);
    }

    /**
     * The checked ids are reported with RESULT_OK whenever the fragment is destroyed, whether or
     * not the OK menu item was used. Both the activity and the target fragment get the same
     * Intent, and each is skipped when absent.
     */
    @Override
    public void onDestroy() {

        long[] selectedIds = adapter.getCheckedIds();
        Intent data = new Intent();
        data.putExtra(selectedIdsKey, selectedIds);

        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, data);
        }

        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(
                    getTargetRequestCode(), Activity.RESULT_OK, data);
        }

        super.onDestroy();
    }

    /**
     * Queries the content URI with all columns, the optional selection from the arguments, no
     * selection args and the provider's default order. Any other loader id gets null.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == loaderId) {
            return new CursorLoader(
                    getActivity(),
                    (Uri) getArguments().getParcelable(contentUriKey),
                    null,
                    getArguments().getString(querySelectionKey),
                    null,
                    null
            );
        }

        return null;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        setItemsCursor(loader, data);
    }

    /**
     * Cursors from loaders other than this fragment's own loader id are ignored.
     */
    public void setItemsCursor(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId) {
            adapter.swapCursor(data, true);
        }
    }

    /**
     * Clears the adapter's cursor when the loader resets, so the adapter stops using a cursor the
     * loader is about to close.
     */
    public void onLoaderReset(Loader<Cursor> ldr) {
        if (ldr.getId() == loaderId) {
            adapter.swapCursor(null, true);
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragments_record, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * OK behaves like Back. The item is not reported as handled here, so the result of super is
     * returned.
     */
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case R.id.action_ok:
                getActivity().onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(mi);
    }

    protected int getLayoutResId() {
        return R.layout.fragment_simple_db_viewer;
    }


}
