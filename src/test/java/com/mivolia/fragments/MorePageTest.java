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

    private static void click(HostActivity host, int id) {
        host.findViewById(id).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String topicPage(HostActivity host, int row, int position) {
        click(host, row);
        Fragment about = HostActivity.top(host);
        ListView list = ((ListFragment) about.getChildFragmentManager().findFragmentById(R.id.fragment)).getListView();
        list.performItemClick(list, position, position);
        shadowOf(getMainLooper()).idle();
        WebView web = about.getChildFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.web);
        host.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void aboutTopicsOpenLocalPagesAndRateAppOpensTheStore() throws Exception {
        HostActivity host = HostActivity.open(FragmentMore.newInstance());

        String page = topicPage(host, R.id.more_about_grinding, 3);
        assertEquals("file:///android_asset/www/bruxism_en/causes.html", page);
        host.getAssets().open(page.substring("file:///android_asset/".length())).close();
        assertEquals("file:///android_asset/www/snoring_en/obstructive_apnea.html", topicPage(host, R.id.more_about_snoring, 1));

        click(host, R.id.more_rate_app);
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().contains("com.mivolia"));

        click(host, R.id.more_about_app);
        assertEquals(host.getString(R.string.text_app_version) + "1.0 (1)",
                ((TextView) host.findViewById(R.id.textAppVersion)).getText().toString());
    }

    @Test
    public void buyLinkOnlyForItsCountries() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("de");
        HostActivity host = HostActivity.open(FragmentMore.newInstance());
        assertEquals(View.GONE, host.findViewById(R.id.more_buy_asw).getVisibility());

        shadowOf(tm).setSimCountryIso("gb");
        host = HostActivity.open(FragmentMore.newInstance());
        click(host, R.id.more_buy_asw);
        assertEquals("https://www.amazon.co.uk/dp/B07FB59WBJ", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void snoringTestStoresTheScoreAndOpensItsShop() {
        HostActivity host = HostActivity.open(FragmentMore.newInstance());
        click(host, R.id.more_snoring_test);
        assertEquals(host.getString(R.string.text_snoring_test_intro), ((TextView) host.findViewById(R.id.text_test)).getText().toString());
        assertEquals(View.VISIBLE, host.findViewById(R.id.button_go).getVisibility());

        click(host, R.id.button_go);
        assertEquals(host.getString(R.string.text_snoring_test_question_nose), ((TextView) host.findViewById(R.id.text_question)).getText().toString());
        click(host, R.id.button_yes);
        click(host, R.id.button_no);
        click(host, R.id.button_yes);

        assertEquals(5, com.mivolia.core.AppSettings.getInstance(host).getSnoringTestResult());
        FragmentShop shop = (FragmentShop) HostActivity.top(host);
        assertEquals(host.getString(R.string.result_test_snore_title_5), shop.mShopTitle.getText().toString());
        assertEquals(3, ((ShopPagerAdapter) shop.mViewPager.getAdapter()).getCount());
    }
}
