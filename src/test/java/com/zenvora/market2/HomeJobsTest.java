/*
 * Robolectric tests drive the home tab, search, QR scanning, the web screens, push deep links and
 * the stored message list against the server that ServerTest supplies, whose store rows the tests
 * edit before or during a run. Each test builds its activities, waits with await until answers
 * have filled the views, and then checks which screen was started through the started helper.
 * Store rows are changed part-way through some tests, so a pull-down or a second request must show
 * the current data. The click, settle and text helpers are shared by all the tests, and qr makes
 * the bitmaps fed to the scanner.
 */
package com.zenvora.market2;

import static com.zenvora.market2.CatalogJobsTest.name;
import static com.zenvora.market2.CatalogJobsTest.page;
import static com.zenvora.market2.CatalogJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvora.market2.database.DatabaseHelper;
import com.zenvora.market2.model.MessageModel;
import com.zenvora.market2.ui.BBSActivity;
import com.zenvora.market2.ui.CaptureActivity;
import com.zenvora.market2.ui.CheckInActivity;
import com.zenvora.market2.ui.CollectsDetailActivity;
import com.zenvora.market2.ui.CompilationActivity;
import com.zenvora.market2.ui.EventsDetailsActivity;
import com.zenvora.market2.ui.ExchangeCenterActivity;
import com.zenvora.market2.ui.FindDetailActivity;
import com.zenvora.market2.ui.GameDetailActivity;
import com.zenvora.market2.ui.GiftBagActivity;
import com.zenvora.market2.ui.GiftBagDetailActivity;
import com.zenvora.market2.ui.HomeActivity;
import com.zenvora.market2.ui.LoginActivity;
import com.zenvora.market2.ui.LuckyDraw;
import com.zenvora.market2.ui.MainActivity;
import com.zenvora.market2.ui.MyMessageActivity;
import com.zenvora.market2.ui.MyMessageDetailActivity;
import com.zenvora.market2.ui.SearchActivity;
import com.zenvora.market2.ui.SearchResultActivity;
import com.zenvora.market2.ui.SubjectDetailActivity;
import com.zenvora.market2.ui.TestActivity;
import com.zenvora.market2.ui.TextViewActivity;
import com.zenvora.market2.ui.WebActivity;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.view.pullrefresh.PullToRefreshScrollView;

import java.util.List;
import java.util.Map;

import com.covics.zxingscanner.ScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 10: the home tab, search, QR scan, web pages, deep links and messages. */
public class HomeJobsTest extends ServerTest {

    /** The intent started last, checked for its screen and "id" extra. */
    static Intent started(Activity from, Class<?> screen, String id) {
        // getNextStartedActivity removes the oldest unread start from the shadow's queue. Tests
        // that click several entries therefore call this after each click, so every check reads
        // the start that its own click caused.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // A null id skips the extra check. This is used for screens opened without an "id", such
        // as the login screen or list screens.
        if (id != null) assertEquals(id, i.getStringExtra("id"));
        return i;
    }

    static void click(AdapterView<?> list, int position) {
        // Fires the item-click listener with no row view and id 0, so the screen's handler must
        // find its item by position alone. Header rows count toward that position, as in the
        // search result click.
        list.performItemClick(null, position, 0);
    }

    /** Runs the main looper a while, for answers that change nothing one could wait for. */
    static void settle() {
        // The condition turns true only after 1500 ms of wall time, so settle takes that long
        // however early answers arrive. Tests use it before checking that something did not appear
        // or change.
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
    }

    static String text(Activity a, int id) {
        // The cast holds for EditText too, since it extends TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void homePageShowsEachSectionAndOpensItsScreens() throws Exception {
        // MainActivity is built alongside the home screen because the "more" links at the end must
        // switch tabs on main's TabHost.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AdapterView<?> grid01 = home.findViewById(R.id.grid01), grid02 = home.findViewById(R.id.grid02);
        AdapterView<?> acts = home.findViewById(R.id.act_list), scores = home.findViewById(R.id.score_list);
        ViewPager banner = home.findViewById(R.id.view_pager);
        // All five sections are waited for together, because they can fill in any order.
        await(() -> grid01.getCount() > 0 && grid02.getCount() > 0 && acts.getCount() > 0 && scores.getCount() > 0 && banner.getAdapter() != null);
        assertEquals(2, grid01.getCount()); // the stand-in's recommends, hot gifts, events, 100-gold games, home banners
        assertEquals(2, grid02.getCount());
        assertEquals(3, acts.getCount());
        assertEquals(2, scores.getCount());
        assertEquals(2, banner.getAdapter().getCount());

        // The first grid item opens game "1". Each later click is followed by started, which
        // consumes that start.
        click(grid01, 0);
        started(home, GameDetailActivity.class, "1");
        click(grid01, 1); // linkto 8: an album
        started(home, CollectsDetailActivity.class, "2");
        click(grid02, 0);
        started(home, GiftBagDetailActivity.class, "1");
        click(acts, 2);
        started(home, EventsDetailsActivity.class, "3");
        click(scores, 1);
        started(home, GameDetailActivity.class, "2");
        // getChildAt(1) finds the second banner page because a ViewPager keeps the page next to
        // the current one attached by default.
        banner.getChildAt(1).performClick(); // the second banner, linkto 2: a gift
        started(home, GiftBagDetailActivity.class, "1");

        // pulled down, the page shows what the stand-in holds now: the 100-gold list without its first game, not added to
        server.store.add("events", "aname", "新活动", "apic", "");
        server.store.find("games", "id", "1").put("integral", "0");
        ((PullToRefreshScrollView) home.findViewById(R.id.pull_scrollview)).doPullRefreshing(true, 0);
        // The events count shows that the refresh answer arrived. settle then allows time for the
        // 100-gold list, whose count only shrinks.
        await(() -> acts.getCount() == 4);
        settle();
        assertEquals(1, scores.getCount());
        // Rows are maps, and the one left carries id "2".
        assertEquals("2", ((Map<?, ?>) scores.getItemAtPosition(0)).get("id"));
        // pulled down once more with no 100-gold game left: the section goes, without a crash
        server.store.find("games", "id", "2").put("integral", "0");
        ((PullToRefreshScrollView) home.findViewById(R.id.pull_scrollview)).doPullRefreshing(true, 0);
        // With both games at integral 0, the list empties and its whole section is hidden.
        await(() -> scores.getCount() == 0);
        assertEquals(View.GONE, home.findViewById(R.id.jinbi_layout).getVisibility());

        home.findViewById(R.id.v_gold_show_all).performClick();
        started(home, ExchangeCenterActivity.class, null);
        // Each pair is a view id and the screen its click should start. While no one is logged in,
        // tv_collect leads to LoginActivity.
        Object[][] entries = {{R.id.tv_collect, LoginActivity.class}, {R.id.tv_checkin, CheckInActivity.class},
                {R.id.tv_gift, GiftBagActivity.class}, {R.id.v_more_gift, GiftBagActivity.class}, {R.id.tv_category, CompilationActivity.class}};
        for (Object[] e : entries) {
            home.findViewById((Integer) e[0]).performClick();
            started(home, (Class<?>) e[1], null);
        }
        // After logging in, the same tv_collect entry opens LuckyDraw instead, so the entry
        // depends on login state.
        login("demo", "123456");
        home.findViewById(R.id.tv_collect).performClick();
        started(home, LuckyDraw.class, null);

        // android.R.id.tabhost is the platform id a TabHost must carry inside a tab activity.
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        home.findViewById(R.id.v_more_collects).performClick();
        // Clicking a link in the home activity changes the current tab of the separately built
        // main activity.
        assertEquals(MainActivity.TAB_CATEGORY_RANK, tabs.getCurrentTab());
        home.findViewById(R.id.v_more_events).performClick();
        assertEquals(MainActivity.TAB_EVENTS, tabs.getCurrentTab());
    }

    @Test
    public void searchFromHomeListsGamesAndGiftsOfTheStandIn() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.v_search).performClick(); // empty query: the search screen
        Intent i = started(home, SearchActivity.class, null);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        AdapterView<?> guess = search.findViewById(R.id.gv_grid);
        await(() -> guess.getAdapter().getCount() > 0);
        // The guess grid holds as many entries as the store has games with hot set to 1.
        assertEquals(server.store.where("games", "hot", 1).size(), guess.getAdapter().getCount());
        click(guess, 1);
        started(search, GameDetailActivity.class, "2");

        // An empty query shows a toast and starts nothing. assertNull also shows that the game
        // detail start was already consumed.
        search.findViewById(R.id.v_search).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());

        ((EditText) search.findViewById(R.id.edt_text)).setText("王者");
        search.findViewById(R.id.v_search).performClick();
        i = started(search, SearchResultActivity.class, null);
        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, i).setup().get();
        // Page 0 holds matching games and page 1 holds matching gift bags. Each must show exactly
        // one row for "王者".
        await(() -> rows(page(result, 0)) == 1 && rows(page(result, 1)) == 1);
        assertEquals("王者战场", name(page(result, 0), 0));
        assertEquals("王者战场新手礼包", name(page(result, 1), 0));
        // The click position is offset by the header count so that it lands on the first data row.
        click(page(result, 0), page(result, 0).getHeaderViewsCount());
        started(result, GameDetailActivity.class, "1");
    }

    /** Sections whose answers can't be read (the stand-in fails them, nothing kept from before) leave the rest standing. */
    @Test
    public void failedSectionsLeaveTheHomeTabStanding() {
        // Appending a null row to each of these tables breaks that table's answer, while the other
        // sections still load normally.
        for (String table : List.of("gifts", "banners", "games")) {
            server.store.table(table).add(null);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // awaitRequests lets the requests finish, and settle then gives the failures time to reach
        // the views before the check.
        awaitRequests();
        settle();
        // The recommend section stays visible after the other sections fail.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tuijian_layout).getVisibility());
    }

    /** A term with a space reaches the server whole, from the home tab and from the search screen; the hot games show. */
    @Test
    public void searchTermWithASpaceFindsOnlyItsGame() {
        // Game 3 shares the "三国" prefix. A term cut at the space would match it as well, and the
        // check for a single row would then fail.
        server.store.find("games", "id", "2").put("name", "三国 回合");
        server.store.find("games", "id", "3").put("name", "三国志");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        AdapterView<?> guess = search.findViewById(R.id.gv_grid);
        await(() -> guess.getCount() > 0);
        // The home tab and the search screen use the same ids for the query box and the search
        // button.
        for (Activity a : List.of(home, search)) {
            ((EditText) a.findViewById(R.id.edt_text)).setText("三国 回合");
            a.findViewById(R.id.v_search).performClick();
            SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, started(a, SearchResultActivity.class, null)).setup().get();
            await(() -> rows(page(result, 0)) > 0);
            assertEquals(1, rows(page(result, 0)));
            assertEquals("三国 回合", name(page(result, 0), 0));
        }
    }

    @Test
    public void scannedUrlOpensAViewerAndOtherTextShowsInADialog() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // v_right is the scan entry on the home tab.
        home.findViewById(R.id.v_right).performClick();
        Intent i = started(home, CaptureActivity.class, null);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, i).setup().get();
        ScannerView scanner = capture.findViewById(R.id.scan_view);
        // decode is handed a bitmap directly, so no camera is involved.
        scanner.decode(qr("http://www.gamestore.example/game/1"));
        // A URL result starts an ACTION_VIEW intent whose data is the scanned text.
        i = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://www.gamestore.example/game/1", i.getDataString());

        // Text that is not a URL starts nothing and appears as the message of an alert dialog.
        scanner.decode(qr("兑换码 ABC-123"));
        assertNull(shadowOf(capture).getNextStartedActivity());
        assertEquals("兑换码 ABC-123", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // scan_btn finishes the capture screen.
        capture.findViewById(R.id.scan_btn).performClick();
        assertTrue(capture.isFinishing());
    }

    static Bitmap qr(String text) throws Exception {
        // The UTF-8 bytes are re-read as ISO-8859-1, one char per byte. The writer, which encodes
        // text as ISO-8859-1 by default, therefore puts the raw UTF-8 bytes into the symbol, and
        // the Chinese text survives.
        BitMatrix m = new QRCodeWriter().encode(new String(text.getBytes("UTF-8"), "ISO-8859-1"), BarcodeFormat.QR_CODE, 160, 160);
        Bitmap b = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        // Copies the 160 by 160 matrix to pixels, with a set module becoming black and a clear
        // module becoming white. The size must match the one passed to encode.
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 160; y++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return b;
    }

    /** Job 45: an article (url, WebBean) or an H5 page (webUrl); BBSActivity is a copy; TextView/TestActivity open. */
    @Test
    public void webScreensShowAnArticleOrAPage() {
        // getClassByHref builds the intent for link type 3 with id "2". Its extras are then reused
        // on each web screen.
        Intent href = DataController.getClassByHref(Robolectric.buildActivity(Activity.class).get(), 3, "2"); // a post's article link
        for (Class<? extends Activity> c : List.of(WebActivity.class, BBSActivity.class)) {
            // putExtras copies only the extras, so the component is c and not the one
            // getClassByHref chose.
            Activity web = Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtras(href)).setup().get();
            WebView view = web.findViewById(R.id.web);
            // The article body arrives through loadDataWithBaseURL, and its data must equal the
            // store row's content.
            await(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
            assertEquals(server.store.find("articles", "id", "2").get("content"), shadowOf(view).getLastLoadDataWithBaseURL().data);
            assertEquals("王者战场英雄搭配", text(web, R.id.v_title));

            // With webUrl, the screen loads that address directly and takes its title from the
            // "title" extra.
            web = Robolectric.buildActivity(c, new Intent().putExtra("webUrl", "http://www.minigame.example/jump/").putExtra("title", "跳一跳")).setup().get();
            assertEquals("http://www.minigame.example/jump/", shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
            assertEquals("跳一跳", text(web, R.id.v_title));
        }
        // an article that is not there leaves the page empty
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(href).putExtra("url", href.getStringExtra("url").replace("aid=2", "aid=99"))).setup().get();
        settle();
        // Nothing is loaded, and the title stays at its default text.
        assertNull(shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadDataWithBaseURL());
        assertEquals("文章详情", text(web, R.id.v_title));
        // These two screens are only started, to show that they open without throwing.
        Robolectric.buildActivity(TextViewActivity.class).setup();
        Robolectric.buildActivity(TestActivity.class).setup();
    }

    /** Job 4: a push deep link (is_jpush, type_jpush 1..7) opens the screen its type names, with its extras. */
    @Test
    public void pushDeepLinkOpensTheScreenOfItsType() {
        // Row k describes push type k + 1: the extra key, its value and the screen expected to
        // open.
        Object[][] types = {{"id", "1", GameDetailActivity.class}, {"url", "1", WebActivity.class}, {"id", "1", SubjectDetailActivity.class},
                {"id", "2", GiftBagDetailActivity.class}, {"id", "3", EventsDetailsActivity.class},
                {"webUrl", "http://www.minigame.example/jump/", WebActivity.class}, {"qid", "1", FindDetailActivity.class}};
        for (int k = 0; k < types.length; k++) {
            String key = (String) types[k][0], value = (String) types[k][1];
            // type_jpush is the row index plus one, so the rows run from type 1 to type 7.
            Intent push = new Intent().putExtra("is_jpush", true).putExtra("type_jpush", k + 1).putExtra(key, value);
            Intent i = started(Robolectric.buildActivity(MainActivity.class, push).setup().get(), (Class<?>) types[k][2], null);
            assertTrue(i.getStringExtra(key).endsWith(value)); // type 2: the article URL ending in its id
        }
        // type 2 carries only the article id: the article screen loads it from the API
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("is_jpush", true).putExtra("type_jpush", 2).putExtra("url", "1")).setup().get();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The title comes from the API answer for article 1.
        await(() -> "王者战场新手攻略".equals(text(web, R.id.v_title)));
        // no push flag, or an unknown type: only the tabs
        for (Intent plain : List.of(new Intent(), new Intent().putExtra("is_jpush", true).putExtra("type_jpush", 9))) {
            assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class, plain).setup().get()).getNextStartedActivity());
        }
    }

    /** Job 5: stored push messages, each opening its target; the detail screen reads one message from the API. */
    @Test
    public void myMessagesListStoredMessagesAndOpenTheirTargets() throws Exception {
        // With no message saved yet, the empty layout shows.
        MyMessageActivity empty = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.null_layout).getVisibility());

        String[][] rows = {{"1", "1", "新游上线"}, {"2", "2", "攻略更新"}, {"http://www.minigame.example/jump/", "6", "小游戏"}, {"1", "7", "圈子新帖"}};
        for (String[] r : rows) {
            // Each row becomes a JSON object of id, type, title and content, which is parsed into
            // a MessageModel and saved.
            DatabaseHelper.saveOrUpdate(New.parse("{\"id\":\"" + r[0] + "\",\"type\":\"" + r[1] + "\",\"title\":\"" + r[2] + "\",\"content\":\"c\"}", MessageModel.class));
        }
        MyMessageActivity messages = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
        ListView list = messages.findViewById(R.id.lv_list);
        assertEquals(View.GONE, messages.findViewById(R.id.null_layout).getVisibility());
        assertEquals(3, list.getCount()); // the id is the key: the "1" of type 7 replaced the "1" of type 1
        // Following the push mapping, types 2 and 6 open WebActivity and type 7 opens
        // FindDetailActivity. The list is expected in that order.
        Class<?>[] targets = {WebActivity.class, WebActivity.class, FindDetailActivity.class};
        for (int k = 0; k < 3; k++) {
            click(list, k);
            started(messages, targets[k], null);
        }

        // The detail request needs a logged-in user.
        login("demo", "123456");
        Map<String, Object> msg = server.store.find("messages", "id", "2");
        // The extras copy the store row, so only the content has to come from the API.
        MyMessageDetailActivity detail = Robolectric.buildActivity(MyMessageDetailActivity.class, new Intent().putExtra("id", "2")
                .putExtra("title", (String) msg.get("title")).putExtra("type", (String) msg.get("type")).putExtra("time", (String) msg.get("time"))).setup().get();
        await(() -> !text(detail, R.id.tv_content).isEmpty());
        assertEquals(msg.get("content"), text(detail, R.id.tv_content));
        // The title shown is the store row's title.
        assertEquals("礼包到账", text(detail, R.id.tv_title));
        // This message carries a code, so ll_num shows and tv_copy can put the code on the
        // clipboard.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_num).getVisibility());
        detail.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("WZZC-0000", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // another user's message is not shown
        login("player2", "654321");
        // As the second user, the same id 2 should return nothing that the screen shows.
        MyMessageDetailActivity other = Robolectric.buildActivity(MyMessageDetailActivity.class, new Intent().putExtra("id", "2").putExtra("type", "2")).setup().get();
        // The test waits for the latest dialog to close, which marks the end of the request.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The content stays empty and the code row stays hidden.
        assertEquals("", text(other, R.id.tv_content));
        assertEquals(View.GONE, other.findViewById(R.id.ll_num).getVisibility());
    }

}
