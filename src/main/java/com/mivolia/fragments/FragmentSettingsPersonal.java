/*
 * Edits the personal profile (name, age, height, weight, gender) and the app language. Text fields
 * are saved through setProfile when they lose focus, and gender through a spinner click; each
 * loads the Profile from AppSettings, changes one field and saves it back. Choosing a language
 * stores it, sets the default Locale and has the host MainActivity apply it and recreate itself.
 * updateViews fills every control from the stored profile and language after onViewCreated has set
 * up adapters and listeners.
 */
package com.mivolia.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnFocusChange;

import com.mivolia.MainActivity;
import com.mivolia.R;
import com.mivolia.core.AppSettings;
import com.mivolia.core.Profile;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FragmentSettingsPersonal extends BaseFragment {

    @BindView(R.id.languages_spinner)
    protected MaterialBetterSpinner mLanguageSpinner;

    @BindView(R.id.genres_spinner)
    protected MaterialBetterSpinner mGenderSpinner;

    @BindView(R.id.setting_personal_name_edit)
    protected EditText mNameEditText;

    @BindView(R.id.setting_personal_age_edit)
    protected EditText mAgeEditText;

    @BindView(R.id.setting_personal_height_edit)
    protected EditText mHeightEditText;

    @BindView(R.id.setting_personal_weight_edit)
    protected EditText mWeightEditText;


    /**
     * Assigned in onViewCreated; setProfile and the spinner handlers use it.
     */
    private AppSettings settings;

    /**
     * Languages and genders use opposite conventions: the language spinner displays languageValues
     * and stores languageKeys, while the gender spinner displays genderKeys and stores
     * genderValues.
     */
    List<String> languageKeys;
    List<String> languageValues;

    List<String> genderKeys;
    List<String> genderValues;

    public static FragmentSettingsPersonal newInstance() {

        Bundle args = new Bundle();

        FragmentSettingsPersonal fragment = new FragmentSettingsPersonal();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_personal, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    /**
     * Called from each field's focus listener set up by the binding, with hasFocus false when the
     * field loses focus.
     */
    @OnFocusChange({R.id.setting_personal_name_edit, R.id.setting_personal_age_edit, R.id.setting_personal_height_edit, R.id.setting_personal_weight_edit})
    public void setProfile(View view, boolean hasFocus) {

        // The profile is reloaded on each focus change, so the save writes this one field into the
        // latest stored profile and keeps the other fields as stored.
        Profile profile = settings.loadProfile();
        // Saves the edited field once it loses focus
        if (!hasFocus) {

            EditText editText = (EditText) view;
            // Field-to-setter pairing: name→setName, age→setAge, height→setHeight,
            // weight→setWeight. updateViews reads through the matching getters, so both places
            // must change together.
            switch (view.getId()) {
                case R.id.setting_personal_name_edit:
                    profile.setName(editText.getText().toString());
                    break;
                case R.id.setting_personal_age_edit:
                    profile.setAge(editText.getText().toString());
                    break;
                case R.id.setting_personal_height_edit:
                    profile.setHeight(editText.getText().toString());
                    break;
                case R.id.setting_personal_weight_edit:
                    profile.setWeight(editText.getText().toString());
                    break;
            }
            // Runs after the switch, so an id outside the four cases still saves the reloaded
            // profile unchanged.
            settings.saveProfile(profile);

        }


    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        settings = AppSettings.getInstance(getActivity());

        languageValues = Arrays.asList(getResources().getStringArray(R.array.languages_values));
        languageKeys = Arrays.asList(getResources().getStringArray(R.array.languages_keys));

        genderKeys = Arrays.asList(getResources().getStringArray(R.array.gender_keys));
        genderValues = Arrays.asList(getResources().getStringArray(R.array.gender_values));

        setupAdapters();
        setupListeners();

        updateViews();

    }


    public void setupAdapters() {

        ArrayAdapter<String> adapterGender = new ArrayAdapter<>(
                this.getActivity(),
                android.R.layout.simple_dropdown_item_1line, genderKeys);
        mGenderSpinner.setAdapter(adapterGender);

        // Displays languageValues; onLanguageSelected reads languageKeys at the clicked position.
        ArrayAdapter<String> adapterLang = new ArrayAdapter<>(
                this.getActivity(),
                android.R.layout.simple_dropdown_item_1line, languageValues);
        mLanguageSpinner.setAdapter(adapterLang);
    }

    public void setupListeners() {
        mLanguageSpinner.setOnItemClickListener((parent, view, position, id) -> {
            this.onLanguageSelected(parent, view, position, id);

        });
        mGenderSpinner.setOnItemClickListener((parent, view, position, id) -> {
            this.onGenderSelected(parent, view, position, id);

        });
    }

    private void onLanguageSelected(AdapterView parent, View view, int position, long id) {
        // Position 2 in the displayed list stores languageKeys.get(2), which is also passed to new
        // Locale as the language code.
        String value = languageKeys.get(position);

        settings.setProfileLanguage(value);

        Locale locale = new Locale(value);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // The host activity must be a MainActivity; recreate restarts it after
        // applyProfileLanguage, so the screen is rebuilt under the new setting.
        MainActivity activity = (MainActivity) getActivity();
        activity.applyProfileLanguage();
        activity.recreate();
    }

    /**
     * The stored gender value is kept in the profile's gender field.
     */
    private void onGenderSelected(AdapterView parent, View view, int position, long id) {
        // Maps the displayed position to genderValues: the second displayed gender stores
        // genderValues.get(1).
        String value = genderValues.get(position);

        Profile profile = settings.loadProfile();
        profile.setGender(value);
        settings.saveProfile(profile);
    }

    /**
     * The language lookup runs from stored key to displayed value, and the gender lookup from
     * stored value to displayed key; an unknown stored entry leaves that spinner's text as it was.
     * For example, a stored language key found at index 1 shows languageValues.get(1).
     */
    public void updateViews() {

        Profile profile = settings.loadProfile();
        String locale = settings.getProfileLanguage();
        String name = profile.getName();
        String age = profile.getAge();
        String height = profile.getHeight();
        String weight = profile.getWeight();
        String gender = profile.getGender();

        // A null or empty stored language leaves the language spinner text unset.
        if (locale != null && !locale.equals("")) {
            if (languageKeys != null && languageValues != null) {
                if (languageKeys.contains(locale))
                    mLanguageSpinner.setText(languageValues.get(languageKeys.indexOf(locale)));
            }

        }

        if (!gender.equals("") && genderKeys != null) {
            if (genderValues != null) {
                if (genderValues.contains(gender))
                    mGenderSpinner.setText(genderKeys.get(genderValues.indexOf(gender)));
            }
        }


        mNameEditText.setText(name);
        mAgeEditText.setText(age);
        mHeightEditText.setText(height);
        mWeightEditText.setText(weight);

    }
}
