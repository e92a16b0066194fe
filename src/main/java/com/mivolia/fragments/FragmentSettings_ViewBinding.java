/*
 * Binds the two text fields of FragmentSettings and routes clicks on seven settings rows to the
 * fragment's single onClick method. That method has to tell the rows apart by the view it
 * receives. unbind drops the fragment reference, its two fields and the row references kept here.
 * After unbind, a second call throws.
 */
package com.mivolia.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivolia.R;

public class FragmentSettings_ViewBinding implements Unbinder {
    private FragmentSettings target;

    /**
     * Row views are kept only so unbind can drop them; they are not used after binding.
     */
    private View settingPersonal;
    private View settingRecording;
    private View settingShare;
    private View settingBiofeedback;
    private View settingMemory;
    private View settingSnoringSensitivity;
    private View settingGrindingSensitivity;

    public FragmentSettings_ViewBinding(FragmentSettings target, View source) {
        this.target = target;

        target.mTextVersion = Utils.findRequiredViewAsType(source, R.id.text_version, "field 'mTextVersion'", TextView.class);
        target.mButtonLogout = Utils.findRequiredViewAsType(source, R.id.button_logout, "field 'mButtonLogout'", TextView.class);

        // The description string shows up in the error when the id is missing from the layout.
        settingPersonal = Utils.findRequiredView(source, R.id.setting_personal, "method 'onClick'");
        // DebouncingOnClickListener ignores further clicks until the main thread has run once
        // more, so a quick double tap calls onClick only once.
        settingPersonal.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        settingRecording = Utils.findRequiredView(source, R.id.setting_recording, "method 'onClick'");
        settingRecording.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        settingShare = Utils.findRequiredView(source, R.id.setting_share, "method 'onClick'");
        settingShare.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        
        settingBiofeedback = Utils.findRequiredView(source, R.id.setting_biofeedback, "method 'onClick'");
        settingBiofeedback.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        settingMemory = Utils.findRequiredView(source, R.id.setting_memory, "method 'onClick'");
        settingMemory.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        settingSnoringSensitivity = Utils.findRequiredView(source, R.id.setting_snoring_sensitivity, "method 'onClick'");
        settingSnoringSensitivity.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        settingGrindingSensitivity = Utils.findRequiredView(source, R.id.setting_grinding_sensitivity, "method 'onClick'");
        settingGrindingSensitivity.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        FragmentSettings target = this.target;
        // Unbinding twice throws instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTextVersion = null;
        target.mButtonLogout = null;

        // Clears only the references this binding holds; listeners already set on the views are
        // left in place.
        settingPersonal = null;
        settingRecording = null;
        settingShare = null;
        settingBiofeedback = null;
        settingMemory = null;
        settingSnoringSensitivity = null;
        settingGrindingSensitivity = null;
    }
}
