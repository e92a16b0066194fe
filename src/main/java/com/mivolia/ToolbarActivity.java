/*
 * Base activity that places a custom toolbar, with a back image and a title text, above each
 * screen's content. Every setContentView variant binds the toolbar views again. The toolbar menu
 * is rebuilt from the options menus of all attached fragments and their child fragments. Toolbar
 * item clicks are offered to the same fragment tree until one consumes them. A destroyed flag
 * stops menu rebuilding during teardown, and memory-trim calls are passed down to fragments that
 * implement PageStateListener.
 */
package com.mivolia;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolia.fragments.PageStateListener;

import java.util.Iterator;
import java.util.List;

/**
 * Class for providing a toolbar on top of all screens
 * This allows menus and editable titles
 */
public abstract class ToolbarActivity extends AppCompatActivity
{

    private static final String LOG_TAG = "com.mivolia.c";

    private LinearLayout rootLayout;
    private ImageView backButton;
    private TextView titleView;
    private Toolbar toolbar;
    /**
     * Reacts only to the back image. goBack routes to onBackPressed, so a subclass that overrides
     * onBackPressed decides what the button does.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.action_bar_image_back)
            {
                goBack();
            }
        }
    };
    private final Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            return ToolbarActivity.this.onMenuItemSelected(item);
        }
    };
    /**
     * True from onStart or onResume until the next onPause or onStop.
     */
    private boolean started = false;

    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Setup for a toolbar
        super.onCreate(savedInstanceState);
        // The base layout is set first so that bindViews has found titleView when setTitle copies
        // the activity label into it, and supportInvalidateOptionsMenu has a toolbar to fill.
        setContentView(R.layout.action_bar_activity);

        // Set the title initially to the activity title
        setTitle(getTitle());
        supportInvalidateOptionsMenu();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        bindViews();
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        bindViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        bindViews();
    }

    private void bindViews()
    {
        rootLayout = findViewById(R.id.root);
        backButton = findViewById(R.id.action_bar_image_back);
        titleView = findViewById(R.id.action_bar_text_title);
        toolbar = findViewById(R.id.action_bar_toolbar);
        // findViewById returns null for a missing id, so any layout passed to setContentView must
        // contain action_bar_toolbar, or this line throws.
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        for (View v : new View[]{
                backButton
        })
        {
            v.setOnClickListener(backClickListener);
        }
    }

    @Override
    public void supportInvalidateOptionsMenu()
    {
        // While the activity is torn down its fragments leave one by one: no menu is built then.
        if (toolbar != null && !destroyed)
        {
            // Clearing first drops items from fragments that are no longer attached, and stops
            // repeated calls from duplicating items.
            Menu menu = toolbar.getMenu();
            menu.clear();
            onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        inflateFragmentMenus(getSupportFragmentManager().getFragments(), menu);
        // Returning false keeps the framework's own options menu from being shown.
        // supportInvalidateOptionsMenu ignores this result, so the items inflated into the toolbar
        // menu stay.
        return false;
    }

    /**
     * Check a list of fragments for toolbar menus.
     *
     * @param fragments The list of fragments to check
     * @param menu      The menu to inflate into
     * @return true if a menu was inflated, false otherwise
     */
    protected boolean inflateFragmentMenus(List<Fragment> fragments, Menu menu)
    {
        if (fragments == null)
        {
            return false;
        }
        // Becomes true if this fragment, an earlier sibling or any of their descendants inflated a
        // menu. Example: fragment A has no menu and fragment B has a child C with one; after A the
        // value stays false, and after B it takes C's true.
        boolean menuInflated = false;
        for (Fragment fragment : fragments)
        {
            if (fragment != null && fragment.hasOptionsMenu())
            {
                fragment.onCreateOptionsMenu(menu, getMenuInflater());
                menuInflated = true;
            }
            boolean childMenuInflated = false;
            if (fragment != null && fragment.getChildFragmentManager() != null)
            {
                childMenuInflated = inflateFragmentMenus(fragment.getChildFragmentManager().getFragments(), menu);
            }
            if (!menuInflated)
            {
                menuInflated = childMenuInflated;
            }
        }
        return menuInflated;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        started = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        started = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        started = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        started = false;
    }

    @Override
    protected void onDestroy()
    {
        // Set before super.onDestroy, because that call is when the fragments are removed.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        trimFragmentMemory(getSupportFragmentManager(), level);
    }

    protected void trimFragmentMemory(FragmentManager manager, int level)
    {
        if (manager == null)
        {
            return;
        }
        List<Fragment> fragments = manager.getFragments();
        if (fragments == null)
        {
            return;
        }
        // Depth first: each fragment is notified before its own child fragments.
        for (Iterator<Fragment> i = fragments.iterator(); i.hasNext(); )
        {
            final Fragment fragment = i.next();
            if (fragment instanceof PageStateListener)
            {
                ((PageStateListener) fragment).onTrimMemory(level);
            }
            try
            {
                trimFragmentMemory(fragment.getChildFragmentManager(), level);
            }
            catch (NullPointerException npe)
            {
                // Skip fragments without a usable child fragment manager
            }
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }


    @SuppressWarnings("SimplifiableIfStatement")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public boolean isDestroyed()
    {
        // Activity.isDestroyed exists only from API 17, so older versions use the flag set in
        // onDestroy.
        if (Build.VERSION.SDK_INT < 17)
        {
            return destroyed;
        } else
        {
            return super.isDestroyed();
        }
    }

    /**
     * Set the layout for the content view, below the toolbar
     *
     * @param layoutResID The layout resource to inflate
     */
    public void setContentLayout(int layoutResID)
    {
        if (rootLayout != null)
        {
            LayoutInflater inflater;
            inflater = getLayoutInflater();
            // Inflated without attaching, so that setupContentView can add the view with its own
            // layout params.
            View v = inflater.inflate(layoutResID, rootLayout, false);
            setupContentView(v);
        }
    }

    /**
     * Set the layout for the content view, below the toolbar
     *
     * @param view The view to add to the layout
     */
    public void setupContentView(View view)
    {
        if (rootLayout != null && view != null)
        {
            // Keeps only the child at index 0 and removes any content view added before.
            while (rootLayout.getChildCount() > 1)
            {
                rootLayout.removeViewAt(1);
            }
            // Zero height with weight 1 makes the view fill the space that the first child leaves.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    0);
            lp.weight = 1;
            rootLayout.addView(view, lp);
        }
    }

    /**
     * Get this activity's toolbar menu
     *
     * @return This activity's toolbar menu
     */
    public Menu getToolbarMenu()
    {
        // Null before a layout is bound; MainActivity calls clear() on the result directly.
        return toolbar != null ? toolbar.getMenu() : null;
    }

    /**
     * Set the back button visible or not
     *
     * @param visible True to show it, false to hide it
     */
    public void setBackButtonVisible(boolean visible)
    {
        if (backButton != null)
        {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void goBack()
    {
        onBackPressed();
    }

    public boolean onMenuItemSelected(MenuItem item)
    {
        // Iterate through all fragments, work out which one should get the menu event
        return dispatchMenuItemSelected(getSupportFragmentManager().getFragments(), item);
    }

    protected boolean dispatchMenuItemSelected(List<Fragment> fragments, MenuItem item)
    {
        if (fragments == null)
        {
            return false;
        }
        // In list order, the first fragment whose onOptionsItemSelected returns true wins, and
        // each fragment is asked before its child fragments.
        for (Fragment fragment : fragments)
        {
            if (fragment.onOptionsItemSelected(item))
            {
                return true;
            }
            if (dispatchMenuItemSelected(fragment.getChildFragmentManager().getFragments(), item))
            {
                return true;
            }
        }
        return false;
    }
}
