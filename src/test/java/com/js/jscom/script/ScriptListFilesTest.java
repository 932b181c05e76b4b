/*
 * Robolectric tests of the script list panel's file work: opening .zds lists and .zdpk packages
 * into the showing window, the item and more menus, saving, sharing, the window cache and package
 * limits. A ScriptRunSupport instance holds the served pages, the started MainActivity and helpers
 * for taps, menus and waits. setUp starts it and tearDown stops it, so each test gets its own
 * activity. Lists are built from script JSON through ZDScriptFactory, and packages are written to
 * a lists directory under the app dir, where tests open, change and reread them.
 */
package com.js.jscom.script;

import static com.js.jscom.script.ScriptRunSupport.dialog;
import static com.js.jscom.script.ScriptRunSupport.script;
import static com.js.jscom.script.ScriptRunSupport.texts;
import static com.js.jscom.script.ScriptRunSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.js.jscom.App;
import com.js.jscom.R;
import com.js.jscom.fragments.ScriptListFragment;
import com.js.jscom.model.PackageInfo;
import com.js.jscom.plug.ScriptManagerBridge;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.BrowserWindowCacheHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipFile;

/** Script lists and their files from the list panel. */
@RunWith(RobolectricTestRunner.class)
public class ScriptListFilesTest {
	private final ScriptRunSupport app;
	private ScriptListFragment panel;
	private File dir;

	public ScriptListFilesTest() throws Exception {
		// The support object is created in the constructor, so it exists before setUp adds /a and
		// starts it.
		app = new ScriptRunSupport();
	}

	@Before
	public void setUp() throws Exception {
		app.pages.put("/a", "<html><body>A</body></html>");
		app.start();
		panel = app.activity.getScriptListFragment();
		// The directory is made absolute and created if needed. Files under it are later compared
		// with File.equals, which compares paths.
		dir = new File(App.getAppDir(), "lists").getAbsoluteFile();
		dir.mkdirs();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	private ZDScriptManager window() {
		return app.activity.getShowingWindow().getScriptManager();
	}

	private static ZDScriptManager manager(PackageInfo info, JSONObject... scripts) {
		ArrayList<ZDScript> list = new ArrayList<>();
		// Each JSON becomes a script through the factory, and all of them are wrapped with the
		// given package info.
		for (JSONObject json : scripts) list.add(ZDScriptFactory.createScript(json));
		return new ZDScriptManager(null, info, list, null);
	}

	private File pack(String name, PackageInfo info) throws Exception {
		// This writes a one-step package, which enters /a, into the lists directory under the
		// given name.
		return ZDScriptFactory.writeScriptPkFile(manager(info, script(R.string.type_enter_site, R.string.enter_site, app.url("/a"))),
				new File(dir, name), new ArrayList<String>());
	}

	private void open(String path) throws Exception {
		// openFile reports whether it took the intent, which carries the path as a file URI.
		assertTrue(panel.openFile(new Intent().setData(Uri.fromFile(new File(path)))));
	}

	/** A .zds list opens into the window; a whole .zdpk is added at its foot as a run-local step. */
	@Test
	public void openFileLoadsListAndAddsPackage() throws Exception {
		File zds = new File(dir, "a.zds");
		// The second step's type is overwritten with an unknown value. The list still opens with
		// two steps, and the dialog text contains [2].
		ZDScriptFactory.writeListToFile(manager(null, script(R.string.type_enter_site, R.string.enter_site, app.url("/a")),
				script(R.string.type_click).put(ZDScript.getResString(R.string.script_type), "未知类型")), zds);
		open(zds.getPath());
		waitFor(() -> window().size() == 2);
		assertEquals(zds, window().getScriptFile());
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("[2]"));

		File pk = pack("p.zdpk", null);
		open(pk.getPath());
		// Opening the package brings up the add-at-foot dialog. After its Cancel button the list
		// has 3 steps, the last a RunLocalScript linked to p.zdpk.
		waitFor(() -> dialog().isShowing() && texts(dialog().getWindow().getDecorView()).contains(app.activity.getString(R.string.Script_AddFoot)));
		dialog().findViewById(R.id.Dialog_BtnCancel).performClick();
		assertEquals(3, window().size());
		RunnableScript added = window().get(2);
		assertTrue(added instanceof RunLocalScript);
		assertEquals("[p.zdpk]", ((RunLocalScript) added).getLinkedOtherFiles().toString());
	}

	/** Add and edit from the editor's result, copy, paste, disable and remove from the item menu, the bridge, clear; refused while playing. */
	@Test
	public void listMenusChangeTheList() throws Exception {
		ZDScriptManager m = app.list(script(R.string.type_enter_site, R.string.enter_site, app.url("/a")));
		// The foot request appends a reload. The edit result lands at position 0 and replaces the
		// enter-site step, giving [goback, reload].
		panel.onActivityResult(ScriptListFragment.Request_AddScriptToFoot, Activity.RESULT_OK,
				new Intent().putExtra("ScriptJsonStr", script(R.string.type_reload).toString()));
		panel.onActivityResult(ScriptListFragment.Request_EditScript, Activity.RESULT_OK,
				new Intent().putExtra("ScriptJsonStr", script(R.string.type_goback).toString()));
		assertTrue(m.get(0) instanceof GoBackScript && m.get(1) instanceof ReloadScript);
		// Trace: copying row 1 and pasting at 0 gives [reload, goback, reload], and turning row 2
		// off disables the last reload.
		itemMenu(1, 1); // copy
		itemMenu(0, 2); // paste here
		itemMenu(2, 0); // off
		assertTrue(m.get(0) instanceof ReloadScript && m.size() == 3 && !m.get(2).isEnable());
		// Removing row 1 drops goback, which leaves [reload, reload].
		itemMenu(1, 3); // remove
		assertTrue(m.get(1) instanceof ReloadScript && m.size() == 2);
		// The bridge add is checked only after waitFor, and it gives [goforward, reload, reload].
		new ScriptManagerBridge(m).add(0, (RunnableScript) ZDScriptFactory.createScript(script(R.string.type_goforward)));
		waitFor(() -> m.size() == 3);
		assertTrue(m.get(0) instanceof GoForwardScript);
		// refused while the list plays
		app.tap(R.id.Script_Run);
		// While the list plays, remove (item 3) is refused: the size stays 3 and a toast says why.
		itemMenu(0, 3);
		assertEquals(3, m.size());
		assertEquals(app.activity.getString(R.string.Script_CantDoWhenRunningScript), ShadowToast.getTextOfLatestToast());
		app.tap(R.id.Script_Stop);

		// Item 1 of the more menu clears the whole list.
		app.more(1); // clear
		assertEquals(0, m.size());
	}

	/** A removal through the bridge leaves a list the user paused paused. */
	@Test
	public void bridgeRemoveKeepsAPausedListPaused() throws Exception {
		// The delay of 5000 at the head keeps the list in its first step while it is paused.
		ZDScriptManager m = app.list(script(R.string.type_time_delay, R.string.time_delay, 5000),
				script(R.string.type_reload), script(R.string.type_reload));
		app.tap(R.id.Script_Run);
		app.tap(R.id.Script_Pause);
		// The last reload is removed through the bridge, and the list must still report paused
		// afterwards.
		new ScriptManagerBridge(m).remove(2);
		waitFor(() -> m.size() == 2);
		assertTrue(m.isPause());
		app.tap(R.id.Script_Stop);
	}

	private void itemMenu(int position, int which) {
		ListView list = panel.getView().findViewById(R.id.Script_ListView);
		// Header rows shift the positions, so the header count is added to reach the wanted list
		// row.
		panel.onItemLongClick(list, null, position + list.getHeaderViewsCount(), 0);
		ScriptRunSupport.choose(dialog().getWindow().getDecorView(), which);
	}

	/** Save writes a .zds where the save dialog points and binds the list to it; a list in a package is saved into it. */
	@Test
	public void saveWritesListFileAndPackage() throws Exception {
		ZDScriptManager m = app.list(script(R.string.type_enter_site, R.string.enter_site, app.url("/a")));
		// Item 2 of the more menu saves. The name 存 gets .zds added and the file is written under
		// the app dir.
		app.more(2);
		((TextView) dialog().findViewById(android.R.id.input)).setText("存");
		dialog().findViewById(R.id.Dialog_BtnOk).performClick();
		File saved = new File(App.getAppDir(), "存.zds");
		assertEquals(saved.getAbsoluteFile(), m.getScriptFile().getAbsoluteFile());
		// The saved file holds exactly the manager's text form.
		assertEquals(m.toString(), ZDScriptFactory.readFile(saved.getPath()));

		File pk = pack("s.zdpk", null);
		// A manager read from a package is in that package, so the same save writes back into it.
		// Rereading gives 2 steps: enter site plus the added reload.
		ZDScriptManager inPk = ZDScriptFactory.createZDScriptManager(pk.getPath());
		app.activity.getShowingWindow().setScriptManager(inPk);
		inPk.add((RunnableScript) ZDScriptFactory.createScript(script(R.string.type_reload)));
		app.more(2);
		waitFor(() -> app.activity.getString(R.string.Commons_SaveSuccess).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, ZDScriptFactory.createZDScriptManager(pk.getPath()).size());
	}

	/** A window's list is cached with its file and package info and comes back from the cache. */
	@Test
	public void windowListSurvivesRestart() throws Exception {
		// The path points at script.zds inside the package, so the manager carries package info
		// and a script file.
		ZDScriptManager m = ZDScriptFactory.createZDScriptManager(pack("c.zdpk", null).getPath() + "/script.zds");
		// The value 7 set here must come back from the cache as getTimeDelayMillis() == 7.
		m.getBaseParam().setTimeValue(7);
		BrowserWindow window = app.activity.getShowingWindow();
		window.setScriptManager(m);
		BrowserWindowCacheHelper.saveWindowToCache(window);
		// Fetching also clears the cache. Index 0 is the window saved just above.
		ZDScriptManager back = BrowserWindowCacheHelper.fetchCachedWindowsAndClearCache().get(0).getScriptManager();
		assertEquals(m.toString(), back.toString());
		assertEquals(m.getScriptFile(), back.getScriptFile());
		assertEquals(m.getPkInfo().toString(), back.getPkInfo().toString());
		assertEquals(7, back.getBaseParam().getTimeDelayMillis());
	}

	/** A package's info shows in the list header; a package limited to users refuses to run and pauses (nobody signs in here). */
	@Test
	public void packageInfoShownAndLimitedPackagePauses() throws Exception {
		// limitusers names a user. With nobody signed in, running pauses at step 0 with the state
		// message, and no page is requested, so hits stays empty.
		PackageInfo info = new PackageInfo("{\"author\":\"张三\",\"limitusers\":\"u1\"}");
		open(pack("l.zdpk", info).getPath() + "/script.zds");
		waitFor(() -> window().isInPackage());
		ZDScriptManager m = window();
		String header = ((TextView) panel.getView().findViewById(android.R.id.text1)).getText().toString();
		// The header text is exactly the manager's display form of the package info.
		assertEquals(m.getPkInfoForShow(), header);
		assertTrue(header.contains("张三") && header.contains("u1"));
		app.tap(R.id.Script_Run);
		waitFor(() -> m.isPause());
		assertEquals("脚本限定了使用者，请先登录", m.get(0).state);
		assertEquals("[]", app.hits.toString());
		app.tap(R.id.Script_Stop);
	}

	/**
	 * Limited by hidden strings: Share offers the name "script" with its last 4
	 * characters cut, packs the list under it with no suffix and says where the file is.
	 */
	@Test
	public void shareWritesPackageUnderCutName() throws Exception {
		app.list(script(R.string.type_enter_site, R.string.enter_site, app.url("/a")));
		app.more(0);
		// The single EditText in the share dialog holds the offered name.
		assertEquals("sc", ScriptRunSupport.find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
		dialog().findViewById(R.id.Dialog_BtnOk).performClick();
		File out = new File(App.getAppDir(), "sc");
		waitFor(() -> texts(dialog().getWindow().getDecorView()).contains("文件已保存到:\n" + out.getPath()));
		// Opening the file as a zip checks the package form: it must contain both script.zds and
		// .info.
		try (ZipFile zip = new ZipFile(out)) {
			assertNotNull(zip.getEntry("script.zds"));
			assertNotNull(zip.getEntry(".info"));
		}
	}
}
