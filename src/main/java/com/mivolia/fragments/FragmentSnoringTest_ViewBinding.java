/*
 * Connects FragmentSnoringTest to its layout. The constructor looks up ten required views,
 * assigning each to a field, and gives the yes, go and no buttons debounced click listeners that
 * call onClickYes, onClickGo and onClickNo. unbind runs once: it nulls every field, removes the
 * three listeners and drops the saved button views.
 */
package com.mivolia.fragments;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivolia.R;

public class FragmentSnoringTest_ViewBinding implements Unbinder {
    /**
     * Null once unbind has run.
     */
    private FragmentSnoringTest target;

    /**
     * Kept so that unbind can remove the listeners installed on these three buttons.
     */
    private View yesView;
    private View goView;
    private View noView;

    public FragmentSnoringTest_ViewBinding(FragmentSnoringTest target, View source) {
        this.target = target;

        View view;
        target.mTextTest = Utils.findRequiredViewAsType(source, R.id.text_test, "field 'mTextTest'", TextView.class);
        target.mTextSnoringResult = Utils.findRequiredViewAsType(source, R.id.text_snoring_result, "field 'mTextSnoringResult'", TextView.class);
        target.mQuestionTest = Utils.findRequiredViewAsType(source, R.id.text_question, "field 'mQuestionTest'", TextView.class);
        target.mProgressBar  = Utils.findRequiredViewAsType(source, R.id.loading_data, "field 'mProgressBar'", ProgressBar.class);

        // A single lookup serves both the field and the click handler, and the error message names
        // both in case the view is missing.
        view = Utils.findRequiredView(source, R.id.button_yes, "field 'mButtonYes' and method 'onClickYes'");
        target.mButtonYes = Utils.castView(view, R.id.button_yes, "field 'mButtonYes'", Button.class);
        yesView = view;
        // The debouncing listener filters rapid repeated taps, so a quick double tap does not
        // record an answer and advance two steps at once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickYes();
            }
        });

        target.mConstraintButtonsYesNo = Utils.findRequiredViewAsType(source, R.id.constraint_buttons_yes_no, "field 'mConstraintButtonsYesNo'", ConstraintLayout.class);

        // The same pattern is used for the Go button, whose handler advances from the intro.
        view = Utils.findRequiredView(source, R.id.button_go, "field 'mButtonGo' and method 'onClickGo'");
        target.mButtonGo = Utils.castView(view, R.id.button_go, "field 'mButtonGo'", Button.class);
        goView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickGo();
            }
        });

        // The same pattern is used for the No button, which records 0 for the current question.
        view = Utils.findRequiredView(source, R.id.button_no, "field 'mButtonNo' and method 'onClickNo'");
        target.mButtonNo = Utils.castView(view, R.id.button_no, "field 'mButtonNo'", Button.class);
        noView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickNo();
            }
        });

        target.mImageSnoringTest = Utils.findRequiredViewAsType(source, R.id.image_snoring_test, "field 'mImageSnoringTest'", ImageView.class);
        target.mMainView = Utils.findRequiredViewAsType(source, R.id.main_view, "field 'mMainView'", ConstraintLayout.class);

    }
    @Override
    public void unbind() {
        FragmentSnoringTest target = this.target;
        // A second unbind throws rather than touching already-cleared fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After the view is destroyed, a field on the target no longer refers to that view.
        target.mTextTest = null;
        target.mTextSnoringResult = null;
        target.mQuestionTest = null;
        target.mProgressBar = null;
        target.mButtonYes = null;
        target.mConstraintButtonsYesNo = null;
        target.mButtonGo = null;
        target.mButtonNo = null;
        target.mImageSnoringTest = null;
        target.mMainView = null;

        // Removing the listeners stops the old views from calling back into the fragment.
        yesView.setOnClickListener(null);
        yesView = null;
        goView.setOnClickListener(null);
        goView = null;
        noView.setOnClickListener(null);
        noView = null;
    }

}
