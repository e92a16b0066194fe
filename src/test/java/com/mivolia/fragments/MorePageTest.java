/*
 * Opens the More page of the main screen and follows its rows. About topics must load local asset
 * pages in a WebView, and the rate row must send a view intent for the app's store entry. The buy
 * row is shown only for a SIM country that has a shop link, and the snoring test stores its score
 * and opens the matching shop page.
 */
package com.mivolia.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivolia.MainActivity;
import com.mivolia.MainScreen;
import com.mivolia.R;
import com.mivolia.adapters.ShopPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J23 the More page and its about pages; J24 the snoring test leading to the shop. */
@RunWith(RobolectricTestRunner.class)
public class MorePageTest {

    /** The More page of the main screen. */
    private static MainActivity open() {
        MainActivity main = MainScreen.open();
        // Switches the main screen to the More tab before any row is tapped.
        MainScreen.page(main, R.id.navigation_more, FragmentMore.class);
        return main;
    }

    /** Taps the view with the id on the screen on top, else on the More page. */
    private static void click(MainActivity main, int id) {
        // top is null when no screen is open above the page, so the tap falls back to the More
        // page.
        Fragment top = MainScreen.top(main);
        (top != null ? top : MainScreen.page(main, FragmentMore.class)).getView().findViewById(id).performClick();
        // Half a second of looper time lets the fragment transaction and its views settle.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Opens an about screen through its row, taps a topic in its child list fragment, and reads
     * the WebView's last loaded URL. The WebView is looked up before back closes the screen.
     */
    private static String topicPage(MainActivity main, int row, int position) {
        click(main, row);
        Fragment about = MainScreen.top(main);
        ListView list = ((ListFragment) about.getChildFragmentManager().findFragmentById(R.id.fragment)).getListView();
        // The list item position doubles as the item id.
        list.performItemClick(list, position, position);
        shadowOf(getMainLooper()).idle();
        WebView web = about.getChildFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.web);
        main.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void aboutTopicsOpenLocalPagesAndRateAppOpensTheStore() throws Exception {
        MainActivity main = open();

        String page = topicPage(main, R.id.more_about_grinding, 3);
        assertEquals("file:///android_asset/www/bruxism_en/causes.html", page);
        // Opening the asset path with the URL prefix stripped throws if the page file is missing
        // from the assets.
        main.getAssets().open(page.substring("file:///android_asset/".length())).close();
        assertEquals("file:///android_asset/www/snoring_en/obstructive_apnea.html", topicPage(main, R.id.more_about_snoring, 1));

        click(main, R.id.more_rate_app);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URL must name the app's package.
        assertTrue(store.getDataString(), store.getDataString().contains("com.mivolia"));

        click(main, R.id.more_about_app);
        assertEquals(main.getString(R.string.text_app_version) + "1.0 (1)",
                ((TextView) main.findViewById(R.id.textAppVersion)).getText().toString());
    }

    @Test
    public void buyLinkOnlyForItsCountries() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country decides the buy row: it is hidden for "de" and shown for "gb".
        shadowOf(tm).setSimCountryIso("de");
        MainActivity main = open();
        assertEquals(View.GONE, main.findViewById(R.id.more_buy_asw).getVisibility());

        shadowOf(tm).setSimCountryIso("gb");
        // The page is reopened so it reads the new SIM country.
        main = open();
        click(main, R.id.more_buy_asw);
        // For "gb" the row opens the UK shop link.
        assertEquals("https://www.amazon.co.uk/dp/B07FB59WBJ", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void snoringTestStoresTheScoreAndOpensItsShop() {
        MainActivity main = open();
        click(main, R.id.more_snoring_test);
        assertEquals(main.getString(R.string.text_snoring_test_intro), ((TextView) main.findViewById(R.id.text_test)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_go).getVisibility());

        click(main, R.id.button_go);
        assertEquals(main.getString(R.string.text_snoring_test_question_nose), ((TextView) main.findViewById(R.id.text_question)).getText().toString());
        // The three answers yes, no, yes lead to a stored result of 5.
        click(main, R.id.button_yes);
        click(main, R.id.button_no);
        click(main, R.id.button_yes);

        assertEquals(5, com.mivolia.core.AppSettings.getInstance(main).getSnoringTestResult());
        // The shop opens on top with the title for result 5 and three pages in its pager.
        FragmentShop shop = (FragmentShop) MainScreen.top(main);
        assertEquals(main.getString(R.string.result_test_snore_title_5), shop.mShopTitle.getText().toString());
        assertEquals(3, ((ShopPagerAdapter) shop.mViewPager.getAdapter()).getCount());
    }
}
