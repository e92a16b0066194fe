/*
 * Runs a three-question yes/no snoring test and turns the answers into a result from 0 to 7. The
 * step counter goes from 0 (intro with a Go button), through 1..3 (a question with yes/no
 * buttons), to 4, where the answers are combined into the result. Each click records an answer,
 * advances the step and calls showStep, which slides the content out and then after 200 ms calls
 * updateStepViews to swap the text, question and image and slide them in. At step 4 the result is
 * saved to AppSettings, this fragment is popped, and FragmentShop is opened with the result and
 * the same target fragment. onDestroy reports RESULT_OK to the target and resets the activity
 * title.
 */
package com.mivolia.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivolia.R;
import com.mivolia.core.AppSettings;

public class FragmentSnoringTest extends BaseFragment {
    /**
     * 0 is the intro, 1..3 index the questions, and reaching 4 finishes the test.
     */
    protected int step = 0;
    /**
     * answers[i] holds the reply to question i+1, with 1 for yes and 0 for no.
     */
    int[] answers = new int[3];
    /**
     * Loaded from AppSettings in onCreateView. A value other than -1 makes the very first step
     * play the exit animation too.
     */
    int result = -1;
    /**
     * stepTexts, questionTexts and stepImages are indexed by step and each has four entries,
     * covering steps 0..3.
     */
    String[] stepTexts;
    String[] questionTexts;
    Drawable[] stepImages;


    protected AppSettings prefs;

    @BindView(R.id.loading_data) protected ProgressBar mProgressBar;

    @BindView(R.id.button_yes) protected Button mButtonYes;
    @BindView(R.id.button_go) protected Button mButtonGo;
    @BindView(R.id.button_no) protected Button mButtonNo;
    @BindView(R.id.constraint_buttons_yes_no) protected ConstraintLayout mConstraintButtonsYesNo;

    @BindView(R.id.image_snoring_test) protected ImageView mImageSnoringTest;
    @BindView(R.id.text_test) protected TextView mTextTest;
    @BindView(R.id.text_question) protected TextView mQuestionTest;
    @BindView(R.id.text_snoring_result) protected TextView mTextSnoringResult;
    @BindView(R.id.main_view) protected ConstraintLayout mMainView;

    public static FragmentSnoringTest newInstance() {
        Bundle args = new Bundle();

        FragmentSnoringTest fragment = new FragmentSnoringTest();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_snoring_test, container, false);
        ButterKnife.bind(this, v);
        // prefs must be set here, because showStep writes the result through it at step 4.
        prefs = AppSettings.getInstance(getContext());
        result = prefs.getSnoringTestResult();

        stepTexts = new String[]{
                getString(R.string.text_snoring_test_intro),
                getString(R.string.text_snoring_test_nose),
                getString(R.string.text_snoring_test_mouth),
                getString(R.string.text_snoring_test_tongue)
        };

        // Entry 0 is empty because the intro step asks no question.
        questionTexts = new String[]{
                "",
                getString(R.string.text_snoring_test_question_nose),
                getString(R.string.text_snoring_test_question_mouth),
                getString(R.string.text_snoring_test_question_tongue)
        };

        stepImages = new Drawable[]{
                getContext().getResources().getDrawable(R.drawable.ic_snoringteststart),
                getContext().getResources().getDrawable(R.drawable.ic_snoringtestnose),
                getContext().getResources().getDrawable(R.drawable.ic_snoringtestmouth),
                getContext().getResources().getDrawable(R.drawable.ic_snoringtesttongue)
        };

        setHasOptionsMenu(true);

        getActivity().setTitle(R.string.text_snoring_test);

        return v;
    }

    @OnClick(R.id.button_yes)
    public void onClickYes() {
        // The yes/no buttons only become visible from step 1, so step - 1 ranges over 0..2 here.
        answers[step - 1] = 1;
        step++;
        showStep();
    }

    @OnClick(R.id.button_no)
    public void onClickNo() {
        answers[step - 1] = 0;
        step++;
        showStep();
    }

    /**
     * The Go button is visible only at step 0, so this moves from the intro to question 1.
     */
    @OnClick(R.id.button_go)
    public void onClickGo() {
        step++;
        showStep();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Renders the initial step once the views exist.
        showStep();
    }

    public void showStep() {
        // Reached after the third answer.
        if (step == 4) {
            setHasOptionsMenu(false);
            // This fragment is popped before the shop is added, so the shop replaces the test on
            // the back stack.
            getActivity().onBackPressed();

            //logic for interpreting answers
            result = answers[0] * 4 + answers[1] * 2 + answers[2] * 1;
            prefs.setSnoringTestResult(result);

            Fragment frag = FragmentShop.newInstance(result);
            // Forwards the target so that FragmentShop's onDestroy notifies the same fragment.
            frag.setTargetFragment(getTargetFragment(), getTargetRequestCode());
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom)
                    .addToBackStack(null)
                    .add(R.id.main_container, frag, "fragment_on_top")
                    .commit();
        } else {
            mImageSnoringTest.setVisibility(View.VISIBLE);
            mButtonGo.setText(R.string.text_start_test);

            // The exit slide is skipped only on the intro when no result is stored. Every other
            // transition slides the current content out first.
            if (step != 0 || result != -1) {
                mMainView.startAnimation(createExitAnimation());
            }
            // The delay matches the 200 ms exit animation, so the contents change only after the
            // old ones have left the screen.
            new Handler().postDelayed(this::updateStepViews, 200);
        }
    }

    /**
     * Only steps 0 and 1 switch which buttons are shown; steps 2 and 3 keep the yes/no pair and
     * only change the text and image. The bounds checks keep a step past the arrays from indexing
     * them.
     */
    private void updateStepViews() {
        mMainView.startAnimation(createEnterAnimation());

        if (step == 0) {
            mTextTest.setVisibility(View.VISIBLE);
            mTextSnoringResult.setVisibility(View.GONE);
            mButtonGo.setVisibility(View.VISIBLE);
            mConstraintButtonsYesNo.setVisibility(View.GONE);
        }

        if (step == 1) {
            mButtonGo.setVisibility(View.GONE);
            mConstraintButtonsYesNo.setVisibility(View.VISIBLE);
            mButtonYes.setText(R.string.yes);
            mButtonNo.setText(R.string.no);
        }
        if (step <= stepTexts.length - 1) {
            mTextTest.setText(stepTexts[step]);
        }
        if (step <= questionTexts.length - 1) {
            mQuestionTest.setText(questionTexts[step]);
        }
        if (step <= stepImages.length - 1) {
            mImageSnoringTest.setImageDrawable(stepImages[step]);
        }
    }

    /**
     * Slides the view from its place to one parent width to the left, over 200 ms with
     * acceleration.
     */
    private Animation createExitAnimation() {
        Animation animation =
                new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, -1.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Slides the view in from one parent width to the right back to its place, over 200 ms.
     */
    private Animation createEnterAnimation() {
        Animation animation =
                new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, 1.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * The title is record when a target exists and more otherwise. The target is notified even if
     * the test was abandoned before finishing.
     */
    @Override
    public void onDestroy() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            getActivity().setTitle(R.string.record);
        } else {
            getActivity().setTitle(R.string.text_more);
        }

        setHasOptionsMenu(false);

        // super.onDestroy is called last so getActivity is still available to the code above.
        super.onDestroy();
    }

    /**
     * Reuses the record menu, relabelling action_ok as close. The item must exist in that menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragments_record, menu);
        MenuItem okItem = menu.findItem(R.id.action_ok);
        okItem.setTitle(R.string.text_close);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_ok:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
