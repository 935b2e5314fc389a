/*
 * Covers the app's start: LogoActivity checks the server for an update, then starts GuideActivity
 * on a first run or MainActivity on later runs. Rows added to the server's upgrade table drive the
 * update cases. The next helper advances the main looper's clock in half-second steps until a
 * start intent is recorded, so delayed work that LogoActivity posts gets to run. The first test
 * depends on state left by the first start, inside the same test, to see the guide skipped.
 */
package com.zenvora.market2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.zenvora.market2.ui.GuideActivity;
import com.zenvora.market2.ui.LogoActivity;
import com.zenvora.market2.ui.MainActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The job "app start": LogoActivity → (GuideActivity →) MainActivity with the home tab. */
public class StartTest extends ServerTest {

    /** Runs LogoActivity until it starts the next screen, and returns that screen's intent. */
    static Intent next(Activity from) {
        // Each pass moves the paused main looper on by 500 ms so timed posts run, then checks for
        // a started activity; await fails after 15 s of real time.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(from).peekNextStartedActivity() != null;
        });
        // getNextStartedActivity consumes the recorded intent, while the peek above leaves it in
        // place.
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsGuideThenTabsAndLaterStartsGoStraightToTabs() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // The first start after freshState goes to the guide.
        Intent intent = next(logo);
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        guide.findViewById(R.id.tv_enter).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        // A second LogoActivity in the same test goes straight to MainActivity because of the
        // state the first start left behind.
        intent = next(Robolectric.buildActivity(LogoActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        // All five tabs must be registered under exactly these tags.
        for (String tab : new String[]{"首页", "发现", "我的伴侣", "分类排行", "活动"}) {
            assertNotNull(tab, shadowOf(tabs).getSpecByTag(tab));
        }
        // menu02 switches the tab host to the explore tab.
        main.findViewById(R.id.menu02).performClick();
        assertEquals(MainActivity.TAB_EXPLORE, tabs.getCurrentTab());
    }

    @Test
    public void offeredUpdateShowsItsDialog() {
        // A higher version with update flag 0 must make LogoActivity show a dialog; the row is
        // removed in the finally block even if an assertion fails.
        Map<String, Object> row = server.store.add("upgrade", "ver", "99.0", "update", "0", "msg", "New games inside", "src", "http://api.market.example/market.apk");
        try {
            Robolectric.buildActivity(LogoActivity.class).setup();
            await(() -> ShadowDialog.getLatestDialog() != null);
            assertNotNull(ShadowDialog.getLatestDialog());
        } finally {
            server.store.table("upgrade").remove(row);
        }
    }

    /** An offer without a known update flag, or one the user chose to ignore, goes on as a start without an offer. */
    @Test
    public void updateOfferWithoutAFlagOrIgnoredStillLeadsToTheGuide() {
        // With no update flag in the row, the start must still reach the guide.
        server.store.add("upgrade", "ver", "99.0", "msg", "New games inside", "src", "http://api.market.example/market.apk");
        Intent intent = next(Robolectric.buildActivity(LogoActivity.class).setup().get());
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());

        // An is_ver of 99.0 in the MarketUpdata preferences marks that version as ignored; commit
        // writes it before the next LogoActivity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MarketUpdata", Context.MODE_PRIVATE).edit().putString("is_ver", "99.0").commit();
        intent = next(Robolectric.buildActivity(LogoActivity.class).setup().get());
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** An update check that fails with no earlier answer kept (as with no network) still starts the app. */
    @Test
    public void failedUpdateCheckStillStarts() {
        server.store.table("upgrade").add(null); // the stand-in fails the check
        Intent intent = next(Robolectric.buildActivity(LogoActivity.class).setup().get());
        // With the check failed and no earlier answer kept, the start lands on MainActivity
        // directly rather than on the guide.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }
}
