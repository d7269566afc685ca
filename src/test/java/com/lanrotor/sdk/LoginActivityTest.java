/*
 * Drives WwsLoginActivity through its WebView. The tests read the login URL it loads, play the
 * login page by calling the wwslogin JavaScript bridge with a JSON answer, and idle the main
 * looper so the activity's reply runs. They check the signed URL, the result returned on a
 * well-signed success, and the session id kept for the next login. They also check reloading on
 * bad answers, the back-key exit dialog, opening the notice screen, and the retry after a load
 * error.
 */
package com.lanrotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.lanrotor.sdk.data.WwsProviderUserData;
import com.lanrotor.sdk.util.WwsSdkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        WwsTestSupport.resetSingletons();
    }

    private static WwsLoginActivity start() {
        // The channel extra, not the config channel, becomes fid in the login URL, and icon 7 is
        // passed on to the notice screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WwsLoginActivity.class)
                .putExtra("channel", "g100").putExtra("icon", 7);
        return Robolectric.buildActivity(WwsLoginActivity.class, intent).setup().get();
    }

    private static WebView webView(WwsLoginActivity activity) {
        return WwsTestSupport.find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** The page's answer: its text up to the sign, then the sign over that text closed by a brace. */
    private static String signedAnswer(String fields) throws Exception {
        String signed = "{" + fields + "}";
        // For the field "a":1, the sign covers {"a":1}, and the answer is {"a":1,"sign":"<that
        // MD5>"}.
        return "{" + fields + ",\"sign\":\"" + WwsTestSupport.md5(signed) + "\"}";
    }

    private static void answer(WebView webView, String json) throws Exception {
        // Loading a blank page first means that a later getLastLoadedUrl equal to the login URL
        // proves the activity reloaded it.
        webView.loadUrl("about:blank");
        WwsTestSupport.callBridge(webView, "wwslogin", "sendJson2Android", json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void goodLoginReturnsTheUserAndKeepsTheSession() throws Exception {
        WwsLoginActivity activity = start();
        WebView webView = webView(activity);
        String loginUrl = shadowOf(webView).getLastLoadedUrl();
        Uri uri = Uri.parse(loginUrl);
        assertTrue(loginUrl, loginUrl.startsWith("https://mapi.login-portal.example/?ac=logon&time="));
        String time = uri.getQueryParameter("time");
        String sn = uri.getQueryParameter("sn");
        // The login sign is the MD5 of time, sn and the config version 1.0, joined in that order.
        assertEquals(WwsTestSupport.md5(time + sn + "1.0"), uri.getQueryParameter("sign"));
        assertEquals("g100", uri.getQueryParameter("fid"));
        assertEquals("1.0", uri.getQueryParameter("v"));
        assertEquals("1", uri.getQueryParameter("serverid"));
        // No session is stored yet, so the first login URL carries no sid.
        assertNull(uri.getQueryParameter("sid"));

        // State 0 with a correct sign counts as success.
        answer(webView, signedAnswer("\"state\":0,\"username\":\"alice\",\"nickname\":\"Ali\",\"uid\":42,"
                + "\"gender\":\"1\",\"avatar\":\"http://a.example/1.png\",\"time\":\"1700000000\",\"sid\":\"S1\","
                + "\"serverdata\":{\"zone\":3,\"role\":\"mage\"},\"serversign\":\"ss\""));

        assertTrue(activity.isFinishing());
        assertEquals(WwsLoginActivity.WWS_SDK_Longin_RESOUT, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertEquals("alice", result.getString("userName"));
        assertEquals("Ali", result.getString("nickName"));
        // The numeric uid comes back as the text 42, and the state is returned under the key
        // stata.
        assertEquals("42", result.getString("uId"));
        assertEquals("1", result.getString("gender"));
        assertEquals("http://a.example/1.png", result.getString("avatar"));
        assertEquals("1700000000", result.getString("time"));
        assertEquals("0", result.getString("stata"));
        // serverdata is returned as JSON text, with its fields in their original order.
        assertEquals("{\"zone\":3,\"role\":\"mage\"}", result.getString("serverData"));
        assertEquals("ss", result.getString("serversign"));
        assertEquals(loginUrl, result.getString("url"));

        WwsProviderUserData stored = WwsSdkUtil.getWwsSdkUtil(activity).getWwsProviderUserData();
        assertEquals("S1", stored.getLogok());
        assertEquals("alice", stored.getUserName());
        // The sid is also kept in the WwsChannel preferences as wws_log_sid.
        assertEquals("S1", activity.getSharedPreferences("WwsChannel", 0).getString("wws_log_sid", null));

        String nextUrl = shadowOf(webView(start())).getLastLoadedUrl();
        // A second login screen reads that stored sid and sends it in its URL.
        assertEquals("S1", Uri.parse(nextUrl).getQueryParameter("sid"));
    }

    @Test
    public void wrongSignsAndErrorStatesReloadTheLoginPage() throws Exception {
        WwsLoginActivity activity = start();
        WebView webView = webView(activity);
        String loginUrl = shadowOf(webView).getLastLoadedUrl();

        // A wrong sign reloads the login page and stores nothing.
        answer(webView, "{\"state\":0,\"username\":\"alice\",\"sid\":\"S1\",\"sign\":\"0123\"}");
        assertEquals(loginUrl, shadowOf(webView).getLastLoadedUrl());
        assertNull(activity.getSharedPreferences("WwsChannel", 0).getString("wws_log_sid", null));

        // State 27 shows the wrong-credentials toast and reloads the page.
        answer(webView, "{\"state\":27}");
        assertEquals("用户名或密码不正确", ShadowToast.getTextOfLatestToast());
        assertEquals(loginUrl, shadowOf(webView).getLastLoadedUrl());

        // Text that is not JSON shows the damaged-config toast and reloads, leaving the activity
        // open.
        answer(webView, "not json");
        assertEquals("配置文件受损", ShadowToast.getTextOfLatestToast());
        assertEquals(loginUrl, shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyAsksAndExitReturnsState789() {
        WwsLoginActivity activity = start();

        // The back key is consumed and opens a confirmation dialog instead of closing the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Button exit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("退出游戏", exit.getText().toString());
        exit.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(WwsLoginActivity.WWS_SDK_Longin_RESOUT, shadowOf(activity).getResultCode());
        // Leaving through the exit button returns state 789 under stata.
        assertEquals("789", shadowOf(activity).getResultIntent().getStringExtra("stata"));
    }

    @Test
    public void sendActivityOpensTheNoticeScreen() throws Exception {
        WwsLoginActivity activity = start();

        // The bridge's sendActivity starts the notice screen with the given URL and the icon from
        // the login intent.
        WwsTestSupport.callBridge(webView(activity), "wwslogin", "sendActivity", "http://notice.example/n");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WwsNoticeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://notice.example/n", started.getStringExtra("url"));
        assertEquals(7, started.getIntExtra("icon", 0));
    }

    @Test
    public void loadErrorShowsRetryThatLoadsTheFailedUrlAndMayBeTappedTwice() {
        WwsLoginActivity activity = start();
        WebView webView = webView(activity);
        View parent = (View) webView.getParent();

        // Error code -2 for the failing URL swaps the WebView out for a retry panel.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "https://mapi.login-portal.example/x");
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(webView.getParent());
        Button retry = WwsTestSupport.find(parent, Button.class);
        assertEquals(View.VISIBLE, ((View) retry.getParent()).getVisibility());
        // The second tap must neither throw nor detach the WebView; after both taps it is back in
        // its old parent and reloading the failed URL.
        retry.performClick();
        retry.performClick();
        assertEquals(parent, webView.getParent());
        assertEquals("https://mapi.login-portal.example/x", shadowOf(webView).getLastLoadedUrl());
    }
}
