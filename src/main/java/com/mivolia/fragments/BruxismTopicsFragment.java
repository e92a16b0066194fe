/*
 * Lists the bruxism topics and maps each one to a title string and a localized HTML page in the
 * app's assets. The arguments carry the choice-mode flag and an optional first topic. Clicks, that
 * first topic and any selection saved across recreation all pass through selectTopic. selectTopic
 * checks the row and forwards the topic to the listener. Only the selection is saved in instance
 * state, so the host must set the listener again on each new instance.
 */
package com.mivolia.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.mivolia.R;
import com.mivolia.adapters.InfoPageAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BruxismTopicsFragment extends BackStackListFragment {


    /**
     * The argument keys (choice mode, initial page) and the saved-state key (selected page) share
     * this prefix.
     */
    private static final String keyPrefix = "com.mivolia.fragments.i";
    private static final String selectedPageKey = keyPrefix + ".SELECTED_PAGE";
    private static final String activateOnItemClickKey = keyPrefix + ".ACTIVATE_ON_ITEM_CLICK";
    private static final String initialPageKey = keyPrefix + ".INITIAL_PAGE";


    private InfoPageAdapter adapter;
    private OnTopicSelectedListener listener;

    /**
     * Holds the last topic passed to selectTopic, including null; it is written to saved state
     * only when non-null.
     */
    private BruxismTopic selectedTopic = null;




    /**
     * With a null initialPage no key is stored, and onActivityCreated selects nothing on first
     * creation.
     */
    public static BruxismTopicsFragment newInstance(final boolean activateOnItemClick, final BruxismTopic initialPage) {
        final Bundle args = new Bundle();
        args.putBoolean(activateOnItemClickKey, activateOnItemClick);
        if (initialPage != null) {
            args.putSerializable(initialPageKey, initialPage);
        }

        final BruxismTopicsFragment fragment = new BruxismTopicsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new InfoPageAdapter();
        setListAdapter(adapter);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved selection wins over the initial page, so recreation does not jump back to the
        // first topic.
        if (savedInstanceState == null) {
            if (getArguments().containsKey(initialPageKey)) {
                final BruxismTopic topic = (BruxismTopic) getArguments().getSerializable(initialPageKey);
                selectTopic(topic);
            }
        } else {
            if (savedInstanceState.containsKey(selectedPageKey)) {
                selectTopic((BruxismTopic) savedInstanceState.getSerializable(selectedPageKey));
            }
        }

        // This runs after any selectTopic call above; the row check that call posts runs later and
        // so sees this choice mode.
        setActivateOnItemClick(getArguments().getBoolean(activateOnItemClickKey));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        selectTopic(adapter.getTopic(position));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (selectedTopic != null) {
            outState.putSerializable(selectedPageKey, selectedTopic);
        }

    }

    private void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Returns without recording or notifying anything while the fragment has no view. A topic's
     * index in values() is used as its list row, so the rows must follow enum order, and null
     * clears the check. The listener is called on every call, even for the topic already selected.
     */
    public void selectTopic(BruxismTopic topic) {
        if (getView() == null) {
            return;
        }

        if (topic != null) {
            final BruxismTopic[] values = BruxismTopic.values();
            for (int i = 0 ; i < values.length; i++) {
                if (values[i] == topic) {
                    final ListView listView = getListView();
                    final int position = i;
                    // Posting delays the check until after the current callback, by which point
                    // onActivityCreated has applied the choice mode.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setItemChecked(position, true);
                        }
                    });
                    break;
                }
            }

        } else {
            getListView().clearChoices();
        }

        this.selectedTopic = topic;
        if (getListener() != null) {
            getListener().onTopicSelected(this.selectedTopic);
        }
    }


    public OnTopicSelectedListener getListener() {
        return listener;
    }

    public void setListener(OnTopicSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnTopicSelectedListener {

        public void onTopicSelected(BruxismTopic topic);

    }

    /**
     * Declaration order fixes the ordinals that AboutBruxismFragment.trackPage turns into labels
     * and that selectTopic uses as rows.
     */
    public static enum BruxismTopic {
        WHAT_IS_TEETH_GRINDING(
                R.string.text_what_is_teeth_grinding,
                "what_is_teeth_grinding.html"),
        CLARITY_CLASSIFICATION(
                R.string.clarity_on_classification,
                "clarity_on_classification.html"),
        SYMPTOMS(
                R.string.symptoms,
                "symptoms.html"),
        CAUSES(
                R.string.causes,
                "causes.html"),
        RISK_FACTORS(
                R.string.text_risk_factors,
                "risk_factors.html"),
        COMPLICATIONS(
                R.string.complications,
                "complications.html"),
        TESTS_AND_DIAGNOSIS(
                R.string.text_tests_and_diagnosis,
                "tests_and_diagnosis.html"),
        TREATMENTS(
                R.string.treatments,
                "treatments.html"),
        LIFESTYLE_AND_REMEDIES(
                R.string.text_lifestyle_and_remedies,
                "lifestyle_and_remedies.html"),
        ;

        public final int titleResId;
        public final String assetFileName;

        private BruxismTopic(int titleResId, String assetFileName) {
            this.titleResId = titleResId;
            this.assetFileName = assetFileName;
        }

        public static String findLocalizedAssetUrl(Context context, String assetFileName) {
            final Locale currentLocale = context.getResources().getConfiguration().locale;

            final List<String> languageSpecificSuffixes = new ArrayList<String>();
            languageSpecificSuffixes.add("_" + currentLocale.getLanguage());
            languageSpecificSuffixes.add("_en");

            final AssetManager assetManager = context.getAssets();

            for (String suffix : languageSpecificSuffixes) {
                final String path = String.format("www/bruxism%s/", suffix) + assetFileName;
                // Any failure to open, such as a missing asset, is swallowed so the next suffix is
                // tried.
                try {
                    final InputStream is = assetManager.open(path);
                    if (is != null) {
                        // The stream is opened only to test that the asset exists, so it is closed
                        // right away.
                        is.close();
                        return "file:///android_asset/" + path;
                    }
                } catch (Throwable e) {
                    // ignore
                }
            }

            return null;
        }

        public String getAssetUrl(Context context) {
            return findLocalizedAssetUrl(context, assetFileName);
        }
    }

}
