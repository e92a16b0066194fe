/*
 * Fills FragmentVerification's view fields from a root view and routes clicks on the correct and
 * not-correct buttons to its verificationClicked method; unbind undoes both. Field lookups throw,
 * naming the field, when an id is missing or the view has the wrong type. The two button views are
 * also kept in this binding, so unbind can still remove their click listeners after the target's
 * fields are set to null. unbind may run only once.
 */
package com.mivolia.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivolia.R;
import com.mivolia.widgets.AudioWaveView;
import com.mivolia.widgets.ViewPagerEx;

public class FragmentVerification_ViewBinding implements Unbinder {
    private FragmentVerification target;

    /**
     * Kept here because unbind sets the target's button fields to null before it detaches these
     * listeners.
     */
    private View correctButtonView;
    private View notCorrectButtonView;

    @UiThread
    public FragmentVerification_ViewBinding(final FragmentVerification target, View source) {
        this.target = target;

        target.mConstraintLayout = Utils.findRequiredViewAsType(source, R.id.constraint_verification, "field 'mConstraintLayout'", ConstraintLayout.class);
        target.mRadioGroupHeader = Utils.findRequiredViewAsType(source, R.id.radio_group_header, "field 'mRadioGroupHeader'", RadioGroup.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPagerEx.class);
        target.mSoundBarName = Utils.findRequiredViewAsType(source, R.id.text_name_soundbar, "field 'mSoundBarName'", TextView.class);
        target.mSoundBarTime = Utils.findRequiredViewAsType(source, R.id.text_time_soundbar, "field 'mSoundBarTime'", TextView.class);
        target.mSoundBarDuration = Utils.findRequiredViewAsType(source, R.id.text_duration_soundbar, "field 'mSoundBarDuration'", TextView.class);
        target.mAudioWaveView = Utils.findRequiredViewAsType(source, R.id.audio_wave_verification, "field 'mAudioWaveView'", AudioWaveView.class);
        target.mPlayPause = Utils.findRequiredViewAsType(source, R.id.image_play_pause_verification, "field 'mPlayPause'", ImageView.class);
        target.mLayoutName = Utils.findRequiredViewAsType(source, R.id.layout_sample, "field 'mLayoutName'", ConstraintLayout.class);
        target.mSoundBarLayout = Utils.findRequiredViewAsType(source, R.id.sound_bar_layout, "field 'mSoundBarLayout'", ConstraintLayout.class);
        target.mAllVerifiedLayout = Utils.findRequiredViewAsType(source, R.id.all_verified_layout, "field 'mAllVerifiedLayout'", ConstraintLayout.class);
        target.mTextAllVerified = Utils.findRequiredViewAsType(source, R.id.text_finish_snoring_score, "field 'mTextAllVerified'", TextView.class);
        target.mLayoutButtons = Utils.findRequiredViewAsType(source, R.id.layout_buttons, "field 'mLayoutButtons'", ConstraintLayout.class);
        target.mPreviousSound = Utils.findRequiredViewAsType(source, R.id.go_previous_sound_verification, "field 'mPreviousSound'", ImageView.class);
        target.mNextSound = Utils.findRequiredViewAsType(source, R.id.go_next_sound_verification, "field 'mNextSound'", ImageView.class);
        target.mSoundBar = Utils.findRequiredViewAsType(source, R.id.recorded_sound_bar, "field 'mSoundBar'", ConstraintLayout.class);
        target.mSaveAllButton = Utils.findRequiredViewAsType(source, R.id.button_save_go_back, "field 'mSaveAllButton'", TextView.class);
        View view;
        // Found as a plain View first, so the same view serves both the typed field and the
        // listener; the message names both the field and the method.
        view = Utils.findRequiredView(source, R.id.button_correct, "field 'mCorrectButton' and method 'verificationClicked'");
        target.mCorrectButton = Utils.castView(view, R.id.button_correct, "field 'mCorrectButton'", Button.class);
        correctButtonView = view;
        // The debouncing wrapper filters rapid repeat clicks, so a quick double tap does not call
        // verificationClicked twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // Both buttons call the same method and pass the clicked view, so
                // verificationClicked receives the view that was tapped.
                target.verificationClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.button_not_correct, "field 'mNotCorrectButton' and method 'verificationClicked'");
        target.mNotCorrectButton = Utils.castView(view, R.id.button_not_correct, "field 'mNotCorrectButton'", Button.class);
        notCorrectButtonView = view;
        // Same wiring as the correct button, sharing the one target method.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.verificationClicked(p0);
            }
        });
        target.mNumberOfVerifiedTextView = Utils.findRequiredViewAsType(source, R.id.text_number_verified, "field 'mNumberOfVerifiedTextView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FragmentVerification target = this.target;
        // target is cleared first, so a second unbind throws rather than clearing the fields
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mConstraintLayout = null;
        target.mRadioGroupHeader = null;
        target.mViewPager = null;
        target.mSoundBarName = null;
        target.mSoundBarTime = null;
        target.mSoundBarDuration = null;
        target.mAudioWaveView = null;
        target.mPlayPause = null;
        target.mLayoutName = null;
        target.mSoundBarLayout = null;
        target.mAllVerifiedLayout = null;
        target.mTextAllVerified = null;
        target.mLayoutButtons = null;
        target.mPreviousSound = null;
        target.mNextSound = null;
        target.mSoundBar = null;
        target.mSaveAllButton = null;
        target.mCorrectButton = null;
        target.mNotCorrectButton = null;
        target.mNumberOfVerifiedTextView = null;

        // Listener removal comes last and uses the views stored in this binding, since the
        // target's fields are already null at this point.
        correctButtonView.setOnClickListener(null);
        correctButtonView = null;
        notCorrectButtonView.setOnClickListener(null);
        notCorrectButtonView = null;
    }
}
