/*
 * Wires FragmentMore to its inflated layout: the constructor looks up six required views, stores
 * the product item in the fragment's buyASW field, and gives each view a debouncing listener that
 * forwards the click to the fragment's single onClick, which dispatches on the view id. unbind
 * reverses this once; the views are kept here only so their listeners can be removed.
 */
package com.mivolia.fragments;

import android.support.constraint.ConstraintLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivolia.R;

public class FragmentMore_ViewBinding implements Unbinder {
  private FragmentMore target;

  private View buyAswView;
  private View aboutAppView;
  private View aboutBruxismView;
  private View aboutSnoringView;
  private View rateAppView;
  private View snoringTestView;

  public FragmentMore_ViewBinding(final FragmentMore target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout; the description string names
    // the field and method for that error.
    view = Utils.findRequiredView(source, R.id.more_buy_asw, "field 'buyASW' and method 'onClick'");
    target.buyASW = Utils.castView(view, R.id.more_buy_asw, "field 'buyASW'", ConstraintLayout.class);
    buyAswView = view;
    // Debouncing drops further clicks until the main thread posts its re-enable, so a quick double
    // tap does not act twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.more_about_app, "method 'onClick'");
    aboutAppView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.more_about_grinding, "method 'onClick'");
    aboutBruxismView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.more_about_snoring, "method 'onClick'");
    aboutSnoringView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.more_rate_app, "method 'onClick'");
    rateAppView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.more_snoring_test, "method 'onClick'");
    snoringTestView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    FragmentMore target = this.target;
    // A second unbind call fails here because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the field and listeners drops references to the fragment and its views so they can
    // be collected after unbinding.
    target.buyASW = null;

    buyAswView.setOnClickListener(null);
    buyAswView = null;
    aboutAppView.setOnClickListener(null);
    aboutAppView = null;
    aboutBruxismView.setOnClickListener(null);
    aboutBruxismView = null;
    aboutSnoringView.setOnClickListener(null);
    aboutSnoringView = null;
    rateAppView.setOnClickListener(null);
    rateAppView = null;
    snoringTestView.setOnClickListener(null);
    snoringTestView = null;
  }

}
