/*
 * Robolectric tests for the home screen and the nine menu screens. They cover the home title,
 * start page and storage permission request, which button starts which screen, home links sent to
 * an outside browser, and each menu's title, page and Back handling. BUTTONS and SCREENS are
 * matched by index, so button n must start screen n.
 */
package com.obdevan.mygpib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Index n holds the screen for menu n+1, and the last test derives var1 from that index.
     */
    static final List<Class<? extends AppCompatActivity>> SCREENS = Arrays.asList(Menu01Activity.class,
            Menu02Activity.class, Menu03Activity.class, Menu04Activity.class, Menu05Activity.class,
            Menu06Activity.class, Menu07Activity.class, Menu08Activity.class, Menu09Activity.class);
    /**
     * Must stay in the same order as SCREENS, because eachButtonOpensItsScreen pairs the two lists
     * by position.
     */
    static final int[] BUTTONS = {R.id.menu01, R.id.menu02, R.id.menu03, R.id.menu04, R.id.menu05,
            R.id.menu06, R.id.menu07, R.id.menu08, R.id.menu09};

    @Test
    public void startsWithTitleHomePageAndAsksForStorage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("My Church \"Fellowship\"", activity.getSupportActionBar().getTitle());
        assertEquals("http://portal.example/index.php?var1=0", shadowOf(activity.webView).getLastLoadedUrl());
        // With neither storage permission granted, startup asks for both in one request, read
        // before write.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedStorageIsNotAskedAgain() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once both permissions are granted, no request is made at all.
        assertNull(shadowOf(Robolectric.setupActivity(MainActivity.class)).getLastRequestedPermission());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int n = 0; n < BUTTONS.length; n++) {
            activity.findViewById(BUTTONS[n]).performClick();
            // getNextStartedActivity consumes the recorded intent, so each loop pass sees only the
            // intent from its own click.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(SCREENS.get(n).getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void homePageLinkOpensOutsideBrowser() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.webView;
        String link = "http://portal.example/berita.php?id=7";
        // True means the home WebView did not load the link itself; the last assertion confirms it
        // still shows the start page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(link), browser.getData());
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("http://portal.example/index.php?var1=0", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void eachScreenShowsItsTitleAndPageAndBackWalksHistory() {
        // Titles are listed in SCREENS order, and menus 03 to 05 carry their own names.
        String[] titles = {"Menu 01", "Menu 02", "Jadwal Kegiatan", "Warta Jemaat & Tata Ibadah",
                "Berita Terbaru", "Menu 06", "Menu 07", "Menu 08", "Menu 09"};
        for (int n = 0; n < SCREENS.size(); n++) {
            AppCompatActivity activity = Robolectric.setupActivity(SCREENS.get(n));
            assertEquals(titles[n], activity.getSupportActionBar().getTitle());
            WebView webView = activity.findViewById(R.id.webview);
            // The screen at index n loads var1=n+1; for example, index 0 loads var1=1.
            assertEquals("http://portal.example/index.php?var1=" + (n + 1), shadowOf(webView).getLastLoadedUrl());
            // The first press with history calls goBack once and keeps the activity open; the
            // second press without history finishes it.
            shadowOf(webView).setCanGoBack(true);
            activity.onBackPressed();
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            assertFalse(activity.isFinishing());
            shadowOf(webView).setCanGoBack(false);
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }
}
