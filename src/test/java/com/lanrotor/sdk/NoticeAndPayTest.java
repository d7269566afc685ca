/*
 * Exercises the pay and notice screens: building the pay URL, checking its parameters, and the
 * result returned when the screen closes. It also covers the retry after a load error on both
 * screens and the notice page's APK downloads. A loopback server on a free port serves a fixed
 * 5000-byte file. Downloads start by calling the wws_notice bridge and then the WebView's download
 * listener. AsyncTask work runs inline, except in the last test, which needs a real background
 * thread.
 */
package com.lanrotor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/** A loopback server plays the download server; the tests play the notice page through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class NoticeAndPayTest {

    private final byte[] apk = new byte[5000];
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        WwsTestSupport.resetSingletons();
        for (int i = 0; i < apk.length; i++) {
            // A varying pattern lets the byte comparison catch reordered or dropped chunks, which
            // a uniform fill would miss.
            apk[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/game.apk", exchange -> {
            // The declared length tells the client the full size of the body.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static WwsPayActivity startPay(String username, String userData) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WwsPayActivity.class)
                .putExtra("username", username).putExtra("userData", userData);
        return Robolectric.buildActivity(WwsPayActivity.class, intent).setup().get();
    }

    private static WwsNoticeActivity startNotice() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WwsNoticeActivity.class)
                .putExtra("url", "http://notice.example/n").putExtra("icon", android.R.drawable.stat_sys_download);
        return Robolectric.buildActivity(WwsNoticeActivity.class, intent).setup().get();
    }

    private static void download(WebView webView, String fileName, String url) throws Exception {
        // setToastInfo hands the notice page's game name and the file name over first; the
        // download listener then receives the URL.
        WwsTestSupport.callBridge(webView, "wws_notice", "setToastInfo", "新游戏", fileName, 1, 0);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "application/octet-stream", 0);
    }

    @Test
    public void payScreenLoadsThePayPageAndCloseReturnsTheResult() {
        WwsPayActivity activity = startPay("player one", "zone 1\tlevel 9");
        String url = shadowOf(WwsTestSupport.find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // fid 10001 and serverid 1 come from the config. The space in the username is encoded as
        // +, and the whitespace inside userData is removed.
        assertEquals("https://pay.gamesite.example/?serverid=1&fid=10001&username=player+one&userdata=zone1level9", url);

        // Clicking the view with this id finishes the activity and returns the username and the
        // loaded URL.
        activity.findViewById(2131047024).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(WwsPayActivity.WWS_SDK_PAY_RESOUT, shadowOf(activity).getResultCode());
        assertEquals("player one", shadowOf(activity).getResultIntent().getStringExtra("userName"));
        assertEquals(url, shadowOf(activity).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void payScreenRefusesMissingOrLongParameters() {
        WwsPayActivity activity = startPay(null, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("参数不齐全", shadowOf(dialog).getMessage().toString());
        // Confirming the missing-parameter dialog finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // A string of 101 x characters, one past the limit the message names.
        startPay("player", new String(new char[101]).replace('\0', 'x'));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("userData最大长度为100", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void retryAfterALoadErrorMayBeTappedTwice() {
        // The pay and notice screens share the same retry behaviour, so both are checked the same
        // way.
        for (Activity activity : new Activity[] {startPay("player", null), startNotice()}) {
            WebView webView = WwsTestSupport.find(activity.getWindow().getDecorView(), WebView.class);
            View parent = (View) webView.getParent();
            shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "http://game.example/x");
            shadowOf(Looper.getMainLooper()).idle();

            Button retry = WwsTestSupport.find(parent, Button.class);
            retry.performClick();
            retry.performClick();
            assertEquals(parent, webView.getParent());
            assertEquals("http://game.example/x", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void noticeDownloadSavesTheApkAndOpensTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering 5000 available blocks gives the download enough free space; the last test
        // registers none and gets the low-space message.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
        WwsNoticeActivity activity = startNotice();
        WebView webView = WwsTestSupport.find(activity.getWindow().getDecorView(), WebView.class);
        assertEquals("http://notice.example/n", shadowOf(webView).getLastLoadedUrl());

        download(webView, "game", "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is shown while the finished download's result still waits on the main
        // looper.
        assertEquals(1, shadowOf(notifications).size());
        shadowOf(Looper.getMainLooper()).idle();

        File saved = new File(Environment.getExternalStorageDirectory(), "wws/game.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // Once that result runs, the notification is removed, the file holds the served bytes, and
        // the installer opens on it.
        assertEquals(0, shadowOf(notifications).size());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(saved.getAbsolutePath(), installer.getData().getPath());

        // Nothing listens on port 1, so the installer opening proves that an existing file is
        // opened without downloading again.
        download(webView, "game", "http://127.0.0.1:1/unused.apk");
        assertEquals("a downloaded apk opens at once", saved.getAbsolutePath(),
                shadowOf(activity).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void atMostThreeDownloadsRunAndAFailedOneOpensNoInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WwsNoticeActivity activity = startNotice();
        WebView webView = WwsTestSupport.find(activity.getWindow().getDecorView(), WebView.class);

        // These are four requests to a closed port, and the fourth is refused at once with the
        // three-download limit toast.
        for (int i = 0; i < 4; i++) {
            download(webView, "game" + i, "http://127.0.0.1:1/game" + i + ".apk");
        }
        assertEquals("只能同时下载3个游戏，请稍后再试...", ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idle();
        // The failed downloads report a network error once their results run, and no installer
        // opens.
        assertEquals("网络异常请重新下载...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noticeWithoutSdCardAsksForOneAndBridgeCloses() throws Exception {
        WwsNoticeActivity activity = startNotice();
        WebView webView = WwsTestSupport.find(activity.getWindow().getDecorView(), WebView.class);

        download(webView, "game", "http://127.0.0.1:1/game.apk");
        // Without mounted storage, the download asks for an SD card instead of starting.
        assertEquals("请插入SD卡", ShadowToast.getTextOfLatestToast());

        // closeNotice on the bridge finishes the screen.
        WwsTestSupport.callBridge(webView, "wws_notice", "closeNotice");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowSdSpaceIsToldFromTheBackgroundDownload() throws Exception {
        // A real background thread is used here, so the low-space toast has to travel from that
        // thread to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WwsNoticeActivity activity = startNotice();
        String noSpace = "sdcard空间不足，请删除整理后重新下载。";

        download(WwsTestSupport.find(activity.getWindow().getDecorView(), WebView.class), "game",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk");
        // Polls up to 100 times at 50 ms, about 5 seconds in all, idling the main looper each time
        // so the posted toast can show.
        for (int i = 0; i < 100 && !noSpace.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(noSpace, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
