/*
 * Tests the download path end to end under Robolectric: a screen's download button starts a
 * service intent, runService feeds the started intents to one DownloadService, DatabaseHelper
 * keeps a DownloadModel row per game, and screens and the notification show its state.
 * PackageReceiver calls then move a finished download to installed or remove it. Local
 * ServerSockets serve apk bytes: one sends 8 KB and stalls so a download stays running, another
 * answers range requests with 416. The static service, startId and held sockets outlive single
 * tests, so defaultSettings runs before and after each test. The app-update offer is covered at
 * start, from settings and on UpdateActivity.
 */
package com.zenvora.market2;

import static com.zenvora.market2.GameDetailJobsTest.findText;
import static com.zenvora.market2.GameDetailJobsTest.openGame;
import static com.zenvora.market2.GameDetailJobsTest.text;
import static com.zenvora.market2.GameDetailJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zenvora.market2.database.DatabaseHelper;
import com.zenvora.market2.model.DownloadModel;
import com.zenvora.market2.receiver.PackageReceiver;
import com.zenvora.market2.service.DownloadService;
import com.zenvora.market2.ui.GameClassifyDetailActivity;
import com.zenvora.market2.ui.GameDetailActivity;
import com.zenvora.market2.ui.GuideActivity;
import com.zenvora.market2.ui.LogoActivity;
import com.zenvora.market2.ui.MainActivity;
import com.zenvora.market2.ui.MyGameActivity;
import com.zenvora.market2.ui.SettingsActivity;
import com.zenvora.market2.ui.SubjectDetailActivity;
import com.zenvora.market2.ui.UpdateActivity;
import com.zenvora.market2.util.SettingsHelper;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: download and install a game, manage my games, update the app. */
public class DownloadJobsTest extends ServerTest {
    /**
     * runService delivers to whatever instance this holds, so it must be set before an intent is
     * queued; with null, the first delivery throws a NullPointerException.
     */
    static DownloadService service;
    /**
     * Incremented for every delivered intent, so each onStartCommand gets a distinct start id.
     */
    private static int startId;
    /** Connections the stalling hosts keep open. */
    private static final List<Socket> held = Collections.synchronizedList(new ArrayList<>());

    /** The download service as Android would bind it: one instance, its binder handed to every bindService. */
    static DownloadService bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        return service;
    }

    /** Hands the intents the app started to the service, as Android does. */
    static void runService() {
        // Each getNextStartedService call removes one intent, so the loop delivers them in order
        // and stops when the queue is empty.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, ++startId);
        }
    }

    static void wifi(boolean on) {
        // Replaces the Wi-Fi NetworkInfo with a connected or disconnected one, so code asking
        // ConnectivityManager about Wi-Fi sees it up or down.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** A download host on a slow line: it sends the first 8 KB of a 64 KB apk and then nothing more. */
    static String stallingUrl() throws IOException {
        // Port 0 picks a free port; the socket listens on loopback only with a backlog of 5.
        ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket c = s.accept();
                    // Each accepted socket is kept in held and left open, so the client keeps
                    // waiting for the remaining 57344 bytes (65536 - 8192).
                    held.add(c);
                    OutputStream out = c.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 65536\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(new byte[8192]);
                    out.flush();
                }
            } catch (IOException e) {
                // closed
            }
        });
        // As a daemon thread the accept loop never keeps the JVM alive; the loop ends only when
        // accept or a write throws.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + s.getLocalPort() + "/slow.apk";
    }

    static DownloadModel stored(String id) {
        // Looks up the stored row by game id; the tests treat null as no row.
        return DatabaseHelper.findById(DownloadModel.class, id);
    }

    static String apkPath(String name) {
        // Apk files sit in the application directory, named after the game.
        return App.getApplicationDirectory() + File.separator + name + ".apk";
    }

    /** What Android reads from the apk file at path. */
    static void apkOf(String path, String packageName) {
        // Registers package info for this path, so PackageManager.getPackageArchiveInfo on that
        // file returns the given package name.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(path, info);
    }

    static void click(Dialog dialog, String button) {
        // Clicks the view whose text is button, searched from the dialog window's decor view.
        findText(dialog.getWindow().getDecorView(), button).performClick();
    }

    static ExpandableListView tabList(MyGameActivity my, int tab) {
        // Tab 0 holds the downloads and tab 1 the installed games, as the tests read them.
        return ((FragmentPagerAdapter) my.getViewPager().getAdapter()).getItem(tab).getView().findViewById(R.id.elv_list);
    }

    static View group(ExpandableListView list, int position) {
        // Builds the group view anew, collapsed and without a convertView, so its texts reflect
        // the adapter's current data.
        return list.getExpandableListAdapter().getGroupView(position, false, null, list);
    }

    /** Android tells the manifest's PackageReceiver that a package was added or removed. */
    static void packageChanged(String action, String packageName) {
        // The receiver is called directly with a package: data Uri, the form of the system's
        // package added and removed broadcasts.
        new PackageReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(action, Uri.parse("package:" + packageName)));
    }

    static int num(Object o) {
        // Store numbers may be any Number type, so they are compared through intValue.
        return ((Number) o).intValue();
    }

    @Before
    @After
    public void defaultSettings() throws IOException {
        // Restores the Wi-Fi reminder on and delete-after-install off, which tests below change.
        SettingsHelper.getInstance().setWifiRemind(true);
        SettingsHelper.getInstance().setDeletePackage(false);
        // toArray copies the synchronized list first, so closing does not iterate it while the
        // accept thread may be adding.
        for (Socket c : held.toArray(new Socket[0])) { // ends the stalled downloads within this test
            c.close();
        }
        held.clear();
    }

    @Test
    public void downloadAndInstallGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        login("demo", "123456");
        wifi(true);
        GameDetailActivity a = GameDetailJobsTest.openLoadedGame();
        String apk = apkPath("王者战场");
        // The apk's package is registered before downloading, so the finished row can record
        // com.example.wzzc as its package name.
        apkOf(apk, "com.example.wzzc");
        // Earlier started services are cleared, so runService delivers only this click's intent.
        shadowOf(app).clearStartedServices();
        a.findViewById(R.id.iv_down).performClick();
        // The button stays disabled while the download starts and is enabled again once it has
        // finished.
        assertFalse(a.findViewById(R.id.iv_down).isEnabled());
        runService();
        waitFor(() -> stored("1") != null && stored("1").getState() == DownloadService.STATE_SUCCESS);
        assertEquals("安装", text(a, R.id.tv_download));
        assertTrue(a.findViewById(R.id.iv_down).isEnabled());
        assertEquals("com.example.wzzc", stored("1").getPackageName());
        // The finished download starts the installer: ACTION_VIEW on the apk file with the
        // package-archive MIME type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk, install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(apk).length() > 0);
        a.findViewById(R.id.iv_down).performClick(); // installs again, as after leaving the installer unfinished
        assertEquals(apk, shadowOf(a).getNextStartedActivity().getData().getPath());
        assertTrue(a.findViewById(R.id.iv_down).isEnabled());
        // The download is recorded for uid 1 on the server, which also leaves the user's score at
        // 600.
        await(() -> server.store.find("installs", "uid", "1", "gameid", "1") != null);
        assertEquals(600, num(server.store.find("users", "uid", "1").get("score")));
        assertEquals(1, SharedPreferencesHelper.getInt("games_sum", 0, true)); // the new-game count "my games" shows

        // Android reports the package added: my games list it as installed
        // (with "delete the apk after installing" set)
        SettingsHelper.getInstance().setDeletePackage(true);
        // Opening my games resets the new-game count from 1 to 0; the finished game sits in tab 0
        // with the install tip.
        MyGameActivity my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
        assertEquals("安装", text(group(tabList(my, 0), 0), R.id.tv_tips));
        assertEquals(0, SharedPreferencesHelper.getInt("games_sum", 0, true));
        // The added package sets the row's state to 6 and, with delete-after-install on, removes
        // the apk file.
        packageChanged(Intent.ACTION_PACKAGE_ADDED, "com.example.wzzc");
        waitFor(() -> stored("1").getState() == 6);
        assertFalse(new File(apk).exists());
        // The game then moves from tab 0 to tab 1.
        waitFor(() -> tabList(my, 1).getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("王者战场", text(group(tabList(my, 1), 0), R.id.tv_name));
        assertEquals(0, tabList(my, 0).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void downloadFromACategoryList() {
        Application app = RuntimeEnvironment.getApplication();
        wifi(true);
        bindDownloadService();
        Intent intent = new Intent(app, GameClassifyDetailActivity.class).putExtra("type", 0).putExtra("title", "全部游戏");
        GameClassifyDetailActivity c = Robolectric.buildActivity(GameClassifyDetailActivity.class, intent).setup().get();
        // The first page's view yields its ListView through find.
        ListView list = GameDetailJobsTest.find(((FragmentPagerAdapter) c.getViewPager().getAdapter()).getItem(0).getView());
        waitFor(() -> GameDetailJobsTest.rows(list) == 4);
        int first = list.getHeaderViewsCount();
        assertEquals("消消乐园", text(list.getAdapter().getView(first, null, list), R.id.tv_name));
        shadowOf(app).clearStartedServices();
        // The download button is fired on a freshly inflated row; a later inflated row shows 100%
        // once the stored row has succeeded.
        list.getAdapter().getView(first, null, list).findViewById(R.id.v_download).performClick();
        runService();
        waitFor(() -> "100%".equals(text(list.getAdapter().getView(first, null, list), R.id.tv_tips)));
        assertEquals(DownloadService.STATE_SUCCESS, stored("4").getState());
        // The finished apk's path is handed to the installer.
        assertEquals(apkPath("消消乐园"), shadowOf(app).getNextStartedActivity().getData().getPath());

        // a game set's screen open meanwhile hears the list's downloads, whose rows run past its three
        SubjectDetailActivity set = Robolectric.buildActivity(SubjectDetailActivity.class, new Intent().putExtra("id", "1")).setup().get();
        waitFor(() -> CatalogJobsTest.rows(CatalogJobsTest.page(set, 0)) == 3);
        // The fourth row, first + 3, lies past the set's three rows, and its download must still
        // reach 100% while the set screen is open.
        list.getAdapter().getView(first + 3, null, list).findViewById(R.id.v_download).performClick();
        runService();
        waitFor(() -> "100%".equals(text(list.getAdapter().getView(first + 3, null, list), R.id.tv_tips)));
    }

    @Test
    public void aBrokenFinishedApkIsDownloadedAgainWithoutAskingTwice() throws Exception {
        // the host answers a resumed request with 416 (nothing left to send) and a whole one with the apk
        ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    try (Socket c = s.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
                        boolean resumed = false;
                        // Reads header lines up to the blank line that ends the request; any Range
                        // header marks a resumed request.
                        for (String line; !(line = in.readLine()).isEmpty(); ) {
                            resumed |= line.toLowerCase().startsWith("range:");
                        }
                        // A resumed request gets 416 with no body, a whole one a 4-byte body;
                        // ISO_8859_1 writes each char as one byte, so the escapes go out as single
                        // bytes.
                        c.getOutputStream().write((resumed ? "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                : "HTTP/1.1 200 OK\r\nContent-Length: 4\r\nConnection: close\r\n\r\nPK\5\6").getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            } catch (IOException e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
        // Game 2's download address is pointed at this host.
        server.store.find("games", "id", "2").put("anddown", "http://127.0.0.1:" + s.getLocalPort() + "/sghh.apk");
        File broken = new File(apkPath("三国回合"));
        broken.getParentFile().mkdirs();
        // A 4-byte file with the game's apk name already exists before the download starts.
        java.nio.file.Files.write(broken.toPath(), new byte[]{'P', 'K', 0, 0});
        // With Wi-Fi off, the click asks for confirmation first.
        wifi(false);
        GameDetailActivity a = openGame("2");
        waitFor(() -> "三国回合".equals(text(a, R.id.tv_name)));
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        a.findViewById(R.id.iv_down).performClick();
        // After one confirmation the download ends in success, and the latest dialog is still the
        // first one, so no second prompt appeared.
        Dialog ask = ShadowDialog.getLatestDialog();
        click(ask, "确定");
        runService();
        waitFor(() -> stored("2") != null && stored("2").getState() == DownloadService.STATE_SUCCESS);
        assertEquals(ask, ShadowDialog.getLatestDialog());
        // Closing the server socket makes accept throw and ends the loop.
        s.close();
    }

    @Test
    public void manageMyGames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        wifi(true);
        bindDownloadService();
        // Three stored rows: a finished one with a 2-byte file, a stopped one at the stalling
        // host, and an installed one (state 6) whose apk is deleted and whose package name is set.
        File file = new File(apkPath("王者战场"));
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[]{'P', 'K'});
        DownloadModel ready = DownloadModel.create("http://mobileapi.gamestore.example/apk/wzzc.apk", "1", "王者战场", "", "35.2M", "1.2.0", "12000", 4.5f, "100");
        ready.setState(DownloadService.STATE_SUCCESS);
        ready.setPath(file.getPath());
        DownloadModel paused = DownloadModel.create(stallingUrl(), "3", "塔防策略", "", "20.0M", "1.0.0", "3000", 3.5f, "50");
        paused.setState(DownloadService.STATE_STOP);
        DownloadModel installed = DownloadModel.create("http://mobileapi.gamestore.example/apk/xxly.apk", "4", "消消乐园", "", "15.5M", "3.1.0", "25000", 4.8f, "0");
        installed.setState(6);
        installed.setPath(apkPath("消消乐园"));
        new File(installed.getPath()).delete(); // its apk was deleted after installing
        installed.setPackageName("com.example.xxly");
        for (DownloadModel m : new DownloadModel[]{ready, paused, installed}) {
            DatabaseHelper.saveOrUpdate(m);
        }

        MyGameActivity my = Robolectric.buildActivity(MyGameActivity.class).setup().get();
        ExpandableListView downloading = tabList(my, 0);
        // Tab 0 holds the finished and stopped rows, two groups; the installed row is not among
        // them.
        assertEquals(2, downloading.getExpandableListAdapter().getGroupCount());
        assertEquals("王者战场", text(group(downloading, 0), R.id.tv_name));
        assertEquals("暂停", text(group(downloading, 1), R.id.tv_tips));

        // install a finished download
        group(downloading, 0).findViewById(R.id.v_download).performClick();
        // A finished row's button starts the installer on its file.
        Intent install = shadowOf(my).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(file.getPath(), install.getData().getPath());

        // resume a paused one: progress in the notification, which opens my games
        group(downloading, 1).findViewById(R.id.v_download).performClick();
        // Resuming sends an intent to the service; the stalling host keeps the row loading.
        runService();
        waitFor(() -> stored("3").getState() == DownloadService.STATE_LOADING);
        waitFor(() -> "下载中".equals(text(group(downloading, 1), R.id.tv_tips)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification shows while loading, and its content intent opens MyGameActivity.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(MyGameActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Only 8192 of 65536 bytes arrive, so progress stays strictly between 0 and 100; applying
        // the notification's RemoteViews shows the name and T.roundFloat(progress) with a percent
        // sign.
        float progress = stored("3").getProgress();
        assertTrue(progress > 0 && progress < 100);
        View shown = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("塔防策略", text(shown, R.id.tv_name));
        assertEquals(T.roundFloat(progress) + "%", text(shown, R.id.tv_progress));

        // and stop it again
        group(downloading, 1).findViewById(R.id.v_download).performClick();
        // Stopping sets the row back to stop, restores the pause tip and removes the notification.
        runService();
        waitFor(() -> stored("3").getState() == DownloadService.STATE_STOP);
        waitFor(() -> "暂停".equals(text(group(downloading, 1), R.id.tv_tips)));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // delete it: the partial file and its row go
        File part = new File(stored("3").getPath());
        // The stopped download's partial file is still at its stored path.
        assertTrue(part.exists());
        // Delete sits in the child view of group 1 and asks for confirmation before removing the
        // file and the row.
        downloading.getExpandableListAdapter().getChildView(1, 0, true, null, downloading).findViewById(R.id.tv_delete).performClick();
        click(ShadowDialog.getLatestDialog(), "确定");
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(part.exists());
        assertNull(stored("3"));
        assertEquals(1, downloading.getExpandableListAdapter().getGroupCount());

        // installed games: open and uninstall
        ExpandableListView done = tabList(my, 1);
        assertEquals("消消乐园", text(group(done, 0), R.id.tv_name));
        ExpandableListAdapter adapter = done.getExpandableListAdapter();
        // A launcher ResolveInfo for the package lets the start button resolve the game's main
        // activity.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.xxly";
        launcher.activityInfo.name = "com.example.xxly.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.xxly"), launcher);
        adapter.getChildView(0, 0, true, null, done).findViewById(R.id.tv_start).performClick();
        assertEquals("com.example.xxly.Main", shadowOf(my).getNextStartedActivity().getComponent().getClassName());
        // Uninstall starts ACTION_DELETE with the package: Uri of the installed game.
        adapter.getChildView(0, 0, true, null, done).findViewById(R.id.tv_uninstall).performClick();
        Intent uninstall = shadowOf(my).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.xxly", uninstall.getDataString());
        // The removed package drops the row from both the list and the database.
        packageChanged(Intent.ACTION_PACKAGE_REMOVED, "com.example.xxly");
        waitFor(() -> done.getExpandableListAdapter().getGroupCount() == 0);
        assertNull(stored("4"));
    }

    @Test
    public void mobileNetworkAsksFirstWifiDropOffersToStopAndNextStartPauses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Game 2 downloads from a stalling host, so its row stays loading.
        server.store.find("games", "id", "2").put("anddown", stallingUrl());
        wifi(false);
        GameDetailActivity a = openGame("2");
        waitFor(() -> "三国回合".equals(text(a, R.id.tv_name)));
        shadowOf(app).clearStartedServices();

        // on a mobile network the download asks first; cancelling leaves it undone
        a.findViewById(R.id.iv_down).performClick();
        // The prompt's text is matched exactly, and cancelling leaves a stored row in the normal
        // state.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(findText(ask.getWindow().getDecorView(), "当前网络为非wifi状态,继续下载可能耗费流量,是否继续?(可在设置中关闭提醒)") != null);
        click(ask, "取消");
        runService();
        waitFor(() -> a.findViewById(R.id.iv_down).isEnabled());
        assertEquals(DownloadService.STATE_NORMAL, stored("2").getState());
        // The second attempt is confirmed, and the row becomes loading.
        a.findViewById(R.id.iv_down).performClick();
        click(ShadowDialog.getLatestDialog(), "确定");
        runService();
        waitFor(() -> stored("2").getState() == DownloadService.STATE_LOADING);

        // Wi-Fi drops while it runs: the screen offers to stop all downloads
        App.getInstance().setWifiEnvironment(true);
        // After the connectivity broadcast the stop prompt appears later, so the latest dialog is
        // polled for its text.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "当前为非wifi环境,是否停止下载?") != null);
        click(ShadowDialog.getLatestDialog(), "确定");
        waitFor(() -> stored("2").getState() == DownloadService.STATE_STOP);

        // a download left running when the app ended is shown paused on the next start
        DownloadModel left = stored("2");
        // The stored row is forced back to loading and App.onCreate runs again, so start-up must
        // turn loading rows into stopped ones.
        left.setState(DownloadService.STATE_LOADING);
        DatabaseHelper.saveOrUpdate(left);
        App.getInstance().onCreate();
        assertEquals(DownloadService.STATE_STOP, stored("2").getState());
    }

    @Test
    public void updateAtStartCanBeIgnoredForThisVersionOrDownloaded() throws Exception {
        // A version above the app's with update 0 makes the logo screen offer it as optional.
        server.store.add("upgrade", "ver", "99.0", "update", "0", "msg", "新版本上线", "src", "http://api.market.example/market.apk");
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("新版本上线", text(offer.getWindow().getDecorView(), R.id.tv_content));
        // tv_text02 ignores the offer: the dialog closes, the version is saved as is_ver in
        // MarketUpdata, and the logo screen moves on to the guide.
        offer.findViewById(R.id.tv_text02).performClick();
        assertFalse(offer.isShowing());
        assertEquals("99.0", App.getInstance().getSharedPreferences("MarketUpdata", Context.MODE_PRIVATE).getString("is_ver", ""));
        assertEquals(GuideActivity.class.getName(), StartTest.next(logo).getComponent().getClassName());
        SharedPreferencesHelper.putInt("VersionCode", App.getVersionCode(), false); // the guide gone through

        // the ignored version is not offered again
        ShadowDialog.reset();
        // With 99.0 ignored, the next start goes straight to the main screen and shows no dialog.
        LogoActivity again = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), StartTest.next(again).getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());

        // a newer one is, and downloading it shows its progress and installs it
        server.store.add("upgrade", "ver", "99.1", "update", "0", "msg", "再次更新", "src", "http://api.market.example/market.apk");
        // 99.1 is newer than the ignored version, so it is offered again.
        LogoActivity third = Robolectric.buildActivity(LogoActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog download = ShadowDialog.getLatestDialog();
        // tv_text03 downloads inside the dialog; the logo screen finishes, the bar reaches 100,
        // and the installer opens the file in the SD card directory named with the version.
        download.findViewById(R.id.tv_text03).performClick();
        waitFor(third::isFinishing);
        assertEquals(View.VISIBLE, download.findViewById(R.id.ll_progress).getVisibility()); // the row the bar stands in
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.progressbar)).getProgress());
        Intent install = shadowOf(third).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(new File(T.getSDCard(), "手游伴侣99.1.apk").getPath(), install.getData().getPath());
    }

    @Test
    public void requiredUpdateAndTheCheckFromSettings() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no upgrade row the settings check reports that the current version is the newest.
        settings.findViewById(R.id.v_update).performClick();
        waitFor(() -> "当前版本已经是最新了！".equals(ShadowToast.getTextOfLatestToast()));

        // update 1 marks the version as required, so the logo dialog shows tv_text01, and clicking
        // it finishes the logo screen.
        server.store.add("upgrade", "ver", "99.0", "update", "1", "msg", "必须更新", "src", "http://api.market.example/market.apk");
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_text01) != null); // not the check's progress dialog
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_text01).performClick();
        assertTrue(logo.isFinishing());

        ShadowDialog.reset();
        settings.findViewById(R.id.v_update).performClick();
        // From settings the required offer shows tv_text02; clicking it closes the dialog, keeps
        // settings open and starts an ACTION_VIEW intent.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_text02) != null);
        Dialog must = ShadowDialog.getLatestDialog();
        assertEquals("必须更新", text(must.getWindow().getDecorView(), R.id.tv_content));
        must.findViewById(R.id.tv_text02).performClick();
        waitFor(() -> !must.isShowing());
        assertFalse(settings.isFinishing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void updateScreenDownloadsThroughTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        wifi(true);
        bindDownloadService();
        // Package info for the update's path lets the finished file be recognised as the app's own
        // package.
        apkOf(T.getPath("99.0"), "com.zenvora.market2");
        Intent intent = new Intent(app, UpdateActivity.class).putExtra("from", "settings").putExtra("ver", "99.0")
                .putExtra("msg", "新版本").putExtra("src", "http://api.market.example/market.apk").putExtra("isMust", false);
        UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        // UpdateActivity shows its dialog as soon as it is set up.
        Dialog d = ShadowDialog.getLatestDialog();
        shadowOf(app).clearStartedServices();
        // another game's download going on meanwhile is not the update's
        DownloadService.download(app, DownloadModel.create(stallingUrl(), "3", "塔防策略", "", "20.0M", "1.0.0", "3000", 3.5f, "50"));
        runService();
        waitFor(() -> stored("3") != null && stored("3").getState() == DownloadService.STATE_LOADING);
        // tv_text03 downloads through the service; the dialog then shows 100% and the install
        // label, and the installer opens T.getPath("99.0").
        d.findViewById(R.id.tv_text03).performClick();
        runService();
        waitFor(() -> "安装".equals(text(d.getWindow().getDecorView(), R.id.tv_text03)));
        assertEquals("100%", text(d.getWindow().getDecorView(), R.id.tv_progress));
        assertEquals(T.getPath("99.0"), shadowOf(app).getNextStartedActivity().getData().getPath());
        // Clicked again, the same button starts the installer from the screen.
        d.findViewById(R.id.tv_text03).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(u).getNextStartedActivity().getAction());

        // tv_text02 saves this version as ignored and finishes the screen.
        d.findViewById(R.id.tv_text02).performClick();
        assertEquals("99.0", App.getInstance().getSharedPreferences("MarketUpdata", Context.MODE_PRIVATE).getString("is_ver", ""));
        assertTrue(u.isFinishing());
    }
}
