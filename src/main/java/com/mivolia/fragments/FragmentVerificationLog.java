/*
 * Shows a list of SleepSummary verification entries in a RecyclerView under an original-score
 * header and lets each entry be deleted. newInstance packs the list, a mode int and the original
 * score into the arguments. onCreateView reads the list and mode and builds the delete listener;
 * onViewCreated builds the adapter and header text from those values and from the activity stored
 * in onAttach. A delete sends a ContentProviderOperation through CPOExecutor and removes the row
 * from the in-memory list. onDestroy tells any target fragment that the screen is closing.
 */
package com.mivolia.fragments;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivolia.R;
import com.mivolia.adapters.VerificationLogAdapter;
import com.mivolia.core.Constants;
import com.mivolia.providers.verifications.VerificationsAuthority;
import com.mivolia.services.CPOExecutor;
import com.mivolia.sleep.SleepSummary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FragmentVerificationLog extends Fragment {

    @BindView(R.id.verification_log_recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R.id.text_original_score_log)
    TextView mOriginalScore;

    @BindView(R.id.text_original_score_log_header)
    TextView mOriginalScoreHeader;

    private VerificationLogAdapter adapter;
    private final int columnCount = 2;

    /**
     * Argument keys shared by newInstance, which writes them, and by onCreateView and
     * onViewCreated, which read them.
     */
    private static String verificationsListKey = "verificationsList";
    private static String snoringOrGrindingKey = "snoringOrGrinding";
    private static String origScoreKey = "origSnoringScore";

    FragmentActivity activity;
    RecyclerView.LayoutManager layoutManager;

    VerificationLogAdapter.DeleteListener deleteListener;

    /**
     * Stays -1 until onCreateView reads it from the arguments; 1 selects the snoring header, any
     * other value the grinding header.
     */
    private int mode = -1;

    private List<SleepSummary> verifications = new ArrayList<>();


    public static FragmentVerificationLog newInstance(List<SleepSummary> verifications, int snoringOrGrinding, int originalScore) {
        FragmentVerificationLog fragmentVerificationLog = new FragmentVerificationLog();

        Bundle args = new Bundle();
        // The list is cast to Serializable, so the caller must pass a List implementation that is
        // serializable, such as ArrayList.
        args.putSerializable(verificationsListKey, (Serializable) verifications);
        // Both ints are boxed to Integer here; mode is read back with getInt and the score with a
        // getSerializable cast.
        args.putSerializable(snoringOrGrindingKey, snoringOrGrinding);
        args.putSerializable(origScoreKey, originalScore);

        fragmentVerificationLog.setArguments(args);

        return fragmentVerificationLog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_verification_log, container, false);

        ButterKnife.bind(this, view);

        // Replaces the empty default list with the one from the arguments; this unchecked cast
        // relies on newInstance having stored a List of SleepSummary.
        verifications = (List<SleepSummary>) getArguments().getSerializable(verificationsListKey);
        mode = getArguments().getInt(snoringOrGrindingKey);

        deleteListener = new VerificationLogAdapter.DeleteListener() {
            @Override
            public void onDelete(long id, int position) {
                // Builds the row's content URI from the verifications authority and the entry id
                // the adapter passes in.
                ContentProviderOperation deleteOperation = ContentProviderOperation.newDelete(VerificationsAuthority.itemUri(VerificationsAuthority.getVerificationsAuthority(getContext()),id)).build();

                // Runs the delete through CPOExecutor with a fresh operation id from
                // Constants.nextId().
                CPOExecutor.execute(getContext(), Constants.nextId(), VerificationsAuthority.getVerificationsAuthority(getContext()), deleteOperation);

                // Removes by the adapter position, then redraws the whole list; the adapter was
                // built with this same list reference.
                verifications.remove(position);
                adapter.notifyDataSetChanged();
            }
        };

        setHasOptionsMenu(false);

        return view;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the activity stored in onAttach, so the host must be a FragmentActivity by the time
        // the view is created.
        layoutManager = new LinearLayoutManager(activity.getApplicationContext());

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new VerificationLogAdapter(verifications, activity, deleteListener, mode);
        mRecyclerView.setAdapter(adapter);

        String textOriginalScore;

        // For example, a score of 73 shows as "73%" under the snoring header in mode 1, and as
        // "73" under the grinding header otherwise.
        if(mode == 1) {
            mOriginalScoreHeader.setText(getString(R.string.text_verification_log_original_snoring_score));
            textOriginalScore = Integer.toString((int)getArguments().getSerializable(origScoreKey)) + "%";
        } else {
            mOriginalScoreHeader.setText(getString(R.string.text_verification_log_original_grinding_score));
            textOriginalScore = Integer.toString((int)getArguments().getSerializable(origScoreKey));
        }
        mOriginalScore.setText(textOriginalScore);



    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof FragmentActivity) {
            // activity remains null when the host context is not a FragmentActivity.
            this.activity = (FragmentActivity) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment no longer holds the activity.
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tells the target fragment, if there is one, that this screen is going away: request code
        // 2, RESULT_CANCELED, no data.
        if(getTargetFragment() != null) {
            getTargetFragment().onActivityResult(2, Activity.RESULT_CANCELED, null);
        }
    }


}
