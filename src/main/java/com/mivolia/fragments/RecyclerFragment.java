/*
 * Shows a RecyclerView in one of three states (a progress bar, a message, or the list) and picks
 * among them from the adapter's item count and the message text. setAdapter hooks one shared
 * observer into each adapter, so every full data-set change re-runs updateEmptyState. Views are
 * bound in onCreateView, so the other methods must not run before it. The nested
 * CursorRecyclerAdapter sizes its list from a Cursor and hands binding and holder creation to
 * subclasses, with swapCursor replacing the cursor and triggering that refresh.
 */
package com.mivolia.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.R;

public abstract class RecyclerFragment extends BaseFragment {
    private View contentView;
    private RecyclerView recyclerView;
    private TextView messageView;
    private ProgressBar progressBar;

    /**
     * Only onChanged is overridden, so notifyDataSetChanged calls (such as the one swapCursor
     * makes) refresh the empty state, while range notifications such as notifyItemInserted do not.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        this.contentView = view.findViewById(R.id.recycler_fragment_content);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_fragment_recycler);
        this.messageView = (TextView) view.findViewById(R.id.recycler_fragment_text_message);
        this.progressBar = (ProgressBar) view.findViewById(R.id.recycler_fragment_progress_bar);

        this.recyclerView.setLayoutManager(createLayoutManager(inflater.getContext()));

        return view;
    }

    protected int getLayoutResId() {
        return R.layout.recycler_fragment;
    }

    protected abstract RecyclerView.LayoutManager createLayoutManager(Context context);

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        // The old adapter is unregistered first because the same observer object is reused, and
        // registering one observer twice on an adapter throws IllegalStateException.
        RecyclerView.Adapter<?> oldAdapter = getRecyclerView().getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(this.dataObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(this.dataObserver);
        }

        getRecyclerView().setAdapter(adapter);
        // Runs after setAdapter so getAdapter already returns the new adapter; a null adapter
        // counts as empty.
        updateEmptyState();
    }

    public void showProgress() {
        this.contentView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        this.progressBar.setVisibility(View.GONE);
        this.contentView.setVisibility(View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        this.messageView.setText(message);
        updateEmptyState();
    }

    /**
     * There are three cases: no items and no message shows the progress bar; no items with a
     * message shows the message in place of the list; any item shows the list and hides the
     * message. For example, setMessage("No data") with an adapter of 0 items shows the message,
     * and a later swapCursor to a 5-row cursor shows the list.
     */
    protected void updateEmptyState() {
        RecyclerView.Adapter  adapter = getRecyclerView().getAdapter();
        boolean emptyAdapter = (adapter == null || adapter.getItemCount() == 0);

        if (emptyAdapter) {
            if (TextUtils.isEmpty(this.messageView.getText())) {
                showProgress();
            } else {
                showContent();
                getRecyclerView().setVisibility(View.GONE);
                this.messageView.setVisibility(View.VISIBLE);
            }
        } else {
            showContent();
            this.messageView.setVisibility(View.GONE);
            getRecyclerView().setVisibility(View.VISIBLE);
        }
    }

    public static abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<CursorRecyclerAdapter.ItemHolder> {
        private final Context context;
        private Cursor cursor;

        public static class ItemHolder extends RecyclerView.ViewHolder {
            public ItemHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Built with the no-argument constructor, so it is bound to the Looper of the thread that
         * creates the adapter; a message with what 0 triggers a full refresh on that thread.
         */
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    notifyDataSetChanged();
                }
            }
        };

        private boolean pendingNotify = false;

        public abstract void bindItemHolder(ItemHolder holder, int position);

        public abstract ItemHolder createItemHolder(ViewGroup parent, int viewType);


        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            bindItemHolder(holder, position);
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public CursorRecyclerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // A null cursor counts as zero items, which updateEmptyState treats as empty.
            return (cursor != null) ? cursor.getCount() : 0;
        }

        public Context getContext() {
            return this.context;
        }

        /**
         * With closeOld true the previous cursor is closed before the new one is stored; passing
         * null empties the list. Returns this so calls can be chained.
         */
        public CursorRecyclerAdapter swapCursor(Cursor cursor, boolean closeOld) {
            if (this.cursor != null && closeOld) {
                this.cursor.close();
            }

            this.cursor = cursor;
            notifyDataSetChanged();
            return this;
        }

        public Cursor getCursor() {
            return this.cursor;
        }
    }
}
