/*
 * Shows one recorded sleep segment as a card and turns the user's actions on it into listener
 * calls that carry the card's index. A binder assigns the seven view fields first and then calls
 * onResolved. onResolved writes the name, duration, date and favourite state into those views and
 * installs the click listeners. The two answer buttons ask the swipe view to swipe the card, and
 * the finished swipe comes back through onSwipeIn or onSwipedOut, which call onSwipeRight or
 * onSwipeLeft. The menu's delete item reports onSwipeUp and the star reports onSwipeDown.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.R;
import com.mivolia.fragments.FragmentVerificationSwipe;
import com.mivolia.sleep.SleepSegment;
import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.mindorks.placeholderview.annotations.Layout;

@Layout(R.layout.list_item_verification_swipe)
public class VerificationCard
{

    protected ImageView imageFavorite;

    protected ImageView imageMenu;

    protected TextView nameSampleText;

    protected TextView timeText;

    protected TextView durationText;

    protected Button buttonCorrect;

    protected Button buttonNotCorrect;

    private Context mContext;
    private SleepSegment mVerificationSample;
    /**
     * This position is passed back in every listener call so the receiver can tell which card
     * acted.
     */
    private int mIndex;
    private SwipePlaceHolderView mSwipeView;
    private FragmentVerificationSwipe.SwipeListener mListener;
    /**
     * The button labels depend on this value: 1 gives the snoring labels, 0 gives the grinding
     * labels, and any other value, such as the -1 default, keeps the labels from the layout.
     */
    private int mSnoringOrGrinding = -1;

    public VerificationCard(Context context, SleepSegment verificationSample, int index, SwipePlaceHolderView swipeView,
                            FragmentVerificationSwipe.SwipeListener listener, int snoringOrGrinding) {
        mContext = context;
        mVerificationSample = verificationSample;
        mSwipeView = swipeView;
        mListener = listener;
        mIndex = index;
        mSnoringOrGrinding = snoringOrGrinding;
    }

    protected void onResolved() {
        nameSampleText.setText(mVerificationSample.getSampleName());
        // formatElapsedTime takes seconds, so the millisecond duration is divided first: 3725000
        // becomes 3725 and shows as "1:02:05".
        String timeDuration = DateUtils.formatElapsedTime(mVerificationSample.getDuration() / 1000);
        durationText.setText(timeDuration);
        timeText.setText(mVerificationSample.getDateText());


        // Only a favorite value of exactly 1 shows the selected star.
        if (mVerificationSample.getFavorite() == 1) { //considers it favorite
            imageFavorite.setImageResource(R.drawable.ic_small_color_action_star_blue_selected);
        } else {
            imageFavorite.setImageResource(R.drawable.ic_small_color_action_star_blue);
        }

        // setOnClickListener replaces the previous listener, so running onResolved again through
        // notifyItemChange does not add a second handler.
        buttonCorrect.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The boolean chooses the swipe direction; the card learns the outcome only when a
                // binder calls onSwipeIn or onSwipedOut.
                mSwipeView.doSwipe(true);
            }
        });
        buttonNotCorrect.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                mSwipeView.doSwipe(false);
            }
        });

        switch (mSnoringOrGrinding) {
            case 1:
                buttonNotCorrect.setText(R.string.text_not_snoring);
                buttonCorrect.setText(R.string.text_snoring);
                break;
            case 0:
                buttonNotCorrect.setText(R.string.text_not_grinding);
                buttonCorrect.setText(R.string.text_grinding);
                break;
        }

        imageMenu.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                PopupMenu popupMenu = new PopupMenu(mContext, imageMenu);
                popupMenu.inflate(R.menu.popup_recording_files_adapter_recorded_sounds);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Only the delete item is handled, and returning true consumes it; any
                        // other item returns false, so it is not treated as handled.
                        switch (menuItem.getItemId()) {
                            case R.id.action_delete_recorded:
                                mListener.onSwipeUp(mIndex);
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

        imageFavorite.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The star does not change its own image; the image changes only when a new sample
                // arrives through notifyItemChange.
                mListener.onSwipeDown(mIndex);
            }
        });
    }

    /**
     * This must be called after the views are bound, because onResolved writes into them.
     */
    public void notifyItemChange(SleepSegment verificationSample) {
        mVerificationSample = verificationSample;
        onResolved();
    }

    protected void onSwipedOut() {
        mListener.onSwipeLeft(mIndex);
    }

    protected void onSwipeCancelState() {

    }

    protected void onSwipeIn() {
        mListener.onSwipeRight(mIndex);
    }

    protected void onSwipeInState() {

    }

    protected void onSwipeOutState() {

    }

    public int getIndex() {
        return mIndex;
    }
}
