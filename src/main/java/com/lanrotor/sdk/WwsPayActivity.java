/*
 * Shows a payment web page inside a full-screen activity and sends a result back to the caller
 * when it closes. onCreate first calls initData, which reads the user name and user data from the
 * intent extras and the server id, channel and test flag from WwsReadXml. It then builds a header
 * with a close image above a web area that holds the WebView, a spinner and a hidden retry panel.
 * Finally it builds the query URL from those fields and loads it. Page events switch which of the
 * three web-area views is visible, and load errors post a refreshRunnable. finish returns the user
 * name and the static url to the caller.
 */
package com.lanrotor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrotor.sdk.data.WwsReadXml;
import com.lanrotor.sdk.data.WwsXMLData;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WwsPayActivity extends Activity implements OnClickListener{

	private WebView myWebView;
	private LinearLayout mLinearLayout;
	private ProgressBar progressBar;
	private ImageView cancelImageView;
	private RelativeLayout webRelativeLayout;
	private LinearLayout refreshLinearLayout;
	private Button refreshButton;
	/**
	 * Used both as the close image's view id and as the case label in onClick, so the two must
	 * stay equal.
	 */
	private static final int ID_CANCEL_IMAGE = 2131047024;
	/**
	 * Result code that finish passes to setResult, whichever way the activity closes.
	 */
	public static final int WWS_SDK_PAY_RESOUT = 2137167107;
	/**
	 * Config flag that picks the base URL: "test" and "testn" choose the alternate hosts, and
	 * anything else, including null, chooses the default host.
	 */
	private String test;
	/**
	 * Created while the activity is being built, so runnables posted from WebView callbacks run on
	 * the UI thread's looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * userDataString is userData with whitespace and the two-character sequence "/n" removed; it
	 * is the only form of userData sent in the URL.
	 */
	private String username,userData,userDataString,serverid,channel;
	/**
	 * Static, so it is shared across instances and outlives this one; each onCreate rebuilds it,
	 * and finish reads it.
	 */
	private static StringBuffer url;
	private WwsXMLData wwsXMLData;
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or requesting the window feature fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Bundle bundle = this.getIntent().getExtras();
		// Must run before the URL is built, because it fills username, userDataString, serverid,
		// channel and test.
		initData(bundle);

		WindowManager wmManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		int windowWidth = wmManager.getDefaultDisplay().getWidth();
		int windowHeight = wmManager.getDefaultDisplay().getHeight();

		mLinearLayout = new LinearLayout(this);
		mLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout relativeLayout = new RelativeLayout(this);
		try {
			InputStream headStream = this.getAssets().open("head_background_wws.png");
			relativeLayout.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeStream(headStream)));
			headStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		TextView mTextView = new TextView(this, null, android.R.attr.textAppearanceMedium);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setText("专业手机游戏尽在gamesite.example");
		cancelImageView = new ImageView(this);
		try {
			InputStream cancelStream = this.getAssets().open("cancel_wws.png");
			cancelImageView.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeStream(cancelStream)));
			cancelStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		cancelImageView.setId(ID_CANCEL_IMAGE);
		cancelImageView.setOnClickListener(WwsPayActivity.this);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.setMargins(8, 4, 0, 4);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout.LayoutParams imageViewParams = null;
		// The close image is sized in proportion to the longer and shorter screen sides,
		// multiplying before dividing to keep integer precision. For a 1080x1920 screen this gives
		// 52*1920/960 = 104 wide and 64*1080/540 = 128 high. The two branches cover every case, so
		// imageViewParams is always set.
		if (windowHeight >= windowWidth) {
    		imageViewParams = new RelativeLayout.LayoutParams(
    				52 * windowHeight / 960, 64 * windowWidth / 540);
    	} else if (windowHeight < windowWidth) {
    		imageViewParams = new RelativeLayout.LayoutParams(
    				52 * windowWidth / 960, 64 * windowHeight / 540);
    	}
		if (imageViewParams != null) {
			imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			imageViewParams.setMargins(0, 4, 12, 4);
			imageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		relativeLayout.addView(mTextView, titleParams);
		relativeLayout.addView(cancelImageView, imageViewParams);
		webRelativeLayout = new RelativeLayout(this);
		webRelativeLayout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams webRelativeLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyle);
		// The spinner and the retry panel start hidden and are shown only by the page-start and
		// error callbacks below.
		progressBar.setVisibility(View.GONE);
		refreshLinearLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams refreshLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		refreshLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		refreshLinearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView refreshTextView = new TextView(this);
		refreshTextView.setText("连接超时，请重试");
		LinearLayout.LayoutParams refreshButtonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		refreshButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		refreshButtonLayoutParams.setMargins(0, 0, 0, 8);
		refreshTextView.setLayoutParams(refreshButtonLayoutParams);
		refreshButton = new Button(this);
		refreshButton.setText("重试");
		refreshButton.setLayoutParams(refreshButtonLayoutParams);
		refreshLinearLayout.addView(refreshTextView);
		refreshLinearLayout.addView(refreshButton);
		refreshLinearLayout.setVisibility(View.GONE);
		
		myWebView = new WebView(this);
		myWebView.clearCache(true);
		myWebView.requestFocus();
		myWebView.requestFocusFromTouch();
		myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		myWebView.setVerticalScrollBarEnabled(false);
		myWebView.setHorizontalScrollBarEnabled(false);
		RelativeLayout.LayoutParams myWebViewParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		myWebViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		webRelativeLayout.addView(myWebView, myWebViewParams);
		webRelativeLayout.addView(progressBar, progressBarLayoutParams);
		webRelativeLayout.addView(refreshLinearLayout, refreshLayoutParams);
		
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mLinearLayout.addView(relativeLayout, mLayoutParams);
		mLinearLayout.addView(webRelativeLayout, webRelativeLayoutParams);
		this.setContentView(mLinearLayout);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		myWebView.setWebViewClient(new WebViewClient() {

				// Every link except tel: loads inside this same view. Returning true keeps the
				// system from handling any URL, so a tel: link does nothing at all.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

		            if (url.indexOf("tel:") < 0) {

		                view.loadUrl(url);

		            }

		            return true;

		        }
				
				
			@Override  
			public void onReceivedSslError(WebView view,  
								SslErrorHandler handler, SslError error) {  
					// Pages with certificate errors are not loaded
					handler.cancel();
			}
		  
				
				@Override 
				public void onPageStarted(WebView view, String url, Bitmap favicon){
					// While a page loads, only the spinner is visible; onPageFinished hides the
					// spinner and shows the WebView again.
					progressBar.setVisibility(View.VISIBLE);
					myWebView.setVisibility(View.GONE);
					refreshLinearLayout.setVisibility(View.GONE);
					super.onPageStarted(view, url, favicon);

				}
				
				@Override 
				public void onPageFinished(WebView view, String url){
					progressBar.setVisibility(View.GONE);
					myWebView.setVisibility(View.VISIBLE);
					super.onPageFinished(view, url);
				}
				 
				@Override  
				public void onReceivedError(WebView view, int errorCode,  
				        String description, String failingUrl) {  
				    super.onReceivedError(view, errorCode, description, failingUrl);  
				    // Posted rather than run directly, so the WebView is removed from its parent
				    // after this callback has returned.
				    mHandler.post(new refreshRunnable(failingUrl));
				} 
			});


		// Each base URL ends in "?", so the parameters below can be appended straight after it.
		if(test != null && "test".equals(test)){
			url = new StringBuffer("http://test-host.example:82/?");
		}else if(test != null && "testn".equals(test)){
			url = new StringBuffer("http:192.168.1.7:82/?");
		}else{
			url = new StringBuffer("https://pay.gamesite.example/?");
		}
		// Null or empty values are skipped. Every parameter except userdata ends with "&", so
		// serverid "s1" and username "a b" with no user data give "?serverid=s1&username=a+b&".
		// URLEncoder encodes a space as "+".
		if (serverid != null && !"".equals(serverid)) {
			url.append("serverid=").append(encodeParam(serverid)).append("&");
		}
		if (channel != null && !"".equals(channel)) {
			url.append("fid=").append(encodeParam(channel)).append("&");
		}
		if (username != null && !"".equals(username)) {
			url.append("username=").append(encodeParam(username)).append("&");
		}
		if (userDataString != null && !"".equals(userDataString)) {
			url.append("userdata=").append(encodeParam(userDataString));
		}
		
		System.err.println("pay = "+url);
		
		myWebView.loadUrl(url.toString());
		
		// Set after loadUrl. Page alerts appear as native dialogs that cannot be cancelled, and
		// the page's script stays blocked until "ok" calls result.confirm. Returning true tells
		// the WebView that the alert has been handled.
		myWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				AlertDialog.Builder b = new AlertDialog.Builder(WwsPayActivity.this).setTitle("提示").setMessage(message)
						.setPositiveButton("ok",new AlertDialog.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int which)
							{
								result.confirm();
							}
						});
				b.setCancelable(false);
				b.create();
				b.show();
				return true;
			}
		});
	}
	
	
	// Replaces the web view with the retry view; the button reloads the failed URL
	private class refreshRunnable implements Runnable{
		private String refreshUrl;
		public refreshRunnable(String url){
			refreshUrl = url;
		}
		

		@Override
		public void run() {
			// The WebView is detached rather than hidden; the button's click handler reattaches it
			// before reloading.
			webRelativeLayout.removeView(myWebView);
			refreshLinearLayout.setVisibility(View.VISIBLE);
			refreshButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reattaching only when the view has no parent avoids the exception addView
					// throws for a child that already has a parent, for example after repeated
					// taps.
					if (myWebView.getParent() == null) {
						webRelativeLayout.addView(myWebView);
					}
					// Each run installs a new listener, so the button always retries the most
					// recent failing URL.
					myWebView.loadUrl(refreshUrl.toString());
				}
			});
		}
	}
	/**
	 * UTF-8 is always supported, so the checked exception is rethrown as unchecked and the callers
	 * have nothing to handle.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Any exception while reading the config is only printed. test, serverid and channel then stay
	 * null, so the default host is used and those parameters are left out of the URL.
	 */
	private void initData(Bundle bundle) {
		if(bundle != null){
			username = bundle.getString("username");
			userData = bundle.getString("userData");
		}
		try {
			wwsXMLData = WwsReadXml.getXmlData(this);
			test = wwsXMLData.getTest();
			serverid = wwsXMLData.getServerId();
			channel = wwsXMLData.getChannel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(username == null){
			// Shows dialog 1, whose button finishes the activity.
			showDialog(1);
			return;
		}
		if((userData != null) && (!"".equals(userData))){
			// The \s regex removes all whitespace, and the second replace removes the literal "/n"
			// text. For example, "a b/nc" becomes "abc". The length limit is checked on this
			// stripped form.
			userDataString = userData.replaceAll("\\s", "").replaceAll("/n", "");
			 if(userDataString.length() > 100){
				 showDialog(2);
				 return;
			 }
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first; only when there is no page to go back to
		// does it reach the activity's default handling.
		if((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()){
			myWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		// Only the close image is registered with this listener, so closing goes through the
		// overridden finish.
		case ID_CANCEL_IMAGE:
			WwsPayActivity.this.finish();
			break;
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	

    /**
     * Ids 1 and 2 match the showDialog calls in initData. Both dialogs cannot be cancelled, so
     * their button is the only way to dismiss them. The button calls removeDialog so the dialog is
     * not cached, then finishes the activity. Any other id goes to the default handling.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
	        case 1:
	        {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage("参数不齐全")
	        	       .setTitle("提示")
	        	       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    	    	   public void onClick(DialogInterface dialog, int which) {
	    	    		   removeDialog(id);
	    	    		   WwsPayActivity.this.finish();
	    	    	   }
	    	       });
	        	builder.setCancelable(false);
	        	AlertDialog alert = builder.create();
	        	return alert;
	        }
	        case 2:
	        {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage("userData最大长度为100")
	        	       .setTitle("提示")
	        	       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    	    	   public void onClick(DialogInterface dialog, int which) {
	    	    		   removeDialog(id);
	    	    		   WwsPayActivity.this.finish();
	    	    	   }
	    	       });
	        	builder.setCancelable(false);
	        	AlertDialog alert = builder.create();
	        	return alert;
	        }
        }
        return super.onCreateDialog(id);
    }


	@Override
	protected void onResume() {
		// Forces portrait each time the activity resumes, whatever orientation was requested
		// before.
		if(this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}
	/**
	 * Every way of closing passes through here. The result reuses the launching intent with the
	 * extras "userName" (note the capital N, unlike the "username" extra read in initData) and
	 * "url" added, under the code WWS_SDK_PAY_RESOUT.
	 */
	public void finish(){
		// Clears the WebView cache, disk files included, each time the activity closes.
		myWebView.clearCache(true);
		Bundle bundle  = new Bundle();
		if(username != null){
			bundle.putString("userName", username);
		}
		if (url != null) {
			bundle.putString("url", url.toString());
		}
		this.setResult(WWS_SDK_PAY_RESOUT, this.getIntent().putExtras(bundle));
		super.finish();
	}

}
