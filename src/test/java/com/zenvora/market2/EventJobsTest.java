/*
 * Drives the event screens end to end under Robolectric against the server inherited from
 * ServerTest: listing events, reading details, applying through a form with photos, voting,
 * commenting, winners and the user's own events. Each test seeds or edits rows in server.store,
 * starts a screen with start, polls with until for the asynchronous answers, and then checks
 * views, toasts, the next started intent and the rows the server recorded. The static helpers wrap
 * view lookup, clicks and intent inspection so each test reads as a sequence of user steps. Tests
 * that need a user call login first. Each screen is built on its own, so results between screens
 * are handed back by hand with receiveResult.
 */
package com.zenvora.market2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvora.market2.ui.CommentActivity;
import com.zenvora.market2.ui.CommentMoreActivity;
import com.zenvora.market2.ui.EventsActivity;
import com.zenvora.market2.ui.EventsApplyActivity;
import com.zenvora.market2.ui.EventsCommentFloorActivity;
import com.zenvora.market2.ui.EventsDetailActivity;
import com.zenvora.market2.ui.EventsDetailsActivity;
import com.zenvora.market2.ui.EventsEditActivity;
import com.zenvora.market2.ui.FindDetailActivity;
import com.zenvora.market2.ui.ImageViewActivity;
import com.zenvora.market2.ui.LoginActivity;
import com.zenvora.market2.ui.MyEventActivity;
import com.zenvora.market2.ui.MyEventsActivity;
import com.zenvora.market2.ui.PullListFragment;
import com.zenvora.market2.ui.WebActivity;
import com.zenvora.market2.ui.WinningActivity;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 17: browse events, read one, apply or vote, comment, winners, my events; the other version's event screens. */
public class EventJobsTest extends ServerTest {

    /** Like await, but lets the main looper's clock run on (delayed pull-to-refresh starts). */
    static void until(BooleanSupplier c) {
        // Each poll first moves the main looper's clock on by 100 ms, so work posted with a delay
        // can run before the condition is tested; without this a delayed refresh would stay queued
        // and the condition would never turn true.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return c.getAsBoolean();
        });
    }

    /** The text of a view in row i of a list (the row made by its adapter). */
    static String row(ListView list, int i, int id) {
        // A null convertView makes the adapter build a fresh row on every call, so the row need
        // not be laid out on screen. The index goes straight to the adapter, so when that adapter
        // also holds header rows the caller must add the header count to the index.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    /** Rows of a list without the pull list's header and footer. */
    static int count(ListView list) {
        // A missing adapter counts as zero rows, so until can poll before the first answer has set
        // one. For example, three data rows plus one header and one footer give 5 − 1 − 1 = 3.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static ListView list(Activity a) {
        // The pull-to-refresh wrapper holds the actual ListView that the adapter and the item
        // clicks work on.
        return ((PullToRefreshListView) a.findViewById(R.id.ptr_list)).getRefreshableView();
    }

    static ListView list(Fragment f) {
        // The cast throws if the fragment is not a PullListFragment, which fails the test at once
        // rather than returning a wrong list.
        return ((PullListFragment) f).getListView();
    }

    static List<Fragment> fragments(FragmentActivity a) {
        // Tests pick tabs by index, so they depend on the order in which the fragment manager
        // lists the fragments.
        return a.getSupportFragmentManager().getFragments();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent next(Activity a) {
        // Each call consumes one recorded start, and it returns null once none are left. Calls to
        // next and started must therefore follow the order in which the screen started activities.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The screen a started next, checked to be c. */
    static Intent started(Activity a, Class<?> c) {
        Intent i = next(a);
        // If nothing was started, i is null and getComponent throws, which fails the test.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** A PNG file as a gallery app would hand it back. */
    static File photo() throws Exception {
        File f = File.createTempFile("shot", ".png");
        // The file holds whatever bytes URL.openStream returns for that address. It is a real file
        // on disk, so Uri.fromFile can hand it to the screen as a gallery result.
        Files.write(f.toPath(), new URL("http://mobileapi.gamestore.example/img/shot.png").openStream().readAllBytes());
        return f;
    }

    /** Whether the stand-in was asked for a URL holding this text (scheme included). */
    static boolean sent(String part) {
        // The request list is read under its own lock so that a request recorded during the scan
        // cannot break the stream. The match is a plain substring test, so a fragment such as
        // op=campaign matches any URL that contains it.
        synchronized (server.requests) {
            return server.requests.stream().anyMatch(u -> u.contains(part));
        }
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        // setup takes the activity through create, start, postCreate, resume and visible, so views
        // and listeners exist before the helpers touch them.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** EventsDetailsActivity as the event lists start it, once its three answers are shown. */
    static EventsDetailsActivity details(String id) {
        EventsDetailsActivity d = start(EventsDetailsActivity.class, new Intent().putExtra("id", id).putExtra("actorder", id));
        // A hidden progress view alone is not enough, because the description text must also be
        // filled; both together mean the details answer has been bound.
        until(() -> d.findViewById(R.id.v_progress).getVisibility() == View.GONE && text(d, R.id.tv_text2).length() > 0);
        return d;
    }

    @Test
    public void browseEventsLoggedOutThenLoggedIn() throws Exception {
        // Logged out, the screen shows one plain list. Clicking position 1 must open event 2, with
        // the same id passed again as actorder.
        EventsActivity a = start(EventsActivity.class, new Intent());
        ListView list = list(a);
        until(() -> count(list) == 3);
        assertEquals("晒截图赢金币", row(list, 0, R.id.tv_text01));
        assertEquals("3人已参加", row(list, 0, R.id.tv_text03));
        list.performItemClick(null, 1, 1);
        Intent i = started(a, EventsDetailsActivity.class);
        assertEquals("2", i.getStringExtra("id"));
        assertEquals("2", i.getStringExtra("actorder"));
        // The right header button sends a logged-out user to the login screen.
        tap(a, R.id.v_right);
        started(a, LoginActivity.class);
        tap(a, R.id.iv_img); // the banner (pos 6) links to event 1
        i = started(a, EventsDetailsActivity.class);
        assertEquals("1", i.getStringExtra("id"));

        // logged in: 未参加 and 已参加 tabs; demo has joined event 1
        login("demo", "123456");
        // Removing the pos-6 banners makes the banner answer empty, so the logged-in screen must
        // build without a banner entry.
        server.store.table("banners").removeIf(b -> "6".equals(b.get("pos"))); // a banner answer with no entries
        // This sign-up puts event 1 into the second tab and leaves the other two of the three
        // events in the first, which is why the counts below are 2 and 1.
        server.store.add("signups", "actid", "1", "uid", "1");
        a = start(EventsActivity.class, new Intent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_menu).getVisibility());
        List<Fragment> tabs = fragments(a);
        until(() -> count(list(tabs.get(0))) == 2 && count(list(tabs.get(1))) == 1);
        assertEquals("最爱游戏投票", row(list(tabs.get(0)), 0, R.id.tv_text01));
        assertEquals("晒截图赢金币", row(list(tabs.get(1)), 0, R.id.tv_text01));
        // The joined tab's row 0 is event 1, so the details intent must carry id 1.
        list(tabs.get(1)).performItemClick(null, 0, 0);
        assertEquals("1", next(a).getStringExtra("id"));
        // Logged in, the same header button now opens the user's own events instead of the login
        // screen.
        tap(a, R.id.v_right);
        started(a, MyEventsActivity.class);
    }

    @Test
    public void readAnEventAndItsImages() {
        EventsDetailsActivity d = details("1");
        assertEquals("晒出你的最佳战绩截图", text(d, R.id.tv_text2));
        assertEquals("上传游戏截图报名", text(d, R.id.tv_text4));
        assertEquals("3人报名", text(d, R.id.tv_text02));
        assertEquals("已报名", text(d, R.id.cm_content));
        assertTrue(text(d, R.id.tv_text11).endsWith("人已参加"));
        // The example image is passed as a string array extra, and this test reads its first
        // entry.
        tap(d, R.id.iv_eximg);
        Intent i = started(d, ImageViewActivity.class);
        assertEquals("http://mobileapi.gamestore.example/img/e1x.png", i.getStringArrayExtra("images")[0]);
        start(ImageViewActivity.class, i);
        // Tapping the other-events block opens another details screen; its intent is consumed here
        // so that later starts are read in order.
        tap(d, R.id.other_events_layout);
        started(d, EventsDetailsActivity.class);
        // the vote event shows its options; their percentages stay hidden until the user has voted
        d = details("2");
        assertEquals("110人报名", text(d, R.id.tv_text02));
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_vote).getVisibility());
        ListView votes = d.findViewById(R.id.lv_vote);
        assertEquals("王者战场", row(votes, 0, R.id.tv_tpmc));
        // With no vote from this user, every option shows 0%.
        assertEquals("0%", row(votes, 0, R.id.tv_count));
    }

    @Test
    public void applyForAnEventWithAPhoto() throws Exception {
        ((List<Object>) server.store.find("events", "id", "1").get("fields")).add(1, Map.of("zdmc", "职业", "zdlx", 2, "svalue", "战士,法师"));
        EventsDetailsActivity d = details("1");
        tap(d, R.id.tv_apply_btn);
        started(d, LoginActivity.class);
        login("demo", "123456");
        // tapped before the event's answer is shown, the button waits for it
        tap(Robolectric.buildActivity(EventsDetailsActivity.class, new Intent().putExtra("id", "1")).create().get(), R.id.tv_apply_btn);
        d = details("1");
        tap(d, R.id.tv_apply_btn);
        EventsDetailsActivity fd = d;
        // The apply screen is started only after an asynchronous check. peek waits without
        // consuming, and started then takes the intent.
        until(() -> shadowOf(fd).peekNextStartedActivity() != null);
        Intent i = started(d, EventsApplyActivity.class);
        EventsApplyActivity apply = start(EventsApplyActivity.class, i);
        LinearLayout form = apply.findViewById(R.id.layout_common_apply_list);
        assertEquals(3, form.getChildCount());
        EditText name = form.getChildAt(0).findViewById(R.id.dialog_et);
        EditText job = form.getChildAt(1).findViewById(R.id.dialog_et);
        EditText zone = form.getChildAt(2).findViewById(R.id.dialog_et);
        assertEquals("一区", zone.getText().toString());
        // each drop-down fills its own field
        job.performClick();
        // Choice index 1 of "战士,法师" is "法师". The zone field must keep its value, which shows that
        // the pick went only to the field that was clicked.
        apply.onItemClick(1); // the second choice, as the drop-down reports it
        assertEquals("法师", job.getText().toString());
        assertEquals("一区", zone.getText().toString());
        // a missing required field is refused
        tap(apply, R.id.submit_btn);
        assertEquals("信息未填写完整，请检查后重试！", toast());
        assertTrue(server.store.where("signups", "actid", "1").isEmpty());
        name.setText("阿杰");
        // a photo from the gallery is uploaded at once; a second slot picked before its answer keeps both
        File one = photo(), two = photo();
        tap(apply, R.id.iv_upload_1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_local).performClick();
        Intent pick = next(apply);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(apply).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(one)));
        // The second slot is filled before the first upload has answered; both files must still
        // reach the server, which is why the next line waits for two rows.
        tap(apply, R.id.iv_upload_2);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_local).performClick();
        shadowOf(apply).receiveResult(next(apply), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(two)));
        until(() -> server.store.where("files", "uid", "1").size() == 2);
        awaitRequests();
        until(() -> "上传图片成功".equals(toast()));
        tap(apply, R.id.submit_btn);
        until(() -> "报名成功".equals(toast()));
        Map<String, Object> s = server.store.find("signups", "actid", "1", "uid", "1");
        // Content joins each field as label:value, separated by commas, in form order.
        assertEquals("游戏昵称:阿杰,职业:法师,区服:一区", s.get("content"));
        // The pattern accepts either image host with a numeric file name; two of them joined by a
        // comma show that both uploads were kept.
        String png = "http://i[35]\\.gamemarket\\.example/upload/\\d+\\.png";
        assertTrue(String.valueOf(s.get("urls")).matches(png + "," + png));
        assertTrue(apply.isFinishing());
        // joined now: the count grows and the button refuses a second sign-up
        d = details("1");
        // The new sign-up raises the count from 3 to 4, and the button now refuses a second
        // sign-up.
        assertEquals("4人报名", text(d, R.id.tv_text02));
        tap(d, R.id.tv_apply_btn);
        assertEquals("您已经参加过该活动了", toast());
    }

    @Test
    public void applyWithoutAPhoto() throws Exception {
        login("demo", "123456");
        EventsDetailsActivity d = details("1");
        tap(d, R.id.tv_apply_btn);
        until(() -> shadowOf(d).peekNextStartedActivity() != null);
        EventsApplyActivity apply = start(EventsApplyActivity.class, started(d, EventsApplyActivity.class));
        LinearLayout form = apply.findViewById(R.id.layout_common_apply_list);
        ((EditText) form.getChildAt(0).findViewById(R.id.dialog_et)).setText("阿杰");
        tap(apply, R.id.submit_btn);
        until(() -> "报名成功".equals(toast()));
        // With no photos, the urls column holds an empty string rather than being left out.
        assertEquals("", server.store.find("signups", "actid", "1", "uid", "1").get("urls"));
        // Submitting must send uid over https, and the plain http form of the same call must never
        // appear.
        assertTrue(sent("https://mobileapi.gamemarket.example/index.php?tp=andv4/actinfo&op=subact&uid=1")); // uid and key over https only
        assertFalse(sent("http://mobileapi.gamemarket.example/index.php?tp=andv4/actinfo&op=subact"));
    }

    @Test
    public void voteInAnEvent() throws Exception {
        login("demo", "123456");
        EventsDetailsActivity d = details("2");
        tap(d, R.id.tv_apply_btn);
        Intent i = started(d, EventsApplyActivity.class);
        EventsApplyActivity apply = start(EventsApplyActivity.class, i);
        tap(apply, R.id.submit_btn);
        assertEquals("您还没选择任何一项信息", toast());
        ListView options = apply.findViewById(R.id.lv_vote);
        // A real row view is passed so that the list's choice listener sees the second option as a
        // user tap would.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        tap(apply, R.id.submit_btn);
        until(() -> "投票成功".equals(toast()));
        // The stored count is a string and must read 5 after this vote.
        assertEquals("5", server.store.find("votes", "id", "2").get("count"));
        assertFalse(sent("http://mobileapi.gamemarket.example/index.php?tp=andv4/actinfo&op=vote"));
        // The apply screen reports the vote with result code 4100, which the details screen treats
        // as a cue to reload.
        assertEquals(4100, shadowOf(apply).getResultCode());
        // a vote screen opened again starts with nothing chosen
        tap(start(EventsApplyActivity.class, i), R.id.submit_btn);
        assertEquals("您还没选择任何一项信息", toast());
        // back on the details screen the result reloads it: the percentages now show
        shadowOf(d).receiveResult(i, 4100, null);
        ListView votes = d.findViewById(R.id.lv_vote);
        until(() -> row(votes, 1, R.id.tv_count).equals("45%"));
    }

    @Test
    public void eventLinkedToACircleOrEndedWithWinners() throws Exception {
        login("demo", "123456");
        Map<String, Object> e = server.store.find("events", "id", "1");
        // href 1 makes the button open a circle, with flag used as its qid; href 2 later makes
        // flag a web address.
        e.put("href", 1);
        e.put("flag", "1");
        EventsDetailsActivity d = details("1");
        tap(d, R.id.tv_apply_btn);
        Intent i = started(d, FindDetailActivity.class);
        assertEquals("1", i.getStringExtra("qid"));
        e.put("href", 2);
        e.put("flag", "http://h5.example/event");
        d = details("1");
        tap(d, R.id.tv_apply_btn);
        i = started(d, WebActivity.class);
        assertEquals("http://h5.example/event", i.getStringExtra("webUrl"));
        // the ended event refuses sign-ups and shows its winners
        d = details("3");
        tap(d, R.id.tv_apply_btn);
        assertEquals("活动已过期，看看其他活动吧！", toast());
        tap(d, R.id.linear_win);
        i = started(d, WinningActivity.class);
        WinningActivity w = start(WinningActivity.class, i);
        assertEquals("20人报名", text(w, R.id.tv_text02));
        ListView winners = w.findViewById(R.id.lv_list);
        until(() -> winners.getAdapter() != null);
        View row = winners.getAdapter().getView(0, null, winners);
        // Each winner row is a LinearLayout whose first child holds the prize and whose second
        // child starts with the player name.
        assertEquals("一等奖", ((TextView) ((LinearLayout) row).getChildAt(0)).getText().toString());
        assertTrue(((TextView) ((LinearLayout) row).getChildAt(1)).getText().toString().startsWith("玩家二"));
    }

    @Test
    public void commentOnAnEvent() throws Exception {
        EventsDetailsActivity d = details("1");
        // The comment button needs a login; once logged in, the same tap opens the comment screen.
        tap(d, R.id.v_right);
        started(d, LoginActivity.class);
        login("demo", "123456");
        tap(d, R.id.v_right);
        Intent i = started(d, CommentActivity.class);
        CommentActivity c = start(CommentActivity.class, i);
        // An empty comment is refused before any request is sent.
        tap(c, R.id.tv_submit);
        assertEquals("评论内容不能为空", toast());
        type(c, R.id.edt_input, "一起来玩");
        tap(c, R.id.tv_submit);
        until(c::isFinishing);
        assertEquals("发布成功!", toast());
        assertNotNull(server.store.find("comments", "actid", "1", "uid", "1", "content", "一起来玩"));
        // The comment screen's result code and intent are handed back by hand so the details
        // screen can show the new comment.
        shadowOf(d).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("一起来玩", text(d, R.id.cm_content));

        // all comments, newest first; write another from there
        tap(d, R.id.cm_more);
        i = started(d, CommentMoreActivity.class);
        CommentMoreActivity more = start(CommentMoreActivity.class, i);
        ListView list = list(more);
        // Both comments are listed with the newest first, so the one just written is in row 0.
        until(() -> count(list) == 2);
        assertEquals("一起来玩", row(list, 0, R.id.cm_content));
        assertEquals("已报名", row(list, 1, R.id.cm_content));
        tap(more, R.id.comment_btn);
        i = started(more, CommentActivity.class);
        assertEquals("活动评论", i.getStringExtra("title"));
        // logging in from the comment button asks for no sign-up
        assertFalse(sent("op=campaign"));
    }

    @Test
    public void myEvents() throws Exception {
        login("demo", "123456");
        // Signing up for event 2 gives the own-events list exactly one row.
        server.store.add("signups", "actid", "2", "uid", "1");
        MyEventsActivity a = start(MyEventsActivity.class, new Intent());
        until(() -> !fragments(a).isEmpty() && count(list(fragments(a).get(0))) == 1);
        ListView list = list(fragments(a).get(0));
        assertEquals("最爱游戏投票", row(list, 0, R.id.tv_name));
        list.performItemClick(null, 0, 0);
        assertEquals("2", next(a).getStringExtra("id"));
    }

    /** The other version's screens, which nothing starts: MyEventActivity → EventsDetailActivity → edit, floor, share. */
    @Test
    public void otherVersionEventScreens() throws Exception {
        // This flow runs MyEventActivity, then EventsDetailActivity, then the edit, floor and
        // share steps.
        login("demo", "123456");
        server.store.add("signups", "actid", "1", "uid", "1");
        MyEventActivity my = start(MyEventActivity.class, new Intent());
        // The list sits in the fragment tagged my_event rather than in a view of the activity.
        ListView mine = list(my.getSupportFragmentManager().findFragmentByTag("my_event"));
        until(() -> count(mine) == 1);
        assertEquals("晒截图赢金币", row(mine, 0, R.id.tv_text02));
        mine.performItemClick(null, 0, 0);
        Intent i = started(my, EventsDetailActivity.class);
        assertEquals("1", i.getStringExtra("id"));

        EventsDetailActivity d = start(EventsDetailActivity.class, i);
        until(() -> text(d, R.id.tv_sum).equals("共1楼"));
        ListView comments = ((PullToRefreshListView) d.findViewById(R.id.pt_list)).getRefreshableView();
        until(() -> count(comments) == 1);
        // The adapter's count includes a header ahead of the single comment, so that comment is at
        // adapter position 1.
        assertEquals("已报名", row(comments, 1, R.id.tv_content));

        // write a comment with two photos, the second picked before the first one's answer
        tap(d, R.id.tv_edt);
        Intent e = started(d, EventsEditActivity.class);
        // The edit screen is opened with photos allowed.
        assertTrue(e.getBooleanExtra("isimg", false));
        EventsEditActivity edit = start(EventsEditActivity.class, e);
        // Submitting with no text is refused with a toast.
        tap(edit, R.id.tv_submit);
        assertEquals("您还没有输入内容呢！随便说点吧。", toast());
        File first = photo(), second = photo();
        tap(edit, R.id.iv_upload_1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_local).performClick();
        shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(first)));
        tap(edit, R.id.iv_upload_2);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_local).performClick();
        shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(second)));
        until(() -> server.store.where("files", "uid", "1").size() == 2);
        awaitRequests();
        until(() -> "上传图片成功".equals(toast()));
        type(edit, R.id.et_content, "我的截图");
        tap(edit, R.id.tv_submit);
        // A taskdone row marks the comment task as completed, and the reward is checked below.
        until(() -> server.store.where("taskdone", "uid", "1").size() == 1);
        Map<String, Object> c = server.store.find("comments", "actid", "1", "content", "我的截图");
        String png = "http://i[35]\\.images\\.example/upload/\\d+\\.png";
        assertTrue(String.valueOf(c.get("img")).matches(png + "," + png));
        // uid and token go over https only
        for (String url : new String[] {"//assistant.example/app/activity/activity_comment/", "//assistant.example/app/task/check_task/",
            "//assistant.example/app/user/user_activity/"}) {
            overHttps(url);
        }
        // The comment task raises the user's score to 505.
        assertEquals(505, ((Number) server.store.find("users", "uid", "1").get("score")).intValue());
        // The edit screen finishes with result code 1. Feeding that back makes the details screen
        // reload to two comments, with the new one at position 1 after the header.
        assertEquals(1, shadowOf(edit).getResultCode());
        shadowOf(d).receiveResult(e, 1, null);
        until(() -> count(comments) == 2);
        assertEquals("我的截图", row(comments, 1, R.id.tv_content));
        assertEquals("共2楼", text(d, R.id.tv_sum));

        // jump to a floor: one that doesn't exist is refused, however long its number
        tap(d, R.id.ll_msg);
        // Only two floors exist, so floor 3 is refused with a toast.
        type(d, R.id.et_edt, "3");
        tap(d, R.id.tv_confirm);
        assertEquals("您是不是填错了？该楼层在火星呢！", toast());
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647). The screen must start
        // nothing, and assertNull checks that no floor screen was started.
        type(d, R.id.et_edt, "99999999999");
        tap(d, R.id.tv_confirm);
        assertNull(next(d));
        type(d, R.id.et_edt, "2");
        tap(d, R.id.tv_confirm);
        Intent f = started(d, EventsCommentFloorActivity.class);
        EventsCommentFloorActivity floor = start(EventsCommentFloorActivity.class, f);
        ListView one = list(floor);
        until(() -> count(one) == 1);
        assertEquals("我的截图", row(one, 0, R.id.tv_content));
        // The floor screen shows only comment 2 and names it in its title.
        assertEquals("指定楼层(第2楼)", text(floor, R.id.tv_count));
        // The floor screen rejects the same oversized number with the same toast.
        type(floor, R.id.et_edt, "99999999999");
        tap(floor, R.id.tv_confirm);
        assertEquals("您是不是填错了？该楼层在火星呢！", toast());

        // share: logged and rewarded (task 分享活动)
        tap(d, R.id.v_right);
        // Picking a target in the share dialog records one share and a second taskdone row.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_qq).performClick();
        until(() -> server.store.where("shares", "uid", "1").size() == 1 && server.store.where("taskdone", "uid", "1").size() == 2);
        // The share adds five points to the 505 reached after the comment task.
        assertEquals(510, ((Number) server.store.find("users", "uid", "1").get("score")).intValue());
        overHttps("//api.gamemarket.example/app/common/share_log/");
        overHttps("//api.gamemarket.example/app/task/check_task/");
    }
}
