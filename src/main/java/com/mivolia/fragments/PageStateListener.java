package com.mivolia.fragments;

/**
 * Callback for a paged view: it is told the new page position and asked whether it is ready.
 */
public interface PageStateListener {
    void onPageChanged(int position);

    boolean isReady();
}
