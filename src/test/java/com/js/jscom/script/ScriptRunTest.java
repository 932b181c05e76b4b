/*
 * Robolectric tests that build script lists through ScriptRunSupport, tap the list panel's Run,
 * Pause, Continue and Stop buttons, and then check the last state each script reported and the
 * requests the loopback server logged. JUnit builds a new instance for each test, so each test
 * gets its own server on a new port. setUp serves /a, /b and /done and starts the app, and
 * tearDown stops the server. The private list wrapper records every non-null state into a shared
 * map, states reads that map back in list order, and runAndCheck runs a list and compares both the
 * states and the hits. Reflection helpers reach the plug-in manager, its web view and the
 * package-private bridge methods.
 */
package com.js.jscom.script;

import static com.js.jscom.script.ScriptRunSupport.res;
import static com.js.jscom.script.ScriptRunSupport.script;
import static com.js.jscom.script.ScriptRunSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.js.jscom.App;
import com.js.jscom.R;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.WebPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/** Runs script lists against the test's own pages. */
@RunWith(RobolectricTestRunner.class)
public class ScriptRunTest {
	/**
	 * Holds the served pages, the hit log and the started activity; hits are never cleared, so
	 * later runs in one test see earlier requests.
	 */
	private final ScriptRunSupport app;
	/** The last state each script reached; a run's end clears the states it shows. */
	private final Map<RunnableScript, String> last = new ConcurrentHashMap<>();

	public ScriptRunTest() throws Exception {
		app = new ScriptRunSupport();
	}

	@Before
	public void setUp() throws Exception {
		// The number 5 right after 价格 feeds the compare tests (5 > 3 is true, 5 > 9 is false), and
		// the link text 去表单 leads to /b.
		app.pages.put("/a", "<html><body>价格 5 元 <a href=\"/b\">去表单</a></body></html>");
		// The form posts field q to /done, and the image link also goes to /done, which is what
		// the image-click step follows.
		app.pages.put("/b", "<html><body><form action=\"/done\" method=\"post\"><input type=\"text\" name=\"q\">"
				+ "<input type=\"submit\" value=\"提交\"></form><a href=\"/done\"><img src=\"i.png\"></a></body></html>");
		app.pages.put("/done", "<html><body>完成 <a href=\"/a\">回</a></body></html>");
		// Launches the activity and returns only once the showing window's first page is
		// initialised.
		app.start();
	}

	@After
	public void tearDown() {
		// Stops immediately with a zero-second delay, freeing this test's port.
		app.stop();
	}

	/**
	 * Installs a recording listener on every runnable script; scripts added to the manager
	 * afterwards need their own listener, as the BeanShell test does.
	 */
	private ZDScriptManager list(JSONObject... scripts) {
		ZDScriptManager m = app.list(scripts);
		for (RunnableScript s : m) {
			s.setOnStateChangeListener((script, state, sm) -> {
				// Null states are skipped, so when a run's end clears the states, the map still
				// holds what each script last reached.
				if (state != null) last.put(script, state);
			});
		}
		return m;
	}

	private List<String> states(ZDScriptManager m) {
		List<String> out = new ArrayList<>();
		// A script that never reported a state yields a null entry.
		for (RunnableScript s : m) out.add(last.get(s));
		return out;
	}

	/** Enter a site, click a link, submit its form; paused, resumed, run to the end, stopped. */
	@Test
	public void enterClickSubmitRunsPausesResumesAndStops() throws Exception {
		// The submit key is the input name with "1" appended, which fills the form's first input
		// with the text.
		ZDScriptManager m = list(script(R.string.type_enter_site, R.string.enter_site, app.url("/a")),
				script(R.string.type_click, R.string.text_clicked, "去表单"),
				script(R.string.type_submit).put(res(R.string.input) + 1, "你好"));
		app.tap(R.id.Script_Run);
		// Pause comes right after Run with only a looper idle in between, so the manager must
		// report running and paused together.
		app.tap(R.id.Script_Pause);
		assertTrue(m.isRunningScript() && m.isPause());
		app.tap(R.id.Script_Continue);
		waitFor(() -> !m.isRunningScript());
		String ok = res(R.string.state_success);
		assertEquals(Arrays.asList(ok, ok, ok), states(m));
		// The POST body is the URL-encoded UTF-8 form of the typed text, and the support logs the
		// body in place of the query.
		assertEquals("[GET /a, GET /b, POST /done q=%E4%BD%A0%E5%A5%BD]", app.hits.toString());
		assertTrue(app.activity.getShowingWindow().getNowPage().contains("完成"));

		// The second run is stopped at once, so no further request reaches the server and the hit
		// count stays at 3.
		app.tap(R.id.Script_Run);
		assertTrue(m.isRunningScript());
		app.tap(R.id.Script_Stop);
		assertFalse(m.isRunningScript());
		// Stopping clears the shown states, while the map keeps the values from the first run.
		waitFor(() -> m.get(0).state == null);
		assertEquals(3, app.hits.size());
	}

	/** Runs the list to its end (or pause) and checks each script's last state and the pages served. */
	private void runAndCheck(ZDScriptManager m, String hits, Object... states) throws Exception {
		app.tap(R.id.Script_Run);
		// isRunningAndPlaying turns false both at the end of a run and at a pause, so lists that
		// pause can use this helper too.
		waitFor(() -> !m.isRunningAndPlaying());
		List<String> want = new ArrayList<>();
		// An Integer is a string resource id; a String is a state used as-is, such as a success
		// state with "_5" appended.
		for (Object state : states) want.add(state instanceof Integer ? res((Integer) state) : (String) state);
		assertEquals(want, states(m));
		assertEquals(hits, app.hits.toString());
	}

	/** The page types: back, forward, reload, compare-then-click, text replace, image click. */
	@Test
	public void pageTypesMoveThroughTheSite() throws Exception {
		// The relative "done" resolves against /a, giving GET /done.
		ZDScriptManager m = list(script(R.string.type_enter_site, R.string.enter_site, app.url("/a")),
				script(R.string.type_enter_site, R.string.enter_site, "done"),
				script(R.string.type_goback), script(R.string.type_goforward), script(R.string.type_reload),
				script(R.string.type_goback),
				script(R.string.type_compare_num, R.string.text_behind, "价格", R.string.compare_num_judge, "小于3", R.string.text_clicked, "去表单"),
				script(R.string.type_compare_num, R.string.text_behind, "价格", R.string.compare_num_judge, "大于3", R.string.text_clicked, "去表单"),
				script(R.string.type_click_img),
				script(R.string.type_text_replace, R.string.old_text, "完成", R.string.change_to, "送出"),
				script(R.string.type_text_replace, R.string.old_text, "不存在", R.string.change_to, "x"),
				script(R.string.type_goforward));
		// Tracing the hits: back and forward load no page from the server, reload fetches /done
		// again, the compare "小于3" fails on 5, "大于3" clicks through to /b, the image click fetches
		// /done, and the final forward has no page ahead of it.
		runAndCheck(m, "[GET /a, GET /done, GET /done, GET /b, GET /done]", R.string.state_success, R.string.state_success,
				R.string.state_success, R.string.state_success, R.string.state_success, R.string.state_success,
				R.string.state_cant_fit_equation, R.string.state_success, R.string.state_success, R.string.state_success,
				R.string.state_textreplace_notfindtext, R.string.state_cant_goforword);
		// A text replace shows its result through loadDataWithBaseURL, so the last data holds the
		// new text.
		assertTrue(shadowOf(app.activity.getWebView()).getLastLoadDataWithBaseURL().data.contains("送出"));
	}

	/** A text replace writes into the page it read, not into a page opened during its delay. */
	@Test
	public void textReplaceKeepsToThePageItRead() throws Exception {
		// The 10000 ms delay keeps the replace step waiting long enough for the test to load
		// another page.
		ZDScriptManager m = list(script(R.string.type_enter_site, R.string.enter_site, app.url("/a")),
				script(R.string.type_text_replace, R.string.old_text, "价格", R.string.change_to, "售价", R.string.time_delay, 10000));
		app.tap(R.id.Script_Run);
		// Waits until the replace step is queued as the next runnable, which means it is inside
		// its delay.
		waitFor(() -> m.nextRunnable != null && m.nextRunnable.runnableScript == m.get(1));
		BrowserWindow w = app.activity.getShowingWindow();
		w.loadUrl(app.url("/done"));
		waitFor(() -> !m.isRunningScript());
		assertEquals(app.url("/done"), w.getUrl());
		assertTrue(w.getNowPage().contains("完成"));
		// The replacement landed in the page before /done, which is /a, where the step read its
		// text.
		assertTrue(w.getNowPage().getLastPage().contains("售价"));
	}

	/** A step that throws while it is prepared (here: the window has no page) is passed and the list goes on. */
	@Test
	public void stepThrowingWithoutAPageIsPassed() throws Exception {
		ZDScriptManager m = list(script(R.string.type_compare_num, R.string.text_behind, "价格", R.string.compare_num_judge, "大于3", R.string.text_clicked, "去表单"),
				script(R.string.type_enter_site, R.string.enter_site, app.url("/a")));
		// a window whose first load was stopped has no page
		Field page = BrowserWindow.class.getDeclaredField("nowPage");
		page.setAccessible(true);
		// Clears the private current page so the compare step throws while it is prepared.
		page.set(app.activity.getShowingWindow(), null);
		app.tap(R.id.Script_Run);
		waitFor(() -> !m.isRunningScript());
		assertEquals(res(R.string.state_app_exception), last.get(m.get(0)));
		// Only the second step's request was made, so the list went on after the exception.
		assertEquals("[GET /a]", app.hits.toString());
	}

	/** A back step's marker ends with the next load, so the list run again keeps /a before /b. */
	@Test
	public void backStepRunTwiceKeepsThePageBefore() throws Exception {
		// Enter /a, click through to /b, then go back to /a.
		ZDScriptManager m = list(script(R.string.type_enter_site, R.string.enter_site, app.url("/a")),
				script(R.string.type_click, R.string.text_clicked, "去表单"), script(R.string.type_goback));
		for (int run = 0; run < 2; run++) {
			app.tap(R.id.Script_Run);
			waitFor(() -> !m.isRunningAndPlaying());
		}
		WebPage now = app.activity.getShowingWindow().getNowPage();
		// After two runs the chain is home, /a (current), /b (next).
		assertEquals(app.url("/a"), now.getUrl());
		assertEquals(app.url("/b"), now.getNextPage().getUrl());
		assertEquals(BrowserWindow.getHomeUrl(), now.getLastPage().getUrl());
	}

	/** Each logic type takes its true and its false branch. */
	@Test
	public void logicScriptsTakeEachBranch() throws Exception {
		// Each branch is an enter-site step for a?tN (true) or a?fN (false), so the hit log shows
		// which branch ran.
		ZDScriptManager m = list(script(R.string.type_enter_site, R.string.enter_site, app.url("/a")),
				logic(R.string.type_logic_textappear, R.string.text_appear, "价格", 1),
				logic(R.string.type_logic_textappear, R.string.text_appear, "不存在", 2),
				logic(R.string.type_logic_compare_num, R.string.compare_num_judge, "大于3", 3).put(res(R.string.text_behind), "价格"),
				logic(R.string.type_logic_compare_num, R.string.compare_num_judge, "大于9", 4).put(res(R.string.text_behind), "价格"),
				logic(R.string.type_logic_comparetime, R.string.set_time, "+1:00:00", 5));
		// the number script's state carries the number it found
		String five = res(R.string.state_success) + "_5";
		// 价格 appears gives t1, the missing text gives f2, 5 > 3 gives t3, 5 > 9 gives f4, and now
		// is before the time one hour ahead, so f5 runs.
		runAndCheck(m, "[GET /a, GET /a t1, GET /a f2, GET /a t3, GET /a f4, GET /a f5]", R.string.state_success,
				R.string.state_success, R.string.state_success, five, five, R.string.state_success);
	}

	/** A number at the very end of the page text is read whole. */
	@Test
	public void numberAtTheEndOfThePageIsReadWhole() throws Exception {
		app.pages.put("/n", "<html><body>余额 12</body></html>");
		ZDScriptManager m = list(script(R.string.type_enter_site, R.string.enter_site, app.url("/n")),
				logic(R.string.type_logic_compare_num, R.string.compare_num_judge, "等于12", 1).put(res(R.string.text_behind), "余额"));
		// 12 equals 12, so t1 runs; "a?t1" resolves against /n to /a with query t1.
		runAndCheck(m, "[GET /n, GET /a t1]", R.string.state_success, res(R.string.state_success) + "_12");
	}

	/**
	 * Chooses the true and false keys by logic type, with compare-time taking the third pair, and
	 * stores each branch as a serialized enter-site script.
	 */
	private JSONObject logic(int type, int key, String value, int n) throws Exception {
		int yes = type == R.string.type_logic_textappear ? R.string.text_appear_then_run
				: type == R.string.type_logic_compare_num ? R.string.logic_true_then_run : R.string.logic_after_time_then_run;
		int no = type == R.string.type_logic_textappear ? R.string.text_un_appear_then_run
				: type == R.string.type_logic_compare_num ? R.string.logic_false_then_run : R.string.logic_before_time_then_run;
		return script(type, key, value, yes, script(R.string.type_enter_site, R.string.enter_site, "a?t" + n).toString(),
				no, script(R.string.type_enter_site, R.string.enter_site, "a?f" + n).toString());
	}

	/**
	 * The types that act on the list: info, notice, delay, enable/disable, reset limits,
	 * unknown and newer types, pause (then Continue) and stop.
	 */
	@Test
	public void listTypesControlTheRun() throws Exception {
		// Enabling step 5 with value 0 disables the fifth script (index 4, the enter step), which
		// is why no page is requested.
		ZDScriptManager m = list(script(R.string.type_script_info, R.string.type_script_info, "说明"),
				script(R.string.type_script_notice, R.string.scriptnotice_content, "提示"),
				script(R.string.type_time_delay, R.string.time_delay, 20, R.string.common_limit_count, 1),
				script(R.string.type_control_enable, R.string.script_sn, "5", R.string.fix_to, 0),
				script(R.string.type_enter_site, R.string.enter_site, app.url("/a")),
				script(R.string.type_reset_limitcount),
				script(R.string.type_click).put(res(R.string.script_type), "未知类型"),
				script(R.string.type_click, R.string.script_min_app_version_android, 100000),
				script(R.string.type_pause_scripts),
				script(R.string.type_stop_scripts),
				script(R.string.type_enter_site, R.string.enter_site, app.url("/a")));
		// The reset step sets the delay step's count back to 0, the unknown type and the version
		// 100000 step are not run, the pause step pauses, and the two steps after it are left
		// waiting.
		runAndCheck(m, "[]", R.string.state_success, R.string.state_success, R.string.state_success,
				R.string.state_success, R.string.state_disabled, R.string.state_success, R.string.state_unsupport_type,
				R.string.state_should_update_version, R.string.state_success, R.string.state_waiting, R.string.state_waiting);
		assertTrue(m.isPause());
		assertFalse(m.get(4).isEnable());
		assertEquals(0, m.get(2).nowLimitCount);
		// The notice step posts its content as the text of a notification.
		assertEquals("提示", shadowOf(app.activity.getSystemService(NotificationManager.class)).getAllNotifications()
				.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		app.tap(R.id.Script_Continue);
		waitFor(() -> !m.isRunningScript());
		// After Continue, the stop step ends in the time-delay wait state and the run ends, so the
		// last step stays waiting.
		assertEquals(res(R.string.state_wait_timedelay), last.get(m.get(9)));
		assertEquals(res(R.string.state_waiting), last.get(m.get(10)));
		assertEquals("[]", app.hits.toString());
	}

	/** The types that reach other lists and windows: run a local list, a wrapped script, a new window, change the list. */
	@Test
	public void fileAndWindowTypesRunOtherLists() throws Exception {
		// Each .zds file holds one enter-site script as JSON, written into the app directory the
		// list steps read from.
		write(new File(App.getAppDir(), "child.zds"), script(R.string.type_enter_site, R.string.enter_site, app.url("/a?child")).toString());
		write(new File(App.getAppDir(), "other.zds"), script(R.string.type_enter_site, R.string.enter_site, app.url("/a?other")).toString());
		// The wrapped script sits under the "script" key, the new window gets a name and a URL,
		// and the last step swaps the list for other.zds.
		ZDScriptManager m = list(script(R.string.type_run_local_scripts, R.string.local_scripts, "child.zds"),
				script(R.string.type_encrypt_script).put("script", script(R.string.type_enter_site, R.string.enter_site, app.url("/a?enc"))),
				script(R.string.type_new_window, R.string.window_name, "新", R.string.enter_site, app.url("/a?win")),
				script(R.string.type_change_script, R.string.change_to, "other.zds"));
		app.tap(R.id.Script_Run);
		// The last step replaces the window's manager, so the wait checks the window rather than
		// m.
		waitFor(() -> app.hits.contains("GET /a other") && !app.activity.getShowingWindow().isRunningScript());
		assertEquals(Arrays.asList(res(R.string.state_success), res(R.string.state_success), res(R.string.state_success),
				res(R.string.state_success)), states(m));
		assertEquals("[GET /a child, GET /a enc, GET /a win, GET /a other]", app.hits.toString());
		assertEquals(2, app.activity.getAllWindowsCount());
		assertEquals("新", app.activity.getAllWindows().get(1).getWindowName());
		assertTrue(app.activity.getShowingWindow().getScriptManager().getScriptFile().getPath().endsWith("other.zds"));
	}

	/** A click on text that is not there fails and the list goes on as its settings say. */
	@Test
	public void clickOnMissingTextGoesOnAsTheListSays() throws Exception {
		// The click fails with not-found, and the list still goes on to /done.
		ZDScriptManager m = list(script(R.string.type_enter_site, R.string.enter_site, app.url("/a")),
				script(R.string.type_click, R.string.text_clicked, "不存在"),
				script(R.string.type_enter_site, R.string.enter_site, "done"));
		runAndCheck(m, "[GET /a, GET /done]", R.string.state_success, R.string.state_not_find_aim, R.string.state_success);
		// every step failed: the list's all-fail step runs, then the list ends
		JSONObject allFail = script(R.string.type_enter_site, R.string.enter_site, app.url("/a?allfail"));
		// Because the list starts with a base step, the support adds no default one; states lists
		// only the click, since the base step is not among the manager's runnable scripts.
		m = list(script(R.string.type_base, R.string.time_delay, 10, R.string.allfail_run_script, allFail.toString()),
				script(R.string.type_click, R.string.text_clicked, "不存在"));
		// The only runnable step failed, so the all-fail step requests /a?allfail.
		runAndCheck(m, "[GET /a, GET /done, GET /a allfail]", R.string.state_not_find_aim);
		assertFalse(m.isRunningScript());
		// with no all-fail step the list pauses
		m = list(script(R.string.type_click, R.string.text_clicked, "不存在"));
		// With the default base step and no all-fail step, the list pauses, and no request is
		// added.
		runAndCheck(m, "[GET /a, GET /done, GET /a allfail]", R.string.state_not_find_aim);
		assertTrue(m.isPause());
		// Stops the paused run before tearDown.
		app.tap(R.id.Script_Stop);
	}

	/** A .zdp opened into the list runs through BeanShell, loads a page and the list goes on. */
	@Test
	public void beanShellPlugInRunsAndContinuesTheList() throws Exception {
		app.pages.put("/plug", "<html><body>P</body></html>");
		File plug = new File(App.getAppDir(), "p.zdp").getAbsoluteFile();
		// The BeanShell code loads /plug only while the list runs and passes nextListener so the
		// list continues after the load.
		write(plug, "if (scriptManager.isRunningScript()) zdWindow.loadUrl(\"" + app.url("/plug") + "\", nextListener);\ntrue;");
		ZDScriptManager m = list(script(R.string.type_enter_site, R.string.enter_site, app.url("/a")));
		// Opening the .zdp adds a plug-in step to the list, which becomes index 1.
		assertTrue(app.activity.getScriptListFragment().openFile(new Intent().setData(Uri.fromFile(plug))));
		m.add((RunnableScript) ZDScriptFactory.createScript(script(R.string.type_enter_site, R.string.enter_site, "done")));
		// The plug-in step and the added step were created after list() ran, so the listener is
		// installed again on every script.
		for (RunnableScript s : m) s.setOnStateChangeListener((script, state, sm) -> { if (state != null) last.put(script, state); });
		assertTrue(m.get(1) instanceof RunPlugScript);
		runAndCheck(m, "[GET /a, GET /plug, GET /done]", R.string.state_success, R.string.state_success, R.string.state_success);
	}

	/**
	 * A .zdjs step fetches the plug-in runtime from jscom.plugRuntimeHost (here the loopback
	 * server) and loads it with the ZDJSApi bridge; no page JavaScript runs here, so the test calls
	 * the bridge as the runtime would: read the code, run a script, read its result, finish.
	 */
	@Test
	public void javaScriptPlugInRunsThroughTheBridge() throws Exception {
		app.pages.put("/app/run_plug.html", "<html>runtime</html>");
		// Points the runtime fetch at the loopback server, which serves /app/run_plug.html; the
		// property is cleared at the end.
		System.setProperty("jscom.plugRuntimeHost", app.url(""));
		write(new File(App.getAppDir(), "j.zdjs"), "ZDJSApi.finish('完');");
		ZDScriptManager m = list(script(R.string.type_run_plugin, R.string.type_run_plugin, "j.zdjs"),
				script(R.string.type_enter_site, R.string.enter_site, app.url("/done")));
		app.tap(R.id.Script_Run);
		// Each link of the chain can still be null until the runtime page is loaded into the
		// plug-in's web view.
		waitFor(() -> plugManager(m) != null && plugManager(m).plugExecutor != null && webView(plugManager(m)) != null
				&& shadowOf(webView(plugManager(m))).getLastLoadDataWithBaseURL() != null);
		WebView web = webView(plugManager(m));
		assertEquals("<html>runtime</html>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		Object api = shadowOf(web).getJavascriptInterface("ZDJSApi");
		assertEquals("ZDJSApi.finish('完');", call(api, "getPlugCode"));
		assertEquals("[]", call(api, "getRunArgsJSON"));
		// Runs an enter-site script under message id 7, and the result is read back under that
		// same id.
		call(api, "runScript", 7L, script(R.string.type_enter_site, R.string.enter_site, app.url("/a")).toString());
		AtomicReference<Object> reply = new AtomicReference<>();
		// The first non-null reply is kept by compareAndSet, and the short-circuit stops polling
		// once it is set.
		waitFor(() -> reply.get() != null || reply.compareAndSet(null, call(api, "peakMessageResult", 7L)) && reply.get() != null);
		assertEquals("{\"msg\":\"" + res(R.string.state_success) + "\"}", reply.get());
		call(api, "finish", "完");
		waitFor(() -> !m.isRunningScript());
		// The text passed to finish becomes the plug-in step's state, and the list then goes on to
		// /done.
		assertEquals("完", last.get(m.get(0)));
		assertEquals(res(R.string.state_success), last.get(m.get(1)));
		assertEquals("[GET /app/run_plug.html, GET /a, GET /done]", app.hits.toString());
		System.clearProperty("jscom.plugRuntimeHost");
	}

	/**
	 * Returns the value of the first field of the play-state listener whose type is
	 * PlugScriptManager, or null while no listener is set.
	 */
	private static RunPlugScript.PlugScriptManager plugManager(ZDScriptManager m) {
		Object listener = m.getPlayStateListener();
		if (listener == null) return null;
		for (Field f : listener.getClass().getDeclaredFields()) {
			if (f.getType() == RunPlugScript.PlugScriptManager.class) {
				f.setAccessible(true);
				try {
					return (RunPlugScript.PlugScriptManager) f.get(listener);
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
		return null;
	}

	private static WebView webView(RunPlugScript.PlugScriptManager pm) {
		try {
			// Reads the executor's private webView field; any reflection failure becomes an
			// AssertionError.
			Field f = pm.plugExecutor.getClass().getDeclaredField("webView");
			f.setAccessible(true);
			return (WebView) f.get(pm.plugExecutor);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a bridge method (the bridge class is package-private). */
	private static Object call(Object target, String name, Object... args) {
		// Matches by name and parameter count only and invokes the first match; a long argument
		// such as 7L is boxed and unboxed by invoke.
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				try {
					return method.invoke(target, args);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		// No method with that name and argument count exists.
		throw new AssertionError(name);
	}

	private static void write(File file, String text) throws Exception {
		// Creates the app directory if needed, then writes the text as UTF-8, replacing any
		// earlier file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
