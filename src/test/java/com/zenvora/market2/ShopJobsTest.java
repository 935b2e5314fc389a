/*
 * Tests the score shop against MarketServer's in-memory store: the two prize tabs, the prize page,
 * and the exchange form with its SMS code and default-address question. It also checks the
 * resulting order, the gold taken and the my-exchanges list, then the address screen and the
 * mini-game web screen. Waiting, view lookup and toast checks come from GiftJobsTest's helpers.
 * The helpers here chain as prize, a tap on its button, askCode, send, then confirm, and each step
 * expects the screen the previous one left. Results are checked both on the screens and in
 * server.store rows, which ServerTest reseeds before each test.
 */
package com.zenvora.market2;

import static com.zenvora.market2.GiftJobsTest.gold;
import static com.zenvora.market2.GiftJobsTest.list;
import static com.zenvora.market2.GiftJobsTest.next;
import static com.zenvora.market2.GiftJobsTest.rows;
import static com.zenvora.market2.GiftJobsTest.sent;
import static com.zenvora.market2.GiftJobsTest.started;
import static com.zenvora.market2.GiftJobsTest.text;
import static com.zenvora.market2.GiftJobsTest.toast;
import static com.zenvora.market2.GiftJobsTest.toasted;
import static com.zenvora.market2.GiftJobsTest.views;
import static com.zenvora.market2.GiftJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zenvora.market2.model.UserBean;
import com.zenvora.market2.ui.LoginActivity;
import com.zenvora.market2.ui.MiniGameActivity;
import com.zenvora.market2.ui.MyAddressActivity;
import com.zenvora.market2.ui.MyExchangeActivity;
import com.zenvora.market2.ui.PrizeDetailActivity;
import com.zenvora.market2.ui.PrizeExchangeAcitivity;
import com.zenvora.market2.ui.ScoreShopActivity;
import com.zenvora.market2.util.DialogHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Issue 19: the score shop, the delivery address and the H5 mini games (screens nothing starts). */
public class ShopJobsTest extends ServerTest {

    /** The prize page as the shop's list opens it, loaded. */
    static PrizeDetailActivity prize(String id) {
        // The page reads id and img from the intent; id selects the row of the prizes table the
        // page asks the server for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrizeDetailActivity.class).putExtra("id", id).putExtra("img", "");
        PrizeDetailActivity a = Robolectric.buildActivity(PrizeDetailActivity.class, intent).setup().get();
        // The button only gets its exchange label once the prize's answer is shown, so this waits
        // for the load and not just for onCreate.
        waitFor(() -> text(a, R.id.tv_btn).startsWith("立即兑换("));
        return a;
    }

    /** On the exchange form: asks for the SMS code sent to the user's phone. */
    static String askCode(PrizeExchangeAcitivity ex) {
        ex.findViewById(R.id.tv_get_check_code).performClick();
        waitFor(() -> toasted("短信验证码已发送！"));
        ReflectionHelpers.callInstanceMethod(ex, "stopLoop"); // the resend countdown's timer
        // The code is read from the server's phonecodes row for this one phone number, so the
        // helper only works for a user who has that phone.
        return (String) server.store.find("phonecodes", "phone", "13800000001").get("code");
    }

    static void send(PrizeExchangeAcitivity ex, String code) {
        ((EditText) ex.findViewById(R.id.edt_check_code)).setText(code);
        // Fails early if the form still keeps its submit button disabled, for example because a
        // required field is empty.
        assertTrue(ex.findViewById(R.id.tv_btn).isEnabled());
        ex.findViewById(R.id.tv_btn).performClick();
    }

    /** Answers the "save as default address" question. */
    static void confirm(boolean save) {
        // The dialog appears asynchronously after the click in send, so it is polled for through
        // waitFor instead of being read at once.
        waitFor(() -> DialogHelper.ThreeButtonDialog.getDialog() != null && DialogHelper.ThreeButtonDialog.getDialog().isShowing());
        // Buttons are gathered in view-tree order from the dialog's decor view: index 0 saves the
        // address as the default, and index 1 declines.
        views(DialogHelper.ThreeButtonDialog.getDialog().getWindow().getDecorView(), Button.class, new ArrayList<>()).get(save ? 0 : 1).performClick();
    }

    @Test
    public void scoreShopExchangesAPrizeForGoldOnceAndListsItInMyExchanges() throws Exception {
        // Logs in through ServerTest.login, so the screens see demo's token and its 500 gold.
        login("demo", "123456");
        ScoreShopActivity shop = Robolectric.buildActivity(ScoreShopActivity.class).setup().get();
        // list(shop, 0, 2) returns the first tab's ListView once it shows two rows; the second tab
        // is expected to hold two rows as well.
        ListView fresh = list(shop, 0, 2);
        assertEquals("游戏周边", text(fresh.getChildAt(0), R.id.tv_name));
        assertEquals("200U币", text(fresh.getChildAt(1), R.id.tv_price));
        assertEquals(2, rows(list(shop, 1, 2)));
        // The second row's button opens the prize page for that row, the 200-gold prize.
        fresh.getChildAt(1).findViewById(R.id.tv_btn).performClick();
        PrizeDetailActivity detail = next(shop, PrizeDetailActivity.class);
        waitFor(() -> "立即兑换(200U币)".equals(text(detail, R.id.tv_btn)));
        assertEquals("10元话费", text(detail, R.id.tv_name));
        detail.findViewById(R.id.tv_btn).performClick();
        PrizeExchangeAcitivity ex = next(detail, PrizeExchangeAcitivity.class);
        assertEquals("张三", text(ex, R.id.et_name));
        assertEquals("500U币", text(ex, R.id.tv_balance));
        // The phone field is locked, so the code can only go to the number already on the account.
        assertFalse(ex.findViewById(R.id.et_phonenum).isEnabled());
        ((EditText) ex.findViewById(R.id.et_address)).setText("上海市浦东新区2号");
        send(ex, askCode(ex));
        // Passing true saves the typed address as the user's default, which the users-row check
        // below confirms.
        confirm(true);
        waitFor(() -> toasted("兑换成功"));
        Map<String, Object> order = server.store.find("prizeorders", "uid", "1");
        assertEquals("10元话费", order.get("goods_name"));
        assertEquals("上海市浦东新区2号", order.get("address"));
        assertEquals("上海市浦东新区2号", server.store.find("users", "uid", "1").get("detail_address"));
        // 500 gold minus the prize's 200 leaves 300. One accounts row records the spend, and the
        // prize's remain drops by one to 9.
        assertEquals(300, gold("1"));
        assertEquals(1, server.store.where("accounts", "uid", "1").size());
        assertEquals("9", String.valueOf(server.store.find("prizes", "id", "1").get("remain")));

        // The success dialog's second text view leads on to my exchanges.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_text02).performClick();
        MyExchangeActivity mine = next(ex, MyExchangeActivity.class);
        View row = list(mine, 0, 1).getChildAt(0);
        assertEquals("10元话费", text(row, R.id.tv_name));
        assertEquals("审核中", text(row, R.id.tv_state));
        // the code check, the order (uid and token) and my exchanges' list went over https
        assertEquals(1, sent("https://www.market.example/app_api/reset_password/", ""));
        assertEquals(1, sent("https://www.market.example/app_api/get_prize/", ""));
        assertTrue(sent("https://www.portal.example/app_api/user_prize/", "") > 0);
        // Counts any plain-http request to the three endpoints; a single one would make the sum
        // non-zero.
        assertEquals(0, sent("http://", "reset_password") + sent("http://", "get_prize") + sent("http://", "user_prize"));
    }

    @Test
    public void theHotTabLoadsItsOwnNextPage() {
        // Adds ten prizes with ids 3 to 12 and hot values from −3 to −12, so they sort after the
        // two seeded prizes, from 奖品3 down to 奖品12.
        for (int i = 3; i <= 12; i++) {
            server.store.add("prizes", "name", "奖品" + i, "icon", "", "remain", 1, "consume", 10, "hot", -i); // ids after the seed's two, all less hot
        }
        ScoreShopActivity shop = Robolectric.buildActivity(ScoreShopActivity.class).setup().get();
        ListView hot = list(shop, 1, 1);
        // The first page shows ten rows, which leaves two of the twelve prizes for the next page.
        waitFor(() -> rows(hot) == 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the list's own delayed first pull has run
        // Waits for that pull's request and then delivers its answer, so the list is settled
        // before the next page is asked for.
        awaitRequests();
        shadowOf(Looper.getMainLooper()).idle();
        // Asks the list's parent view for its next page by calling its startLoading through
        // reflection.
        ReflectionHelpers.callInstanceMethod(hot.getParent(), "startLoading");
        waitFor(() -> rows(hot) == 12);
        // Index 10 after the headers is the eleventh prize by hotness: the two seeded prizes, then
        // 奖品3 through 奖品11.
        assertEquals("奖品11", ((Map<?, ?>) hot.getItemAtPosition(hot.getHeaderViewsCount() + 10)).get("name"));
    }

    @Test
    public void aCodeThatCannotBeSentCanBeAskedForAgain() throws Exception {
        // Gives the user a phone number too short to be valid, so the code request is refused.
        server.store.find("users", "uid", "1").put("phone", "1380000");
        login("demo", "123456");
        PrizeDetailActivity detail = prize("1");
        detail.findViewById(R.id.tv_btn).performClick();
        PrizeExchangeAcitivity ex = next(detail, PrizeExchangeAcitivity.class);
        ex.findViewById(R.id.tv_get_check_code).performClick();
        waitFor(() -> toasted("手机号码不正确"));
        // After the refusal the button must show its first label again, be enabled and have its
        // progress hidden, so the user can ask again.
        assertEquals("获取验证码", text(ex, R.id.tv_get_check_code));
        assertTrue(ex.findViewById(R.id.tv_get_check_code).isEnabled());
        assertEquals(View.GONE, ex.findViewById(R.id.v_progress).getVisibility());
    }

    @Test
    public void prizeRules() throws Exception {
        // ServerTest logs out before each test, so a tap on a prize here must lead to
        // LoginActivity with a toast.
        ScoreShopActivity out = Robolectric.buildActivity(ScoreShopActivity.class).setup().get();
        list(out, 0, 2).getChildAt(0).findViewById(R.id.tv_btn).performClick();
        started(out, LoginActivity.class);
        assertEquals("登录后才能兑奖哦！", toast());

        login("player2", "654321"); // 20 gold
        PrizeDetailActivity poor = prize("1");
        poor.findViewById(R.id.tv_btn).performClick();
        assertEquals("U币不足，兑换失败", toast());
        // Too little gold stops the exchange on the prize page itself, and no screen is started.
        assertNull(shadowOf(poor).getNextStartedActivity());

        login("demo", "123456");
        // With remain at 0, the prize page keeps its button disabled.
        server.store.find("prizes", "id", "2").put("remain", 0);
        assertFalse(prize("2").findViewById(R.id.tv_btn).isEnabled()); // none left to exchange
        PrizeDetailActivity detail = prize("1");
        assertTrue(detail.findViewById(R.id.tv_btn).isEnabled());
        detail.findViewById(R.id.tv_btn).performClick();
        PrizeExchangeAcitivity ex = next(detail, PrizeExchangeAcitivity.class);
        String code = askCode(ex);
        // Sends a six-digit code that always differs from the real one, whichever code the server
        // generated.
        send(ex, "000000".equals(code) ? "111111" : "000000");
        waitFor(() -> toasted("验证码错误"));

        // the stand-in has less gold than the screen knows: the exchange is refused, nothing is taken
        server.store.find("users", "uid", "1").put("score", 100);
        // The right code now passes, and confirm(false) declines saving the address, so the
        // address stays the seeded one whatever the outcome.
        send(ex, code);
        confirm(false);
        waitFor(() -> toasted("金币不足"));
        // No order, gold still at 100 and the old address show that the refusal took nothing.
        assertNull(server.store.find("prizeorders", "uid", "1"));
        assertEquals(100, gold("1"));
        assertEquals("北京市海淀区1号", server.store.find("users", "uid", "1").get("detail_address"));
    }

    @Test
    public void myAddressSavesTheChangedDeliveryAddress() throws Exception {
        UserBean bean = login("demo", "123456");
        // The address screen takes the logged-in UserBean as an extra and fills its fields from
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAddressActivity.class).putExtra("UserBean", bean);
        MyAddressActivity a = Robolectric.buildActivity(MyAddressActivity.class, intent).setup().get();
        assertEquals("北京市海淀区1号", text(a, R.id.et_address));
        assertFalse(a.findViewById(R.id.tv_btn).isEnabled()); // unchanged
        ((EditText) a.findViewById(R.id.et_address)).setText("");
        assertFalse(a.findViewById(R.id.tv_btn).isEnabled()); // a field empty
        ((EditText) a.findViewById(R.id.et_address)).setText("广州市天河区3号");
        a.findViewById(R.id.tv_btn).performClick();
        waitFor(() -> toasted("修改地址保存成功！"));
        // On success the screen closes itself and the server row holds the new address.
        assertTrue(a.isFinishing());
        assertEquals("广州市天河区3号", server.store.find("users", "uid", "1").get("detail_address"));

        server.store.find("users", "uid", "1").put("token", "elsewhere"); // logged in on another device
        // Once the server's token has changed, a save fails: the screen shows a toast, stays open,
        // and qq keeps its seeded value.
        MyAddressActivity stale = Robolectric.buildActivity(MyAddressActivity.class, intent).setup().get();
        ((EditText) stale.findViewById(R.id.et_qqnum)).setText("20002");
        stale.findViewById(R.id.tv_btn).performClick();
        waitFor(() -> toasted("修改地址保存失败，请检查网络后重试！"));
        assertFalse(stale.isFinishing());
        assertEquals("10001", server.store.find("users", "uid", "1").get("qq"));
    }

    @Test
    public void miniGamePlaysItsUrlWithAFloatingLikeAndCloseButton() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MiniGameActivity.class).putExtra("game_url", "http://www.minigame.example/jump/");
        MiniGameActivity a = Robolectric.buildActivity(MiniGameActivity.class, intent).setup().get();
        assertEquals("http://www.minigame.example/jump/", shadowOf((WebView) a.findViewById(R.id.web)).getLastLoadedUrl());
        // iv_btn opens a popup with like and back buttons; the like button toggles, and its label
        // and toast follow the state.
        a.findViewById(R.id.iv_btn).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.tv_praise).performClick();
        assertEquals("点赞", toast());
        a.findViewById(R.id.iv_btn).performClick();
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // After one like, the reopened popup shows the liked label, and a second tap takes the
        // like back.
        assertEquals("已赞", text(pop.getContentView(), R.id.tv_praise));
        pop.getContentView().findViewById(R.id.tv_praise).performClick();
        assertEquals("取消赞", toast());
        pop.getContentView().findViewById(R.id.tv_back).performClick();
        assertTrue(a.isFinishing());

        // A game_url with no scheme or host is not loaded as given; the screen loads the site's
        // root instead.
        MiniGameActivity bad = Robolectric.buildActivity(MiniGameActivity.class, intent.putExtra("game_url", "jump")).setup().get();
        assertEquals("http://www.minigame.example/", shadowOf((WebView) bad.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void miniGameLoadsItsPagesWithScriptButNoFileAccess() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MiniGameActivity.class).putExtra("game_url", "http://www.minigame.example/2048/");
        WebView web = Robolectric.buildActivity(MiniGameActivity.class, intent).setup().get().findViewById(R.id.web);
        // A link followed inside the game goes through shouldOverrideUrlLoading and loads in the
        // same WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.minigame.example/jump/");
        assertEquals("http://www.minigame.example/jump/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Script is on for the games, while file access stays off.
        assertFalse(web.getSettings().getAllowFileAccess());
    }
}
