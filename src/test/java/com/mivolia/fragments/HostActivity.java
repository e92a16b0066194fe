package com.mivolia.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.mivolia.R;
import com.mivolia.MainScreen;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands for the main screen in tests: the R.id.main_container into which the settings and more
 * pages add their screens, tagged "fragment_on_top" on the back stack.
 */
public class HostActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.main_container);
        setContentView(container);
    }

    /** Opens the fragment as the settings / more page does; settings singletons start afresh. */
    static HostActivity open(Fragment fragment) {
        MainScreen.reset();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .add(R.id.main_container, fragment, "fragment_on_top").commit();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    static Fragment top(HostActivity host) {
        return host.getSupportFragmentManager().findFragmentByTag("fragment_on_top");
    }
}
