/*
 * Robolectric tests cover the gift centre, gift detail pages, shaking for a code, the user's own
 * gift bags and exchanging gold for goods. Each test logs in through `login` and edits
 * `server.store` rows, such as code owners, gift costs and goods fields, before or between screen
 * openings. It then checks both the on-screen text and the stored rows. The helpers locate lists,
 * dialogs and rows by walking the window's view tree, with `views` collecting views of one type in
 * layout order. `waitFor` advances the main looper while it polls, so delayed refreshes and
 * dialogs appear. `sent` counts the request URLs the server recorded, which lets a test check the
 * scheme and host a claim used.
 */
package com.zenvora.market2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvora.market2.service.DownloadService;
import com.zenvora.market2.ui.ExchangeCenterActivity;
import com.zenvora.market2.ui.GameDetailActivity;
import com.zenvora.market2.ui.GiftBagActivity;
import com.zenvora.market2.ui.GiftBagDetailActivity;
import com.zenvora.market2.ui.GiftDetailActivity;
import com.zenvora.market2.ui.HomeActivity;
import com.zenvora.market2.ui.LoginActivity;
import com.zenvora.market2.ui.MyAssistantActivity;
import com.zenvora.market2.ui.MyGiftBagActivity;
import com.zenvora.market2.ui.ShakeActivity;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 15: the gift centre, claiming and reserving gifts, shaking for a code, my gift bags, goods for gold. */
public class GiftJobsTest extends ServerTest {

    /** Lets time pass on the main looper (delayed refreshes, layout, animations) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Each poll moves the main looper on by 50 ms before it checks the condition.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /**
     * Pre-order, depth-first walk with the root included. Matches are appended to `into` in layout
     * order, and the same list is returned.
     */
    static <T extends View> List<T> views(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root)) into.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, into);
        }
        return into;
    }

    /** Rows of a list's data (without the load-more footer). */
    static int rows(ListView l) {
        // An adapter count of 4 with no header and one load-more footer gives 3 rows. It returns 0
        // before any adapter is set.
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    /** The index-th list of the screen (tabs in order), once it shows at least n rows. */
    static ListView list(Activity a, int index, int n) {
        // Waits until the list both holds at least n data rows and has at least n laid-out
        // children, so `getChildAt(i)` for i below n returns a row. Lists are re-collected on
        // every poll because tab fragments may create theirs later.
        waitFor(() -> {
            List<ListView> lists = views(a.getWindow().getDecorView(), ListView.class, new ArrayList<>());
            return lists.size() > index && rows(lists.get(index)) >= n && lists.get(index).getChildCount() >= n;
        });
        // Collects the lists again after the wait, because the lambda cannot hand its result out.
        return views(a.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(index);
    }

    /** The goods delivery form, once a new one shows. */
    static Dialog form(Dialog old) {
        // Pass null for the first form and the previous form for later ones, so a dialog that is
        // still the latest is not mistaken for a new one.
        waitFor(() -> dialog() != null && dialog() != old && dialog().findViewById(R.id.dialog_content_layout) != null);
        return dialog();
    }

    static List<EditText> fields(Dialog form) {
        // The index follows the form's field order, because `views` collects in layout order.
        return views(form.findViewById(R.id.dialog_content_layout), EditText.class, new ArrayList<>());
    }

    static String alert() {
        // Returns "" when no alert has been shown, so conditions passed to `waitFor` compare text
        // instead of throwing.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The text of a view of a screen, dialog or row. */
    static String text(Object in, int id) {
        // Accepts an Activity, a Dialog or a View. Any other object makes the cast to View throw.
        View root = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : in instanceof Dialog ? ((Dialog) in).getWindow().getDecorView() : (View) in;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The last dialog shown that holds the view. */
    static View shown(int id) {
        // Searches from the newest shown dialog backwards and returns the first view with this id.
        // It returns null if no dialog holds it.
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).findViewById(id) != null) return all.get(i).findViewById(id);
        }
        return null;
    }

    static String clip() {
        // Reads the first item of the primary clip. This throws if nothing has been copied yet.
        return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether the toast was shown (other screens' toasts may have come after it). */
    static boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }

    /** Opens the screen the activity started last, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Checks only the class of the next started intent and consumes it without building the
     * screen.
     */
    static void started(Activity from, Class<?> type) {
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** How many requests went to URLs starting with start and holding part. */
    static long sent(String start, String part) {
        synchronized (server.requests) {
            return server.requests.stream().filter(u -> u.startsWith(start) && u.contains(part)).count();
        }
    }

    static Map<String, Object> code(String id) {
        return server.store.find("giftcodes", "id", id);
    }

    /**
     * The score is parsed through `String.valueOf`, so it works whether the store holds a number
     * or a string.
     */
    static int gold(String uid) {
        return Integer.parseInt(String.valueOf(server.store.find("users", "uid", uid).get("score")));
    }

    static GiftBagDetailActivity detail(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiftBagDetailActivity.class).putExtra("id", id);
        GiftBagDetailActivity a = Robolectric.buildActivity(GiftBagDetailActivity.class, intent).setup().get();
        // The claim button turns on only once the detail has loaded. A detail the page cannot read
        // keeps this wait from ever succeeding.
        waitFor(() -> a.findViewById(R.id.lv_get).isEnabled());
        return a;
    }

    @Test
    public void giftCentreListsAllGiftsAndCodesAndAGamesGiftTabItsOwn() throws Exception {
        // The home screen's gift entry must open the gift centre.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tv_gift).performClick();
        GiftBagActivity a = next(home, GiftBagActivity.class);
        // The first tab lists three gifts whose buttons show three different actions. Row 0 also
        // shows its remaining count of 2.
        ListView all = list(a, 0, 3);
        assertEquals("王者战场新手礼包", text(all.getChildAt(0), R.id.tv_name));
        assertEquals("立即领取", text(all.getChildAt(0), R.id.v_get));
        assertEquals("2", text(all.getChildAt(0), R.id.tv_residue2));
        assertEquals("预约", text(all.getChildAt(1), R.id.v_get));
        assertEquals("摇一摇", text(all.getChildAt(2), R.id.v_get));
        // The second tab holds only the activation-code gift.
        ListView codes = list(a, 1, 1);
        assertEquals("三国回合公测礼包", text(codes.getChildAt(0), R.id.tv_name));
        assertEquals(1, rows(codes)); // one activation-code gift

        Application app = RuntimeEnvironment.getApplication();
        // The download service binder is connected by hand before the game page opens, so the
        // page's bind request is answered.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        GameDetailActivity game = Robolectric.buildActivity(GameDetailActivity.class,
                new Intent(app, GameDetailActivity.class).putExtra("id", "4")).setup().get();
        // On game "4"'s page, the first list is its gift tab, and it holds only that game's one
        // gift.
        ListView gifts = list(game, 0, 1);
        assertEquals("消消乐园摇一摇礼包", text(gifts.getChildAt(0), R.id.tv_name));
        assertEquals(1, rows(gifts));

        // on login both lists load again with the same gifts first, now with the user's own states
        code("1").put("uid", "1");
        code("4").put("uid", "1");
        login("demo", "123456");
        waitFor(() -> "已领取".equals(text(list(a, 0, 3).getChildAt(0), R.id.v_get)) && "已领取".equals(text(list(game, 0, 1).getChildAt(0), R.id.v_get)));
    }

    @Test
    public void claimingShowsAndCopiesTheCodeAndGivesEachCodeToOneUser() throws Exception {
        login("demo", "123456");
        GiftBagActivity a = Robolectric.buildActivity(GiftBagActivity.class).setup().get();
        View row = list(a, 0, 3).getChildAt(0);
        row.findViewById(R.id.v_get).performClick();
        // The confirm dialog shows the gift's gold cost. Clicking `linear1` confirms, and a second
        // dialog with the code follows.
        assertEquals("需要金币：10", text(dialog(), R.id.tv_gold));
        dialog().findViewById(R.id.linear1).performClick();
        waitFor(() -> dialog().findViewById(R.id.tv_cdkey) != null);
        assertEquals("WZZC-0001", text(dialog(), R.id.tv_cdkey));
        dialog().findViewById(R.id.ll_copy).performClick();
        assertEquals("WZZC-0001", clip());
        // The store records the code under uid "1" and the user's score as 490.
        assertEquals("1", code("1").get("uid"));
        assertEquals(490, gold("1"));
        waitFor(() -> "已领取".equals(text(list(a, 0, 3).getChildAt(0), R.id.v_get)));

        // the detail page shows the code this user holds; another user gets the next code
        list(a, 0, 3).performItemClick(row, 0, 0);
        GiftBagDetailActivity mine = next(a, GiftBagDetailActivity.class);
        waitFor(() -> mine.findViewById(R.id.rl_cdkey).getVisibility() == View.VISIBLE);
        assertEquals("WZZC-0001", text(mine, R.id.tv_cdkey));
        mine.findViewById(R.id.lv_get).performClick();
        assertEquals("你已经领取了该礼包哦！", toast());

        // A second user sees one code left and gets code 2.
        login("player2", "654321");
        GiftBagDetailActivity other = detail("1");
        assertEquals("剩余：1", text(other, R.id.tv_remain));
        other.findViewById(R.id.lv_get).performClick();
        waitFor(() -> other.findViewById(R.id.rl_cdkey).getVisibility() == View.VISIBLE);
        assertEquals("WZZC-0002", text(other, R.id.tv_cdkey));
        assertEquals("已领取", text(other, R.id.tv_get));
        assertEquals("2", code("2").get("uid"));
        // both claims, carrying the user id and its key, went over https
        assertEquals(1, sent("https://api.gamemarket.example/", "op=getgift"));
        assertEquals(1, sent("https://api.gamestore.example/", "op=getgift"));
        assertEquals(0, sent("http://", "op=getgift"));
    }

    @Test
    public void claimRules() throws Exception {
        GiftBagDetailActivity out = detail("1");
        out.findViewById(R.id.lv_get).performClick();
        // Claiming while logged out starts the login screen.
        started(out, LoginActivity.class);

        login("player2", "654321"); // 20 gold
        // A cost of 30 is more than the second user's 20 gold, so the page shows the
        // not-enough-gold toast.
        server.store.find("gifts", "id", "1").put("consume", "30");
        GiftBagDetailActivity poor = detail("1");
        poor.findViewById(R.id.lv_get).performClick();
        assertEquals("金币不足", toast());

        server.store.find("gifts", "id", "1").put("consume", "10");
        // With both codes owned, the claim ends in a sold-out toast, no code is shown, and the
        // gold stays at 20.
        code("1").put("uid", "1");
        code("2").put("uid", "1"); // none left
        GiftBagDetailActivity none = detail("1");
        none.findViewById(R.id.lv_get).performClick();
        waitFor(() -> toasted("礼包已领完"));
        assertEquals(View.GONE, none.findViewById(R.id.rl_cdkey).getVisibility());
        assertEquals(20, gold("2"));

        // a detail answer the page can't read leaves the button off: there is nothing to claim by
        server.store.find("gifts", "id", "1").put("content", List.of("x"));
        server.requests.clear();
        // The screen is built directly, because `detail()` would wait for an enabled button that
        // never comes.
        GiftBagDetailActivity unread = Robolectric.buildActivity(GiftBagDetailActivity.class, new Intent().putExtra("id", "1")).setup().get();
        waitFor(() -> sent("http", "op=detail") == 1);
        awaitRequests();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(unread.findViewById(R.id.lv_get).isEnabled());
    }

    @Test
    public void reservingAGiftMarksItReserved() throws Exception {
        login("demo", "123456");
        GiftBagActivity a = Robolectric.buildActivity(GiftBagActivity.class).setup().get();
        // This screen is opened before the reservation, so its row still offers reserving
        // afterwards.
        GiftBagActivity stale = Robolectric.buildActivity(GiftBagActivity.class).setup().get();
        View offered = list(stale, 1, 1).getChildAt(0);
        list(a, 0, 3).getChildAt(1).findViewById(R.id.v_get).performClick();
        waitFor(() -> toasted("预约成功"));
        waitFor(() -> "已预约".equals(text(list(a, 0, 3).getChildAt(1), R.id.v_get)));
        // Reserving writes an attention row for gift "2" and uid "1", and the list's button
        // changes to reserved.
        assertNotNull(server.store.find("attentions", "giftid", "2", "uid", "1"));

        GiftBagDetailActivity d = detail("2");
        assertEquals("已预约", text(d, R.id.tv_get));
        d.findViewById(R.id.lv_get).performClick();
        // On the detail page the button shows the reserved state and refuses a second reservation
        // with a toast.
        assertTrue(toast().startsWith("你已经预约了该礼包"));

        // a list opened before still offers it: the stand-in refuses a second reservation
        assertEquals("预约", text(offered, R.id.v_get));
        // Reserving again from the older screen is refused by the server's answer, and exactly one
        // attention row remains for the gift.
        offered.findViewById(R.id.v_get).performClick();
        waitFor(() -> toasted("你已经预约该礼包"));
        assertEquals(1, server.store.where("attentions", "giftid", "2").size());
    }

    @Test
    public void shakingThePhoneGetsACode() throws Exception {
        login("demo", "123456");
        GiftBagActivity a = Robolectric.buildActivity(GiftBagActivity.class).setup().get();
        // The third row's button starts the shake screen, whose intent is then used to build it.
        list(a, 0, 3).getChildAt(2).findViewById(R.id.v_get).performClick();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        // An accelerometer is registered before the screen starts listening, so a default sensor
        // exists.
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<ShakeActivity> controller = Robolectric.buildActivity(ShakeActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        // After pausing and resuming, exactly one listener must be registered.
        ShakeActivity shake = controller.pause().resume().get(); // the user left the screen and came back
        assertEquals(1, shadow.getListeners().size());
        Dialog before = dialog();
        // The first reading is still and the second is a jolt of 1000 on every axis. After each
        // one, real time and looper time both advance by 100 ms before the next.
        for (float v : new float[]{0, 1000}) { // still, then a jolt
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{v, v, v}).build());
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        waitFor(() -> dialog() != before && dialog().findViewById(R.id.tv_title04) != null);
        assertEquals("消消乐园摇一摇礼包", text(dialog(), R.id.tv_title03));
        assertEquals("XXLY-0001", text(dialog(), R.id.tv_title04));
        // The shaken code is stored with the uid "shake". Clicking `linear` copies it and closes
        // the shake screen.
        assertEquals("shake", code("4").get("uid"));
        dialog().findViewById(R.id.linear).performClick();
        assertEquals("XXLY-0001", clip());
        assertTrue(shake.isFinishing());

        // the gift's page, opened without a name as the home grid opens it, passes on the name it loaded
        GiftBagDetailActivity detail = Robolectric.buildActivity(GiftBagDetailActivity.class, new Intent().putExtra("id", "3")).setup().get();
        waitFor(() -> text(detail, R.id.tv_name).length() > 0);
        detail.findViewById(R.id.lv_get).performClick();
        assertEquals("摇一摇礼包", shadowOf(detail).getNextStartedActivity().getStringExtra("giftname"));
    }

    @Test
    public void myGiftBagsListClaimedReservedAndExchanged() throws Exception {
        GiftBagActivity out = Robolectric.buildActivity(GiftBagActivity.class).setup().get();
        // The my-gifts button starts the login screen when no one is logged in.
        out.findViewById(R.id.v_right).performClick();
        started(out, LoginActivity.class);

        login("demo", "123456");
        // One claimed code, one reservation and one exchange are seeded for uid "1", one for each
        // tab of the my-gift-bags screen.
        code("1").put("uid", "1");
        server.store.add("attentions", "giftid", "2", "uid", "1");
        server.store.add("exchanges", "goodsid", "2", "uid", "1", "content", "{}");
        MyAssistantActivity mine = Robolectric.buildActivity(MyAssistantActivity.class).setup().get();
        mine.findViewById(R.id.v_my_gift).performClick();
        MyGiftBagActivity a = next(mine, MyGiftBagActivity.class);
        View claimed = list(a, 0, 1).getChildAt(0);
        assertEquals("王者战场新手礼包", text(claimed, R.id.tv_name));
        assertEquals("WZZC-0001", text(claimed, R.id.tv_cdkey));
        // Clicking `tv_text04` on a claimed row copies its code.
        claimed.findViewById(R.id.tv_text04).performClick();
        assertEquals("WZZC-0001", clip());
        assertEquals("三国回合公测礼包", text(list(a, 1, 1).getChildAt(0), R.id.tv_name));
        assertEquals("定制T恤", text(list(a, 2, 1).getChildAt(0), R.id.tv_name));
        assertEquals(1, rows(list(a, 2, 1)));
        // `FragmentPagerAdapter` tags its fragments "android:switcher:<pager id>:<position>",
        // which reaches the third tab's fragment. Its empty-state text is checked even though one
        // row is shown.
        assertEquals("暂时没有已兑换礼包数据！", text(a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2").getView(), R.id.null_text));

        // Once the second account logs in, the exchanged tab reloads and shows that account's
        // goods.
        server.store.add("exchanges", "goodsid", "1", "uid", "2", "content", "{}");
        login("player2", "654321"); // every tab loads the new account's bags
        waitFor(() -> "游戏手柄".equals(text(list(a, 2, 1).getChildAt(0), R.id.tv_name)));
    }

    @Test
    public void exchangingGoldForGoodsFillsTheDeliveryForm() throws Exception {
        login("demo", "123456");
        MyAssistantActivity mine = Robolectric.buildActivity(MyAssistantActivity.class).setup().get();
        mine.findViewById(R.id.v_king_gift).performClick();
        ExchangeCenterActivity a = next(mine, ExchangeCenterActivity.class);
        // `startLoading` is called by reflection to fire a pull-up before any page has loaded. The
        // list must still fill with both goods.
        ReflectionHelpers.callInstanceMethod(a.findViewById(R.id.ptr_list), "startLoading"); // a pull-up before the first page
        View row = list(a, 0, 2).getChildAt(0);
        assertEquals("游戏手柄", text(row, R.id.tv_name));
        row.findViewById(R.id.v_get).performClick();
        Dialog form = form(null);
        List<EditText> fields = fields(form);
        // The form has three fields, and the third one starts with a default value filled in.
        assertEquals(3, fields.size());
        assertEquals("黑色", fields.get(2).getText().toString());
        form.findViewById(R.id.dialog_submit_btn).performClick();
        // Submitting with empty fields shows the incomplete-form toast.
        assertEquals("信息未填写完整，请检查后重试！", toast());
        fields.get(0).setText("张三");
        fields.get(1).setText("13800000001");
        form.findViewById(R.id.dialog_submit_btn).performClick();
        waitFor(() -> "领取成功，我们会尽快安排工作人员进行奖品发放！".equals(alert()));
        // The order's content holds the form as JSON. The user's score becomes 200, and the goods'
        // remaining count is "1".
        Map<String, Object> order = server.store.find("exchanges", "goodsid", "1", "uid", "1");
        assertTrue(String.valueOf(order.get("content")).contains("\"name\":\"张三\""));
        assertEquals(200, gold("1"));
        assertEquals("1", String.valueOf(server.store.find("goods", "id", "1").get("remain")));
        // The exchange claim went to the https base URL once and never over plain http.
        assertEquals(1, sent("https://mobileapi.market.example/", "op=getgift"));
        assertEquals(0, sent("http://", "op=getgift"));
        ((PullToRefreshListView) a.findViewById(R.id.ptr_list)).doPullRefreshing(true, 0); // the same goods, now taken
        waitFor(() -> "已领取".equals(text(list(a, 0, 2).getChildAt(0), R.id.v_get)));

        // goods dearer than the gold left are refused; each drop-down offers and fills its own field
        login("player2", "654321");
        ((List<Object>) server.store.find("goods", "id", "2").get("fields")).add(Map.of("id", "color", "label", "颜色", "type", 2, "values", List.of("黑色", "白色")));
        ExchangeCenterActivity poor = Robolectric.buildActivity(ExchangeCenterActivity.class).setup().get();
        list(poor, 0, 2).getChildAt(1).findViewById(R.id.v_get).performClick();
        // Passing the first form makes this wait for a newer dialog.
        Dialog third = form(form);
        // Clicking field 1 opens a popup, and its item 1 fills only that field. Field 2 keeps its
        // own default.
        fields(third).get(1).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        assertEquals("L", fields(third).get(1).getText().toString());
        assertEquals("黑色", fields(third).get(2).getText().toString());
        // Every field is overwritten with "x" so the form passes the completeness check and
        // reaches the gold check.
        fields(third).forEach(e -> e.setText("x"));
        third.findViewById(R.id.dialog_submit_btn).performClick();
        // The second user lacks the gold, so an alert shows and no exchange row is stored for uid
        // "2".
        waitFor(() -> "金币不足".equals(alert()));
        assertNull(server.store.find("exchanges", "uid", "2"));
    }

    @Test
    public void newerGiftPageClaimsTakesAUsedCodeAndShares() throws Exception {
        // This intent is reused for three screens, first logged out and then as each of the two
        // users.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiftDetailActivity.class).putExtra("id", "1").putExtra("type", "1");
        GiftDetailActivity out = Robolectric.buildActivity(GiftDetailActivity.class, intent).setup().get();
        // The remaining count reads left/total and drops from "2/2" to "1/2" after a claim.
        waitFor(() -> "2/2".equals(text(out, R.id.tv_remain)));
        out.findViewById(R.id.tv_get).performClick();
        started(out, LoginActivity.class);

        login("demo", "123456");
        GiftDetailActivity a = Robolectric.buildActivity(GiftDetailActivity.class, intent).setup().get();
        waitFor(() -> "2/2".equals(text(a, R.id.tv_remain)));
        assertEquals("10U币", text(a, R.id.tv_price));
        a.findViewById(R.id.tv_get).performClick();
        dialog().findViewById(R.id.linear1).performClick();
        waitFor(() -> "1/2".equals(text(a, R.id.tv_remain)));
        // The code is shown in a dialog, which is found among all shown dialogs.
        assertEquals("WZZC-0001", ((TextView) shown(R.id.tv_cdkey)).getText().toString());
        assertEquals("复制礼包码", text(a, R.id.tv_get));
        assertEquals("1", code("1").get("uid"));
        // After the claim, the button copies the code instead of claiming again.
        a.findViewById(R.id.tv_get).performClick();
        assertEquals("WZZC-0001", clip());
        a.onBackPressed();
        // Going back sets result code 1.
        assertEquals(1, shadowOf(a).getResultCode());

        // all codes out: another user takes a used one (淘号)
        code("2").put("uid", "9");
        login("player2", "654321");
        GiftDetailActivity amoy = Robolectric.buildActivity(GiftDetailActivity.class, intent).setup().get();
        waitFor(() -> "淘号".equals(text(amoy, R.id.tv_get)));
        amoy.findViewById(R.id.tv_get).performClick();
        waitFor(() -> dialog().findViewById(R.id.change) != null);
        // The dialog with a `change` button shows one of the used codes, so only the common prefix
        // is checked.
        assertTrue(text(dialog(), R.id.tv_cdkey).startsWith("礼包码：WZZC-000"));

        amoy.findViewById(R.id.v_right).performClick();
        // Sharing through the dialog's `tv_qq` item stores a completed task 3 and a share row for
        // uid "2".
        dialog().findViewById(R.id.tv_qq).performClick();
        waitFor(() -> server.store.find("taskdone", "uid", "2", "taskid", "3") != null && server.store.find("shares", "uid", "2") != null);
    }
}
