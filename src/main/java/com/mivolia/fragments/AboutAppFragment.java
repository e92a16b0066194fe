/*
 * Builds the about screen in onCreateView by inflating fragment_about_app, filling a version label
 * from this app's package info and wiring its links. The two privacy links both open
 * ActivityWebView and differ only in the boolean "usa" extra. The feedback link relies on
 * LinkMovementMethod, so links inside its text respond to taps. newInstance only attaches an empty
 * arguments bundle.
 */
package com.mivolia.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivolia.ActivityWebView;
import com.mivolia.R;

import java.util.UUID;

public class AboutAppFragment extends BaseFragment {
    private static final String instanceId = UUID.randomUUID().toString();
    private boolean hasFragmentContainer=false;

    public static AboutAppFragment newInstance() {
        Bundle args = new Bundle();
        AboutAppFragment fragment = new AboutAppFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about_app, container, false);
        final TextView feedbackSupportLink = (TextView) rootView.findViewById(R.id.feedback_support_link);
        final TextView privacyLink = (TextView) rootView.findViewById(R.id.privacy_link);
        TextView appVersionTextView = (TextView) rootView.findViewById(R.id.textAppVersion);


        // Stays empty if the package lookup throws, so the label is then blank and the view is
        // still returned.
        String appVersionNameCode = "";
        try {
            // Both values come from the same package query on this app's own package name, made
            // once for versionName and again for versionCode.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            String appUiVersionCode = Integer.toString(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
            // The label is the text_app_version string followed by the name and the code in
            // brackets; for example, versionName "2.1" and versionCode 57 give that prefix plus
            // "2.1 (57)".
            appVersionNameCode = getActivity().getResources().getString(R.string.text_app_version) + version + " (" + appUiVersionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        appVersionTextView.setText(appVersionNameCode);


        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ActivityWebView.createIntent(getActivity());
                // Same target as the other privacy link; only this extra differs, false here and
                // true for privacy_link_usa.
                intent.putExtra("usa", false);

                startActivity(intent);
            }
        });

        TextView usPrivacyLink = (TextView) rootView.findViewById(R.id.privacy_link_usa);

        usPrivacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ActivityWebView.createIntent(getActivity());
                intent.putExtra("usa", true);

                startActivity(intent);
            }
        });


        // Without a movement method, links in this TextView's text are drawn but do not react to
        // taps.
        feedbackSupportLink.setMovementMethod(LinkMovementMethod.getInstance());

        // True only when the inflated layout has a view with id R.id.fragment.
        this.hasFragmentContainer = (rootView.findViewById(R.id.fragment) != null);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


}
