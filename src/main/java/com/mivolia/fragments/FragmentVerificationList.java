/*
 * Lists the sounds owned by a FragmentVerification found in the activity's fragment manager under
 * the tag "fragment_verification". The adapter is built from that fragment's getSounds list and
 * the verification type read from the arguments. Row events come back through
 * VerificationListListener: a selection is passed to the verification fragment and moves the
 * highlighted row, the primary action deletes a sound, and the secondary action toggles a
 * favorite. The public refresh and scroll methods let other code redraw rows without going through
 * the listener.
 */
package com.mivolia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivolia.R;
import com.mivolia.adapters.VerificationListAdapter;

public class FragmentVerificationList extends BaseFragment {
    @BindView(R.id.fragment_verify_samples)
    ConstraintLayout mConstraintLayout;
    @BindView(R.id.samples_list_recycler_view)
    RecyclerView mRecyclerView;

    /**
     * Created in onViewCreated and handed to the adapter, which calls it for row events.
     */
    VerificationListListener listener;

    /**
     * Set in onAttach and cleared in onDetach. The view lifecycle methods and listener callbacks
     * use it to reach the fragment manager.
     */
    FragmentActivity activity;
    private VerificationListAdapter adapter;
    private static String ARG_VERIFICATION_TYPE = "snoringOrGrinding";
    /**
     * Stays -1 until onViewCreated reads it from the arguments.
     */
    private int verificationType = -1;
    RecyclerView.LayoutManager layoutManager;

    /**
     * Looked up once in onCreateView. onSelect uses this cached reference, while the two action
     * callbacks look the fragment up again.
     */
    FragmentVerification verificationFragment = null;

    /**
     * The type is stored as a Serializable boxed Integer, and onViewCreated casts it back the same
     * way.
     */
    public static FragmentVerificationList newInstance(int verificationType) {
        FragmentVerificationList fragment = new FragmentVerificationList();

        Bundle args = new Bundle();
        args.putSerializable(ARG_VERIFICATION_TYPE, verificationType);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_verification_list, container, false);
        ButterKnife.bind(this, v);

        // Depends on onAttach having set activity, which happens before onCreateView.
        verificationFragment = (FragmentVerification) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_verification");

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();

        // The cast and unboxing assume the arguments came from newInstance.
        verificationType = (Integer) arguments.getSerializable(ARG_VERIFICATION_TYPE);

        layoutManager = new LinearLayoutManager(activity.getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        listener = new VerificationListListener() {
            @Override
            public void onSelect(int position) {
                // The old position is read before the new one is set, so both rows redraw. For
                // example, moving from 2 to 5 rebinds rows 5 and 2.
                if (verificationFragment != null) {
                    int oldPosition = adapter.getSelectedPosition();
                    verificationFragment.selectSound(position, false);
                    verificationFragment.showAllVerified(false);
                    adapter.setSelectedPosition(position);
                    adapter.notifyItemChanged(position);
                    adapter.notifyItemChanged(oldPosition);

                    // The scroll to the newly selected row waits 500 ms.
                    new Handler().postDelayed(() -> {
                        scrollToItem(position);
                    }, 500);
                }
            }

            @Override
            public void onPrimaryAction(int position) {
                FragmentVerification fragment = (FragmentVerification) activity.getSupportFragmentManager()
                        .findFragmentByTag("fragment_verification");
                if (fragment != null) {
                    fragment.deleteSound(position);

                    // The row at the same position is rebound after the verification fragment
                    // deletes the sound.
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onSecondaryAction(int position) {
                FragmentVerification fragment = (FragmentVerification) activity.getSupportFragmentManager()
                        .findFragmentByTag("fragment_verification");
                if (fragment != null) {
                    fragment.toggleFavorite(position);

                    adapter.notifyItemChanged(position);
                }
            }

            private void scrollToItem(int position) {
                mRecyclerView.scrollToPosition(position);
            }
        };

        // Needs verificationFragment to have been found in onCreateView, because getSounds is
        // called on it directly.
        adapter = new VerificationListAdapter(verificationFragment.getSounds(), activity, listener, verificationType);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A context that is not a FragmentActivity leaves activity null.
        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.activity = null;
    }

    /**
     * This method and the two below act on the adapter, so they need onViewCreated to have run.
     */
    public void refreshItem(int position) {
        adapter.notifyItemChanged(position);
    }

    public void refreshAll() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves the highlight like onSelect does, but without informing the verification fragment or
     * scrolling.
     */
    public void refreshPair(int position, int oldPosition) {
        adapter.setSelectedPosition(position);
        adapter.notifyItemChanged(position);
        adapter.notifyItemChanged(oldPosition);
    }

    public void scrollToItem(int position) {
        mRecyclerView.scrollToPosition(position);
    }

    /**
     * The adapter reports row positions through these three callbacks.
     */
    public interface VerificationListListener {
        void onSelect(int position);

        void onPrimaryAction(int position);

        void onSecondaryAction(int position);
    }
}
