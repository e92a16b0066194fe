/*
 * Shows a paged shop of product options, either tailored to a snoring test result or in a generic
 * form, and opens product links in the system browser. The result comes in through the fragment
 * arguments; -1 selects the generic mode, and any other value indexes eight-entry tables of
 * explanation text, title and option ids. The option ids go to ShopPagerAdapter, and its link
 * callback and the visit-shop button both launch ACTION_VIEW intents through the attached
 * activity. In result mode, onDestroy reports RESULT_OK to the target fragment. The repeat-test
 * menu item replaces this screen with a new FragmentSnoringTest that keeps the same target and
 * request code.
 */
package com.mivolia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivolia.R;
import com.mivolia.adapters.ShopPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;

public class FragmentShop extends Fragment {
    /**
     * Starts at -1 and is overwritten from the arguments in onViewCreated. onCreateOptionsMenu and
     * onDestroy also read it to tell result mode from generic mode.
     */
    int result = -1;
    String[] resultTexts;
    String[] resultTitles;
    /**
     * Each row holds the option ids shown for one result index. Row 0 is empty, so result 0 passes
     * an empty list to the adapter.
     */
    Integer[][] resultOptions;
    private ShopPagerAdapter adapter;
    @BindView(R.id.view_pager) ViewPager mViewPager;
    @BindView(R.id.shop_title) TextView mShopTitle;
    @BindView(R.id.text_shop_exp) TextView mTextShopExp;

    /**
     * Set in onAttach and cleared in onDetach. onViewCreated, openUrl and onDestroy all
     * dereference it, so they depend on running while the fragment is attached.
     */
    FragmentActivity activity;

    /**
     * The result is stored in the arguments Bundle rather than a field, so the fragment can read
     * it again after it is recreated. Passing -1 opens the generic shop.
     */
    public static FragmentShop newInstance(int result) {
        FragmentShop frag = new FragmentShop();

        Bundle args = new Bundle();
        args.putInt("result", result);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sleep_shop, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before anything touches mTextShopExp, mShopTitle or mViewPager.
        ButterKnife.bind(this, view);
        Bundle arguments = getArguments();
        // Expects arguments set by newInstance. Bundle.getInt returns 0 when the key is absent,
        // which would select result 0 rather than the generic mode.
        result = arguments.getInt("result");

        // The result must be 0..7 to index the eight-entry tables. For example, result 5 shows
        // result_test_snore_5, result_test_snore_title_5 and options {0,1,3}.
        if (result != - 1) {
            resultTexts = new String[]{
                    getString(R.string.result_test_snore_0),
                    getString(R.string.result_test_snore_1),
                    getString(R.string.result_test_snore_2),
                    getString(R.string.result_test_snore_3),
                    getString(R.string.result_test_snore_4),
                    getString(R.string.result_test_snore_5),
                    getString(R.string.result_test_snore_6),
                    getString(R.string.result_test_snore_7)
            };

            resultTitles = new String[]{
                    getString(R.string.result_test_snore_title_0),
                    getString(R.string.result_test_snore_title_1),
                    getString(R.string.result_test_snore_title_2),
                    getString(R.string.result_test_snore_title_3),
                    getString(R.string.result_test_snore_title_4),
                    getString(R.string.result_test_snore_title_5),
                    getString(R.string.result_test_snore_title_6),
                    getString(R.string.result_test_snore_title_7)
            };

            resultOptions = new Integer[][]{
                    new Integer[]{},
                    new Integer[]{0,2,3,4},
                    new Integer[]{0,2,3,4},
                    new Integer[]{0,2,3,4},
                    new Integer[]{1},
                    new Integer[]{0,1,3},
                    new Integer[]{0,1,3},
                    new Integer[]{0,1,3}
            };

            mTextShopExp.setText(resultTexts[result]);
            mShopTitle.setText(resultTitles[result]);
        }

        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);

        activity.setTitle(R.string.text_sleep_shop);

        // Page links tapped inside the pager are routed back here so the fragment's activity can
        // start the browser intent.
        ShopPagerAdapter.ShopLinkListener listener = (url) -> {
            openUrl(url);
        };

        if (result != -1) {
            adapter = new ShopPagerAdapter(activity, listener, new ArrayList<Integer>(Arrays.asList(resultOptions[result])));
        } else {
            // Generic mode shows all five option ids, 0 through 4.
            adapter = new ShopPagerAdapter(activity, listener, new ArrayList<Integer>(Arrays.asList(0, 1, 2, 3, 4)));
        }

        mViewPager.setAdapter(adapter);

        // The indicator is looked up by hand rather than bound, and it has to be attached after
        // the adapter is set so it can count the pages.
        CircleIndicator indicator = (CircleIndicator) view.findViewById(R.id.indicator);
        indicator.setViewPager(mViewPager);
    }

    /**
     * Lets the system choose an app for the URL, launched from the attached activity.
     */
    private void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }

    /**
     * Called through the click listener that FragmentShop_ViewBinding installs. It opens a fixed
     * shop category URL.
     */
    @OnClick(R.id.button_visit_shop)
    public void visitShop() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.shop.example/sleep-shop-categories/snoring-partner-snoring?utm_source=com.mivolia&utm_medium=referral&utm_campaign=sleep-shop-DOSIGApp"));
        activity.startActivity(i);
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
     * onDestroy runs before onDetach, so activity is still set at this point. Only in result mode,
     * and only when a target exists, does it report RESULT_OK with no data intent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        activity.setTitle(R.string.record);

        setHasOptionsMenu(false);

        if (result != -1 && getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }

    /**
     * Generic mode uses the record menu and result mode uses the shop menu. Both must contain
     * action_ok, because findItem's result is used without a null check.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (result == - 1) {
            inflater.inflate(R.menu.fragments_record, menu);
        } else {
            inflater.inflate(R.menu.fragment_shop, menu);
        }

        MenuItem okItem = menu.findItem(R.id.action_ok);
        okItem.setTitle(R.string.text_close);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Pops this shop first, then adds a new test on the back stack over main_container. It
            // forwards the target and request code so that the new test's result reaches the same
            // fragment.
            case R.id.action_repeat_test:
                getActivity().onBackPressed();
                Fragment f = FragmentSnoringTest.newInstance();
                f.setTargetFragment(getTargetFragment(), getTargetRequestCode());
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom)
                        .addToBackStack(null)
                        .add(R.id.main_container, f, "fragment_on_top")
                        .commit();
                break;
            case R.id.action_ok:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
        // Returns the superclass result, so this method does not itself mark the item as consumed.
        return super.onOptionsItemSelected(item);
    }
}
