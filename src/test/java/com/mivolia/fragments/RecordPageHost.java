package com.mivolia.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.mivolia.ActivityWithOneFragment;
import com.mivolia.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test host: a page that opens a fragment on top of itself the way RecordFragment does (target
 * fragment with a request code, added to the container and the back stack) and keeps the result
 * the fragment hands back.
 */
public class RecordPageHost extends Fragment {

    int requestCode = -1;
    int resultCode;
    Intent data;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    static RecordPageHost open(Fragment f, int requestCode) {
        Intent intent = ActivityWithOneFragment.createIntent(RuntimeEnvironment.getApplication(),
                "Record", RecordPageHost.class.getName(), new Bundle());
        FragmentActivity activity = Robolectric.buildActivity(ActivityWithOneFragment.class, intent)
                .setup().get();
        RecordPageHost page = (RecordPageHost) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        f.setTargetFragment(page, requestCode);
        activity.getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .add(R.id.fragment_container, f, "fragment_on_top")
                .commit();
        idleUntil(() -> f.isResumed());
        return page;
    }

    /** Runs the main looper (and lets background loaders finish) until cond holds. */
    static void idleUntil(BooleanSupplier cond) {
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Assert.assertTrue(cond.getAsBoolean());
    }
}
