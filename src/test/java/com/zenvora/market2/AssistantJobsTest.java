/*
 * Drives the assistant-tab screens under Robolectric against the in-process server inherited from
 * ServerTest, whose store each test reads and edits directly. Each test logs in, or deliberately
 * doesn't, starts a screen, clicks its views and then checks both the widgets and the store rows
 * the server wrote. Screen hand-offs are observed through the intents an activity queues. Because
 * network answers arrive asynchronously, checks go through await, awaitLater or awaitDialog, which
 * poll until a condition holds. The small static helpers are shared by the tests, and some of them
 * by other test classes.
 */
package com.zenvora.market2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenvora.market2.ui.AboutActivity;
import com.zenvora.market2.ui.CheckInActivity;
import com.zenvora.market2.ui.FeedbackActivity;
import com.zenvora.market2.ui.HelpActivity;
import com.zenvora.market2.ui.LoginActivity;
import com.zenvora.market2.ui.LuckyDraw;
import com.zenvora.market2.ui.MyAccountActivity;
import com.zenvora.market2.ui.MyAssistantActivity;
import com.zenvora.market2.ui.MyTaskActivity;
import com.zenvora.market2.ui.SettingsActivity;
import com.zenvora.market2.util.SettingsHelper;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the "my assistant" tab: profile and avatar, check-in, lottery, settings, help and feedback, tasks and gold history. */
public class AssistantJobsTest extends ServerTest {

    /**
     * Runs the activity through setup() (create, start and resume) with an explicit intent, and
     * returns the live instance.
     */
    static <T extends Activity> T start(Class<T> c) {
        return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    /** Starts the screen the given one has just asked for, with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> c) {
        // getNextStartedActivity removes the intent from the queue, so a second call sees the
        // following start. The class is asserted before building, so a wrong navigation fails here
        // instead of building the wrong screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /**
     * Also consumes the queued intent; if the screen started nothing, this throws a
     * NullPointerException instead of returning null.
     */
    static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int gold(String name) {
        // The cast goes through Number so the score counts whether the store holds it as an
        // Integer or a Long.
        return ((Number) server.store.find("users", "username", name).get("score")).intValue();
    }

    static String toast() {
        // Returns null when no toast has been shown since the last reset; otherwise returns the
        // text of the latest toast.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** As await, letting the clock run on for screens that start their first load after a delay. */
    static void awaitLater(BooleanSupplier condition) {
        // Each poll first moves the main looper's clock on by 100 ms, so callbacks posted with a
        // delay get to run before the condition is checked again.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static Dialog awaitDialog(Dialog before) {
        // Waits for a showing dialog that is a different object from before; passing null accepts
        // the first dialog shown. The null check short-circuits, so a missing dialog never reaches
        // isShowing.
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void profileShowsGoldAndANewAvatarIsUploaded() throws Exception {
        login("demo", "123456");
        MyAssistantActivity a = start(MyAssistantActivity.class);
        await(() -> text(a, R.id.tv_gold).equals("金币:500"));
        assertEquals("demo", text(a, R.id.tv_name));
        assertEquals("vip2", text(a, R.id.tv_level));

        a.findViewById(R.id.rl_avatar).performClick();
        // The avatar click opens a chooser dialog, and tv_local in it picks from local content,
        // which queues an ACTION_GET_CONTENT intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_local).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 60x60 PNG in the cache directory, so the picked URI and the later decodeFile both
        // resolve to a decodable image.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(photo), crop.getData());
        // The crop result hands the bitmap back in the "data" extra, and the screen uploads it
        // from there.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", BitmapFactory.decodeFile(photo.getPath())));
        await(() -> "上传头像成功!".equals(toast()));
        Map<String, Object> file = server.store.find("files", "uid", "1");
        // The upload must both create a files row for the user and point the user's headpic at
        // that file's path.
        assertTrue(server.store.find("users", "uid", "1").get("headpic").toString().endsWith(file.get("path").toString()));

        // These two entries are only checked by the class they start; neither screen is built.
        a.findViewById(R.id.v_lucky_roller).performClick();
        assertEquals(LuckyDraw.class.getName(), started(a));
        a.findViewById(R.id.v_right).performClick();
        assertEquals(SettingsActivity.class.getName(), started(a));
    }

    @Test
    public void loggedOutTheScreensAskForALogin() {
        MyAssistantActivity a = start(MyAssistantActivity.class);
        // No login call here, so the not-logged-in layout shows and each guarded action redirects
        // to the login screen.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_not_login).getVisibility());
        a.findViewById(R.id.rl_avatar).performClick();
        assertEquals(LoginActivity.class.getName(), started(a));
        a.findViewById(R.id.v_lucky_roller).performClick();
        assertEquals("登录后才能抽奖哦", toast());
        assertEquals(LoginActivity.class.getName(), started(a));

        CheckInActivity c = start(CheckInActivity.class);
        c.findViewById(R.id.linear_checkin).performClick();
        assertEquals("登录后才能签到哦！", toast());
        assertEquals(LoginActivity.class.getName(), started(c));

        HelpActivity h = start(HelpActivity.class);
        h.findViewById(R.id.v_feedback).performClick();
        assertEquals(LoginActivity.class.getName(), started(h));
    }

    /** The background of today's cell in the check-in calendar. */
    static int todayColor(CheckInActivity a) {
        // The flipper's first child is taken as the grid of the current month.
        GridView grid = (GridView) ((ViewFlipper) a.findViewById(R.id.flipper)).getChildAt(0);
        LocalDate today = LocalDate.now();
        // getDayOfWeek runs from Monday=1 to Sunday=7, and % 7 turns Sunday into 0, so the grid
        // starts its weeks on Sunday. For a month that starts on a Wednesday, day 10 sits at 3 +
        // 10 - 1 = 12.
        int pos = today.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + today.getDayOfMonth() - 1;
        // Assumes the cell background is a ColorDrawable; colour 0 (transparent) means the day is
        // not checked.
        return ((ColorDrawable) grid.getAdapter().getView(pos, null, grid).getBackground()).getColor();
    }

    @Test
    public void dailyCheckInMarksTheDayAndAddsGoldOnce() throws Exception {
        login("demo", "123456");
        CheckInActivity a = start(CheckInActivity.class);
        // This screen keeps the state it loaded before the check-in, so its click is not stopped
        // locally and reaches the server.
        CheckInActivity other = start(CheckInActivity.class); // opened before the check-in
        await(() -> text(a, R.id.tv_text03).startsWith("本月再连续签到7天"));
        assertEquals("我的金币：500", text(a, R.id.tv_text04));
        assertEquals(0, todayColor(a));

        a.findViewById(R.id.linear_checkin).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "签到成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals("已签到", text(a, R.id.v_checkin));
        assertEquals("我的金币：510", text(a, R.id.tv_text04));
        // Today's cell turns opaque 0xFFFF8800 once checked, where it was transparent before.
        assertEquals(0xFFFF8800, todayColor(a));
        assertEquals(1, server.store.where("checkins", "uid", "1", "checktime", LocalDate.now().toString()).size());
        // The check-in adds 10 gold, taking 500 to 510, and writes an accounts row naming the
        // task.
        assertEquals(510, gold("demo"));
        assertEquals("签到", server.store.find("accounts", "uid", "1").get("task"));

        // a second check-in the same day: refused by the screen, and by the server for a screen opened before
        a.findViewById(R.id.linear_checkin).performClick();
        // The screen that already knows about today's check-in refuses with a toast and sends
        // nothing.
        assertEquals("今天已经签到哦！", toast());
        other.findViewById(R.id.linear_checkin).performClick();
        // The stale screen's request reaches the server, which refuses it; the screen then shows
        // its generic error toast.
        await(() -> "出现未知错误".equals(toast()));
        // A freshly opened screen reads the checked-in state from the server.
        CheckInActivity again = start(CheckInActivity.class);
        await(() -> text(again, R.id.v_checkin).equals("已签到"));
        // Still one checkins row in total, and gold is unchanged, so the refused request added
        // nothing.
        assertEquals(1, server.store.where("checkins", "uid", "1").size());
        assertEquals(510, gold("demo"));
    }

    /** Lets the stand-in draw only the prize in the wheel's cell (1..8, clockwise). */
    static void onlyPrize(int cell) {
        for (Map<String, Object> p : server.store.table("lotprizes")) {
            // Prize ids are compared as strings: cell 1 matches id "10" and cell 8 matches id
            // "17". That prize gets rate 1 and every other prize gets rate 0.
            p.put("rate", p.get("id").equals(String.valueOf(9 + cell)) ? 1 : 0);
        }
    }

    @Test
    public void lotteryDrawsFreeThenForGoldAndAsksAPhoneForAPrize() throws Exception {
        login("demo", "123456");
        LuckyDraw a = start(LuckyDraw.class);
        await(() -> text(a, R.id.act_luckytrain_txt01).equals("5金币"));
        assertEquals("游戏周边", text(a, R.id.act_luckytrain_txt04));
        ImageView count = (ImageView) a.findViewById(R.id.act_luckytrain_count);
        // The count image built from R.drawable.one shows the one free draw left.
        await(() -> count.getBackground() != null && shadowOf(count.getBackground()).getCreatedFromResId() == R.drawable.one);

        onlyPrize(1);
        a.findViewById(R.id.act_luckytrain_img05).performClick();
        // Any showing dialog is accepted, since no dialog has been seen yet on this screen.
        Dialog won = awaitDialog(null);
        assertTrue(((TextView) won.findViewById(android.R.id.message)).getText().toString().contains("5金币"));
        won.dismiss();
        await(() -> shadowOf(count.getBackground()).getCreatedFromResId() == R.drawable.zero);
        // The cell-1 prize is 5 gold, so 500 + 5 = 505.
        assertEquals(505, gold("demo"));
        assertEquals("抽中5金币", server.store.find("lotdraws", "uid", "1").get("action"));

        // today's free draw is used: the next one costs 50 gold, and a prize asks for a phone number
        onlyPrize(8);
        a.findViewById(R.id.act_luckytrain_img05).performClick();
        // With no free draw left, the click only opens a confirmation dialog; tv_text02 in it
        // confirms the paid draw.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("您今天的免费抽奖机会已经用完了，继续抽奖每次将消耗50金币哦！", ((TextView) ask.findViewById(R.id.tv_content)).getText().toString());
        ask.findViewById(R.id.tv_text02).performClick();
        Dialog prize = awaitDialog(ask);
        assertTrue(((TextView) prize.findViewById(R.id.txt_giftname)).getText().toString().contains("游戏周边"));
        // 505 - 50 = 455: the paid draw costs 50 gold, and the cell-8 prize adds no gold.
        assertEquals(455, gold("demo"));
        ((TextView) prize.findViewById(R.id.et_phone)).setText("12345");
        prize.findViewById(R.id.linear).performClick();
        // A number that fails the screen's format check is refused with a toast before anything is
        // sent.
        assertEquals("请输入正确手机号码", toast());
        ((TextView) prize.findViewById(R.id.et_phone)).setText("13912345678");
        prize.findViewById(R.id.linear).performClick();
        await(() -> "兑换成功".equals(toast()));
        List<Map<String, Object>> draws = server.store.where("lotdraws", "uid", "1");
        assertEquals(2, draws.size());
        // The second draw row, at index 1, is the one that receives the phone number.
        assertEquals("13912345678", draws.get(1).get("telphone"));
        overHttps("op=setprize");
        overHttps("op=insTel");

        // a draw the stand-in fails turns no wheel to an earlier answer's prize
        server.store.table("lotprizes").add(null);
        a.findViewById(R.id.act_luckytrain_img05).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_text02).performClick();
        // Waits until the third setprize request has been counted by GiftJobsTest.sent.
        await(() -> GiftJobsTest.sent("", "op=setprize") == 3);
        awaitRequests();
        // Once the requests are finished, idling the main looper runs the screen's answer
        // callbacks before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // A null timer field shows that the failed answer started no wheel animation.
        assertNull(ReflectionHelpers.getField(a, "timer"));
        a.onLeftClick(null); // leaving the screen stops its winners ticker, after one last tick (every 5 s)
        // Waits 5.5 s of real time, just past one 5 s ticker period, so the last tick runs inside
        // this test.
        long lastTick = System.currentTimeMillis() + 5500;
        await(() -> System.currentTimeMillis() > lastTick);
    }

    /** Winners tickers running in this JVM (lottery screens other test classes leave open keep theirs). */
    static long tickers() {
        // Counts live threads whose stack has a frame in LuckyDraw$WinnersTicker, that is, threads
        // currently running that class's code.
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("LuckyDraw$WinnersTicker"))).count();
    }

    @Test
    public void closingTheLotteryStopsItsWinnersTicker() throws Exception {
        login("demo", "123456");
        // A baseline count, because screens left open by other tests keep their tickers running.
        long others = tickers();
        org.robolectric.android.controller.ActivityController<LuckyDraw> c =
                Robolectric.buildActivity(LuckyDraw.class, new Intent(RuntimeEnvironment.getApplication(), LuckyDraw.class)).setup();
        await(() -> tickers() > others);
        c.pause().stop().destroy(); // closed by the system, not by the back paths
        await(() -> tickers() == others); // within its last 5 s tick
    }

    @Test
    public void settingsAreKeptAndTheCacheIsCleared() throws Exception {
        login("demo", "123456");
        MyAssistantActivity assistant = start(MyAssistantActivity.class);
        String avatar = server.store.find("users", "uid", "1").get("hpic").toString();
        // The avatar must be in the disk cache first, so the later check shows that clearing the
        // cache removed it.
        await(() -> App.getInstance().getBitmapUtils().getBitmapFileFromDiskCache(avatar) != null);
        assistant.findViewById(R.id.v_right).performClick();
        SettingsActivity s = next(assistant, SettingsActivity.class);

        CheckedTextView wifi = (CheckedTextView) s.findViewById(R.id.ctv_wifi);
        CheckedTextView delete = (CheckedTextView) s.findViewById(R.id.ctv_delete);
        boolean wifiBefore = wifi.isChecked();
        assertEquals(SettingsHelper.getInstance().isWifiRemind(), wifiBefore);
        wifi.performClick();
        // Unchecking before the click means the delete option ends up checked whatever state it
        // started in.
        delete.setChecked(false);
        delete.performClick();
        assertEquals(!wifiBefore, SettingsHelper.getInstance().isWifiRemind());
        // The default passed is the old value, so this check passes only if the new value was
        // written.
        assertEquals(!wifiBefore, SharedPreferencesHelper.getBoolean(SettingsHelper.KEY_WIFI, wifiBefore));
        assertTrue(SettingsHelper.getInstance().isDeletePackage());
        assertTrue(SharedPreferencesHelper.getBoolean("deletePackage", false)); // as GlobalReceiver reads it
        // A new instance shows the values it reads back from storage, not the state of the first
        // screen.
        SettingsActivity reopened = start(SettingsActivity.class);
        assertEquals(!wifiBefore, ((CheckedTextView) reopened.findViewById(R.id.ctv_wifi)).isChecked());
        assertTrue(((CheckedTextView) reopened.findViewById(R.id.ctv_delete)).isChecked());

        s.findViewById(R.id.v_clear).performClick();
        assertEquals("清除成功!", toast());
        // Clearing the cache removes the avatar file that the start of the test waited for.
        assertNull(App.getInstance().getBitmapUtils().getBitmapFileFromDiskCache(avatar));

        s.findViewById(R.id.v_about).performClick();
        assertEquals("手游伴侣 " + T.getVersionName(), text(next(s, AboutActivity.class), R.id.tv_name));
        s.findViewById(R.id.v_feedback).performClick();
        assertEquals(HelpActivity.class.getName(), started(s));
    }

    @Test
    public void helpListsTheFaqAndFeedbackIsSent() throws Exception {
        login("demo", "123456");
        HelpActivity help = start(HelpActivity.class);
        // Group views are built from the title array and child views from market_hepl_content.
        // Null convertView and parent make the adapter inflate fresh rows.
        ExpandableListAdapter faq = ((android.widget.ExpandableListView) help.findViewById(R.id.elv_list)).getExpandableListAdapter();
        String[] titles = help.getResources().getStringArray(R.array.market_help_title);
        assertEquals(titles.length, faq.getGroupCount());
        assertEquals(titles[2], text(faq.getGroupView(2, true, null, null), R.id.tv_name));
        assertEquals(help.getResources().getStringArray(R.array.market_hepl_content)[2], text(faq.getChildView(2, 0, true, null, null), R.id.tv_content));

        help.findViewById(R.id.v_feedback).performClick();
        FeedbackActivity f = next(help, FeedbackActivity.class);
        ((TextView) f.findViewById(R.id.edt_content)).setText("下载速度太慢");
        // The counter shows 194 after the six-character text is entered.
        assertEquals("194字", text(f, R.id.tv_count));
        assertTrue(f.findViewById(R.id.tv_submit).isEnabled());
        ((TextView) f.findViewById(R.id.edt_connect)).setText("qq 10001");
        f.findViewById(R.id.tv_submit).performClick();
        // A successful send finishes the screen.
        await(f::isFinishing);
        assertEquals("感谢您的反馈", toast());
        Map<String, Object> row = server.store.find("feedback", "uid", "1");
        assertEquals("下载速度太慢", row.get("content"));
        assertEquals("qq 10001", row.get("lxfs"));
    }

    @Test
    public void anEmptyFeedbackIsRefused() throws Exception {
        login("demo", "123456");
        FeedbackActivity f = start(FeedbackActivity.class);
        TextView content = (TextView) f.findViewById(R.id.edt_content);
        content.setText("x");
        // Setting text and then clearing it makes the screen's text listeners run, so the submit
        // button ends disabled.
        content.setText("");
        assertFalse(f.findViewById(R.id.tv_submit).isEnabled());
        content.setText("   "); // only blanks: the button allows it, the server refuses it
        f.findViewById(R.id.tv_submit).performClick();
        await(() -> "反馈内容不能为空".equals(toast()));
        // The refusal keeps the screen open and adds no feedback row.
        assertFalse(f.isFinishing());
        assertTrue(server.store.table("feedback").isEmpty());
    }

    static int rows(ListView list) {
        // Footer views are subtracted so the load-more footer is not counted; a list with no
        // adapter counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void dailyTasksAndGoldHistory() throws Exception {
        login("demo", "123456");
        // Checks in through the API before the task list loads, so the sign-in task comes back
        // marked done.
        post("http://api.market.example/index.php?tp=andv4/checkin&op=checkin", "uid=1");
        MyTaskActivity t = start(MyTaskActivity.class);
        TextView entry = t.findViewById(R.id.v_right); // the gold history entry shows on the title bar
        assertEquals("收支明细", entry.getText().toString());
        // 0xffffffff is opaque white text.
        assertEquals(0xffffffff, entry.getCurrentTextColor());
        ListView tasks = ((PullToRefreshListView) t.findViewById(R.id.ptr_list)).getRefreshableView();
        await(() -> rows(tasks) == 5);
        View install = tasks.getAdapter().getView(0, null, tasks); // not done yet: shows the task's own icon
        assertNotNull(((ImageView) install.findViewById(R.id.iv_img)).getDrawable());
        View sign = tasks.getAdapter().getView(1, null, tasks);
        assertEquals("每日签到", text(sign, R.id.tv_name));
        assertEquals("（已完成）", text(sign, R.id.tv_sum));
        View comment = tasks.getAdapter().getView(3, null, tasks);
        assertEquals("评论活动", text(comment, R.id.tv_name));
        assertEquals("(0/2)", text(comment, R.id.tv_sum));
        // Clicking the sign-in task row opens the check-in screen.
        tasks.performItemClick(sign, 1, 1);
        assertEquals(CheckInActivity.class.getName(), started(t));

        // Eleven rows with rising times sit on top of the check-in row from above, 12 in all. The
        // newest, task 11, comes first, and the first page holds 10 rows.
        for (int i = 1; i <= 11; i++) {
            server.store.add("accounts", "uid", "1", "createtime", "2026-01-" + (10 + i) + " 10:00", "task", "任务" + i, "account", "5");
        }
        t.findViewById(R.id.v_right).performClick();
        MyAccountActivity acc = next(t, MyAccountActivity.class);
        PullToRefreshListView pull = (PullToRefreshListView) acc.findViewById(R.id.ptr_list);
        ListView history = pull.getRefreshableView();
        // awaitLater is used because this screen starts its first load after a delay.
        awaitLater(() -> rows(history) == 10);
        View newest = history.getAdapter().getView(0, null, history);
        assertEquals("任务11", text(newest, R.id.tv_title));
        assertEquals("5U币", text(newest, R.id.tv_qb));
        history.setSelection(9); // scrolled to the end of the first page
        // Waits until the last adapter position, the footer included, is visible, since the pull
        // list only loads more at the end.
        awaitLater(() -> history.getLastVisiblePosition() == history.getAdapter().getCount() - 1);
        // An idle scroll state at the bottom makes the list request the next page.
        pull.onScrollStateChanged(history, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> rows(history) == 12);
        // The last row is the oldest one, written by the check-in request at the start of the
        // test.
        assertEquals("签到", text(history.getAdapter().getView(11, null, history), R.id.tv_title));
    }

    @Test
    public void aRefusedRefreshKeepsTheGoldHistory() throws Exception {
        login("demo", "123456");
        server.store.add("accounts", "uid", "1", "createtime", "2026-01-11 10:00", "task", "任务1", "account", "5");
        MyAccountActivity acc = start(MyAccountActivity.class);
        PullToRefreshListView pull = (PullToRefreshListView) acc.findViewById(R.id.ptr_list);
        ListView history = pull.getRefreshableView();
        awaitLater(() -> rows(history) == 1);
        server.store.find("users", "uid", "1").put("token", "expired"); // the server refuses the next answer
        pull.doPullRefreshing(true, 0);
        // The second user_account request is the refused refresh; the first was the initial load.
        awaitLater(() -> GiftJobsTest.sent("", "user_account") == 2);
        awaitRequests();
        shadowOf(Looper.getMainLooper()).idle();
        // After the refused answer, the one loaded row stays and the empty layout stays hidden.
        assertEquals(1, rows(history));
        assertEquals(View.GONE, acc.findViewById(R.id.null_layout).getVisibility());
    }

    @Test
    public void anEmptyGoldHistorySaysSo() throws Exception {
        // This account has no accounts rows, so the empty layout appears with its message.
        login("player2", "654321");
        MyAccountActivity acc = start(MyAccountActivity.class);
        awaitLater(() -> acc.findViewById(R.id.null_layout).getVisibility() == View.VISIBLE);
        assertEquals("暂时没有账户数据！", text(acc, R.id.null_text));
    }
}
