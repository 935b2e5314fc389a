/*
 * Robolectric tests drive the game detail screen and the screens it opens: strategy lists, the
 * comment form, replies, share dialogs and the image viewer. They run against a local server whose
 * `server.store` rows the tests both seed and check after each click. Every wait goes through
 * `waitFor`, which advances the main looper between polls so that posted and delayed view work can
 * run. `openGame` keeps the activity's controller in a static field, so a test can pause and
 * restart the screen it opened last. The `tab` and `commentList` helpers reach the fragments
 * inside the view pager, and `started` follows the intent a click produced.
 */
package com.zenvora.market2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvora.market2.ui.CommentActivity;
import com.zenvora.market2.ui.GameDetailActivity;
import com.zenvora.market2.ui.GiftBagDetailActivity;
import com.zenvora.market2.ui.ImageViewActivity;
import com.zenvora.market2.ui.LoginActivity;
import com.zenvora.market2.ui.ReplyCommentsActivity;
import com.zenvora.market2.ui.StrategyListActivity;
import com.zenvora.market2.ui.WebActivity;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: a game's detail page — info and fun vote, strategies, comments, replies, share, screenshots. */
public class GameDetailJobsTest extends ServerTest {

    /** Like await, but also lets delayed main-thread work (the lists' first refresh after 500 ms) run. */
    static void waitFor(BooleanSupplier condition) {
        // Each poll moves the main looper's clock on by 100 ms before it checks, so callbacks
        // delayed by several hundred milliseconds run after a few polls. How long polling goes on
        // before it gives up is decided by `await`.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * Searches the whole window decor view, so fragment views inside the activity are found too.
     * An id that is missing gives a NullPointerException, and a view that is not a TextView gives
     * a ClassCastException.
     */
    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Every `openGame` call overwrites this field. After a second game is opened, it controls the
     * second screen, not the first.
     */
    static ActivityController<GameDetailActivity> controller;

    /** Opens a game's detail page as the lists do (extra id), with the download service bound. */
    static GameDetailActivity openGame(String id) {
        // The download service binding is prepared before `setup()`, which runs create, start and
        // resume in one call.
        DownloadJobsTest.bindDownloadService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class).putExtra("id", id);
        controller = Robolectric.buildActivity(GameDetailActivity.class, intent).setup();
        return controller.get();
    }

    static GameDetailActivity openLoadedGame() {
        GameDetailActivity a = openGame("1");
        // Game "1" counts as loaded once its name field shows the expected name, which means the
        // detail answer has been applied to the views.
        waitFor(() -> "王者战场".equals(text(a, R.id.tv_name)));
        return a;
    }

    static View tab(GameDetailActivity a, int index) {
        // Returns the view of the fragment that the adapter's `getItem` gives for this index, and
        // `getView()` is null until that fragment has created its view. Index 2 is the comments
        // tab.
        return ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter()).getItem(index).getView();
    }

    static ListView commentList(GameDetailActivity a) {
        ListView list = ((PullToRefreshListView) tab(a, 2).findViewById(R.id.ptr_list)).getRefreshableView();
        // Blocks until the comments tab shows at least one data row, so callers can read row 0
        // right away.
        waitFor(() -> rows(list) > 0);
        return list;
    }

    static int rows(ListView list) {
        // Counts only data rows, by removing header and footer views from the adapter count. For
        // example, an adapter count of 5 with one header and one footer gives 3. It returns 0
        // before any adapter is set.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static View row(ListView list, int position) {
        // The position is the adapter's own position, with headers included. The view is built
        // fresh rather than taken from the screen, so its text shows what the adapter binds at
        // this moment, and clicks act through the listeners it attaches.
        return list.getAdapter().getView(position, null, list);
    }

    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes the intent off the activity's started queue, so a second call sees the next one.
        // If nothing was started, this throws a NullPointerException before the class check.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static View findText(View root, String text) {
        // Walks the tree depth first in child order and returns the first TextView whose text
        // matches exactly. It returns null if none matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A game page whose answers can't be read (the stand-in fails them, nothing kept from before) stays open and empty. */
    @Test
    public void failedAnswersLeaveTheGamePageOpen() {
        // A null row is added to both the games table and the comments table before the page
        // opens. The test then expects the name field to stay empty and the activity not to
        // finish.
        for (String table : List.of("games", "comments")) {
            server.store.table(table).add(null);
        }
        GameDetailActivity a = openGame("1");
        // Waits for the pending requests to finish before the assertions, so the empty name is
        // checked after the answers have been handled.
        awaitRequests();
        assertEquals("", text(a, R.id.tv_name));
        assertFalse(a.isFinishing());
    }

    @Test
    public void viewGameThenVoteFunAndNotFun() {
        GameDetailActivity a = openLoadedGame();
        // These expected texts come from game "1" in the server store. Size and version share one
        // field, separated by " | ".
        assertEquals("版本:1.2.0 | 35.2M", text(a, R.id.tv_size));
        assertEquals("12000人下载", text(a, R.id.tv_count));
        assertEquals("+100金币", text(a, R.id.tv_score));
        assertEquals(3, ((ViewPager) a.findViewById(R.id.guide_activity_vp)).getAdapter().getCount());
        assertEquals("即时对战手游", text(a, R.id.tv_resume));
        TextView fun = a.findViewById(R.id.tv_fun);
        TextView notFun = a.findViewById(R.id.tv_not_fun);
        // The vote counts arrive after the name does, so the test waits for them. The label and
        // the count are separated by two spaces.
        waitFor(() -> "好玩  30".equals(fun.getText().toString()));
        assertEquals("不好玩  2", notFun.getText().toString());

        // The first click raises the fun count from 30 to 31 and disables that button. The not-fun
        // click still goes through afterwards and raises its count from 2 to 3, and the store
        // shows both counts.
        fun.performClick();
        waitFor(() -> "好玩  31".equals(fun.getText().toString()));
        assertFalse(fun.isEnabled());
        notFun.performClick();
        waitFor(() -> "不好玩  3".equals(notFun.getText().toString()));
        Map<String, Object> game = server.store.find("games", "id", "1");
        assertEquals(31, game.get("good"));
        assertEquals(3, game.get("bad"));

        // the tabs follow the radio buttons
        a.findViewById(R.id.menu03).performClick();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_indicator03).getVisibility());
    }

    @Test
    public void readStrategiesAndNews() {
        GameDetailActivity a = openLoadedGame();
        assertEquals("王者战场新手攻略", text(a, R.id.tv_strategy_01));
        assertEquals("王者战场英雄搭配", text(a, R.id.tv_strategy_02));
        assertEquals("王者战场版本更新公告", text(a, R.id.tv_news01));
        // Game "1" has only one news item, so the second news line is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tv_news02).getVisibility());
        a.findViewById(R.id.tv_strategy_01).performClick();
        WebActivity web = started(a, WebActivity.class);
        // The web screen's title is checked once it has been set to the article's name.
        waitFor(() -> "王者战场新手攻略".equals(text(web, R.id.v_title)));

        a.findViewById(R.id.tv_more_strategy).performClick();
        StrategyListActivity list = started(a, StrategyListActivity.class);
        // The strategy list screen is searched for its first ListView, because the test does not
        // look it up by id.
        ListView lv = find(list.getWindow().getDecorView());
        waitFor(() -> rows(lv) == 2);
        // `performItemClick` positions include header views. The second strategy is therefore at
        // `first + 1`, and its URL ends with the second article's id.
        int first = lv.getHeaderViewsCount();
        assertEquals("王者战场英雄搭配", text(lv.getAdapter().getView(first + 1, null, lv), R.id.tv_name));
        lv.performItemClick(null, first + 1, 0);
        Intent article = shadowOf(list).getNextStartedActivity();
        assertTrue(article.getStringExtra("url").endsWith("article&op=glDetail&aid=2"));
    }

    /**
     * Depth-first search that returns the first ListView it meets, the root included, or null if
     * there is none.
     */
    static ListView find(View root) {
        if (root instanceof ListView) return (ListView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = find(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void commentOnGameAndLikeComments() throws Exception {
        GameDetailActivity a = openLoadedGame();
        ListView list = commentList(a);
        View first = row(list, 0);
        assertEquals("很好玩", text(first, R.id.tv_content));
        assertEquals("2", text(first, R.id.tv_like));
        // The like button turns off at once, before the answer arrives. A freshly built row then
        // shows the count going from 2 to 3, matching the store.
        first.findViewById(R.id.v_like).performClick();
        assertFalse(first.findViewById(R.id.v_like).isEnabled());
        waitFor(() -> "3".equals(text(row(list, 0), R.id.tv_like)));
        assertEquals(3, server.store.find("comments", "id", "1").get("good"));

        // writing needs a login; the page is behind the login screen meanwhile
        tab(a, 2).findViewById(R.id.v_submit).performClick();
        // Writing a comment while logged out starts the login screen instead of the form.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The screen is paused and stopped while the login happens, then restarted and resumed.
        // This is the lifecycle the page goes through when it comes back from the login screen,
        // and it makes the next submit open the form.
        controller.pause().stop();
        login("demo", "123456");
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume();
        tab(a, 2).findViewById(R.id.v_submit).performClick();
        Intent write = shadowOf(a).getNextStartedActivity();
        assertEquals("王者战场", write.getStringExtra("title"));
        // an answer that is no JSON leaves the form open to send again
        CommentActivity failing = Robolectric.buildActivity(CommentActivity.class, new Intent(write).putExtra("url", "http://www.market.example/comment.html?id=1")).setup().get();
        ((EditText) failing.findViewById(R.id.edt_input)).setText("好玩");
        failing.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> failing.findViewById(R.id.tv_submit).isEnabled());
        assertFalse(failing.isFinishing());
        CommentActivity c = Robolectric.buildActivity(CommentActivity.class, write).setup().get();
        c.findViewById(R.id.tv_submit).performClick();
        // Submitting with no text shows the empty-content toast and sends nothing.
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.edt_input)).setText("画面 很棒");
        c.findViewById(R.id.tv_submit).performClick();
        waitFor(c::isFinishing);
        assertTrue(ShadowToast.showedToast("发布成功!"));
        // The text was typed with a space, but the stored row is found by the content without it.
        // The row carries the game id "1" and the logged-in user's uid, which is read through
        // `String.valueOf` so that a number and a string compare the same.
        Map<String, Object> added = server.store.find("comments", "content", "画面很棒");
        assertEquals("1", added.get("gameid"));
        assertEquals("1", String.valueOf(added.get("uid")));

        // a pull down shows it first
        ((PullToRefreshListView) tab(a, 2).findViewById(R.id.ptr_list)).doPullRefreshing(true, 0);
        waitFor(() -> "画面很棒".equals(text(row(list, 0), R.id.tv_content)));
        assertEquals("很好玩", text(row(list, 1), R.id.tv_content));
    }

    @Test
    public void replyToCommentAndBringLikeBack() throws Exception {
        GameDetailActivity a = openLoadedGame();
        ListView list = commentList(a);
        // The reply intent carries the comment's id and its list position, which is 0 here.
        row(list, 0).findViewById(R.id.v_reply).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("1", open.getStringExtra("id"));
        assertEquals(0, open.getIntExtra("position", -1));
        ReplyCommentsActivity r = Robolectric.buildActivity(ReplyCommentsActivity.class, open).setup().get();
        assertEquals("王者战场", text(r, R.id.v_title));
        ListView replies = ((PullToRefreshListView) r.findViewById(R.id.ptr_list)).getRefreshableView();
        // The reply screen's first row is the comment itself, so one row means no replies yet.
        // After a reply is sent there are two rows, with the reply at row 1.
        waitFor(() -> rows(replies) == 1);
        assertEquals("很好玩", text(row(replies, 0), R.id.tv_content));

        r.findViewById(R.id.tv_submit).performClick();
        // Sending a reply while logged out also starts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        login("demo", "123456");
        r.findViewById(R.id.tv_submit).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) r.findViewById(R.id.edt_comment)).setText("同意");
        r.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> rows(replies) == 2);
        assertTrue(ShadowToast.showedToast("回复成功！"));
        assertEquals("同意", text(row(replies, 1), R.id.tv_content));
        // The stored reply points to its comment through `pid`.
        assertEquals("1", server.store.find("replies", "content", "同意").get("pid"));

        // Liking the comment on the reply screen updates the same `comments` row, raising its
        // count from 2 to 3.
        row(replies, 0).findViewById(R.id.v_like).performClick();
        waitFor(() -> "3".equals(text(row(replies, 0), R.id.tv_like)));
        assertEquals(3, server.store.find("comments", "id", "1").get("good"));
        // Going back sets RESULT_OK with a result intent. Passing that intent to the detail
        // activity updates row 0's like count to 3 without a reload.
        r.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(r).getResultIntent());
        assertEquals("3", text(row(list, 0), R.id.tv_like));
    }

    @Test
    public void eachGameScreenRepliesToItsOwnComments() {
        // A comment for game "2" is seeded so that the second screen's list has its own first row.
        server.store.add("comments", "gameid", "2", "uid", "2", "username", "player", "content", "回合不错", "commentTime", "2024-06-01", "good", 0, "type", "0");
        GameDetailActivity a = openLoadedGame();
        ListView list = commentList(a);
        // Opening game "2" replaces the static controller. The reply clicked afterwards on game
        // 1's list must still carry comment id "1".
        ListView other = commentList(openGame("2"));
        assertEquals("回合不错", text(row(other, 0), R.id.tv_content));
        row(list, 0).findViewById(R.id.v_reply).performClick();
        assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void shareGameAndGiftThroughOnekeyShare() {
        // Share success is only visible in standard output, so the output is captured into a
        // buffer. The `finally` block always restores the original stream.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            GameDetailActivity a = openLoadedGame();
            a.findViewById(R.id.v_right).performClick();
            AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
            // The share picker offers five targets, and item 0 is chosen.
            assertEquals(5, pick.getListView().getAdapter().getCount());
            shadowOf(pick).clickOnItem(0);
            waitFor(() -> printed.toString().contains("分享成功"));

            // Clearing the buffer makes the second wait see only the gift page's share message,
            // not the game page's earlier one.
            printed.reset();
            Intent gift = new Intent(RuntimeEnvironment.getApplication(), GiftBagDetailActivity.class).putExtra("id", "1").putExtra("giftname", "新手礼包");
            GiftBagDetailActivity g = Robolectric.buildActivity(GiftBagDetailActivity.class, gift).setup().get();
            g.findViewById(R.id.v_right).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            waitFor(() -> printed.toString().contains("分享成功"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void shareAndDownloadWaitForTheDetail() {
        // There is no game with id "99", so the loading indicator goes away without any detail
        // being shown.
        GameDetailActivity a = openGame("99");
        waitFor(() -> a.findViewById(R.id.v_progress).getVisibility() == View.GONE);
        a.findViewById(R.id.view_head).performClick(); // no images to show in place of the detail
        assertEquals(View.VISIBLE, a.findViewById(R.id.scroll_view).getVisibility());
        a.findViewById(R.id.v_right).performClick();
        // Sharing without a detail shows the load-failure toast and opens no picker dialog.
        assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Toasts and started services are cleared first, so the assertions below see only what the
        // download click does.
        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        a.findViewById(R.id.iv_down).performClick();
        assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void screenshotsOpenAtTheIndexTheCallerPasses() {
        // Opening at position 1 selects pager item 1, and the counter is 1-based, so it reads
        // "2/3".
        String[] images = {"http://mobileapi.gamestore.example/img/g1s1.png", "http://mobileapi.gamestore.example/img/g1s2.png",
                "http://mobileapi.gamestore.example/img/g1s3.png"};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class).putExtra("images", images).putExtra("position", 1);
        ImageViewActivity v = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) v.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("2/3", text(v, R.id.pager_text));

        // With a single image and no position, the pager is hidden and a plain image view shows
        // instead.
        intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class).putExtra("images", new String[]{images[0]});
        v = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        assertEquals(View.GONE, v.findViewById(R.id.pager).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.iv_img).getVisibility());
    }
}
