/*
 * Drives EditScriptActivity under Robolectric for every script type it can edit alone. A new
 * editor is opened, its type is chosen in the spinner, the tagged fields are filled from the
 * TYPES, COMMON and DELAY rows, and OK is pressed. The script text in the result intent is parsed
 * by ZDScriptFactory and its JSON is compared field by field with the typed values. The script is
 * then reopened as an existing one and saved again to check the round trip. Each row alternates a
 * key (a string resource id or a literal) with the value typed, so every helper walks a row two
 * entries at a time from a start index.
 */
package com.js.jscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.js.jscom.script.BaseParam;
import com.js.jscom.script.ZDScript;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.views.CompareNumLinearLayout;
import com.js.jscom.views.InputListLinearLayout;
import com.js.jscom.views.MySpinnerButton;
import com.js.jscom.views.ScriptLevelLinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The editor as ScriptListFragment starts it: a new script picks its type in the type spinner, an
 * existing one comes as "ScriptJsonStr". The types whose editors hold a FileSelectFragment
 * (change_script, run_local_scripts, run_plugin, new_window) and nested scripts need MainActivity's
 * showing window, so they are not driven here.
 */
@RunWith(RobolectricTestRunner.class)
public class EditScriptActivityTest {

	/** Per type: the values typed into the tagged fields, keyed by resource id or literal key. */
	private static final Object[][] TYPES = {
			{R.string.type_click, R.string.text_appear, "登录", R.string.text_clicked, "下一页", R.string.appear_num, "-2",
					R.string.text_behind, "列表", R.string.text_before, "页脚", R.string.click_only_text_equal, "是"},
			{R.string.type_click_img, R.string.appear_num, "3", R.string.text_behind, "图片", R.string.text_before, "尾"},
			{R.string.type_enter_site, R.string.enter_site, "http://127.0.0.1/a"},
			{R.string.type_submit, "输入框1", "甲", "输入框2", "乙", R.string.appear_num, "2", R.string.but_str, "提交",
					R.string.input_reg_transform, "是", R.string.input_empty_as_default, "是"},
			{R.string.type_goback}, {R.string.type_goforward}, {R.string.type_reload}, {R.string.type_time_delay},
			{R.string.type_reset_limitcount},
			{R.string.type_script_notice, R.string.scriptnotice_content, "完成"},
			{R.string.type_script_info, R.string.type_script_info, "说明"},
			{R.string.type_stop_scripts, R.string.finish_notice, "是"},
			{R.string.type_pause_scripts, R.string.finish_notice, "是"},
			{R.string.type_control_enable, R.string.script_sn, "1 3", R.string.fix_to, "2"},
			{R.string.type_compare_num, R.string.text_behind, "价格", R.string.compare_num_judge, "大于15",
					R.string.text_clicked, "购买"},
			{R.string.type_text_replace, R.string.old_text, "旧", R.string.change_to, "新", R.string.appear_num, "0"},
			{R.string.type_logic_textappear, R.string.text_appear, "有货", R.string.text_behind, "库存", R.string.text_before, "尾"},
			{R.string.type_logic_comparetime, R.string.set_time, "+1:30"},
			{R.string.type_logic_compare_num, R.string.text_behind, "余额", R.string.compare_num_judge, "小于100",
					R.string.appear_num, "2", R.string.text_before, "元"},
	};

	/** Fields of every RunnableScript editor (script_add_common); all but ShowInfoScript's add the delay. */
	private static final Object[] COMMON = {R.string.repeat_count_script, "2", R.string.common_limit_count, "5",
			R.string.is_enable, "否"};
	/**
	 * Kept apart from COMMON because the type_script_info row skips it; "分钟" is not all digits, so
	 * it is matched by item text.
	 */
	private static final Object[] DELAY = {R.string.time_delay, "3", R.string.time_unit, "分钟"};

	/**
	 * A resource id becomes its resource string, so one key both finds the view by tag and names
	 * the JSON field; a literal key such as "输入框1" is used as given.
	 */
	private static String key(Object k) {
		return k instanceof Integer ? App.getResString((Integer) k) : (String) k;
	}

	/**
	 * Runs the main looper and moves its clock 100 ms, so work the editor posts, delayed posts
	 * included, has run before the test reads its views.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static EditScriptActivity open(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so the layout
		// exists before idle() runs what it posted.
		EditScriptActivity activity = Robolectric.buildActivity(EditScriptActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static Intent intent() {
		// Each start carries DialogTitleResId; callers add ScriptJsonStr, and optionally a layout
		// id, to open an existing script.
		return new Intent(App.getContext(), EditScriptActivity.class).putExtra("DialogTitleResId", R.string.add_script);
	}

	/** Picks the type in the editor's type spinner, as the user does for a new script. */
	private static EditScriptActivity newScript(int type) {
		EditScriptActivity activity = open(intent());
		// Items are matched by the type's display string, not by position; with no match nothing
		// is selected and the assertion below fails.
		CharSequence[] items = activity.mScriptSwitchBtn.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(App.getResString(type))) {
				activity.mScriptSwitchBtn.setSelection(i, true);
			}
		}
		idle();
		// the new layout's own type spinner shows the type, so saving keeps it
		assertEquals(App.getResString(type), activity.mScriptSwitchBtn.getText().toString());
		return activity;
	}

	/** Types value into a field the way its view takes input. */
	private static void type(View v, String value) {
		// A compare field splits the value: the first two characters go to its first child and the
		// rest to the second, so "大于15" becomes "大于" and "15". A CompoundButton is checked only
		// when the value equals the Commons_Yes string.
		if (v instanceof CompareNumLinearLayout) {
			type(((ViewGroup) v).getChildAt(0), value.substring(0, 2));
			type(((ViewGroup) v).getChildAt(1), value.substring(2));
		} else if (v instanceof MySpinnerButton) {
			// An all-digit value such as "3" is taken as an item position; any other value, such
			// as "1 3", is taken as item text.
			if (value.matches("\\d+")) {
				((MySpinnerButton) v).setSelection(Integer.parseInt(value));
			} else {
				((MySpinnerButton) v).setSelectItem(value);
			}
		} else if (v instanceof CompoundButton) {
			((CompoundButton) v).setChecked(value.equals(App.getResString(R.string.Commons_Yes)));
		} else {
			((TextView) v).setText(value);
		}
	}

	/**
	 * Walks the row as key/value pairs from index from, finding each view by tag inside
	 * scriptLayout; a tag that is not there gives null, and type() then throws
	 * NullPointerException.
	 */
	private static void fill(EditScriptActivity activity, Object[] row, int from) {
		for (int i = from; i < row.length; i += 2) {
			View v = activity.scriptLayout.findViewWithTag(key(row[i]));
			// The second submit input is not found until addAInputList adds a row, so the lookup
			// is repeated after adding it.
			if (v == null && "输入框2".equals(row[i])) {
				((InputListLinearLayout) activity.scriptLayout.findViewById(R.id.inputlist)).addAInputList();
				v = activity.scriptLayout.findViewWithTag(key(row[i]));
			}
			type(v, (String) row[i + 1]);
		}
	}

	/** Presses OK; returns the script text handed back, or null when the editor stays open. */
	private static String pressOk(EditScriptActivity activity) {
		// OK either leaves the activity running, when it rejects the input, or sets the result and
		// finishes; isFinishing tells the two apart.
		activity.contentView.findViewById(R.id.Dialog_BtnOk).performClick();
		if (!activity.isFinishing()) {
			return null;
		}
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getStringExtra("ScriptJsonStr");
	}

	/**
	 * The stored values are compared by their string form: opt gives null for a missing key, and
	 * String.valueOf turns that into "null", so a dropped field fails with the type and key in the
	 * message.
	 */
	private static void assertValues(String type, JSONObject json, Object[] row, int from) {
		for (int i = from; i < row.length; i += 2) {
			assertEquals(type + " " + key(row[i]), row[i + 1], String.valueOf(json.opt(key(row[i]))));
		}
	}

	/** Reopens the script as the list's edit does, checks the level section, and saves it unchanged. */
	private static void reopenGivesSameScript(ZDScript script) {
		// The second putExtra replaces the add_script title that intent() set.
		EditScriptActivity activity = open(intent().putExtra("ScriptJsonStr", script.toString())
				.putExtra("DialogTitleResId", R.string.edit_script));
		// Checked only for editors with a level spinner: its position must equal the level, and
		// each level section must be visible exactly when the level is above 0.
		if (activity.mLevelBtn != null) {
			assertEquals(script.getLevel(), activity.mLevelBtn.getSelectedItemPosition());
			for (int i = 0; i < activity.scriptLayout.getChildCount(); i++) {
				View section = activity.scriptLayout.getChildAt(i);
				if (section instanceof ScriptLevelLinearLayout) {
					assertEquals(script.getType(), script.getLevel() > 0, section.getVisibility() == View.VISIBLE);
				}
			}
		}
		// Saving without changes must give back the same text once both go through
		// ZDScript.toString.
		assertEquals(script.toString(), ZDScriptFactory.createScript(pressOk(activity)).toString());
	}

	@Test
	public void everyTypeSavesItsFieldsAndReopensWithThem() {
		// Every row opens its own activity within this one test, so the first failing row stops
		// the loop.
		for (Object[] row : TYPES) {
			String type = App.getResString((Integer) row[0]);
			EditScriptActivity activity = newScript((Integer) row[0]);
			fill(activity, row, 1);
			fill(activity, COMMON, 0);
			// type_script_info is the one row whose editor has no delay fields.
			boolean delay = !row[0].equals(R.string.type_script_info);
			if (delay) {
				fill(activity, DELAY, 0);
			}
			ZDScript script = ZDScriptFactory.createScript(pressOk(activity));
			assertEquals(type, script.getType());
			JSONObject json = script.toJson();
			assertValues(type, json, row, 1);
			assertValues(type, json, COMMON, 0);
			if (delay) {
				assertValues(type, json, DELAY, 0);
			}
			reopenGivesSameScript(script);
		}
	}

	/** The base parameters, as ScriptBaseContain opens them. */
	@Test
	public void baseParametersSaveAndReopen() {
		// run_scripts_logic takes the display text of run_scripts_logic_5di, so it is picked by
		// item text.
		Object[] row = {R.string.time_delay, "800", R.string.time_unit, "毫秒", R.string.repeat_count_base, "3",
				R.string.run_scripts_logic, App.getResString(R.string.run_scripts_logic_5di),
				R.string.finish_notice, "是", R.string.finish_close_window, "是"};
		// ScriptTypeLayoutResId selects the base layout in place of a type's editor, and the
		// default BaseParam fills it.
		EditScriptActivity activity = open(intent().putExtra("ScriptJsonStr", BaseParam.defaultBaseParam().toString())
				.putExtra("ScriptTypeLayoutResId", R.layout.script_set_base).putExtra("DialogTitleResId", R.string.Script_Base));
		// Before anything is typed, the delay shows the default's 1500, which proves the passed
		// script filled the layout.
		assertEquals("1500", ZDScriptFactory.getViewValue(activity.scriptLayout.findViewWithTag(key(R.string.time_delay))));
		fill(activity, row, 0);
		ZDScript script = ZDScriptFactory.createScript(pressOk(activity));
		assertTrue(script instanceof BaseParam);
		assertValues("base", script.toJson(), row, 0);
		reopenGivesSameScript(script);
	}

	@Test
	public void emptyRequiredFieldShowsTheParameterErrorAndKeepsTheEditorOpen() {
		EditScriptActivity activity = newScript(R.string.type_text_replace);
		// old_text is empty in a fresh text_replace editor, so OK keeps the editor open, returns
		// null and shows the parameter error.
		assertNull(pressOk(activity));
		assertEquals(App.getResString(R.string.param_textreplace_miss_script_file), ShadowToast.getTextOfLatestToast());
		// Filling old_text alone lets OK finish, so change_to may stay empty.
		fill(activity, new Object[]{R.string.old_text, "旧"}, 0);
		assertNotNull(pressOk(activity));
	}
}
