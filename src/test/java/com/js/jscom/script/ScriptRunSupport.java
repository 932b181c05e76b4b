package com.js.jscom.script;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;


import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.preference.SettingActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does (see Launch) with page snapshots off, serves pages from a
 * loopback server and waits for script steps (ScriptHandler threads, whose delays follow the
 * paused clock) and page loads (WebCore pool).
 */
final class ScriptRunSupport {
	/** path -> html; a path not here answers 404. */
	final Map<String, String> pages = new ConcurrentHashMap<>();
	/** "GET /a", "POST /done q=x", in the order served. */
	final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	final HttpServer server;
	MainActivity activity;

	ScriptRunSupport() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			InputStream in = ex.getRequestBody();
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			String q = ex.getRequestURI().getRawQuery();
			// A non-empty body wins over the query. POST /done with body q=x gives "POST /done
			// q=x", GET /a?t1 gives "GET /a t1", and a plain GET gives "GET /a".
			hits.add(ex.getRequestMethod() + " " + path + (body.isEmpty() ? q == null ? "" : " " + q : " " + body));
			String html = pages.get(path);
			// The 404 body "no" keeps the length above zero, because HttpServer treats a length of
			// 0 as chunked.
			byte[] out = (html == null ? "no" : html).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(html == null ? 404 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}

	void stop() {
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	MainActivity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// commit rather than apply, so the value is stored before the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_UseViewCache", false).commit();
		// SettingActivity reads prefs once per class loader, which earlier test classes may share
		Field useViewCache = SettingActivity.class.getDeclaredField("isUseViewCache");
		useViewCache.setAccessible(true);
		useViewCache.set(null, false);
		// Granted before the build, so the activity finds them already held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.POST_NOTIFICATIONS);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class);
		activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// the progress stays below 100: the web view never reports the page finished here
		waitFor(() -> activity.getShowingWindow().isPageInit());
		return activity;
	}

	/** Advances the paused clock and the main looper until the condition holds (15 s at most). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round moves the paused clock 50 ms and sleeps 25 ms of real time, so ScriptHandler
		// and WebCore threads can progress. 600 rounds give 15 s of real time and 30 s of clock.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(25);
		}
		// One more idle runs whatever the last round posted, so the check below sees it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A script list (with a 10 ms delay between steps unless it starts with a base param), shown in the showing window. */
	ZDScriptManager list(JSONObject... scripts) {
		ArrayList<ZDScript> list = new ArrayList<>();
		// An empty list still gets the 10 ms base param. A list whose first script is a base type
		// uses that base instead.
		if (scripts.length == 0 || !res(R.string.type_base).equals(scripts[0].optString(res(R.string.script_type))))
			list.add(new BaseParam(10, 0, 1));
		for (JSONObject json : scripts) {
			list.add(ZDScriptFactory.createScript(json));
		}
		ZDScriptManager manager = new ZDScriptManager(activity.getShowingWindow(), null, list, null);
		activity.getShowingWindow().setScriptManager(manager);
		return manager;
	}

	/** Taps a button of the script list panel (Script_Run, Script_Pause, ...). */
	void tap(int id) {
		activity.getScriptListFragment().getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps row which of the list in a dialog or popup. */
	static void choose(View root, int which) {
		// Position and id are both which, and no row view is passed.
		find(root, ListView.class).performItemClick(null, which, which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view of the type under v. */
	static <T extends View> T find(View v, Class<T> type) {
		// Depth first, the view itself before its children. Returns null when nothing matches.
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	/** Taps a row of the list panel's More menu (share, clear, save). */
	void more(int which) {
		activity.getScriptListFragment().getView().findViewById(R.id.Script_MoreBtn).performClick();
		// The latest popup is the More menu that the click above opened.
		choose(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), which);
	}

	/** All texts under v, one a line. */
	static String texts(View v) {
		// A TextView is treated as a leaf, so subclasses such as buttons count once and their
		// children are not searched.
		if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String res(int id) {
		return ZDScript.getResString(id);
	}

	static JSONObject script(int type, Object... keysAndValues) throws Exception {
		JSONObject json = new JSONObject().put(res(R.string.script_type), res(type));
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Keys and values alternate, so an odd count fails on the missing value. Keys are
			// string resource ids resolved through res.
			json.put(res((Integer) keysAndValues[i]), keysAndValues[i + 1]);
		}
		return json;
	}
}
