/*
 * Drives the account screens under Robolectric against the server that ServerTest provides. The
 * tests read and change that server's store directly to check what each request wrote. Static
 * helpers open activities, follow the intent an activity started, type, click, read views and wait
 * for toasts; code reads the verification code the server saved for a phone. A test that needs a
 * logged-in user calls login itself, and the @After method clears the third-party identities so
 * none carries over between tests.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.zenvora.market2.model.User;
import com.zenvora.market2.ui.AccountInfoActivity;
import com.zenvora.market2.ui.AccountVerificationActivity;
import com.zenvora.market2.ui.LoginActivity;
import com.zenvora.market2.ui.PhoneVerificationActivity;
import com.zenvora.market2.ui.RegisterActivity;
import com.zenvora.market2.ui.RegisterAgreementActivity;
import com.zenvora.market2.ui.ResetPWDActivity;
import com.zenvora.market2.ui.SettingsActivity;
import com.zenvora.market2.ui.UpgradActivity;
import com.zenvora.market2.ui.UpgradVerificationActivity;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6-10, 46 and 49: log in (name, QQ, Weibo), bind a phone, register, log out, profile and password, older account. */
public class AccountJobsTest extends ServerTest {

    /**
     * Clears the QQ-zone and Weibo identities a test may have set, so the next test's third-party
     * login starts unauthorised, as logInWithQqOrWeibo expects at its start.
     */
    @After
    public void forgetPlatforms() {
        PlatformDb.setIdentity(QZone.NAME, null, null, null);
        PlatformDb.setIdentity(SinaWeibo.NAME, null, null, null);
    }

    static <A extends Activity> A open(Class<A> c, Intent intent) {
        // setup runs the activity through create, start and resume, so the returned screen is
        // visible with its views ready to type into and click.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The screen the activity started last, opened as the system would. */
    static <A extends Activity> A next(Activity from, Class<A> c) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees the
        // next one; waits that must leave the intent for this helper use peekNextStartedActivity
        // instead.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // The component's class name is compared, so an intent to a different screen fails here,
        // before the wrong activity is built.
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return open(c, intent);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        // Also reads EditText fields, since EditText extends TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        // performClick runs the click listener at once on the test thread; checks the screen makes
        // before any request can be asserted right after it.
        a.findViewById(id).performClick();
    }

    static String toast() {
        // Latest toast text, or null if none has shown; it is asserted directly only for refusals
        // the screen makes before sending a request.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the toast the answer to a request shows. */
    static void toast(String text) {
        // Matching by equality means a toast left from an earlier step with other text does not
        // end the wait; text must not be null.
        await(() -> text.equals(toast()));
    }

    static String code(String phone) {
        // Reads the code stored for that phone in the server's phonecodes table, so tests call it
        // only after the code-sent toast.
        return (String) server.store.find("phonecodes", "phone", phone).get("code");
    }

    /** A six-digit code other than the one issued. */
    static String wrong(String code) {
        // E.g. an issued 000000 gives 000001 and any other code gives 000000; the result keeps six
        // digits, so the screen's length check passes and the server's comparison is what refuses
        // it.
        return code.equals("000000") ? "000001" : "000000";
    }

    Map<String, Object> user(String name) {
        // Returns the server's row map for the name, so a put on it changes what later requests
        // answer, as the profile test does.
        return server.store.find("users", "username", name);
    }

    @Test
    public void logInWithNameAndPasswordFromSettingsRefreshesIt() {
        // Built with a controller rather than open, so the same settings screen can be paused and
        // resumed to show its label follow the login state.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals("登录", text(settings.get(), R.id.tv_logout));
        click(settings.get(), R.id.tv_logout);
        // Pausing mirrors the login screen covering settings; the resume at the end must redraw
        // the label from the new login state.
        settings.pause();
        LoginActivity login = next(settings.get(), LoginActivity.class);
        type(login, R.id.edt_username, "demo");
        type(login, R.id.edt_userpwd, "123456");
        click(login, R.id.v_login);
        toast("登录成功");
        assertTrue(User.isLogin());
        assertEquals("demo", User.getInstance().getName());
        assertNotNull(user("demo").get("token"));
        // A successful login closes the login screen.
        assertTrue(login.isFinishing());
        overHttps("andv4/newlogin");
        settings.resume();
        assertEquals("注销登录", text(settings.get(), R.id.tv_logout));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.v_login);
        assertEquals("用户名不能为空", toast());
        type(login, R.id.edt_username, "demo");
        click(login, R.id.v_login);
        assertEquals("密码不能为空", toast());
        type(login, R.id.edt_userpwd, "wrong");
        click(login, R.id.v_login);
        // Right after the click the button shows the in-progress label; the refusal restores it,
        // as the next lines check.
        assertEquals("正在登录中,请稍后", text(login, R.id.v_login));
        toast("用户名或密码错误");
        assertEquals("登录", text(login, R.id.v_login));
        assertFalse(User.isLogin());
        // A failed login writes no token into the account row.
        assertNull(user("demo").get("token"));
    }

    @Test
    public void aLoginTheServerFailsLogsNoOneIn() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.edt_username, "demo");
        type(login, R.id.edt_userpwd, "123456");
        server.store.table("users").add(null); // the server fails every request that reads its users
        click(login, R.id.v_login);
        // The button returning to its idle label marks the end of the failed request, since no
        // toast text is checked here.
        await(() -> "登录".equals(text(login, R.id.v_login)));
        assertFalse(User.isLogin());

        // after a login on this device, a failed one does not log that account in again
        server.store.table("users").remove(null);
        // The same credentials now succeed, giving the device a prior login before the second
        // failure below.
        click(login, R.id.v_login);
        await(User::isLogin);
        User.logout(login);
        LoginActivity again = open(LoginActivity.class, new Intent());
        type(again, R.id.edt_username, "player2");
        type(again, R.id.edt_userpwd, "654321");
        server.store.table("users").add(null);
        click(again, R.id.v_login);
        await(() -> "登录".equals(text(again, R.id.v_login)));
        assertFalse(User.isLogin());
    }

    @Test
    public void logInWithQqOrWeibo() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        // With no identity set, authorisation fails and nobody is logged in.
        click(login, R.id.v_qq_login);
        toast("授权失败");
        assertFalse(User.isLogin());

        // The lookups below expect the server to key third-party users by markId, with a 2: prefix
        // for this QQ identity and 3: for the Weibo one.
        PlatformDb.setIdentity(QZone.NAME, "qq-open-1", "QQ玩家", "qq-token");
        click(login, R.id.v_qq_login);
        await(User::isLogin);
        assertEquals("QQ玩家", User.getInstance().getName());
        Map<String, Object> qq = server.store.find("users", "markId", "2:qq-open-1");
        assertEquals(User.getInstance().getUid(), qq.get("uid"));
        assertTrue(login.isFinishing());

        User.logout(login);
        PlatformDb.setIdentity(SinaWeibo.NAME, "wb-9", "微博玩家", "wb-token");
        login = open(LoginActivity.class, new Intent());
        click(login, R.id.v_weibo_login);
        await(User::isLogin);
        assertEquals("微博玩家", User.getInstance().getName());
        assertNotNull(server.store.find("users", "markId", "3:wb-9"));

        // the same QQ identity logs into the same account again
        User.logout(login);
        // Counting rows before the repeat login shows it reuses the account rather than adding
        // one.
        int users = server.store.table("users").size();
        // The QQ identity set earlier is still in place, since forgetPlatforms runs only after the
        // test.
        click(open(LoginActivity.class, new Intent()), R.id.v_qq_login);
        await(User::isLogin);
        assertEquals(qq.get("uid"), User.getInstance().getUid());
        assertEquals(users, server.store.table("users").size());
        overHttps("api.market.example/index.php");
    }

    @Test
    public void bindAPhoneAfterLogin() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.edt_username, "nophone");
        type(login, R.id.edt_userpwd, "111111");
        click(login, R.id.v_login);
        // An account with no phone is refused login and sent to phone verification.
        toast("请先绑定手机号");
        assertFalse(User.isLogin());
        PhoneVerificationActivity verify = next(login, PhoneVerificationActivity.class);

        // A seven-digit number fails the screen's length check before any request, so the toast is
        // asserted at once.
        type(verify, R.id.edt_phone, "1390000");
        click(verify, R.id.tv_get_check_code);
        assertEquals("手机号码位数不正确", toast());
        type(verify, R.id.edt_phone, "13900000003");
        click(verify, R.id.tv_get_check_code);
        toast("验证码已发送");
        assertFalse(verify.findViewById(R.id.tv_get_check_code).isEnabled()); // until the countdown ends
        // A three-digit code fails the local length check, again without a request.
        type(verify, R.id.edt_check_code, "123");
        click(verify, R.id.v_complete);
        assertEquals("验证码位数不对", toast());
        String code = code("13900000003");
        type(verify, R.id.edt_check_code, wrong(code));
        click(verify, R.id.v_complete);
        toast("验证码错误");
        // The refused code leaves the stored phone empty.
        assertEquals("", user("nophone").get("phone"));

        type(verify, R.id.edt_check_code, code);
        click(verify, R.id.v_complete);
        // The right code both binds the phone and logs the account in.
        await(User::isLogin);
        assertEquals("nophone", User.getInstance().getName());
        assertEquals("13900000003", user("nophone").get("phone"));
        assertTrue(verify.isFinishing());
        ReflectionHelpers.callInstanceMethod(verify, "stopLoop"); // the resend countdown's timer
        overHttps("andv4/newlogin");
        overHttps("andv4/newregister");
    }

    @Test
    public void registerThenVerifyThePhone() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.register_txt);
        RegisterActivity register = next(login, RegisterActivity.class);
        click(register, R.id.agreement);
        RegisterAgreementActivity agreement = next(register, RegisterAgreementActivity.class);
        // The agreement screen opened from register shows the agreement title resource.
        assertEquals(agreement.getString(R.string.util_register_agreement_title), text(agreement, R.id.v_title));

        type(register, R.id.edt_username, "newbie");
        type(register, R.id.edt_userpwd, "abc123");
        type(register, R.id.edt_userpwd_repeat, "abc123");
        ((CheckBox) register.findViewById(R.id.cb_agree)).setChecked(true);
        click(register, R.id.v_next);
        // Peeking leaves the started intent in place for next to take once the server has created
        // the account.
        await(() -> shadowOf(register).peekNextStartedActivity() != null);
        // The stored password matches the typed one, so the row can be compared directly.
        assertEquals("abc123", user("newbie").get("pwd"));
        PhoneVerificationActivity verify = next(register, PhoneVerificationActivity.class);
        type(verify, R.id.edt_phone, "13900000009");
        click(verify, R.id.tv_get_check_code);
        toast("验证码已发送");
        type(verify, R.id.edt_check_code, code("13900000009"));
        click(verify, R.id.v_complete);
        await(User::isLogin);
        assertEquals("newbie", User.getInstance().getName());
        assertEquals("13900000009", user("newbie").get("phone"));
        assertTrue(verify.isFinishing());
        ReflectionHelpers.callInstanceMethod(verify, "stopLoop"); // the resend countdown's timer
        overHttps("andv4/newregister");
    }

    @Test
    public void registerRefusesBadInputAndTakenName() {
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        type(register, R.id.edt_username, "demo");
        type(register, R.id.edt_userpwd, "abc123");
        type(register, R.id.edt_userpwd_repeat, "abc124");
        // Each refusal up to the taken name is made by the screen before a request: mismatched
        // passwords, a three-character password, then the unticked agreement.
        click(register, R.id.v_next);
        assertEquals("两次密码不一致", toast());
        type(register, R.id.edt_userpwd, "abc");
        type(register, R.id.edt_userpwd_repeat, "abc");
        click(register, R.id.v_next);
        assertEquals("密码过短", toast());
        type(register, R.id.edt_userpwd, "abc123");
        type(register, R.id.edt_userpwd_repeat, "abc123");
        ((CheckBox) register.findViewById(R.id.cb_agree)).setChecked(false);
        click(register, R.id.v_next);
        assertEquals("您需要同意注册协议", toast());
        ((CheckBox) register.findViewById(R.id.cb_agree)).setChecked(true);
        click(register, R.id.v_next);
        // Only the name check reaches the server; afterwards the table still holds a single demo
        // row and no screen was started.
        toast("用户名已存在");
        assertEquals(1, server.store.where("users", "username", "demo").size());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void logOutFromSettings() throws Exception {
        login("demo", "123456");
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        assertEquals("注销登录", text(settings, R.id.tv_logout));
        click(settings, R.id.tv_logout);
        await(() -> "登录".equals(text(settings, R.id.tv_logout)));
        assertFalse(User.isLogin());
        // Logging out clears the stored token to an empty string, and settings stays open rather
        // than starting the login screen.
        assertEquals("", T.getToken());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void editTheProfileAndResetThePassword() throws Exception {
        login("demo", "123456");
        AccountInfoActivity info = open(AccountInfoActivity.class, new Intent());
        // The profile loads asynchronously, so the test waits for the nickname before reading the
        // masked phone and the sex.
        await(() -> "小伴".equals(text(info, R.id.tv_nickname)));
        assertEquals("138****0001", text(info, R.id.tv_phone));
        assertEquals("男", text(info, R.id.tv_sex));

        click(info, R.id.ll_reset_nick);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_text)).setText("  ");
        dialog.findViewById(R.id.tv_text01).performClick();
        // A nickname of only spaces is refused as empty, so the text is trimmed before the check.
        assertEquals("修改内容不能为空！", toast());
        ((EditText) dialog.findViewById(R.id.edt_text)).setText("新昵称");
        dialog.findViewById(R.id.tv_text01).performClick();
        toast("修改信息成功！");
        await(() -> "新昵称".equals(text(info, R.id.tv_nickname)));
        assertEquals("新昵称", user("demo").get("nickname"));

        click(info, R.id.ll_reset_pwd);
        AccountVerificationActivity verify = next(info, AccountVerificationActivity.class);
        // The phone is filled from the logged-in profile and cannot be edited, so codes go only to
        // the bound number.
        assertEquals("13800000001", text(verify, R.id.edt_phone));
        assertFalse(verify.findViewById(R.id.edt_phone).isFocusable());
        click(verify, R.id.tv_get_check_code);
        toast("短信验证码已发送！");
        // Five digits fail the local length check without a request.
        type(verify, R.id.edt_check_code, "12345");
        click(verify, R.id.tv_next);
        assertEquals("验证码位数不对", toast());
        String code = code("13800000001");
        type(verify, R.id.edt_check_code, wrong(code));
        click(verify, R.id.tv_next);
        toast("验证码错误");
        type(verify, R.id.edt_check_code, code);
        click(verify, R.id.tv_next);
        await(() -> shadowOf(verify).peekNextStartedActivity() != null);
        ResetPWDActivity reset = next(verify, ResetPWDActivity.class);
        ReflectionHelpers.callInstanceMethod(verify, "stopLoop"); // the resend countdown's timer

        type(reset, R.id.edt_new_password1, "newpass");
        type(reset, R.id.edt_new_password2, "newpas");
        click(reset, R.id.tv_complete);
        // The mismatch is refused on the screen, before a request.
        assertEquals("两次输入的密码不一致，请重新输入！", toast());
        type(reset, R.id.edt_new_password2, "newpass");
        click(reset, R.id.tv_complete);
        toast("修改成功，请重新登录");
        // A password change logs the user out and, as next shows below, opens the login screen.
        assertFalse(User.isLogin());
        assertEquals("newpass", user("demo").get("pwd"));

        overHttps("app_api/reset_password");
        LoginActivity login = next(reset, LoginActivity.class);
        type(login, R.id.edt_username, "demo");
        type(login, R.id.edt_userpwd, "newpass");
        click(login, R.id.v_login);
        await(User::isLogin);
        assertEquals("新昵称", User.getUserInfo().getNickname()); // the profile the stand-in now holds
    }

    @Test
    public void filledProfileIsCompleteAndAFailedRefreshClosesItsDialog() throws Exception {
        login("player2", "654321");
        // Filling these fields in the server row leaves the QQ number as the only empty field, so
        // setting it turns is_complete from 0 to 1.
        user("player2").put("receiver", "李四");
        user("player2").put("detail_address", "上海市2号");
        AccountInfoActivity info = open(AccountInfoActivity.class, new Intent());
        await(() -> "李四".equals(text(info, R.id.tv_name)));
        assertEquals(0, User.getUserInfo().getIs_complete());
        click(info, R.id.ll_reset_qq); // the last empty field
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_text)).setText("10002");
        dialog.findViewById(R.id.tv_text01).performClick();
        await(() -> "10002".equals(text(info, R.id.tv_qq)));
        assertEquals(1, User.getUserInfo().getIs_complete());

        // A token the server no longer accepts makes the profile request fail; the test then waits
        // only for the new screen's loading dialog to close.
        user("player2").put("token", "expired"); // the server refuses the profile
        open(AccountInfoActivity.class, new Intent());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCodeTheServerRefusesLetsThePhoneBeChanged() {
        AccountVerificationActivity verify = open(AccountVerificationActivity.class, new Intent());
        // The server refuses this number; the screen must then restore the get-code button, its
        // label and the phone field, and hide the progress view.
        type(verify, R.id.edt_phone, "23800000001");
        click(verify, R.id.tv_get_check_code);
        toast("手机号码不正确");
        assertEquals("获取验证码", text(verify, R.id.tv_get_check_code));
        assertTrue(verify.findViewById(R.id.tv_get_check_code).isEnabled());
        assertTrue(verify.findViewById(R.id.edt_phone).isFocusable());
        assertEquals(android.view.View.GONE, verify.findViewById(R.id.v_progress).getVisibility());
    }

    @Test
    public void bindAnOlderAccount() {
        // These preferences hold the older account's name, password, uid and token, which the
        // upgrade screens read.
        SharedPreferencesHelper.putString("username_72G", "13900000072");
        SharedPreferencesHelper.putString("password_72G", "pw72g");
        SharedPreferencesHelper.putString("uid_72G", "7201");
        SharedPreferencesHelper.putString("token_72G", "t72");

        // an existing account: name and password
        UpgradActivity bind = open(UpgradActivity.class, new Intent().putExtra("type", "0"));
        type(bind, R.id.edt_username, "demo");
        type(bind, R.id.edt_userpwd, "654321");
        click(bind, R.id.v_next);
        // Binding checks the existing account's password on the server; the wrong one leaves the
        // screen open.
        toast("用户名或密码错误");
        type(bind, R.id.edt_userpwd, "123456");
        click(bind, R.id.v_next);
        await(bind::isFinishing);
        // Binding writes the older account's uid into the existing account's app_uid.
        assertEquals("7201", user("demo").get("app_uid"));
        overHttps("app_api/login_account");

        // a new account: a free name, then the code sent to the older account's phone
        UpgradActivity create = open(UpgradActivity.class, new Intent().putExtra("type", "1"));
        type(create, R.id.edt_username, "1abc");
        click(create, R.id.v_next);
        // A name starting with a digit is refused locally, before a request.
        assertEquals("用户名不符合规定！", toast());
        type(create, R.id.edt_username, "player2");
        click(create, R.id.v_next);
        toast("用户名已存在");
        type(create, R.id.edt_username, "yuu72");
        click(create, R.id.v_next);
        await(() -> shadowOf(create).peekNextStartedActivity() != null);
        UpgradVerificationActivity verify = next(create, UpgradVerificationActivity.class);
        // The reminder shows the older account's phone, masked, as the target of the code.
        assertTrue(text(verify, R.id.tv_remind).contains("139****0072"));
        click(verify, R.id.tv_get_check_code);
        toast("短信验证码已发送！");
        type(verify, R.id.edt_check_code, code("13900000072"));
        click(verify, R.id.tv_next);
        toast("验证成功");
        overHttps("app_api/check_user");
        Map<String, Object> u = user("yuu72");
        // The new account takes the older account's password, phone and uid, and its token becomes
        // the app's current one.
        assertEquals("pw72g", u.get("pwd"));
        assertEquals("13900000072", u.get("phone"));
        assertEquals("7201", u.get("app_uid"));
        assertEquals(u.get("token"), T.getToken());
        assertEquals(0x01, shadowOf(verify).getResultCode());
        ReflectionHelpers.callInstanceMethod(verify, "stopLoop"); // the resend countdown's timer
    }
}
