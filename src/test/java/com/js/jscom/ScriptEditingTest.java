package com.js.jscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.js.jscom.model.ScriptContainView;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.script.BaseParam;
import com.js.jscom.script.ClickScript;
import com.js.jscom.script.EnterSiteScript;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.views.AbsoluteFileContainView;
import com.js.jscom.views.FolderSelectFragment;
import com.js.jscom.views.InputListLinearLayout;
import com.js.jscom.views.MyToast;
import com.js.jscom.views.PlugSelectEditScriptFragment;
import com.js.jscom.views.ScriptBaseContain;
import com.js.jscom.views.UserItemViewList;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Editing a window's script list from the script panel of a running MainActivity: the editor opens
 * as ScriptListFragment, ScriptBaseContain or ScriptContain start it, and its result comes back
 * through the starter's onActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptEditingTest {

	private MainActivity main;
	private ZDScriptManager sm;
	private ListView list;
	/** The last activity opened for a result, to return its answer to. */
	private ShadowActivity.IntentForResult opened;

	@Before
	public void start() throws Exception {
		// Clears the copied script so an earlier paste can't carry over; the paste test expects
		// nothing copied.
		ZDScriptFactory.CopyedScriptStr = null;
		// no page snapshots: Robolectric's web view has no size
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("setting_UseViewCache", false).commit();
		ReflectionHelpers.setStaticField(SettingActivity.class, "isUseViewCache", false);
		main = Launch.start();
		sm = main.getShowingWindow().getScriptManager();
		// The panel is shown and idled before its list view is looked up.
		main.showScriptListFragment();
		idle();
		list = main.getScriptListFragment().getView().findViewById(R.id.Script_ListView);
	}

	private static void idle() {
		// Moves the main looper's clock 200 ms, so delayed posts run as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static String s(int id) {
		return App.getResString(id);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type) {
		// Depth first, first match in child order; null when none matches, which callers do not
		// check.
		if (type.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View byText(View root, String text) {
		ArrayList<View> views = new ArrayList<>();
		root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// Throws when no view carries the text.
		return views.get(0);
	}

	private static View dialog() {
		// The decor view, so the whole dialog window is searched.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Taps row which of the latest dialog's item list. */
	private static void item(int which) {
		ListView items = find(dialog(), ListView.class);
		items.performItemClick(null, which, which);
		idle();
	}

	private static void dialogButton(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}

	/** Taps a list position (header included); footer = 1 + size. */
	private void tap(int position) {
		// Row id 0 whatever the position.
		list.performItemClick(null, position, 0);
		idle();
	}

	private void longTap(int position) {
		// Calls the list's listener directly, with no row view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		idle();
	}

	private int footer() {
		// With one header and 3 scripts the footer is position 4.
		return list.getHeaderViewsCount() + sm.size();
	}

	/** The activity that from started for a result; the intent is kept for the answer. */
	private ShadowActivity.IntentForResult next(Activity from) {
		// Each call replaces opened; a request answered later has to be kept in a variable of its
		// own first.
		return opened = shadowOf(from).getNextStartedActivityForResult();
	}

	private EditScriptActivity editor(Activity from) {
		Intent intent = next(from).intent;
		// The request must be for the script editor.
		assertEquals(EditScriptActivity.class.getName(), intent.getComponent().getClassName());
		EditScriptActivity e = Robolectric.buildActivity(EditScriptActivity.class, intent).setup().get();
		idle();
		return e;
	}

	private static void pickType(EditScriptActivity e, int type) {
		// Selects the type by its shown label; with no matching label nothing is selected.
		CharSequence[] items = e.mScriptSwitchBtn.getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(s(type)))
				e.mScriptSwitchBtn.setSelection(i, true);
		idle();
		idle();
	}

	private static void type(EditScriptActivity e, int tag, String value) {
		((TextView) e.scriptLayout.findViewWithTag(s(tag))).setText(value);
	}

	/**
	 * Presses OK and hands the editor's result to from, as the system would, by request code
	 * (receiveResult matches intents by filterEquals, which cannot tell two editors apart).
	 */
	private void ok(EditScriptActivity e, Activity from, ShadowActivity.IntentForResult request) {
		e.contentView.findViewById(R.id.Dialog_BtnOk).performClick();
		// The editor only finishes when OK is accepted.
		assertTrue(e.isFinishing());
		shadowOf(from).callOnActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		idle();
	}

	/** Taps a file field, checks the browser's filters, and returns file as the browser would. */
	private void chooseFile(EditScriptActivity e, File file, String... filters) {
		find(e.scriptLayout, AbsoluteFileContainView.class).performClick();
		ShadowActivity.IntentForResult r = shadowOf(e).getNextStartedActivityForResult();
		Intent browser = r.intent;
		assertEquals(FileBrowser.class.getName(), browser.getComponent().getClassName());
		// The browser is limited to the given extensions, in this order.
		assertEquals(Arrays.asList(filters), Arrays.asList(browser.getStringArrayExtra("FilterNames")));
		// IsSelectDir defaults to true here, so a missing extra fails: files are picked, not
		// folders.
		assertTrue(!browser.getBooleanExtra("IsSelectDir", true));
		// Answered as FileBrowser would, with the file's URI as data.
		shadowOf(e).callOnActivityResult(r.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	private static File file(String name, String text) throws Exception {
		// Test files live under the app directory, in the subfolder the name gives.
		File f = new File(App.getAppDir(), name);
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	private JSONObject json(int index) {
		return sm.get(index).toJson();
	}

	/**
	 * The four types whose editor links a file (or a window) are added from the
	 * list's footer, each file picked in FileBrowser and stored relative to the script dir; the
	 * plug-in's header fills "How to use" and one argument row per @param. A row tap edits one.
	 */
	@Test
	public void fileLinkedTypesAreAddedFromTheFooterAndEditedFromTheirRow() throws Exception {
		File zds = file("sub/list.zds", "");
		// A plug-in header: a description line, a required @param and a bracketed one.
		File plug = file("plug/p.zdp", "/**\n * 打开一个网页\n * @param url 地址\n * @param [n] 次数\n */\nvar a;\n");
		// The extensions a list-type field offers.
		String[] lists = {".ats.txt", ".zds", ".zdpk"};

		tap(footer());
		EditScriptActivity e = editor(main);
		pickType(e, R.string.type_change_script);
		chooseFile(e, zds, lists);
		ok(e, main, opened);

		tap(footer());
		e = editor(main);
		pickType(e, R.string.type_run_local_scripts);
		chooseFile(e, zds, lists);
		ok(e, main, opened);

		tap(footer());
		e = editor(main);
		pickType(e, R.string.type_new_window);
		type(e, R.string.window_name, "二号");
		type(e, R.string.enter_site, "http://127.0.0.1/x");
		chooseFile(e, zds, lists);
		ok(e, main, opened);

		tap(footer());
		e = editor(main);
		pickType(e, R.string.type_run_plugin);
		chooseFile(e, plug, ".zdp", ".zdjs");
		View plugView = e.getSupportFragmentManager().findFragmentByTag(s(R.string.type_run_plugin)).getView();
		assertTrue(byText(plugView, s(R.string.Commons_HowToUse) + ": 打开一个网页").isShown());
		PlugSelectEditScriptFragment.ArgsList args = find(plugView, PlugSelectEditScriptFragment.ArgsList.class);
		// One row for each @param.
		assertEquals(2, args.getChildCount());
		// The bracketed argument is hinted as optional.
		assertEquals(s(R.string.fill_could), find(args.getChildAt(1), EditText.class).getHint().toString());
		find(args.getChildAt(0), EditText.class).setText("http://127.0.0.1/p");
		ok(e, main, opened);

		assertEquals(4, sm.size());
		assertEquals("sub/list.zds", json(0).getString(s(R.string.change_to)));
		assertEquals("sub/list.zds", json(1).getString(s(R.string.local_scripts)));
		assertEquals("二号", json(2).getString(s(R.string.window_name)));
		assertEquals("http://127.0.0.1/x", json(2).getString(s(R.string.enter_site)));
		assertEquals("sub/list.zds", json(2).getString(s(R.string.bund_script)));
		assertEquals("plug/p.zdp", json(3).getString(s(R.string.type_run_plugin)));
		assertEquals("http://127.0.0.1/p", json(3).getJSONArray(s(R.string.plug_args)).get(0));
		// An optional argument left empty is saved as "".
		assertEquals("", json(3).getJSONArray(s(R.string.plug_args)).get(1));

		// the editor reopens with the row's values; a changed field replaces the script in place
		sm.get(2).setEnable(false);
		// Header count + 2 is the third script's row.
		tap(list.getHeaderViewsCount() + 2);
		e = editor(main);
		assertEquals(s(R.string.edit_script), ((TextView) e.contentView.findViewById(R.id.Dialog_Title)).getText().toString());
		assertEquals("二号", ((TextView) e.scriptLayout.findViewWithTag(s(R.string.window_name))).getText().toString());
		type(e, R.string.window_name, "三号");
		ok(e, main, opened);
		assertEquals(4, sm.size());
		assertEquals("三号", json(2).getString(s(R.string.window_name)));
		assertEquals("sub/list.zds", json(2).getString(s(R.string.bund_script)));
		// The disabled flag survives the edit.
		assertTrue(!sm.get(2).isEnable());
	}

	/** The folder picker's preset script folder is kept relative to its own base. */
	@Test
	public void folderPickerPresetResolvesToTheScriptFolder() throws Exception {
		sm.setScriptFile(file("sub/list.zds", ""));
		FolderSelectFragment folder = new FolderSelectFragment();
		main.getSupportFragmentManager().beginTransaction().add(folder, "folder").commitNow();
		AbsoluteFileContainView field = find(folder.getView(), AbsoluteFileContainView.class);
		// The preset resolves to the folder holding the script file.
		assertEquals(sm.getScriptFileDir().getPath(), field.getFileAbsolutePath());
	}

	/** A file field cleared after a pick gives no path to save. */
	@Test
	public void clearedFileFieldGivesNoPath() {
		AbsoluteFileContainView field = new AbsoluteFileContainView(main);
		field.setViewValue("sub/list.zds");
		field.setViewValue(null);
		// A null value clears the earlier pick.
		assertNull(field.getViewValue());
	}

	/** A plug-in without a header, picked after one with a header, shows no usage text. */
	@Test
	public void plugInWithoutHeaderShowsNoEarlierUsage() throws Exception {
		File described = file("plug/p.zdp", "/**\n * 打开一个网页\n */\nvar a;\n");
		File plain = file("plug/q.zdp", "var b;\n");
		tap(footer());
		EditScriptActivity e = editor(main);
		pickType(e, R.string.type_run_plugin);
		chooseFile(e, described, ".zdp", ".zdjs");
		// The second pick replaces the first; its missing header must clear the first one's usage
		// text.
		chooseFile(e, plain, ".zdp", ".zdjs");
		ArrayList<View> usage = new ArrayList<>();
		e.getSupportFragmentManager().findFragmentByTag(s(R.string.type_run_plugin)).getView()
				.findViewsWithText(usage, s(R.string.Commons_HowToUse), View.FIND_VIEWS_WITH_TEXT);
		assertTrue(usage.isEmpty());
	}

	/** The base parameters' view built again holds one script view and one switch. */
	@Test
	public void baseParametersViewBuiltAgainHasNoDuplicates() {
		ScriptBaseContain base = main.getScriptListFragment().getScriptBaseContain();
		// Detach and attach build the view again from scratch.
		base.getParentFragmentManager().beginTransaction().detach(base).commitNow();
		base.getParentFragmentManager().beginTransaction().attach(base).commitNow();
		// Exactly two: a rebuild that kept the old children would give four.
		assertEquals(2, ((ViewGroup) base.getView()).getChildCount());
	}

	/** A tip shown after the main screen was created again appears on the new screen. */
	@Test
	public void tipAfterTheMainScreenIsCreatedAgainShowsOnTheNewScreen() throws Exception {
		MyToast.show("一", new TextView(main));
		// A new main screen replaces the one the first tip used.
		MainActivity again = Launch.start();
		// past MyToast's 100 ms repeat guard
		Thread.sleep(150);
		MyToast.show("二", new TextView(again));
		assertTrue(byText(again.getWindow().getDecorView(), "二").isShown());
	}

	/** A tap on the base parameters edits them; a long press resets them to the defaults. */
	@Test
	public void baseParametersAreEditedByTapAndResetByLongPress() {
		View base = main.getScriptListFragment().getScriptBaseContain().getView();
		((ViewGroup) base).getChildAt(0).performClick();
		EditScriptActivity e = editor(main);
		// The editor is opened on the base-parameter layout.
		assertEquals(R.layout.script_set_base, opened.intent.getIntExtra("ScriptTypeLayoutResId", 0));
		type(e, R.string.repeat_count_base, "4");
		ok(e, main, opened);
		assertEquals("4", sm.getBaseParam().toJson().optString(s(R.string.repeat_count_base)));

		((ViewGroup) base).getChildAt(0).performLongClick();
		// Row 0 of the long-press menu resets to the defaults.
		item(0);
		assertEquals(BaseParam.defaultBaseParam().toString(), sm.getBaseParam().toString());
	}

	/**
	 * A sub-script slot and its menu: the slot opens a nested editor one step offset; its
	 * script comes back into the slot, is copied and pasted into the other slot, and both are saved
	 * with the parent.
	 */
	@Test
	public void nestedSlotTakesTheSubEditorsScriptAndPastesACopy() {
		tap(footer());
		EditScriptActivity e = editor(main);
		// editor(e) below replaces opened, so the parent's request is kept here to answer it
		// later.
		ShadowActivity.IntentForResult parentRequest = opened;
		pickType(e, R.string.type_logic_textappear);
		type(e, R.string.text_appear, "有货");
		View then = e.scriptLayout.findViewWithTag(s(R.string.text_appear_then_run));
		View otherwise = e.scriptLayout.findViewWithTag(s(R.string.text_un_appear_then_run));
		find(then, ScriptContainView.class).performClick();
		EditScriptActivity nested = editor(e);
		// The nested editor is one dialog step deeper than its parent.
		assertEquals(2, opened.intent.getIntExtra("ScriptDialogCount", 0));
		pickType(nested, R.string.type_click);
		type(nested, R.string.text_clicked, "购买");
		// The nested result goes back to the parent editor, not to the main screen.
		ok(nested, e, opened);
		String click = find(then, ScriptContainView.class).getViewValue().toString();
		assertTrue(click.contains("购买"));

		find(then, ScriptContainView.class).performLongClick();
		// Row 1 copies the slot's script; row 0 in the other slot pastes it.
		item(1);
		find(otherwise, ScriptContainView.class).performLongClick();
		item(0);
		// The parent editor is answered with its own saved request.
		ok(e, main, parentRequest);

		JSONObject saved = json(0);
		assertEquals("有货", saved.optString(s(R.string.text_appear)));
		assertEquals(click, saved.optString(s(R.string.text_appear_then_run)));
		assertEquals(click, saved.optString(s(R.string.text_un_appear_then_run)));
	}

	/** Batch rows become click scripts; batch enter-site rows are appended after a prompt. */
	@Test
	public void batchAddAddsOneScriptPerRow() {
		tap(footer());
		EditScriptActivity e = editor(main);
		pickType(e, R.string.type_click);
		byText(e.scriptLayout, s(R.string.muti_add_for_show)).performClick();
		// The batch button closes the editor and opens the row dialog.
		assertTrue(e.isFinishing());
		UserItemViewList rows = find(dialog(), UserItemViewList.class);
		// The list's last child adds a row; two rows are filled below.
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		String[][] values = {{"甲", "一"}, {"乙", "二"}};
		for (int i = 0; i < 2; i++) {
			((TextView) rows.getAllItems().get(i).findViewWithTag(s(R.string.text_appear))).setText(values[i][0]);
			((TextView) rows.getAllItems().get(i).findViewWithTag(s(R.string.text_clicked))).setText(values[i][1]);
		}
		dialogButton(R.id.Dialog_BtnOk);
		assertEquals(2, sm.size());
		for (int i = 0; i < 2; i++) {
			assertTrue(sm.get(i) instanceof ClickScript);
			assertEquals(values[i][0], json(i).optString(s(R.string.text_appear)));
			assertEquals(values[i][1], json(i).optString(s(R.string.text_clicked)));
		}

		tap(footer());
		e = editor(main);
		pickType(e, R.string.type_enter_site);
		byText(e.scriptLayout, s(R.string.muti_add_for_show)).performClick();
		rows = find(dialog(), UserItemViewList.class);
		((TextView) rows.getAllItems().get(0).findViewById(android.R.id.edit)).setText("http://127.0.0.1/e");
		dialogButton(R.id.Dialog_BtnOk);
		dialogButton(R.id.Dialog_BtnCancel); // "add at the foot" rather than replace the list
		assertEquals(3, sm.size());
		assertTrue(sm.get(2) instanceof EnterSiteScript);
		assertEquals("http://127.0.0.1/e", json(2).optString(s(R.string.enter_site)));
	}

	/** Input rows added and deleted by their buttons renumber, and the values keep their order. */
	@Test
	public void formInputRowsAddedAndDeletedKeepTheirOrder() {
		main.findViewById(R.id.Script_ListViewEmptyView_Add).performClick(); // add from the empty list
		idle();
		EditScriptActivity e = editor(main);
		pickType(e, R.string.type_submit);
		InputListLinearLayout inputs = e.scriptLayout.findViewById(R.id.inputlist);
		// The last child is the add button; two taps give rows input1 to input3.
		View add = inputs.getChildAt(inputs.getChildCount() - 1);
		add.performClick();
		add.performClick();
		String input = s(R.string.input);
		for (int i = 1; i <= 3; i++)
			((TextView) inputs.findViewWithTag(input + i)).setText("v" + i);
		// Deletes the first row; the rows below move up and are numbered again.
		find(inputs.getChildAt(0), ImageButton.class).performClick();
		// After the delete, v2 sits in input1.
		assertEquals("v2", ((TextView) inputs.findViewWithTag(input + 1)).getText().toString());
		ok(e, main, opened);
		assertEquals("v2", json(0).optString(input + 1));
		assertEquals("v3", json(0).optString(input + 2));
		// Only two rows are left, so no input3 is saved.
		assertTrue(!json(0).has(input + 3));
	}

	/**
	 * Copy and paste in the list menus, add from source text, repeat and limit counts
	 * (at least 1 and 0 = no limit); then "insert here".
	 */
	@Test
	public void listMenusCopyPasteImportAndSetCounts() {
		sm.add(new ClickScript("甲", "一"));
		// Lets the list pick up the script added straight to the manager.
		idle();
		longTap(footer());
		item(2); // paste with nothing copied
		assertEquals(s(R.string.Script_PleaseCopyScriptFirst), ShadowToast.getTextOfLatestToast());
		assertEquals(1, sm.size());

		// Position 1 is the first script, after the list's single header.
		longTap(1);
		item(1); // copy
		longTap(footer());
		item(2); // paste at the foot
		assertEquals(2, sm.size());
		assertEquals(sm.get(0).toString(), sm.get(1).toString());

		longTap(footer());
		item(1); // add from source text, one script a line
		// A script's toString is its source text, and the dialog reads one script a line.
		find(dialog(), EditText.class).setText(new EnterSiteScript("http://127.0.0.1/s") + "\n"
				+ new ClickScript(null, "二"));
		dialogButton(R.id.Dialog_BtnOk);
		dialogButton(R.id.Dialog_BtnCancel); // append
		assertEquals(4, sm.size());
		assertEquals("http://127.0.0.1/s", json(2).optString(s(R.string.enter_site)));
		assertEquals("二", json(3).optString(s(R.string.text_clicked)));

		longTap(1);
		// Menu rows 5 and 6 set the repeat and the limit count.
		item(5); // repeat count
		find(dialog(), EditText.class).setText("3");
		dialogButton(R.id.Dialog_BtnOk);
		longTap(1);
		item(6); // limit count
		find(dialog(), EditText.class).setText("7");
		dialogButton(R.id.Dialog_BtnOk);
		assertEquals("3", json(0).optString(s(R.string.repeat_count_script)));
		assertEquals(7, sm.get(0).getLimitCount());

		longTap(1);
		item(5);
		// A repeat of 0 is raised to 1 and an empty limit means none, so the script matches its
		// untouched copy again.
		find(dialog(), EditText.class).setText("0");
		dialogButton(R.id.Dialog_BtnOk);
		longTap(1);
		item(6);
		find(dialog(), EditText.class).setText("");
		dialogButton(R.id.Dialog_BtnOk);
		assertEquals(sm.get(1).toString(), sm.get(0).toString()); // back to repeat 1, no limit

		longTap(2);
		// "Insert here" on the second script puts the new one before it, at index 1.
		item(4); // insert here
		EditScriptActivity e = editor(main);
		pickType(e, R.string.type_enter_site);
		type(e, R.string.enter_site, "http://127.0.0.1/i");
		ok(e, main, opened);
		assertEquals(5, sm.size());
		assertEquals("http://127.0.0.1/i", json(1).optString(s(R.string.enter_site)));
	}

	/** With Record on from the menu, a link tap on a page adds a click script for its text and place. */
	@Test
	public void recordingTurnsALinkTapIntoAClickScript() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Two links with the same text, so the recorded script needs to know which one.
			byte[] body = "<html><body><a href=\"/c\">下一页</a><a href=\"/b\">下一页</a></body></html>".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String root = "http://127.0.0.1:" + server.getAddress().getPort();
			// The "/" context answers every path, /a included.
			main.getShowingWindow().loadUrl(root + "/a");
			Launch.waitForPage(main.getShowingWindow());

			main.getBottomBarFragment().getView().findViewById(R.id.bottombar_menu).performClick();
			idle();
			GridView grid = main.getSupportFragmentManager().findFragmentByTag("menu").getView()
					.findViewById(R.id.fragment_menu_gridview);
			// Grid item 5 is Record.
			grid.performItemClick(null, 5, 5);
			idle();
			assertTrue(main.getShowingWindow().isRecording());
			assertTrue(main.findViewById(R.id.close_btn).isShown());

			WebView web = main.getWebView();
			// Called directly, as the web view would when the second link is tapped.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, root + "/b");
			Launch.waitForPage(main.getShowingWindow());
			assertEquals(root + "/b", main.getShowingWindow().getUrl());
			assertEquals(1, sm.size());
			assertTrue(sm.get(0) instanceof ClickScript);
			assertEquals("下一页", json(0).optString(s(R.string.text_clicked)));
			assertEquals("2", json(0).optString(s(R.string.appear_num))); // the second link of that text
		} finally {
			server.stop(0);
		}
	}
}
