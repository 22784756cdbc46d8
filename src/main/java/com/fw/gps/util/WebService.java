/*
 * Sends one form-encoded POST per call to the service_url string resource with the method name
 * appended, and hands the response text to one listener along with the method and flag given at
 * construction. SyncGet runs the request on a shared cached thread pool and delivers the result on
 * the main thread; SyncGetReturnByThread runs both the request and the callback on a new thread
 * with its own Looper. An optional progress dialog is shown before the request and dismissed with
 * the result. A null result means failure and skips the listener.
 */
package com.fw.gps.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.ht.R;

/**
 * 调用服务器方法：以表单 POST 到 service_url + 方法名，返回结果文本（JSON 或数字）。
 */
public class WebService {

	public interface WebServiceListener {
		void onWebServiceReceive(String method, int flag, String result);
	}

	/**
	 * Cached pool shared by all instances; threads are created as needed and reused.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private Context context;
	private int flag;
	private String method;
	private String loadingText;
	private WebServiceListener listener;
	private ProgressDialog dialog;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public WebService(Context context, int flag, String loadingText, String method) {
		this.context = context;
		this.flag = flag;
		this.loadingText = loadingText;
		this.method = method;
	}

	public WebService(Context context, int flag, boolean showLoading, String method) {
		// true uses the loading string resource as dialog text; false leaves it null, so no dialog
		// is shown.
		this(context, flag, showLoading ? (String) context.getResources().getText(R.string.loading) : null, method);
	}

	public void addWebServiceListener(WebServiceListener listener) {
		this.listener = listener;
	}

	/** 后台线程请求，结果在主线程回调。 */
	public void SyncGet(final Map<String, Object> params) {
		showDialog();
		executor.execute(new Runnable() {
			public void run() {
				final String result = request(params);
				mainHandler.post(new Runnable() {
					public void run() {
						deliver(result);
					}
				});
			}
		});
	}

	/** 请求与回调都在一个带 Looper 的工作线程上。 */
	public void SyncGetReturnByThread(final Map<String, Object> params) {
		showDialog();
		new Thread(new Runnable() {
			public void run() {
				// Prepares a Looper so the listener runs on a thread that has one.
				Looper.prepare();
				final String result = request(params);
				mainHandler.post(new Runnable() {
					public void run() {
						dismissDialog(result);
					}
				});
				if (result != null && listener != null) {
					listener.onWebServiceReceive(method, flag, result);
				}
				// Queued after anything the listener posted, so the loop handles those messages
				// first and then quits; without it Looper.loop would never return and the thread
				// would stay alive.
				new Handler().post(new Runnable() {
					public void run() {
						Looper.myLooper().quitSafely();
					}
				});
				Looper.loop();
			}
		}).start();
	}

	private void deliver(String result) {
		dismissDialog(result);
		if (result != null && listener != null) {
			listener.onWebServiceReceive(method, flag, result);
		}
	}

	private void showDialog() {
		if (loadingText != null && Looper.myLooper() != Looper.getMainLooper()) {
			// 工作线程（SyncGetReturnByThread 回调里）发起的请求，对话框也在主线程显示与关闭。
			mainHandler.post(new Runnable() {
				public void run() {
					showDialog();
				}
			});
		} else if (loadingText != null) {
			dialog = new ProgressDialog(context);
			dialog.setMessage(loadingText);
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	private void dismissDialog(String result) {
		// With no dialog shown, the failure toast is skipped as well, even when result is null.
		if (dialog == null) {
			return;
		}
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		if (result == null) {
			Toast.makeText(context, R.string.waring_internet_error, Toast.LENGTH_SHORT).show();
		}
	}

	/** @return 服务器返回的文本；网络失败时为 null */
	private String request(Map<String, Object> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// Each value goes through String.valueOf, so a null value is sent as the text "null".
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			// The method name is appended directly to service_url.
			URL url = new URL(context.getResources().getString(R.string.service_url) + method);
			conn = (HttpURLConnection) url.openConnection();
			// Allows 15 s to connect and 60 s to read.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 is returned as null, the same as a network failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Disconnects on every path, including the early return and exceptions.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
