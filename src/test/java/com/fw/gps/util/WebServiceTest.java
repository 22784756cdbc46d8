package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static com.fw.ht.activity.AppTestSupport.waitUntil;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.os.Looper;

import com.fw.ht.R;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	@Test
	public void repliesReachTheirThreadsAndFailuresReachNoListener() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body)
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		Activity activity = Robolectric.setupActivity(Activity.class);
		AtomicReference<String> result = new AtomicReference<>();
		AtomicReference<Thread> thread = new AtomicReference<>();
		// Records both the text and the calling thread, so the assertions can check where each
		// reply was delivered.
		WebService.WebServiceListener listener = (method, flag, text) -> {
			thread.set(Thread.currentThread());
			result.set(method + " " + flag + " " + text);
		};
		try {
			HashMap<String, Object> map = new HashMap<>();
			map.put("Name", "d m");
			WebService ws = new WebService(activity, 3, (String) null, "Login");
			ws.addWebServiceListener(listener);
			ws.SyncGet(map);
			waitUntil(() -> result.get() != null);
			// The echo shows a POST to /Login with the map form-encoded, the space in "d m"
			// becoming "+".
			assertEquals("Login 3 POST /Login Name=d+m", result.get());
			assertSame(Looper.getMainLooper().getThread(), thread.get());

			result.set(null);
			ws = new WebService(activity, 4, false, "GetDeviceList");
			ws.addWebServiceListener(listener);
			ws.SyncGetReturnByThread(map);
			waitUntil(() -> result.get() != null);
			assertEquals("GetDeviceList 4 POST /GetDeviceList Name=d+m", result.get());
			assertNotSame(Looper.getMainLooper().getThread(), thread.get());
		} finally {
			server.stop(0);
		}

		// The server has been stopped, so this request to the same port fails.
		result.set(null);
		WebService ws = new WebService(activity, 0, true, "Login");
		ws.addWebServiceListener(listener);
		ws.SyncGet(new HashMap<String, Object>());
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.waring_internet_error), ShadowToast.getTextOfLatestToast());
		// result stays null: the failure is reported only by the toast, not through the listener.
		assertNull(result.get());
	}
}
