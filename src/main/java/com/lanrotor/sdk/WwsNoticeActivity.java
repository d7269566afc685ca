/*
 * Shows a full-screen WebView page from the "url" extra and, when that page starts a download,
 * fetches an APK in the background into the wws folder on external storage, then opens the package
 * installer on it. The page drives the flow through the "wws_notice" JavaScript bridge:
 * setToastInfo stores the title, file name and toast placement that the next download uses, and
 * closeNotice ends the activity. Each download runs in a DownloaderTask that writes to a .dpws
 * temporary file, reports progress through notifications whose id is kept in WwsSdkUtil.wwsMap,
 * and renames the file to .apk when complete. Running tasks are kept in a map from
 * WwsSdkUtil.threadLocalMaps, which limits concurrent downloads and stops the same file from being
 * fetched twice at once. Page load errors swap the WebView for a retry panel that reloads the
 * failing address.
 */
package com.lanrotor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotor.sdk.util.IOCallback;
import com.lanrotor.sdk.util.IOUtils;
import com.lanrotor.sdk.util.ResourceException;
import com.lanrotor.sdk.util.WwsSdkUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class WwsNoticeActivity extends Activity {
	private WebView myWebView;

	//同时下载数上限
	private static final int DEFAULT_DOWNLOAD_SIZE = 3;
	//设备需保留的可用空间
	private static final int DEFAULT_SDCARD_FREE_SIZE = 10*1024*1024;
	/**
	 * Fallback read size, used by setBufferSize when the total length is zero or negative, for
	 * example when the server sends no length and getContentLength reports -1.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;

	/**
	 * Stays 1 until setBufferSize sees a file under 102400 bytes; it then becomes 10 and keeps
	 * that value for later downloads.
	 */
	private int bufferDivisor = 1;
	
	//进度条
	private ProgressBar progressBar;
	
	/**
	 * Asks mHandler to show the "download started" toast, using the page-supplied file name,
	 * duration and position.
	 */
	private static final int HANDLER_MESSAGE_INDEX_CODE = 0x01;
	/**
	 * Asks mHandler to show the network-error toast after a download fails.
	 */
	private static final int HANDLER_MESSAGE_INDEX_CODE_REDOWNLOAD = 0x02;
	
	//最新一次
	private String currentTitle;
	/**
	 * Set only by the page through setToastInfo; the download listener reads it as the base of the
	 * APK name, so the page must call setToastInfo before it triggers a download.
	 */
	private String currentFileName;
	/**
	 * Passed to showToast as its gravity switch: 0 is top, 1 is center, 2 is bottom, any other
	 * value keeps the default placement.
	 */
	private int currentPosition;
	private int currentDuration;

	/**
	 * Read size chosen by setBufferSize for the most recent download; it is shared by every task
	 * of this activity.
	 */
	private int bufferSize = 0;
	
	/**
	 * Created along with the activity on the main thread, so DownloaderTask can post toasts to the
	 * UI from its background thread. The start toast reads the current* fields when the message is
	 * handled, not when it is sent.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (HANDLER_MESSAGE_INDEX_CODE == msg.what) {
				showToast("开始下载 " + WwsNoticeActivity.this.currentFileName,
						WwsNoticeActivity.this.currentDuration,
						WwsNoticeActivity.this.currentPosition);
			} else if (HANDLER_MESSAGE_INDEX_CODE_REDOWNLOAD == msg.what) {
				showToast("网络异常请重新下载...");
			}
		}
	};
	
	public static final int WWS_SDK_PAY_RESOUT = 2137155625;
	
	//页面地址
	private String url;
	//通知图标
	private int icon;
	/**
	 * The task last started or found for the current file name; a later download replaces it.
	 */
	private DownloaderTask task;
	/**
	 * Taken from WwsSdkUtil.threadLocalMaps on each download click; the map it returns holds
	 * running tasks keyed by "<name>.apk".
	 */
	private ThreadLocal<Map<String, Object>> threadLocalMaps;
	/**
	 * Same map object as the one stored in threadLocalMaps; onPostExecute removes finished entries
	 * through this reference, which frees a slot under the download limit.
	 */
	private Map<String, Object> threadLocalMap;
	
	/**
	 * Assigned on each addNotification call; onPostExecute treats null as "no notification was
	 * ever posted".
	 */
	private NotificationManager notificationManager;//通知管理
	private LinearLayout mLinearLayout;//webview线性布局
	private LinearLayout refreshLinearLayout;
	private RelativeLayout webRelativeLayout;
	private Button refreshButton;
	/**
	 * Downloads one APK. Its params are, in order: url, title, file name, position and duration.
	 * doInBackground returns null on success or when it stops for lack of space, and the exception
	 * text on failure; onPostExecute uses that value to pick the clean-up.
	 */
	public class DownloaderTask extends AsyncTask<String, Void, String> {
		private String fileExtension;//文件拓展名
		private String downloadFileName;//apk文件名
		private File downloadFile;//保存完成apk文件
		private Map<String, Object> wwsMap;
		/**
		 * Byte offset for the next write in the temporary file; the write callback moves it to the
		 * running total after each chunk.
		 */
		private int beforedownload_all_size;
		private HttpURLConnection connection;
		private File downloadingFile;
		private InputStream is;
		private String fileName;//文件名字
		private String title;//推送标题
		private String countSize;//文件总大小（字符串）	
		private String saveFilePath;//文件保存路径
		private int position;
		private int duration;
		private RandomAccessFile randomAccessFile;

		/**
		 * The position and duration params are parsed before the try block, so a bad number is not
		 * caught by the network-error handling below.
		 */
		@Override
		protected String doInBackground(String... params) {
			String fileUrl = params[0];
			saveFilePath = getSDPath();
			title = params[1];
			fileName = params[2];
			position = Integer.valueOf(params[3]);
			duration = Integer.valueOf(params[4]);
			
			wwsMap = WwsSdkUtil.wwsMap;
			
			long time = System.currentTimeMillis();
			// The cast current time becomes this download's notification id. Every later progress,
			// error and cancel call looks it up again by file name, so a second download with the
			// same name replaces the entry.
			wwsMap.put(fileName, (int)time);
			
			if(title == null) {
				title = "553开始下载";
			}
			addNotification((int)time, icon, title, fileName+".apk", "开始下载", false);
			mHandler.sendEmptyMessage(HANDLER_MESSAGE_INDEX_CODE);
			try {
				//通过拼接的字符串得到下载目标文件路径
				downloadFile = new File(splitStrings(saveFilePath,File.separator,fileName+".apk"));
				WwsSdkUtil wwsSdkUtil = WwsSdkUtil.getWwsSdkUtil(WwsNoticeActivity.this);
				SharedPreferences sharedPreferences = wwsSdkUtil.getWwsSharedPreferences(WwsNoticeActivity.this);
				
				//下载总量
				int down_all_size = sharedPreferences.getInt("sdk_download_"+fileName+".apk", 0);
				
				//删除残留的临时文件，从头开始下载
				File beforedownloadFile = new File(saveFilePath+File.separator+fileName+".apk"+".dpws");
				// A leftover .dpws file is removed, and the offset stays 0, so every download
				// starts from the first byte.
				if(beforedownloadFile.exists()){
					beforedownloadFile.delete();
					beforedownload_all_size = 0;//断点下载量
				}
				URL url = new URL(fileUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(10 * 1000);
				
				//从已下载位置开始请求数据
				String start = "bytes=" + beforedownload_all_size	+ "-";
				// With the offset at 0 this is "bytes=0-", a request for the whole file.
				connection.setRequestProperty("Range", start);
				is = connection.getInputStream();
				countSize = String.valueOf(connection.getContentLength());
				// The length is stored under "sdk_download_<name>.apk" only the first time. After
				// that the stored value is used, even if the server later reports a different
				// length.
				if(down_all_size == 0 && countSize != null){
					//保存目标文件总大小
					sharedPreferences.edit().putInt("sdk_download_"+fileName+".apk", Integer.parseInt(countSize)).commit();
					down_all_size = Integer.parseInt(countSize);
				}
				// Needs the file size plus a 10 MB reserve. Example: 20,480,000 bytes free minus
				// 10,485,760 leaves 9,994,240, so a 12,000,000-byte APK is refused. Returning null
				// here leaves fileExtension null, so onPostExecute cancels the notification and
				// installs nothing.
				if(freeSpaceOnSd() - DEFAULT_SDCARD_FREE_SIZE < down_all_size) {
					mHandler.post(new Runnable() {
						public void run() {
							showToast("sdcard空间不足，请删除整理后重新下载。");
						}
					});
					return null;
				}
				// Mode "rwd" writes each change's content straight to the storage device.
				randomAccessFile = new RandomAccessFile(splitStrings(saveFilePath,File.separator,fileName+".apk",".dpws"),"rwd");
				randomAccessFile.seek(beforedownload_all_size);
				WwsNoticeActivity.this.bufferSize = setBufferSize(down_all_size);
				
				// The callback treats totalReadData as a running count. It returns true while
				// bytes remain and false once the count reaches totalLength.
				IOUtils.read(is, bufferSize, down_all_size, new IOCallback() {
					@Override
					public boolean doInIO(byte[] data, int dataLength,
							int totalReadData, int totalLength) {
						try {
							// Seeking to the previous running total before each write places every
							// chunk right after the one before it.
							randomAccessFile.seek(beforedownload_all_size);
							randomAccessFile.write(data, 0, dataLength);
							beforedownload_all_size = totalReadData;
							DecimalFormat percentFormat = new DecimalFormat("####");
							// Whole percent, for example 5,000 of 50,000 bytes gives "10". Only
							// non-zero multiples of 5 refresh the notification, which limits how
							// often it is re-posted.
							String percent = percentFormat.format(totalReadData*100f / totalLength);
							if((Integer.valueOf(percent).intValue()%5 == 0) && (Integer.valueOf(percent).intValue()>0)){
								addNotification(Integer.valueOf(wwsMap.get(fileName).toString()), icon, title, fileName+".apk", "正在下载("+percent+"%)", false);
							}
						
						} catch (IOException e) {
							// doInIO declares no checked exceptions, so the IOException is
							// wrapped; the outer catch (Exception) still receives it.
							throw new ResourceException(e);
						}
						if(totalReadData  == totalLength){
							return false;
						}
						return true;
					}
				});
				downloadingFile = new File(splitStrings(saveFilePath,File.separator,fileName+".apk",".dpws"));
				// The rename to <name>.apk happens only after the read returns, so a .apk file in
				// the folder is taken to be complete.
				downloadingFile.renameTo(downloadFile);
				downloadFileName = downloadFile.getName();
				// For "<name>.apk" this gives "apk", the value onPostExecute checks before it
				// starts the installer; on any failure path it stays null.
				fileExtension = downloadFileName.substring(
						downloadFileName.lastIndexOf(".") + 1,
						downloadFileName.length());
				
			} catch (Exception e) {
				// On failure the ongoing notification is replaced by a clearable error
				// notification with the same id; the task returns the exception text.
				mHandler.sendEmptyMessage(HANDLER_MESSAGE_INDEX_CODE_REDOWNLOAD);
				addNotification(Integer.valueOf(wwsMap.get(fileName).toString()), icon, title, fileName+".apk", "网络异常,请重新下载.", true);
				System.err.println("Exception : " + e);
				return String.valueOf(e);
			} finally {
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (randomAccessFile != null) {
					try {
						randomAccessFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached on success and after the finally block has closed the stream and the file.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (notificationManager != null ) {
				// A failed download returns its error and keeps the error notification
				if (result == null) {
					notificationManager.cancel(Integer.valueOf(wwsMap.get(fileName).toString()));
				}
				// Both map removals happen whatever the result, so the same file can be started
				// again and the slot counts toward the limit no longer.
				wwsMap.remove(fileName);
			}
			if (threadLocalMap != null) {
				threadLocalMap.remove(fileName+".apk");
				
			}

			// Runs on the main thread after a completed rename and hands the file to the system
			// package installer.
			if (fileExtension != null && "apk".equals(fileExtension)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(downloadFile),"application/vnd.android.package-archive");
				startActivity(intent);
			}
		}
	};

	/**
	 * Builds the whole view tree in code: a white RelativeLayout holding the WebView, a centered
	 * spinner and a centered retry panel, with only the WebView visible at first. The listeners
	 * are then attached, in the order they appear, before the back key is handled.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("url");
			icon = bundle.getInt("icon");
		}
		
		this.mLinearLayout = new LinearLayout(this);//最外侧线性布局
		this.mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		this.mLinearLayout.setOrientation(LinearLayout.VERTICAL);

		webRelativeLayout = new RelativeLayout(this);
		webRelativeLayout.setBackgroundColor(Color.WHITE);//底图设为白色
		RelativeLayout.LayoutParams wrParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		//进度条
		progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyle);
		progressBar.setVisibility(View.GONE);
		//超时刷新布局
		refreshLinearLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		refreshLinearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView textView = new TextView(this);
		textView.setText("连接超时，请重试");
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textViewParams.gravity=Gravity.CENTER_HORIZONTAL;
		textViewParams.setMargins(0, 0, 0, 8);
		textView.setLayoutParams(textViewParams);
		refreshButton = new Button(this);
		refreshButton.setText("重试");
		refreshButton.setLayoutParams(textViewParams);
		refreshLinearLayout.addView(textView);
		refreshLinearLayout.addView(refreshButton);
		refreshLinearLayout.setVisibility(View.GONE);
		
		myWebView = new WebView(this);
		// Clears the WebView cache so each opening fetches the page fresh.
		myWebView.clearCache(true);
		myWebView.requestFocus();
		myWebView.requestFocusFromTouch();// 获得焦点
		myWebView.setFocusable(true);
		// 设置滚动条样式
		myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// 设置隐藏滚动条
		myWebView.setVerticalScrollBarEnabled(false);
		myWebView.setHorizontalScrollBarEnabled(false);
		RelativeLayout.LayoutParams webLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		webLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		webRelativeLayout.addView(myWebView,webLayoutParams);
		webRelativeLayout.addView(progressBar, rParams);
		webRelativeLayout.addView(refreshLinearLayout,relativeLayoutParams);
		this.mLinearLayout.addView(webRelativeLayout, wrParams);
		this.setContentView(mLinearLayout);

		myWebView.getSettings().setJavaScriptEnabled(true);
		// Lets page scripts open windows without a user gesture.
		myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// 绑定调用方法
		myWebView.addJavascriptInterface(new Object() {

			// Lets the page close the activity from script.
			@JavascriptInterface
			public void closeNotice() {
				WwsNoticeActivity.this.finish();
			}

			// Stores the values that the next download click and the start toast will use; the
			// values persist until the page calls it again.
			@JavascriptInterface
			public void setToastInfo(String title, String fileName,int position, int duration) {
				WwsNoticeActivity.this.currentTitle = title;
				WwsNoticeActivity.this.currentFileName = fileName;
				WwsNoticeActivity.this.currentPosition = position;
				WwsNoticeActivity.this.currentDuration = duration;

			}
		}, "wws_notice");

		// 监听
		myWebView.setWebViewClient(new WebViewClient() {
			
			// Every navigation is loaded in this same WebView. Any URL containing "tel:" is
			// consumed and left unloaded, because true is always returned.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.indexOf("tel:") < 0) {
					view.loadUrl(url);
				}
				return true;
			}
			
			// Any certificate error cancels the load, so pages with SSL errors are never shown.
			public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
			
			// Hides the WebView and shows the spinner while a page loads; onPageFinished reverses
			// this.
			public void onPageStarted(WebView view, String url,Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				myWebView.setVisibility(View.GONE);
				refreshLinearLayout.setVisibility(View.GONE);
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				myWebView.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}

			// Posted rather than run directly, so the view swap happens in a later main-thread
			// pass.
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				mHandler.post(new refreshRunnable(failingUrl));
				super.onReceivedError(view, errorCode, description, failingUrl);
			}			
		});
		if (url != null) {
			myWebView.loadUrl(url);
		}

		// 支持alert
		myWebView.setWebChromeClient(new WebChromeClient() {
			
			// Returning true stops the WebView from showing its own alert. The dialog cannot be
			// cancelled, so the only way out is the button, and result.confirm() is what releases
			// the page's alert() call.
			public boolean onJsAlert(WebView view, final String url,final String message, final JsResult result) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						WwsNoticeActivity.this).setTitle("提示")
						.setMessage(message).setPositiveButton("ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								});
				dialog.setCancelable(false);
				dialog.create();
				dialog.show();
				return true;
			}
		});

		// 监听下载，已存在则直接安装，否则在后台下载apk
		myWebView.setDownloadListener(new DownloadListener() {
			
			// If the APK already exists in the wws folder it is installed at once. Otherwise a
			// DownloaderTask is started, unless one for the same name is already registered or the
			// limit is reached.
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {
				final String state = Environment.getExternalStorageState();
                // 判断SD卡是否可用
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                	showToast("请插入SD卡");
	    			return;
                }
                
                final String fileName = currentFileName ;
                // Stops names that would leave the wws folder, such as "../x" or "sub/x", before
                // any file is touched.
                if (!isInsideFolder(getSDPath(), fileName + ".apk")) {
                	return;
                }
                final File file = new File(getSDPath()+"/"+fileName+".apk");
    			if(new File(getSDPath()+"/"+fileName+".apk").exists()){
    				 Intent intent = new Intent(Intent.ACTION_VIEW);
    				 intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
    				 startActivity(intent);
    			}else{
    				// A null map means nothing has been registered on this thread yet, and the
    				// else branch creates one.
    				threadLocalMaps = WwsSdkUtil.threadLocalMaps;
    				threadLocalMap = threadLocalMaps.get();
    				
    				if(threadLocalMap != null){
    					if(threadLocalMap.get(fileName+".apk") == null){
    						// With the limit of 3 and three entries still present, a fourth new
    						// file is refused until a task's onPostExecute removes its entry.
    						if(DEFAULT_DOWNLOAD_SIZE == threadLocalMap.size()){
	    						showToast("只能同时下载"+DEFAULT_DOWNLOAD_SIZE+"个游戏，请稍后再试...");
	    						return;
    						}
    						task = new DownloaderTask();
    						threadLocalMap.put(fileName+".apk", task);
    						threadLocalMaps.set(threadLocalMap);
    						task.execute(new String[]{url,WwsNoticeActivity.this.currentTitle,
									WwsNoticeActivity.this.currentFileName,
									String.valueOf(WwsNoticeActivity.this.currentPosition),
									String.valueOf(WwsNoticeActivity.this.currentDuration)});
    					}else{
    						// The name already has a task, so no second download is started; the
    						// existing task is only remembered.
    						task = (DownloaderTask)threadLocalMap.get(fileName+".apk");
    					}
    				}else{
    					task = new DownloaderTask();
        				
    					threadLocalMap = new HashMap<String, Object>();
    					threadLocalMap.put(fileName+".apk", task);
    					threadLocalMaps.set(threadLocalMap);
    					task.execute(new String[]{url,WwsNoticeActivity.this.currentTitle,
								WwsNoticeActivity.this.currentFileName,
								String.valueOf(WwsNoticeActivity.this.currentPosition),
								String.valueOf(WwsNoticeActivity.this.currentDuration)});
    				}
    			}
			}
		});

		// 监听back键
		myWebView.setOnKeyListener(new View.OnKeyListener() {
			
			// Back finishes the activity at once instead of going back through the WebView
			// history.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					// 按返回键结束当前activity
					WwsNoticeActivity.this.finish();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Created with the failing address on each load error. When run, it detaches the WebView and
	 * shows the retry panel; the button re-attaches the view if needed and reloads that address.
	 */
	private class refreshRunnable implements Runnable {
		private String refreshUrl;
		
		public refreshRunnable(String refreshUrl) {
			this.refreshUrl =refreshUrl; 
		}

		
		public void run() {
			webRelativeLayout.removeView(myWebView);
			refreshLinearLayout.setVisibility(View.VISIBLE);
			refreshButton.setOnClickListener(new Button.OnClickListener() {
				
				public void onClick(View v) {
					// The parent check avoids adding the WebView twice when retry is pressed more
					// than once.
					if (myWebView.getParent() == null) {
						webRelativeLayout.addView(myWebView);
					}
					myWebView.loadUrl(refreshUrl.toString());
				}
			});
		}
	}

	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Forces portrait on each resume; the check skips the request when portrait is already set.
	 */
	@SuppressWarnings("deprecation")
	protected void onResume() {
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}
	
	public void finish() {
		super.finish();
	}
	
	 /**
	  * Posts or replaces the notification with this id. isCleared true gives an auto-cancel
	  * notification the user can dismiss (used for errors); false gives an ongoing one that
	  * clearing does not remove (used for progress).
	  */
	 private void addNotification(int id,int icon, String tickerText,String contentTitle, String contentText,boolean isCleared) {
		 notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		 Notification notification = new Notification(icon, tickerText,
					System.currentTimeMillis());
		 if(isCleared){
			 notification.flags = Notification.FLAG_AUTO_CANCEL;
		 }else{
			 notification.flags = Notification.FLAG_NO_CLEAR
						| Notification.FLAG_ONGOING_EVENT;
		 }
	
		// The PendingIntent wraps an empty Intent and is used only as the content intent this
		// older Notification API requires.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(), 0);
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);

		notificationManager.notify(id, notification);
	}
	 
	 
	/**
	 * Resolves both paths canonically, so "." and ".." are collapsed, and accepts the name only if
	 * its parent is the folder itself. Any IOException while resolving counts as outside.
	 */
	private boolean isInsideFolder(String folder, String name) {
		try {
			File base = new File(String.valueOf(folder)).getCanonicalFile();
			File parent = new File(base, name).getCanonicalFile().getParentFile();
			return base.equals(parent);
		} catch (IOException e) {
			return false;
		}
	}

	 /**
		 * 拼接字符串解析文件路径
		 * @param strings
		 * @return
		 */
	public String splitStrings(String... strings){
		// Joins the parts with no separator added. For example (path, "/", "game.apk", ".dpws")
		// gives path/game.apk.dpws. No parts gives null.
		if(strings.length == 0){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String string : strings) {
			sb.append(string);
		}
		return sb.toString();
	}
	 /**
	  * Returns <external storage>/wws, creating that one directory if it is missing, or null when
	  * external storage is not mounted.
	  */
	 public String getSDPath() {
			File sdDir = null;
			File file = null;
			Boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				sdDir = Environment.getExternalStorageDirectory();
				file = new File(sdDir + "/wws");
				if (!file.exists())
					file.mkdir();
				return file.toString();
			}
			return null;
		}

	private int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Free bytes are the available block count times the block size, for example 5,000 blocks
		// of 4,096 bytes gives 20,480,000.
		double sdFreeBytes = ((double) stat.getAvailableBlocks() * (double) stat
				.getBlockSize());
		return (int) sdFreeBytes;
	}
	 /**
     * 显示Toast
     * @param text
     * @param duration
     * @param gravity
     */
    private void showToast(String text,int duration,int gravity){
    	 //发送消息提示窗
		 Toast t = Toast.makeText(this, text, duration);
		 // The gravity comes from currentPosition through mHandler; the duration is handed
		 // straight to Toast.makeText.
		 switch(gravity){
		 case 0:
			 t.setGravity(Gravity.TOP, 0, 0); 
			 break;
		 case 1:
			 t.setGravity(Gravity.CENTER, 0, 0); 
			 break;
		 case 2:
			 t.setGravity(Gravity.BOTTOM, 0, 0); 
			 break;
		 default:
				break; 
		 }
		  
		 
		 t.show(); 
		
    }
    
    /**
     * 显示Toast
     * @param text
     */
    private void showToast(String text){
    	 //发送消息提示窗
		 Toast t = Toast.makeText(this, text, Toast.LENGTH_LONG);
		 // The short form is always a long toast in the center of the screen.
		 t.setGravity(Gravity.CENTER, 0, 0); 
		 t.show(); 
		
    }
    
    /**
     * Picks the read size from the file length. For example, 50,000 bytes gives 5,000 (divisor
     * 10), 2,000,000 bytes gives 20,000 (one hundredth), and 0 or -1 falls back to 1,024.
     */
    private int setBufferSize(int total_size){
    	int bufferSize = 0;
    	if(total_size < 102400 && total_size > 0){
    		bufferDivisor = 10;
    		bufferSize =  total_size/bufferDivisor;
    	}else if(total_size >= 102400){
    		bufferSize = total_size/100;
    	}else{
    		bufferSize = DEFAULT_BUFFER_SIZE;
    	}
    	return bufferSize;
    }
}
