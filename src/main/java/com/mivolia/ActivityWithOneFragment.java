/*
 * Hosts one fragment picked by class name at runtime. createIntent packs title, class name and
 * arguments into extras; onCreate reads them back, instantiates the fragment and places it in the
 * container; back presses ask a BaseFragment first.
 */
package com.mivolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivolia.fragments.BaseFragment;

/**
 * Shows the one fragment named in its intent, with its arguments and title, under the toolbar.
 */
public class ActivityWithOneFragment extends NonRootActivity
{
    /**
     * Prefixed with the class name so these keys cannot clash with other extras on the same
     * intent.
     */
    private static final String EXTRA_TITLE = ActivityWithOneFragment.class.getName() + ".TITLE";
    private static final String EXTRA_FRAGMENT = ActivityWithOneFragment.class.getName() + ".FRAGMENT";
    private static final String EXTRA_ARGUMENTS = ActivityWithOneFragment.class.getName() + ".ARGUMENTS";

    public static Intent createIntent(Context context, String title, String fragmentClassName, Bundle arguments)
    {
        return createIntent(context, ActivityWithOneFragment.class, title, fragmentClassName, arguments);
    }

    /**
     * Subclasses pass their own activity class here and inherit the same extras and onCreate.
     */
    public static Intent createIntent(Context context, Class<?> activityClass, String title, String fragmentClassName,
            Bundle arguments)
    {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClassName);
        intent.putExtra(EXTRA_ARGUMENTS, arguments);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_with_one_fragment);

        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
        {
            setTitle(title);
        }
        // After a restart the fragment manager brings the fragment back itself.
        if (savedInstanceState == null)
        {
            // Instantiation needs a public no-argument constructor on the named class; a null or
            // unknown name makes it throw.
            Fragment fragment = Fragment.instantiate(this, intent.getStringExtra(EXTRA_FRAGMENT),
                    intent.getBundleExtra(EXTRA_ARGUMENTS));
            // commitNow attaches the fragment before onCreate returns, so getFragment finds it at
            // once.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        }
    }

    public Fragment getFragment()
    {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public void onBackPressed()
    {
        Fragment fragment = getFragment();
        // canLeave is asked only when onBackPressed returns false; either answer keeps the
        // activity open, while other fragments get the default back.
        if (fragment instanceof BaseFragment
                && (((BaseFragment) fragment).onBackPressed() || !((BaseFragment) fragment).canLeave()))
        {
            return;
        }
        super.onBackPressed();
    }
}
