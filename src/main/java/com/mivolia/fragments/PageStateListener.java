package com.mivolia.fragments;

/**
 * Callback for the app's fragments: it is told the memory trim level and asked to handle Back.
 */
public interface PageStateListener {
    void onTrimMemory(int level);

    boolean onPageBackPressed();
}
