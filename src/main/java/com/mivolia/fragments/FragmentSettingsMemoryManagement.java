/*
 * Lets the user pick a preferred storage location from a spinner and saves the choice to
 * AppSettings. After the view is bound, onViewCreated loads the storage key and value arrays,
 * attaches the adapter and click listener, then calls updateViews to show the stored choice. When
 * the device reports fewer than two external file directories, the spinner is locked to one fixed
 * entry.
 */
package com.mivolia.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivolia.R;
import com.mivolia.core.AppSettings;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FragmentSettingsMemoryManagement extends BaseFragment {

    @BindView(R.id.storage_spinner)
    protected MaterialBetterSpinner mStorageSpinner;
    protected AppSettings settings;

    /**
     * Parallel lists: storageKeys are displayed, and storageValues at the same index are stored.
     */
    List<String> storageValues;
    List<String> storageKeys;


    public static FragmentSettingsMemoryManagement newInstance() {
        Bundle args = new Bundle();
        FragmentSettingsMemoryManagement fragment = new FragmentSettingsMemoryManagement();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_memory_management, container, false);
        ButterKnife.bind(this, root);

        return root;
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

        storageValues = Arrays.asList(getResources().getStringArray(R.array.storage_values));
        storageKeys = Arrays.asList(getResources().getStringArray(R.array.storage_keys));

        setupAdapter();
        setupListener();

        updateViews();

    }

    public void setupAdapter() {

        ArrayAdapter<String> adapterStorage = new ArrayAdapter<>(
                this.getActivity(),
                android.R.layout.simple_dropdown_item_1line, storageKeys);
        mStorageSpinner.setAdapter(adapterStorage);
    }

    public void setupListener() {
        mStorageSpinner.setOnItemClickListener((parent, view, position, id) -> {
            this.onStorageSelected(parent, view, position, id);
        });
    }


    /**
     * Position 0 stores storageValues.get(0), position 1 stores storageValues.get(1), and so on.
     */
    private void onStorageSelected(AdapterView parent, View view, int position, long id) {
        String value = storageValues.get(position);
        settings.setPreferredStorage(value);
    }

    /**
     * A value of -1 from getPreferredStorage is treated as no stored choice. The stored number is
     * checked against storageValues and then used directly as an index into storageKeys, so value
     * n must sit at key position n: a stored 1 passes only if "1" is in storageValues, and it then
     * shows storageKeys.get(1).
     */
    public void updateViews() {

        int preferredStorage = settings.getPreferredStorage();

        if (preferredStorage != -1 && storageValues != null && storageKeys != null) {

            if (storageValues.contains(Integer.toString(preferredStorage)))
                mStorageSpinner.setText(storageKeys.get(preferredStorage));
        }

        // Without a second (external) storage the choice is locked
        File[] availableStorages = ContextCompat.getExternalFilesDirs(getActivity().getApplicationContext(), "");
        // getExternalFilesDirs returns one entry per storage volume, so a length below two means
        // only the primary one is available.
        if (availableStorages.length < 2) {

            mStorageSpinner.setEnabled(false);
            // Only the displayed text is forced to the second key; the stored preference is not
            // rewritten here, and storageKeys needs at least two entries.
            mStorageSpinner.setText(storageKeys.get(1));
            Toast.makeText(getActivity(), R.string.text_no_external_available, Toast.LENGTH_SHORT).show();
            // Zero height keeps the dropdown from showing anything even if touched.
            mStorageSpinner.setDropDownHeight(0);

        }

    }
}
