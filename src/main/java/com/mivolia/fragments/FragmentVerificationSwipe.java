/*
 * Shows the unverified sounds of the FragmentVerification tagged "fragment_verification" as a
 * swipeable card stack. Each card keeps its index in that fragment's sound list. A right or left
 * swipe moves the selection on and reports 1 or 0 through verifySound, an up swipe asks to confirm
 * deletion and a down swipe toggles the favourite. reloadCards rebuilds the stack from
 * currentPosition onward, and refreshCard updates one card in place. onCreateView needs the host
 * activity stored by onAttach and the tagged fragment already registered with its fragment
 * manager.
 */
package com.mivolia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivolia.R;
import com.mivolia.sleep.SleepSegment;
import com.mivolia.widgets.VerificationCard;
import com.mindorks.placeholderview.SwipePlaceHolderView;

import java.util.List;

public class FragmentVerificationSwipe extends BaseFragment {

    FragmentActivity activity;

    @BindView(R.id.swipeViewVerification)
    public SwipePlaceHolderView mSwipeView;

    private static String modeArgKey = "snoringOrGrinding";
    private int mode = -1;

    /**
     * Looked up by tag in onCreateView; the swipe handlers and card loops all read sounds through
     * it.
     */
    FragmentVerification verificationFragment = null;

    /**
     * Index of the last sound showNextCard moved to; reloadCards leaves out the sounds before it.
     */
    int currentPosition = 0;

    public static FragmentVerificationSwipe newInstance(int mode) {
        FragmentVerificationSwipe fragment = new FragmentVerificationSwipe();
        Bundle args= new Bundle();
        args.putSerializable(modeArgKey, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_verification_swipe, container, false);

        ButterKnife.bind(this, view);

        // mode was stored as a boxed Integer by newInstance and is unboxed here; each card
        // receives it.
        mode = (int) getArguments().getSerializable(modeArgKey);

        verificationFragment = (FragmentVerification) activity.getSupportFragmentManager().findFragmentByTag("fragment_verification");

        // Shows three cards at once, with one message layout for swipe-in and another for
        // swipe-out, and a small scale step between stacked cards.
        mSwipeView.getBuilder()
                .setDisplayViewCount(3)
                .setSwipeDecor(new com.mindorks.placeholderview.SwipeDecor()
                        .setSwipeInMsgLayoutId(R.layout.list_item_verification_swipe_msg_snoring)
                        .setSwipeOutMsgLayoutId(R.layout.list_item_verification_swipe_msg_not_snoring)
                        .setPaddingTop(20)
                        .setRelativeScale(0.01f));

        // Built before the cards are added, since each VerificationCard receives this listener.
        listener = new SwipeListener() {
            @Override
            public void onSwipeRight(int position) {
                showNextCard(position);

                // Selection moves on before the verdict is recorded: 1 for a right swipe and 0 for
                // a left swipe.
                verificationFragment.verifySound(position, 1);
            }

            @Override
            public void onSwipeLeft(int position) {
                showNextCard(position);
                verificationFragment.verifySound(position, 0);
            }


            @Override
            public void onSwipeUp(int position) {
                verificationFragment.confirmDelete(position);

            }

            @Override
            public void onSwipeDown(int position) {
                verificationFragment.toggleFavorite(position);
            }
        };


        // counter advances for every sound, verified or not, so a card's index always equals its
        // position in getSounds(); for example, verified values [1, -1, 0, -1] produce cards with
        // indices 1 and 3.
        int counter = 0;
        for(SleepSegment sound : verificationFragment.getSounds()) {
            if(sound.getVerified() == -1) {
                mSwipeView.addView(new VerificationCard(getContext(), sound, counter, mSwipeView, listener, mode));
            }
            counter++;
        }

        return view;
    }

    SwipeListener listener;

    public void showNextCard(int currentPosition) {
        int nextPosition = currentPosition + 1;
        // Only advances while a next sound exists; with 5 sounds and position 4, nextPosition 5
        // exceeds 4, so neither the selection nor currentPosition changes.
        if(nextPosition <= verificationFragment.getSounds().size() - 1) {
            if(verificationFragment != null) {
                verificationFragment.selectSound(nextPosition, false);
            }
            this.currentPosition = nextPosition;
        }
    }

    /**
     * Each index passed to these callbacks is a position in the verification fragment's sound
     * list, not in the card stack.
     */
    public interface SwipeListener {
        public void onSwipeRight(int index);

        public void onSwipeLeft(int index);


        public void onSwipeUp(int index);

        public void onSwipeDown(int index);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    public void reloadCards(int position) {
        // Clears every card, then re-adds unverified sounds at or after currentPosition, keeping
        // their original indices.
        mSwipeView.removeAllViews();

        int counter = 0;

        for(SleepSegment sound : verificationFragment.getSounds()) {
            if(counter >= currentPosition && sound.getVerified() == -1) {
                mSwipeView.addView(new VerificationCard(getContext(), sound, counter, mSwipeView, listener, mode));
            }
            counter++;
        }
    }

    public void refreshCard(int position) {

        // The resolver list is cast through a raw List, which assumes every resolver in the stack
        // is a VerificationCard.
        for(VerificationCard card : (List<VerificationCard>) (List) mSwipeView.getAllResolvers()) {
            // Stops at the first card with this index; nothing changes if no card in the stack has
            // it.
            if(card.getIndex() == position) {
                card.notifyItemChange(verificationFragment.getSounds().get(position));
                break;
            }
        }
    }
}
