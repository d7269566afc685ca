/*
 * Shows a login web page inside a full-screen activity and turns the page's JavaScript callbacks
 * into an activity result for the caller. onCreate first runs initData, which gathers the channel,
 * version, timestamp, device id, signed value and any saved session id. It then builds a logo
 * above a WebView with a spinner and a retry panel, and loads a login URL assembled from those
 * values. The page reports outcomes through the "wwslogin" JavaScript interface, and
 * sendJson2Android decodes that JSON on the main thread. State "0" leads to toLoginOk, which
 * checks the signature, stores the user data and session id, then calls setWwsResult and finish;
 * any other state shows a toast and reloads the start URL.
 */
package com.lanrotor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotor.sdk.dao.ProviderDataDao;
import com.lanrotor.sdk.data.WwsProviderData;
import com.lanrotor.sdk.data.WwsProviderUserData;
import com.lanrotor.sdk.data.WwsReadXml;
import com.lanrotor.sdk.data.WwsXMLData;
import com.lanrotor.sdk.so.WwsLoginMd5;
import com.lanrotor.sdk.util.JsonObjectCoder;
import com.lanrotor.sdk.util.WwsSdkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class WwsLoginActivity extends Activity {
    private WebView myWebView;
    private LinearLayout mLinearLayout;
    private RelativeLayout webRelativeLayout;
    private ProgressBar progressBar;
    /**
     * Result code passed to setResult both after a verified login and when the user quits through
     * Back; the caller tells them apart by the "stata" extra, which is "789" on quit.
     */
    public static final int WWS_SDK_Longin_RESOUT = 2131350480;
    /**
     * Read from the launch intent (0 when absent) and only forwarded to WwsNoticeActivity.
     */
    private int icon;
    private LinearLayout refreshLinearLayout;
    private Button refreshButton;
    /**
     * Shorter screen side in pixels, used to size the logo.
     */
    private int windowWidth;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Built once in onCreate and reused by loadView, isLoginPage and setWwsResult, so those depend
     * on onCreate having reached the URL-building step.
     */
    private StringBuffer url;
    private String test, userName, time, stateFromHtml, loginOkLog, nickName, gender, channel, dateline, imei, sign, userId,
            v, gameName, avatar, serverdata, serversign, serverId;
    private JsonObjectCoder jsonObjectCoder = new JsonObjectCoder();
    private WwsXMLData wwsXMLData;
    private String jsonFromHtml, signFromHtml;
    /**
     * Last decoded page message, shared between the JavaScript callback and toLoginOk.
     */
    private Map<String, ?> mapDataFromHtml;
    private SharedPreferences wwSharedPreferences;
    private String wwsSharedPreferencesSid, signFromMD5;
    private ProviderDataDao providerDataDao;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Must run before the URL is built, because the query string is made from the fields
        // initData fills.
        initData(bundle);
        // Window features must be requested before setContentView is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager wmManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int displayWidth = wmManager.getDefaultDisplay().getWidth();
        int displayHeight = wmManager.getDefaultDisplay().getHeight();
        // Use the shorter screen side as the logo width
        if (displayHeight > displayWidth) {
            windowWidth = displayWidth;
        }
        if (displayHeight < displayWidth) {
            windowWidth = displayHeight;
        }
        mLinearLayout = new LinearLayout(this);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        ImageView logoImage = new ImageView(this);
        // If the asset cannot be opened, the IOException is only logged and the layout is built
        // with an empty image.
        try {
            InputStream logoStream = getAssets().open("wws_sdk_logo.png");
            logoImage.setImageBitmap(BitmapFactory.decodeStream(logoStream));
            logoStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        logoImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        logoImage.getLayoutParams().width = windowWidth;
        logoImage.getLayoutParams().height = windowWidth / 3;
        webRelativeLayout = new RelativeLayout(this);
        webRelativeLayout.setBackgroundColor(Color.WHITE);
        webRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Hidden at first; onPageStarted shows it while a page loads.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.setVisibility(ProgressBar.GONE);
        myWebView = new WebView(this);
        // Passing true also drops disk-cached files, so each launch fetches the page from the
        // server.
        myWebView.clearCache(true);
        myWebView.setFocusable(true);
        myWebView.requestFocus();
        myWebView.requestFocusFromTouch();
        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        myWebView.setVerticalScrollBarEnabled(false);
        myWebView.setHorizontalScrollBarEnabled(false);
        RelativeLayout.LayoutParams myWebViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        myWebViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        refreshLinearLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams refreshLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        refreshLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        refreshLinearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView refreshTextView = new TextView(this);
        refreshTextView.setText("连接超时，请重试");
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonParams.setMargins(0, 0, 0, 8);
        refreshTextView.setLayoutParams(buttonParams);
        refreshButton = new Button(this);
        refreshButton.setText("重试");
        refreshButton.setLayoutParams(buttonParams);
        refreshLinearLayout.addView(refreshTextView);
        refreshLinearLayout.addView(refreshButton);
        refreshLinearLayout.setVisibility(View.GONE);
        webRelativeLayout.addView(myWebView, myWebViewParams);
        webRelativeLayout.addView(progressBar, progressBarLayoutParams);
        webRelativeLayout.addView(refreshLinearLayout, refreshLayoutParams);
        mLinearLayout.addView(logoImage);
        mLinearLayout.addView(webRelativeLayout);
        setContentView(mLinearLayout);
        WebSettings set = myWebView.getSettings();
        set.setSavePassword(false);
        set.setSaveFormData(false);
        set.setJavaScriptEnabled(true);
        set.setJavaScriptCanOpenWindowsAutomatically(true);
        // Exposed to page script as the "wwslogin" object. WebView calls these methods on its own
        // background thread, which is why sendJson2Android hands its work to mHandler instead of
        // touching views directly.
        myWebView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void sendJson2Android(String json) {
                // The raw text is kept in a field so toLoginOk can later compute a signature over
                // the exact string the page sent.
                jsonFromHtml = json;
                mHandler.post(new Runnable() {
                    public void run() {
                        // Reset first so a state from an earlier message cannot select a branch
                        // for this one.
                        stateFromHtml = null;
                        // When the text cannot be decoded, the map is null and the state stays
                        // null, so control falls to the final else branch.
                        mapDataFromHtml = jsonObjectCoder.decode(jsonFromHtml, null);
                        if (mapDataFromHtml != null) {
                            if (mapDataFromHtml.get("state") != null) {
                                stateFromHtml = String.valueOf(mapDataFromHtml.get("state"));
                            }
                            if (mapDataFromHtml.get("serversign") != null) {
                                serversign = (String) mapDataFromHtml.get("serversign");
                            }
                        }
                        // "0" means success. The other codes map to specific toasts: 27 wrong user
                        // name or password, 2 user name length, 3 password length, 8 passwords
                        // differ, 4 special characters, 9 user exists. Every failure reloads the
                        // start URL through loadView.
                        if (stateFromHtml != null && stateFromHtml.equals("0")) {
                            toLoginOk();
                        } else if (stateFromHtml != null && stateFromHtml.equals("27")) {
                            showMessage("用户名或密码不正确");
                            loadView();
                        } else if (stateFromHtml != null && stateFromHtml.equals("2")) {
                            showMessage("用户名必须为5-17位数字或字母");
                            loadView();
                        } else if (stateFromHtml != null && stateFromHtml.equals("3")) {
                            showMessage("密码必须为6-17位");
                            loadView();
                        } else if (stateFromHtml != null && stateFromHtml.equals("8")) {
                            showMessage("两次密码不相同");
                            loadView();
                        } else if (stateFromHtml != null && stateFromHtml.equals("4")) {
                            showMessage("密码含有特殊字符");
                            loadView();
                        } else if (stateFromHtml != null && stateFromHtml.equals("9")) {
                            showMessage("此用户已存在");
                            loadView();
                        } else {
                            showMessage("配置文件受损");
                            loadView();
                        }
                    }
                });
            }

            @JavascriptInterface
            public void sendActivity(String url) {
                Intent intent = new Intent(WwsLoginActivity.this, WwsNoticeActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("icon", icon);
                startActivity(intent);
            }
        }, "wwslogin");
        myWebView.setWebViewClient(new WebViewClient() {

            // Always returns true, so the WebView never navigates by itself. Links containing
            // "tel:" are dropped, links on the login server are loaded here explicitly, and all
            // others go to the system ACTION_VIEW handler; a missing handler is only logged.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.indexOf("tel:") < 0) {
                    if (isLoginPage(url)) {
                        view.loadUrl(url);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load on any certificate error.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
                myWebView.setVisibility(View.GONE);
                refreshLinearLayout.setVisibility(View.GONE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(ProgressBar.GONE);
                myWebView.setVisibility(View.VISIBLE);
                myWebView.setFocusable(true);
                myWebView.requestFocus();
                myWebView.requestFocusFromTouch();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The failing URL goes to refreshRunnable, so Retry reloads the page that failed
                // rather than the start page.
                myWebView.stopLoading();
                mHandler.post(new refreshRunnable(failingUrl));
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // The "test" value from the XML config selects the endpoint; null or any other value
        // selects the production server.
        if (test != null && "test".equals(test)) {
            url = new StringBuffer("https://test-login.example:4431/?ac=logon");
        } else if (test != null && "testn".equals(test)) {
            // This form has no "//", so android.net.Uri parses it as opaque with no host;
            // isLoginPage rebuilds it before comparing hosts.
            url = new StringBuffer("https:192.168.1.7/?ac=logon");
        } else {
            url = new StringBuffer("https://mapi.login-portal.example/?ac=logon");
        }
        // Each parameter is appended only when non-empty, always with "&" because "ac" is already
        // in the base. With dateline "123" and imei "abc" the tail becomes
        // "?ac=logon&time=123&sn=abc".
        if (dateline != null && !"".equals(dateline)) {
            url.append("&time=").append(dateline);
        }
        if (imei != null && !"".equals(imei)) {
            url.append("&sn=").append(imei);
        }
        if (sign != null && !"".equals(sign)) {
            url.append("&sign=").append(sign);
        }
        if (channel != null && !"".equals(channel)) {
            url.append("&fid=").append(channel);
        }
        // A sid from the provider record takes precedence over the one saved in SharedPreferences.
        if (loginOkLog != null && !"".equals(loginOkLog)) {
            url.append("&sid=").append(loginOkLog);
        } else {
            if (wwsSharedPreferencesSid != null && !"".equals(wwsSharedPreferencesSid)) {
                url.append("&sid=").append(wwsSharedPreferencesSid);
            }
        }
        if (v != null && !"".equals(v)) {
            url.append("&v=").append(v);
        }
        if (serverId != null && !"".equals(serverId)) {
            url.append("&serverid=").append(serverId);
        }
        myWebView.loadUrl(url.toString());
        // Downloads are not handled in the WebView; the URL is passed to an external ACTION_VIEW
        // activity.
        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                WwsLoginActivity.this.startActivity(intent);
            }
        });
        myWebView.setWebChromeClient(new WebChromeClient() {
            // Returning true tells WebView the alert is handled here. The dialog cannot be
            // cancelled, so the only exit is the button that confirms the JsResult the page's
            // script waits on.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WwsLoginActivity.this).setTitle("提示").setMessage(message)
                        .setPositiveButton("ok", new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setCancelable(false);
                builder.create();
                builder.show();
                return true;
            };


            // OK confirms and Cancel cancels the JsResult, so the page's confirm() returns true or
            // false accordingly.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WwsLoginActivity.this);
                builder.setMessage(message);
                builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                builder.setCancelable(false);
                builder.create();
                builder.show();
                return true;
            };

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                result.confirm();
                return super.onJsPrompt(view, url, message, message, result);
            }

        });
    }

    // Shows the retry panel after a load error and reloads the failed URL on click
    private class refreshRunnable implements Runnable {
        private String refreshUrl;

        public refreshRunnable(String url) {
            refreshUrl = url;
        }

        /**
         * Detaches the WebView so only the retry panel shows. The listener is replaced on every
         * error, so Retry always reloads the most recent failing URL.
         */
        public void run() {
            webRelativeLayout.removeView(myWebView);
            progressBar.setVisibility(ProgressBar.GONE);
            refreshLinearLayout.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // addView throws if the view already has a parent, so it is re-added only when
                    // still detached; it gets default layout params, not myWebViewParams.
                    if (myWebView.getParent() == null) {
                        webRelativeLayout.addView(myWebView);
                    }
                    myWebView.loadUrl(refreshUrl.toString());
                }
            });
        }
    };

    /**
     * Everything runs inside one try, so an exception partway leaves the later fields null, and
     * onCreate then leaves their parameters out of the URL.
     */
    private void initData(Bundle bundle) {
        try {
            // Starts as "" so that, without a bundle or channel extra, the channel falls back to
            // the XML config.
            String channelString = "";
            if (bundle != null) {
                icon = bundle.getInt("icon");
                channelString = bundle.getString("channel");
            }
            wwSharedPreferences = getSharedPreferences("WwsChannel", MODE_PRIVATE);
            wwsSharedPreferencesSid = wwSharedPreferences.getString("wws_log_sid", null);
            wwsXMLData = WwsReadXml.getXmlData(this);
            // A channel passed in the intent overrides the configured one.
            if (channelString != null && !"".equals(channelString)) {
                channel = channelString;
            } else {
                channel = wwsXMLData.getChannel();
            }
            v = wwsXMLData.getV();
            test = wwsXMLData.getTest();
            serverId = wwsXMLData.getServerId();
            if (wwsXMLData.getGameName() != null && !"".equals(wwsXMLData.getGameName())) {
                gameName = wwsXMLData.getGameName();
            } else {
                // Fallback name shown in the Back-button exit dialog.
                gameName = "游戏";
            }
            dateline = WwsSdkUtil.getWwsSdkUtil(this).getTimestamp();
            imei = WwsSdkUtil.getWwsSdkUtil(this).getIMEI(this);
            try {
                // Signs timestamp, device id and version concatenated in that order;
                // StringBuffer.append writes "null" for a null value. On failure only this step is
                // skipped, sign stays null and "&sign=" is omitted.
                sign = WwsLoginMd5.sendLogin(new StringBuffer(dateline).append(imei).append(v).toString());
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
            providerDataDao = new ProviderDataDao();
            List<WwsProviderData> sdkDatas = providerDataDao.getWwsSdkProviderData(this);
            if (sdkDatas != null && sdkDatas.size() != 0) {
                // If several entries carry the key, the last one read wins.
                for (WwsProviderData wwsSdkData : sdkDatas) {
                    if (wwsSdkData.getKey() != null && wwsSdkData.getKey().equals("wws_login_ok")) {
                        loginOkLog = wwsSdkData.getValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Pages on the login server stay in the WebView that carries the "wwslogin" interface
    private boolean isLoginPage(String target) {
        // Returns false when either value is null, so such links are handed to the system.
        if (url == null || target == null) {
            return false;
        }
        Uri loginUri = Uri.parse(url.toString());
        if (loginUri.getHost() == null && loginUri.isOpaque()) {
            loginUri = Uri.parse(loginUri.getScheme() + "://" + loginUri.getSchemeSpecificPart());
        }
        Uri targetUri = Uri.parse(target);
        String loginHost = loginUri.getHost();
        String targetHost = targetUri.getHost();
        String loginScheme = loginUri.getScheme();
        // Scheme and host must both match, ignoring case, and the port is not compared. A link to
        // the same host over "http" when the login URL is "https" returns false and opens
        // externally.
        return loginHost != null && targetHost != null && loginHost.equalsIgnoreCase(targetHost)
                && loginScheme != null && loginScheme.equalsIgnoreCase(targetUri.getScheme());
    }

    private void loadView() {
        myWebView.loadUrl(url.toString());
    }

    private void toLoginOk() {
        // Nothing to verify without a decoded message.
        if (mapDataFromHtml == null) {
            return;
        }
        if (mapDataFromHtml.get("sign") != null) {
            signFromHtml = String.valueOf(mapDataFromHtml.get("sign"));
        }
        // The signature covers the JSON text that precedes the "sign" field
        try {
            // Keeps the text before the first ,"sign" and closes it with "}". For example
            // {"state":0,"uid":"5","sign":"ab"} becomes {"state":0,"uid":"5"}, so fields placed
            // after sign are not covered by the comparison.
            signFromMD5 = WwsLoginMd5.getLogin(jsonFromHtml.split(",\"sign\"")[0] + "}");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // A missing or mismatched signature ends in a reload of the start page with no result set.
        if (signFromHtml != null && signFromMD5 != null && signFromHtml.equals(signFromMD5)) {
            if (mapDataFromHtml != null) {
                WwsProviderUserData wwsProviderUserData = new WwsProviderUserData();
                if (mapDataFromHtml.get("username") != null) {
                    userName = String.valueOf(mapDataFromHtml.get("username"));
                    wwsProviderUserData.setUserName(userName);
                }
                if (mapDataFromHtml.get("time") != null) {
                    time = String.valueOf(mapDataFromHtml.get("time"));
                }
                if (mapDataFromHtml.get("nickname") != null) {
                    nickName = String.valueOf(mapDataFromHtml.get("nickname"));
                    wwsProviderUserData.setNickName(nickName);
                }
                // When the page sends no nickname, the stored record uses the user name instead.
                if (mapDataFromHtml.get("nickname") == null) {
                    wwsProviderUserData.setNickName(userName);
                }
                if (mapDataFromHtml.get("gender") != null) {
                    gender = String.valueOf(mapDataFromHtml.get("gender"));
                    wwsProviderUserData.setSex(gender);
                }
                if (mapDataFromHtml.get("uid") != null) {
                    userId = String.valueOf(mapDataFromHtml.get("uid"));
                    wwsProviderUserData.setUserId(userId);
                }
                if (mapDataFromHtml.get("avatar") != null) {
                    avatar = String.valueOf(mapDataFromHtml.get("avatar"));
                    wwsProviderUserData.setAvatar(avatar);
                }
                if (mapDataFromHtml.get("serverdata") != null) {
                    // The nested object is encoded back to a JSON string, because the result
                    // bundle only carries strings.
                    serverdata = jsonObjectCoder.encode((Map) mapDataFromHtml.get("serverdata"), null);
                }
                // The provider record is written only when none existed at launch (null or empty),
                // while SharedPreferences always receives the newest sid.
                if (mapDataFromHtml.get("sid") != null && !"".equals(mapDataFromHtml.get("sid"))) {
                    wwsProviderUserData.setLogok(String.valueOf(mapDataFromHtml.get("sid")));
                    if (loginOkLog == null) {
                        providerDataDao.setWwsSdkProviderData(this, "wws_login_ok", wwsProviderUserData);
                    } else if (loginOkLog.equals("")) {
                        providerDataDao.setWwsSdkProviderData(this, "wws_login_ok", wwsProviderUserData);
                    }
                    wwSharedPreferences.edit().putString("wws_log_sid", String.valueOf(mapDataFromHtml.get("sid"))).commit();
                }
            }
            // Sets the result from the fields filled above before the activity closes.
            setWwsResult(WWS_SDK_Longin_RESOUT);
            finish();
        } else {
            loadView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and replaced by an exit dialog; "返回" does nothing, while "退出游戏" returns
        // the result with state "789" and closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this).setTitle("退出").setMessage("确定要退出" + gameName + "?")
                    .setPositiveButton("退出游戏", new AlertDialog.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            stateFromHtml = "789";
                            setWwsResult(WWS_SDK_Longin_RESOUT);
                            finish();
                        }
                    }).setNegativeButton("返回", new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        // Forces portrait on every resume, before super.onResume runs.
        if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    @Override
    public void finish() {
        // Runs on every exit path, so cached page files are dropped whenever the activity closes.
        myWebView.clearCache(true);
        super.finish();
    }

    /**
     * Copies the non-null user fields into a bundle under the caller-facing keys; the state goes
     * under "stata", and nickName falls back to userName.
     */
    private void setWwsResult(int resultCode) {
        Bundle bundle = new Bundle();
        if (userName != null) {
            bundle.putString("userName", userName);
        }
        if (time != null) {
            bundle.putString("time", time);
        }
        if (stateFromHtml != null) {
            bundle.putString("stata", stateFromHtml);
        }
        if (nickName != null) {
            bundle.putString("nickName", nickName);
        }
        if (nickName == null) {
            bundle.putString("nickName", userName);
        }
        if (userId != null) {
            bundle.putString("uId", userId);
        }
        if (gender != null) {
            bundle.putString("gender", gender);
        }
        if (avatar != null) {
            bundle.putString("avatar", avatar);
        }
        if (serverdata != null) {
            bundle.putString("serverData", serverdata);
        }
        if (serversign != null) {
            bundle.putString("serversign", serversign);
        }
        // Always included; url is non-null only after onCreate has built it.
        bundle.putString("url", url.toString());
        // The extras are added to the launching intent itself, which is returned as the result
        // data.
        setResult(resultCode, getIntent().putExtras(bundle));
    }
}
