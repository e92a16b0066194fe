/*
 * Lists the snoring topics and ties each to a title string and an HTML page under
 * www/snoring_<language>/ in the assets. A boolean argument sets whether rows stay highlighted,
 * and an optional argument names a topic to select first. Every selection, whether from a click,
 * that argument or saved state, runs through selectTopic. selectTopic updates the checked row and
 * calls the listener. The listener itself is not saved, so hosts re-set it after recreation.
 */
package com.mivolia.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.mivolia.R;
import com.mivolia.adapters.SnoringInfoPageAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SnoringTopicsFragment extends BackStackListFragment {

    /**
     * The prefix differs from the bruxism list's, so the two fragments' bundle keys never collide.
     */
    private static final String keyPrefix = "com.mivolia.fragments.j";
    private static final String selectedPageKey = keyPrefix + ".SELECTED_PAGE";
    private static final String activateOnItemClickKey = keyPrefix + ".ACTIVATE_ON_ITEM_CLICK";
    private static final String initialPageKey = keyPrefix + ".INITIAL_PAGE";


    private SnoringInfoPageAdapter adapter;
    private OnTopicSelectedListener listener;

    /**
     * Saved in onSaveInstanceState only when non-null, so a cleared selection is not restored.
     */
    private SnoringTopic selectedTopic = null;



    /**
     * A null initialPage stores no key, so nothing is preselected on first creation.
     */
    public static SnoringTopicsFragment newInstance(final boolean activateOnItemClick, final SnoringTopic initialPage) {
        final Bundle args = new Bundle();
        args.putBoolean(activateOnItemClickKey, activateOnItemClick);
        if (initialPage != null) {
            args.putSerializable(initialPageKey, initialPage);
        }

        final SnoringTopicsFragment fragment = new SnoringTopicsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new SnoringInfoPageAdapter();
        setListAdapter(adapter);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First creation uses the argument topic; after recreation only the saved selection
        // counts.
        if (savedInstanceState == null) {
            if (getArguments().containsKey(initialPageKey)) {
                final SnoringTopic topic = (SnoringTopic) getArguments().getSerializable(initialPageKey);
                selectTopic(topic);
            }
        } else {
            if (savedInstanceState.containsKey(selectedPageKey)) {
                selectTopic((SnoringTopic) savedInstanceState.getSerializable(selectedPageKey));
            }
        }

        // Called after selectTopic, whose posted row check runs once this choice mode is in place.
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
     * Does nothing at all until the view exists. Otherwise the topic's position in values() is
     * taken as its list row, so the adapter must list topics in enum order. The selection is
     * stored and the listener is notified every time, null included.
     */
    public void selectTopic(SnoringTopic topic) {
        if (getView() == null) {
            return;
        }

        if (topic != null) {
            final SnoringTopic[] values = SnoringTopic.values();
            for (int i = 0 ; i < values.length; i++) {
                if (values[i] == topic) {
                    final ListView listView = getListView();
                    final int position = i;
                    // The check is queued on the list's thread so it runs after onActivityCreated
                    // finishes setting the choice mode.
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

        public void onTopicSelected(SnoringTopic topic);

    }

    /**
     * Declaration order sets each ordinal, which AboutSnoringFragment.trackPage maps to labels and
     * selectTopic uses as the list row.
     */
    public static enum SnoringTopic {
        WHAT_IS_SNORING(
                R.string.text_what_is_snoring,
                "what_is_snoring.html"),
        SLEEP_APNEA(
                R.string.obstructive_sleep_apnea,
                "obstructive_apnea.html"),
        POSITIONAL_SLEEP_APNEA(
                R.string.positional_sleep_apnea,
                "positional_obstructive_apnea.html"),
        RISK_FACTORS(
                R.string.text_risk_factors,
                "risk_factors_snoring.html"),
        REMEDIES(
                R.string.remedies,
                "remedies_snoring.html"),
        ;

        public final int titleResId;
        public final String assetFileName;

        private SnoringTopic(int titleResId, String assetFileName) {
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
                final String path = String.format("www/snoring%s/", suffix) + assetFileName;
                try {
                    // A missing asset or any other error is caught below, and the loop moves to
                    // the next suffix.
                    final InputStream is = assetManager.open(path);
                    if (is != null) {
                        // The stream only proves the asset exists, so it is closed before the URL
                        // is returned.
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
