/*
 * Hosts the main screen: a ViewPager whose pages 0 to 4 match the bottom navigation items, with
 * the toolbar title and menu kept in step. Taps go through onNavigationItemSelected, which removes
 * overlay fragments and then moves the pager. Swipes reach onPageSelected, which moves the check
 * mark, so menu item index must equal page index. onCreate applies the stored profile language
 * before inflating, counts the launch, runs first-run steps and requests permissions. onResume
 * shows a one-time sharing dialog after a deep link, and onBackPressed routes back presses through
 * overlays, pages and the Record tab.
 */
package com.mivolia;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.mivolia.adapters.MainPagerAdapter;
import com.mivolia.core.AppSettings;
import com.mivolia.core.UserSettings;
import com.mivolia.fragments.FragmentSettingsSharing;
import com.mivolia.fragments.FragmentVerification;
import com.mivolia.fragments.FragmentVerificationLog;
import com.mivolia.fragments.RecordFragment;
import com.mivolia.fragments.RecordingsFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.util.List;
import java.util.Locale;

public class MainActivity extends NonRootActivity implements BottomNavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener
{
    /**
     * Persisted per-user state read at launch: the first-run flag, the use counter and the random
     * id.
     */
    private UserSettings launchState;
    private BottomNavigationViewEx bottomNavigation;
    private ViewPager viewPager;
    private FragmentStatePagerAdapter pagerAdapter;
    private MenuItem selectedMenuItem = null;
    private Locale currentLocale;
    private static final String TAG = "com.mivolia.MainActivity";

    /**
     * Static, and assigned only on the first run inside onCreate.
     */
    private static Tracker tracker;

    public static Intent createIntent(Context context)
    {
        return new Intent(context, MainActivity.class);
    }

    /**
     * Builds an intent that starts MainActivity as the root of a new task and clears whatever that
     * task held; FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Intent createClearTopIntent(Context context)
    {
        return createIntent(context)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public static void start(Context context)
    {
        // Because of the clear-task flags, the screens already in the task are dropped and a fresh
        // MainActivity is built.
        context.startActivity(createClearTopIntent(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout and its strings are inflated with the profile
        // language already set on the resources.
        applyProfileLanguage();
        setContentView(R.layout.activity_main);

        // The cast requires the application class to be DoISnoreOrGrind; here it is used only to
        // get the analytics tracker on the first run.
        DoISnoreOrGrind application = (DoISnoreOrGrind) getApplication();

        //Set layout
        viewPager = findViewById(R.id.main_view_pager);
        // Both listeners are this activity: swipes reach onPageSelected and taps on the bar reach
        // onNavigationItemSelected.
        viewPager.addOnPageChangeListener(this);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        bottomNavigation.enableAnimation(true);
        bottomNavigation.enableShiftingMode(false);
        bottomNavigation.enableItemShiftingMode(false);
        bottomNavigation.setIconSize(30f, 30f);

        setupPager(viewPager);

        launchState = UserSettings.getInstance(MainActivity.this);
        Configuration configuration = getResources().getConfiguration();
        currentLocale = configuration.locale;
        // First run only: sends one screen-view hit named FirstOpenViewController, opens the
        // instructions screen over this one and stores a random id.
        if (launchState.isFirstRun())
        {
            tracker = application.getTracker();
            tracker.setScreenName("FirstOpenViewController");
            tracker.send((new HitBuilders.ScreenViewBuilder()).build());
            ActivityInstructions.start(MainActivity.this, false);
            launchState.setRandomId();
        }
        // Adds one to the stored use count on each onCreate; recreate() in onRestart runs onCreate
        // again, so a language change also counts as one use.
        launchState.setUseOfApp(launchState.getUseOfApp() + 1);
        // If any of the four checked permissions is missing, all five listed permissions are
        // requested together with request code 0. The request is the same whether or not a
        // rationale should be shown.
        if (
                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
        {

            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.RECORD_AUDIO))
            {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET},
                        0);
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET},
                        0);
            }
        }
        // The title is set directly because onPageSelected is reached only when the pager moves to
        // a different page.
        viewPager.setCurrentItem(0);
        setTitle(R.string.record);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppSettings appSettings = AppSettings.getInstance(this.getApplicationContext());
        Boolean initFromDeepLink = appSettings.getInitFromDeepLink();
        // The flag is a nullable Boolean, so null is treated like false.
        if (initFromDeepLink != null && initFromDeepLink == true)
        {
            String dentistName = appSettings.getDentistName();
            // A stored, non-empty dentist name is inserted into the advice text; otherwise the
            // generic sharing advice is shown.
            if (dentistName != null && !dentistName.equals(""))
            {
                new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle(getString(R.string.share_with_dentist_title))
                        .setMessage(getString(R.string.ptext_sharing_advice_with_doctor, dentistName))
                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            else
                {
                new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle(getString(R.string.share_with_dentist_title))
                        .setMessage(getString(R.string.text_sharing_advice))
                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            // Cleared once the dialog is shown, so it appears on the first resume after a deep
            // link and not on later returns to this screen.
            appSettings.setInitFromDeepLink(false);
        }
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        // currentLocale holds the locale in effect after applyProfileLanguage. If it changed while
        // this activity was stopped, the activity is recreated so resources reload in the new
        // language.
        if (!currentLocale.equals(getResources().getConfiguration().locale))
        {
            currentLocale = getResources().getConfiguration().locale;
            recreate();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    /**
     * Keeps the bottom navigation check state in sync when the page changes by swiping. On the
     * first call nothing is remembered yet, so item 0 is unchecked instead. The position must be a
     * valid menu index. navigation_history falls to default here, so the title and toolbar menu are
     * left as they were.
     */
    @Override
    public void onPageSelected(int position)
    {
        if (selectedMenuItem != null)
        {
            selectedMenuItem.setChecked(false);
        } else
        {
            bottomNavigation.getMenu().getItem(0).setChecked(false);
        }
        bottomNavigation.getMenu().getItem(position).setChecked(true);
        selectedMenuItem = (bottomNavigation.getMenu().getItem(position));
        // Example: swiping from page 0 to page 2 unchecks Record, checks item 2, and because that
        // item is navigation_statistics it clears the toolbar menu and sets the title to
        // Statistics.
        switch (selectedMenuItem.getItemId())
        {
            case R.id.navigation_more:
                getToolbarMenu().clear();
                setTitle(R.string.text_more);
                break;

            case R.id.navigation_record:
                getToolbarMenu().clear();
                setTitle(R.string.record);
                break;

            case R.id.navigation_settings:
                getToolbarMenu().clear();
                setTitle(R.string.settings);
                break;

            case R.id.navigation_statistics:
                getToolbarMenu().clear();
                setTitle(R.string.statistics);
                break;

            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Overlays tagged fragment_on_top or fragment_verification are removed, and the top back
        // stack entry is popped, before the page changes, so the chosen page is not left covered.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
        {
            if (fragment != null && fragment.getTag() != null && (fragment.getTag().equals("fragment_on_top") || fragment.getTag().equals("fragment_verification")))
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        getSupportFragmentManager().popBackStack();

        // Page indices here, 0 for Record up to 4 for More, must match the menu item order that
        // onPageSelected reads through getItem(position).
        switch (item.getItemId())
        {
            case R.id.navigation_record:
                // When the page actually changes, onPageSelected sets the same title again.
                // Setting it here also covers a tap on the tab that is already shown.
                viewPager.setCurrentItem(0, true);
                setTitle(R.string.record);
                getToolbarMenu().clear();
                return true;

            // History leaves the title and toolbar menu as they were, the same as in
            // onPageSelected.
            case R.id.navigation_history:
                viewPager.setCurrentItem(1, true);
                return true;

            case R.id.navigation_statistics:
                viewPager.setCurrentItem(2, true);
                setTitle(R.string.statistics);
                getToolbarMenu().clear();
                return true;

            case R.id.navigation_settings:
                viewPager.setCurrentItem(3, true);
                setTitle(R.string.settings);
                getToolbarMenu().clear();
                return true;

            case R.id.navigation_more:
                viewPager.setCurrentItem(4, true);
                setTitle(R.string.text_more);
                getToolbarMenu().clear();
                return true;

            // Returning true in every case tells the bottom navigation to show the tapped item as
            // selected.
            default:
                return true;
        }
    }

    private void setupPager(ViewPager pager)
    {
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // A limit of 4 keeps up to four pages on each side alive, so with pages 0 to 4 every page
        // fragment stays attached while the user switches tabs.
        pager.setOffscreenPageLimit(4);
    }

    /**
     * Applies the stored profile language to this activity's resources. A null profile language
     * leaves the system locale in place. Locale.setDefault changes the default for the
     * whole process.
     */
    public void applyProfileLanguage()
    {
        final String profileLanguage = AppSettings.getInstance(this).getProfileLanguage();
        if (profileLanguage != null)
        {
            final Locale myLocale = new Locale(profileLanguage);
            Locale.setDefault(myLocale);
            final Configuration config = new Configuration();
            config.locale = myLocale;
            // Only the locale is set on a fresh Configuration; passing null display metrics keeps
            // the current ones.
            getResources().updateConfiguration(config, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Use the super class for operating on toolbar fragments

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        // layers of fragment
        // - fragment_on_top
        // - second frag
        // - pager
        // - activity
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Set only when a verification fragment consumes the press, and read only in the branch
        // that can call super.
        boolean backHandled = false;
        Fragment fragmentOnTop = getSupportFragmentManager().findFragmentByTag("fragment_on_top");
        Fragment fragmentVerification = getSupportFragmentManager().findFragmentByTag("fragment_verification");

        // The sharing settings overlay has its patient code checked on every back press, before
        // any other handling.
        if (fragmentOnTop instanceof FragmentSettingsSharing)
        {
            ((FragmentSettingsSharing) fragmentOnTop).validatePatientCode();
        }

        // Verification gets the press unless the log fragment is on top; with no fragment tagged
        // fragment_verification this step is skipped. The cast requires that tag to belong to a
        // FragmentVerification.
        if (!(fragmentOnTop instanceof FragmentVerificationLog) && fragmentVerification != null)
        {
            backHandled = ((FragmentVerification) fragmentVerification).handleBack();
        }
        // With no fragment list, or with six or more fragments, the default back behaviour runs
        // unless verification already handled the press.
        if (fragments == null || fragments.size() >= 6)
        {
            if (!backHandled)
            {
                super.onBackPressed();
            }
        } else
        {
            Fragment fragment;
            // Below that count, the fragment at the bottom navigation's current index is taken as
            // the visible page. RecordingsFragment handles back itself, any page other than Record
            // goes back to Record, and on Record the press does nothing, so the activity stays
            // open.
            fragment = fragments.get(bottomNavigation.getCurrentItem());
            if (fragment instanceof RecordingsFragment)
            {
                ((RecordingsFragment) fragment).onPageBackPressed();
            } else if (!(fragment instanceof RecordFragment))
            {
                showRecordTab();
            }
        }
    }

    public void showRecordTab()
    {
        // There is no smooth scroll here; onPageSelected still updates the bottom navigation check
        // state if the page changes.
        viewPager.setCurrentItem(0);
        setTitle(R.string.record);
    }
}
