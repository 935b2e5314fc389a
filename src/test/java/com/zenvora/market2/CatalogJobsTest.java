/*
 * Drives the catalog screens under Robolectric against the test server's store: category tiles and
 * each category's ordered lists, the older rank list, game sets, albums, the signed-in user's
 * collections, and the screens DataController picks for link codes. Each test builds an activity
 * with setup(), advances the main looper or waits on pending requests until rows appear, then
 * checks row contents and the intents the screen starts. The static helpers read a pager page's
 * list and its rows while skipping header and footer views, and DownloadJobsTest reuses page and
 * rows. The @Before method runs before every test, so any screen that binds DownloadService during
 * setup gets a connected binder.
 */
package com.zenvora.market2;

import static com.zenvora.market2.HomeJobsTest.click;
import static com.zenvora.market2.HomeJobsTest.settle;
import static com.zenvora.market2.HomeJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvora.market2.model.TagBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.ui.CollectsDetailActivity;
import com.zenvora.market2.ui.CompilationActivity;
import com.zenvora.market2.ui.GameCategoryRankActivity;
import com.zenvora.market2.ui.GameClassifyDetailActivity;
import com.zenvora.market2.ui.GameDetailActivity;
import com.zenvora.market2.ui.GameRankListActivity;
import com.zenvora.market2.ui.ListFragment;
import com.zenvora.market2.ui.LoginActivity;
import com.zenvora.market2.ui.MyCollectsActivity;
import com.zenvora.market2.ui.PullListFragment;
import com.zenvora.market2.service.DownloadService;
import com.zenvora.market2.ui.SubjectDetailActivity;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 14: categories and rankings, game sets, albums and collections, DataController's link codes. */
public class CatalogJobsTest extends ServerTest {

    /** Screens with download buttons bind DownloadService; Robolectric connects it only when told what to hand over. */
    @Before
    public void downloadService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService runs the service through creation; the binder from its onBind(null) is what
        // every later bindService for this component name receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
    }

    /** The list of a TabsActivity's page (FragmentPagerAdapter tags its fragments by pager id and position). */
    static ListView page(FragmentActivity a, int position) {
        // Until the adapter has created the page, findFragmentByTag gives null, both instanceof
        // checks fail, and the method returns null.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        if (f instanceof ListFragment) return ((ListFragment) f).getListView();
        // A PullListFragment whose view is not built yet also yields null here rather than
        // throwing, so callers can poll a page inside await before it exists.
        return f instanceof PullListFragment && f.getView() != null ? ((PullListFragment) f).getPullToRefreshList().getRefreshableView() : null;
    }

    /** Rows of a list without its header and footer views. */
    static int rows(ListView list) {
        // A null list gives -1, so an await comparing against a real count keeps waiting instead
        // of failing. Example: getCount 12 with one header and one footer gives 10 rows.
        return list == null ? -1 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Reads the "name" of a data row; row 0 is the first item after the header views, so callers
     * pass row indices, not adapter positions. Items must be Maps or the cast throws.
     */
    static Object name(ListView list, int row) {
        return ((Map<?, ?>) list.getItemAtPosition(list.getHeaderViewsCount() + row)).get("name");
    }

    static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task due by then, so
        // delayed posts run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Scrolls a pull list to its end, as a user does to load the next page. */
    static void scrollToEnd(PullToRefreshListView ptr) {
        ListView list = ptr.getRefreshableView();
        // Selecting the last position, then measuring and laying out with a very tall height, lets
        // the list's visible range reach its last row before the idle scroll state is reported to
        // the pull list.
        list.setSelection(list.getCount() - 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 100000);
        ptr.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Job 13: category tiles with their counts → a category's three orders, paged → a game. */
    @Test
    public void categoriesShowTheirGamesInThreeOrdersAndPage() {
        GameCategoryRankActivity rank = Robolectric.buildActivity(GameCategoryRankActivity.class).setup().get();
        // tv_count lives inside each tile; waiting until it holds a digit means the counts have
        // arrived before the exact text is compared.
        TextView zong = rank.findViewById(R.id.v_zong).findViewById(R.id.tv_count);
        await(() -> zong.getText().toString().matches(".*\\d.*"));
        assertEquals("共 4 款游戏", zong.getText().toString());
        assertEquals("共 1 款游戏", ((TextView) rank.findViewById(R.id.v_huihe).findViewById(R.id.tv_count)).getText().toString());
        // The banner image gets its click listener only after its data is in, so the test waits
        // for the listener instead of clicking an unbound view.
        await(() -> rank.findViewById(R.id.iv_img).hasOnClickListeners());
        rank.findViewById(R.id.iv_img).performClick(); // banner pos=2
        started(rank, GameDetailActivity.class, "2");

        // Twelve games of type 1, with mdown k, so the last added has the most downloads among
        // them and together with the type-1 game already in the store they fill more than one page
        // of ten.
        for (int k = 1; k <= 12; k++) {
            server.store.add("games", "name", "新游" + k, "type", "1", "score", 1.0, "mdown", String.valueOf(k), "integral", "10", "icon", "");
        }
        rank.findViewById(R.id.v_jishi).performClick();
        // The tile's intent carries the type as an int extra, read back here and passed on to
        // build the detail screen.
        Intent i = started(rank, GameClassifyDetailActivity.class, null);
        assertEquals(1, i.getIntExtra("type", -1));
        GameClassifyDetailActivity detail = Robolectric.buildActivity(GameClassifyDetailActivity.class, i).setup().get();
        assertEquals("即时类", ((TextView) detail.findViewById(R.id.v_title)).getText().toString());
        // idle(600) runs the delayed first loads; then all three order pages must show a full
        // first page of 10 rows.
        idle(600);
        await(() -> rows(page(detail, 0)) == 10 && rows(page(detail, 1)) == 10 && rows(page(detail, 2)) == 10);
        assertEquals("王者战场", name(page(detail, 0), 0)); // hot: best score first
        assertEquals("新游12", name(page(detail, 1), 1)); // most downloaded
        assertEquals("王者战场", name(page(detail, 2), 0)); // most gold
        ListView downloads = page(detail, 1);
        // page() returns only the inner ListView, so the fragment is looked up again by its pager
        // tag to reach the pull wrapper that loads the next page.
        scrollToEnd(((PullListFragment) detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1")).getPullToRefreshList());
        // The second page adds three rows: 13 in all, the 12 added plus one existing type-1 game,
        // and the game with mdown 1 ends last at row 12.
        await(() -> rows(downloads) == 13);
        assertEquals("新游1", name(downloads, 12));
        // The first data row is at the header count; its game opens with id 1.
        click(downloads, downloads.getHeaderViewsCount());
        started(detail, GameDetailActivity.class, "1");
    }

    /** GameRankListActivity, which nothing starts: the older list of one type, re-ordered by its radio buttons. */
    @Test
    public void olderRankListReordersByItsButtons() {
        // Built with type 0 and a title in the extras, as this screen reads them.
        GameRankListActivity list = Robolectric.buildActivity(GameRankListActivity.class,
                new Intent().putExtra("type", 0).putExtra("title", "总排行")).setup().get();
        ListView games = ((PullToRefreshListView) list.findViewById(R.id.ptr_list)).getRefreshableView();
        idle(600);
        await(() -> rows(games) == 4);
        assertEquals("消消乐园", name(games, 0));
        ((RadioButton) list.findViewById(R.id.ra_btn03)).setChecked(true);
        // The list view is read again after the re-order so the check runs against whatever list
        // the screen shows now.
        ListView byGold = ((PullToRefreshListView) list.findViewById(R.id.ptr_list)).getRefreshableView();
        idle(600);
        // The count alone is already 4 before the re-order, so the wait also requires the new
        // first row.
        await(() -> rows(byGold) == 4 && "王者战场".equals(name(byGold, 0)));
        assertEquals("消消乐园", name(byGold, 3));
        // Row 3, the last of four, opens game id 4.
        click(byGold, byGold.getHeaderViewsCount() + 3);
        started(list, GameDetailActivity.class, "4");

        // a pull with a new first game shows the new page alone; one with no games shows none
        server.store.add("games", "name", "新游", "type", "1", "score", 1.0, "mdown", "0", "integral", "999", "icon", "");
        PullToRefreshListView ptr = list.findViewById(R.id.ptr_list);
        // doPullRefreshing(true, 0) starts a pull at once; afterwards the list holds 5 rows, the
        // refreshed page replacing the old rows instead of being added to them.
        ptr.doPullRefreshing(true, 0);
        await(() -> "新游".equals(name(byGold, 0)));
        assertEquals(5, rows(byGold));
        // With the games table empty the next refresh gets no games, and the list must drop to
        // zero rows.
        server.store.table("games").clear();
        ptr.doPullRefreshing(true, 0);
        await(() -> rows(byGold) == 0);
    }

    /** Job 14: game sets below a banner → a set's games → a game. */
    @Test
    public void gameSetsOpenTheirGames() {
        CompilationActivity sets = Robolectric.buildActivity(CompilationActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) sets.findViewById(R.id.ptr_list)).getRefreshableView();
        idle(600);
        // Waits for both the single set row and the banner listener, so both answers have arrived
        // before either is used.
        await(() -> rows(list) == 1 && sets.findViewById(R.id.iv_img).hasOnClickListeners());
        assertEquals("热门对战专题", name(list, 0));
        ((PullToRefreshListView) sets.findViewById(R.id.ptr_list)).doPullRefreshing(true, 0);
        // A refresh whose first set is the one already shown ends in a toast instead of a reload.
        await(() -> "暂时没有新内容哦!".equals(ShadowToast.getTextOfLatestToast())); // the same first set again
        sets.findViewById(R.id.iv_img).performClick(); // banner pos=3
        started(sets, GameDetailActivity.class, "1");
        click(list, list.getHeaderViewsCount());
        // The intent captured from the row click is reused below, so the detail screen reads
        // exactly the extras the list sent.
        Intent i = started(sets, SubjectDetailActivity.class, "1");

        SubjectDetailActivity set = Robolectric.buildActivity(SubjectDetailActivity.class, i).setup().get();
        // The set's games fill page 0 of the detail screen's pager: three for set 1.
        await(() -> rows(page(set, 0)) == 3);
        assertEquals("热门对战专题", ((TextView) set.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("最火的对战游戏", ((TextView) set.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("三国回合", name(page(set, 0), 1));
        click(page(set, 0), page(set, 0).getHeaderViewsCount() + 1);
        started(set, GameDetailActivity.class, "2");

        // a set of 12 games shows ten; pulled, it adds the second page's two
        List<Object> games = (List<Object>) server.store.find("sets", "id", "1").get("games");
        // The store's games list for set 1 is changed in place, adding nine ids (4 to 12), so the
        // next screen for set 1 sees 12 games.
        for (int n = 4; n <= 12; n++) games.add(server.store.add("games", "name", "游戏" + n).get("id"));
        SubjectDetailActivity big = Robolectric.buildActivity(SubjectDetailActivity.class, i).setup().get();
        await(() -> rows(page(big, 0)) == 10);
        ((PullToRefreshListView) big.findViewById(R.id.ptr_list)).doPullRefreshing(true, 0);
        // The wait only needs more than 10; settle then lets pending answers finish, so the exact
        // count of 12 is checked after all of them have run.
        await(() -> rows(page(big, 0)) > 10);
        settle();
        assertEquals(12, rows(page(big, 0)));
        assertEquals("游戏12", name(page(big, 0), 11));

        // a set that is not there: the screen stays empty
        SubjectDetailActivity missing = Robolectric.buildActivity(SubjectDetailActivity.class, new Intent().putExtra("id", "9")).setup().get();
        // Set 9 is not in the store; once the progress view is gone the list must hold no rows.
        await(() -> missing.findViewById(R.id.v_progress).getVisibility() == View.GONE);
        assertEquals(0, rows(page(missing, 0)));
    }

    /** Game sets: a reused row shows only its own games; a banner answer with no entries leaves the screens standing. */
    @Test
    public void gameSetsShowWhatTheAnswersHold() {
        // A second set with a single game id lets a recycled row go from three games to one;
        // removing the banners of pos 2 and 3 gives both screens a banner answer with no entries.
        server.store.add("sets", "kind", "gameset", "name", "单机专题", "games", new ArrayList<>(List.of("4")), "icon", "");
        server.store.table("banners").removeIf(b -> "3".equals(b.get("pos")) || "2".equals(b.get("pos")));
        CompilationActivity sets = Robolectric.buildActivity(CompilationActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) sets.findViewById(R.id.ptr_list)).getRefreshableView();
        idle(600);
        await(() -> rows(list) == 2);
        // awaitRequests and then idle(0) run the answers' callbacks on the main looper, so the
        // missing listener is checked after the banner answer was handled, not before it arrived.
        awaitRequests();
        idle(0);
        assertFalse(sets.findViewById(R.id.iv_img).hasOnClickListeners());
        // A null convertView inflates a new row for the first set; passing that row back for the
        // second set reproduces the list's view recycling.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list); // three games
        row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, row, list); // one game, in the same view
        // With one game only the first slot shows; the other two are INVISIBLE, keeping their
        // space in the layout.
        assertEquals(View.VISIBLE, row.findViewById(R.id.v_01).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.v_02).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.v_03).getVisibility());

        // The category screen is checked the same way: with no pos 2 banner its banner image must
        // stay without a click listener.
        GameCategoryRankActivity rank = Robolectric.buildActivity(GameCategoryRankActivity.class).setup().get();
        await(() -> ((TextView) rank.findViewById(R.id.v_zong).findViewById(R.id.tv_count)).getText().toString().matches(".*\\d.*"));
        awaitRequests();
        idle(0);
        assertFalse(rank.findViewById(R.id.iv_img).hasOnClickListeners());
    }

    /** Job 15: an album, as the home grid opens it, shows its games (collecting: below, from my collections). */
    @Test
    public void albumShowsItsGamesAndIsCollectedAndUncollected() throws Exception {
        // The album id is a String extra; album 2 holds two games.
        CollectsDetailActivity album = Robolectric.buildActivity(CollectsDetailActivity.class, new Intent().putExtra("id", "2")).setup().get();
        await(() -> rows(page(album, 0)) == 2);
        assertEquals("必玩合集", ((TextView) album.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("消消乐园", name(page(album, 0), 1));
        click(page(album, 0), page(album, 0).getHeaderViewsCount() + 1);
        started(album, GameDetailActivity.class, "4");

        // A start with no id at all; settle then runs its requests out, and the test passes as
        // long as nothing throws.
        Robolectric.buildActivity(CollectsDetailActivity.class).setup(); // a start with no extras
        settle();
    }

    /** Job 16: my collections (games, albums), which nothing starts; each row opens its screen. Job 15's collecting. */
    @Test
    public void myCollectionsListGamesAndAlbumsThatAreUncollectedAndCollected() throws Exception {
        // Without a login the screen ends its loading and shows the empty layout.
        MyCollectsActivity none = Robolectric.buildActivity(MyCollectsActivity.class).setup().get();
        await(() -> none.findViewById(R.id.v_progress).getVisibility() == View.GONE);
        // null_layout sits outside the list, so it is found through the list's root view.
        assertEquals(View.VISIBLE, page(none, 0).getRootView().findViewById(R.id.null_layout).getVisibility());

        // Four collect rows: uid 1 holds game 1 (subtype 1) and album 2 (subtype 2); uid 2 holds
        // game 3 and album 2, so album 2 has two collectors and game 1 has one.
        server.store.add("collects", "uid", "1", "subtype", "1", "subid", "1", "pubdate", "2024-06-01");
        server.store.add("collects", "uid", "1", "subtype", "2", "subid", "2", "pubdate", "2024-06-02");
        server.store.add("collects", "uid", "2", "subtype", "1", "subid", "3", "pubdate", "2024-06-03");
        server.store.add("collects", "uid", "2", "subtype", "2", "subid", "2", "pubdate", "2024-06-04");
        // Logging in as demo makes uid 1 the current user, as the store lookups below for uid 1
        // show.
        login("demo", "123456");
        MyCollectsActivity mine = Robolectric.buildActivity(MyCollectsActivity.class).setup().get();
        // Page 0 lists collected games and page 1 collected albums, one row each for uid 1.
        await(() -> rows(page(mine, 0)) == 1 && rows(page(mine, 1)) == 1);
        // The TagInfo's count is the item's number of collectors across all users: 1 for game 1, 2
        // for album 2.
        assertEquals("1", ((TagBean.TagInfo) page(mine, 0).getItemAtPosition(page(mine, 0).getHeaderViewsCount())).getCount()); // its collectors
        assertEquals("2", ((TagBean.TagInfo) page(mine, 1).getItemAtPosition(page(mine, 1).getHeaderViewsCount())).getCount());
        click(page(mine, 0), page(mine, 0).getHeaderViewsCount());
        started(mine, GameDetailActivity.class, "1");
        click(page(mine, 1), page(mine, 1).getHeaderViewsCount());
        Intent i = started(mine, CollectsDetailActivity.class, "2");

        // job 15: the album, given as collected, is un-collected and collected again; the stand-in holds it and its push tag
        CollectsDetailActivity album = Robolectric.buildActivity(CollectsDetailActivity.class, i).setup().get();
        // The album comes from my collections, so it opens as collected and the first click on the
        // right title button removes it.
        album.getRight().performClick();
        // The next click is made only after the button is enabled again, so it is not lost.
        await(() -> "取消收藏成功!".equals(ShadowToast.getTextOfLatestToast()) && album.getRight().isEnabled());
        assertNull(server.store.find("collects", "uid", "1", "subtype", "2", "subid", "2"));
        awaitRequests(); // the push tag's removal too, before it is set again
        album.getRight().performClick();
        await(() -> "收藏成功!".equals(ShadowToast.getTextOfLatestToast()) && album.getRight().isEnabled());
        assertNotNull(server.store.find("collects", "uid", "1", "subtype", "2", "subid", "2"));
        // Collecting again also stores a push tag row for uid 1 with the album's name and type 2,
        // which arrives after the toast, hence the wait.
        await(() -> server.store.find("jpushtags", "uid", "1", "cname", "必玩合集", "ctype", "2") != null);
        // After logout the same button leads to the login screen.
        User.logout(RuntimeEnvironment.getApplication());
        album.getRight().performClick();
        started(album, LoginActivity.class, null);
    }

    /** The link codes of banners (linkto), circle posts (href) and events: each opens its screen with the extras it reads. */
    @Test
    public void linkCodesOpenTheirScreens() {
        // A plain activity serves as the context for the intents built below.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        List<Intent> intents = new ArrayList<>();
        // Each listed code maps to a screen class; 9 maps to none.
        for (String code : new String[]{"1", "2", "5", "6", "7", "8", "11"}) {
            Class<? extends Activity> c = DataController.getClassByLinkTo(code);
            // Every intent carries id, url and name extras, so whichever of them the target screen
            // reads is present.
            intents.add(new Intent(from, c).putExtra("id", "1").putExtra("url", code).putExtra("name", "banner")); // as the banners send it
        }
        assertNull(DataController.getClassByLinkTo("9"));
        for (int href = 1; href <= 8; href++) {
            // Hrefs 1 to 8 all map to an intent; 8 takes a web address and the rest take id 2,
            // while href 9 gives null.
            intents.add(DataController.getClassByHref(from, href, href == 8 ? "http://www.minigame.example/jump/" : "2"));
        }
        assertNull(DataController.getClassByHref(from, 9, "1"));
        // Event code 1 takes an id and code 2 a web address.
        intents.add(DataController.getClassByEvents(from, 1, "1"));
        intents.add(DataController.getClassByEvents(from, 2, "http://www.minigame.example/jump/"));
        for (Intent i : intents) {
            // Each intent is turned back into its class by classOf and built through setup, so
            // every target screen is created with the extras set above.
            Robolectric.buildActivity(classOf(i), i).setup();
        }
        settle(); // their answers arrive without failing
        // the album code carries the album's id
        CollectsDetailActivity album = Robolectric.buildActivity(CollectsDetailActivity.class, DataController.getClassByHref(from, 5, "2")).setup().get();
        await(() -> rows(page(album, 0)) == 2);
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent i) {
        try {
            // The intent's component class name is loaded; a name with no class is wrapped in a
            // RuntimeException so the test fails there.
            return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
