/*
 * Turns stored script text into ZDScript objects and back. createScript finds the class registered
 * for the JSON's type name and calls its JSONObject constructor, createScriptList does this line
 * by line, and createZDScriptManager builds a manager from a plain list file or from a list inside
 * a .zdpk zip. The editor side walks a layout's view tree in both directions, using each view's
 * String tag as the JSON key. The writers save a list as UTF-8 text, rewrite one entry of a
 * package through a temporary file, or build a new package from a list, its linked files and
 * ".info".
 */
package com.js.jscom.script;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.js.jscom.App;
import com.js.jscom.R;
import com.js.jscom.model.PackageInfo;
import com.js.jscom.model.ScriptInfos;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.views.CompareNumLinearLayout;
import com.js.jscom.views.MyDatePickerButton;
import com.js.jscom.views.MySpinnerButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import json.JSONObjectFixed;

import org.json.JSONObject;

/**
 * Creates scripts from their JSON text, maps type names to classes and editor layouts, moves
 * values between editor views and JSON, and reads and writes list files and .zdpk packages (plain
 * zip entries, the list plus ".info").
 */
public class ZDScriptFactory {
	/** In-process clipboard holding one copied script's JSON text; null when nothing is copied. */
	public static String CopyedScriptStr;

	/**
	 * Insertion order is kept, so type-name lookup tries classes in the order of the static block,
	 * and the first class listing a name wins.
	 */
	public static Map<Class<? extends ZDScript>, ScriptInfos> scriptInfos = new LinkedHashMap<>();

	/** Keys whose editor text is stored as a number. */
	private static final List<Integer> intKeys = Arrays.asList(R.string.fix_to, R.string.appear_num, R.string.time_delay,
			R.string.repeat_count_script, R.string.repeat_count_base, R.string.common_limit_count);

	static {
		scriptInfos.put(BaseParam.class, new ScriptInfos(R.string.type_base, R.layout.script_set_base));
		scriptInfos.put(ClickScript.class, new ScriptInfos(R.string.type_click, R.layout.script_add_click));
		scriptInfos.put(ClickImageScript.class, new ScriptInfos(R.string.type_click_img, R.layout.script_add_click_img));
		scriptInfos.put(EnterSiteScript.class, new ScriptInfos(R.string.type_enter_site, R.layout.script_add_enter_site));
		scriptInfos.put(FormSubmitScript.class, new ScriptInfos(R.string.type_submit, R.layout.script_add_submit));
		scriptInfos.put(GoBackScript.class, new ScriptInfos(R.string.type_goback, R.layout.script_add_goback));
		scriptInfos.put(GoForwardScript.class, new ScriptInfos(R.string.type_goforward, R.layout.script_add_goforward));
		scriptInfos.put(ReloadScript.class, new ScriptInfos(R.string.type_reload, R.layout.script_add_reload));
		scriptInfos.put(TimeDelayScript.class, new ScriptInfos(R.string.type_time_delay, R.layout.script_add_time_delay));
		scriptInfos.put(NoticeScript.class, new ScriptInfos(R.string.type_script_notice, R.layout.script_add_script_notice));
		scriptInfos.put(ShowInfoScript.class, new ScriptInfos(R.string.type_script_info, R.layout.script_add_script_info));
		scriptInfos.put(StopScript.class, new ScriptInfos(R.string.type_stop_scripts, R.layout.script_add_stop_scripts));
		scriptInfos.put(PauseScript.class, new ScriptInfos(R.string.type_pause_scripts, R.layout.script_add_pause_scripts));
		// Both names in the array map to this class when reading, so lists saved under either name
		// still load.
		scriptInfos.put(ResetLimitScript.class, new ScriptInfos(new int[]{R.string.type_reset_limitcount, R.string.type_reset_limitcount_old}, R.layout.script_add_reset_limitcount));
		scriptInfos.put(ControlEnableScript.class, new ScriptInfos(R.string.type_control_enable, R.layout.script_add_control_script_enable));
		scriptInfos.put(CompareNumScript.class, new ScriptInfos(R.string.type_compare_num, R.layout.script_add_compare_num_click));
		scriptInfos.put(TextReplaceScript.class, new ScriptInfos(R.string.type_text_replace, R.layout.script_add_text_replace));
		scriptInfos.put(LogicTextAppearScript.class, new ScriptInfos(R.string.type_logic_textappear, R.layout.script_add_logic_textappear));
		scriptInfos.put(LogicCompareTimeScript.class, new ScriptInfos(new int[]{R.string.type_logic_comparetime, R.string.type_logic_localtime_old}, R.layout.script_add_logic_localtime));
		scriptInfos.put(LogicCompareNumScript.class, new ScriptInfos(R.string.type_logic_compare_num, R.layout.script_add_logic_compare_num));
		scriptInfos.put(NewWindowScript.class, new ScriptInfos(R.string.type_new_window, R.layout.script_add_new_window));
		scriptInfos.put(RunLocalScript.class, new ScriptInfos(R.string.type_run_local_scripts, R.layout.script_add_run_local_scripts));
		scriptInfos.put(RunPlugScript.class, new ScriptInfos(R.string.type_run_plugin, R.layout.script_add_run_plugin));
		scriptInfos.put(ChangeScript.class, new ScriptInfos(R.string.type_change_script, R.layout.script_add_change_script));
		scriptInfos.put(EncryptScript.class, new ScriptInfos(R.string.type_encrypt_script));
	}

	/**
	 * Implemented by custom editor views that carry their own value. Such a view is read and
	 * filled as one unit, and its children are not walked.
	 */
	public interface ValueView {
		Object getViewValue();

		void setViewValue(Object value);
	}

	/** The class registered under a primary or old type name, or null. */
	private static Class<? extends ZDScript> getScriptClass(String typeName) {
		// A linear scan over every registration. It returns null when no class lists the name.
		for (Map.Entry<Class<? extends ZDScript>, ScriptInfos> entry : scriptInfos.entrySet()) {
			if (entry.getValue().getScriptTypes().contains(typeName)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public static int getLayoutResId(String typeName) {
		Class<? extends ZDScript> c = getScriptClass(typeName);
		return c == null ? 0 : scriptInfos.get(c).getEditLayoutResId();
	}

	/** Null for null, empty or unparsable text. */
	public static ZDScript createScript(String jsonText) {
		// Null or empty text, and text that does not parse as JSON, all give null, so
		// createScriptList can simply skip those lines.
		if (TextUtils.isEmpty(jsonText)) {
			return null;
		}
		try {
			return createScript(new JSONObjectFixed(jsonText));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A script needing a newer app becomes UnSupportNewVersionScript and an unknown type
	 * UnSupportTypeScript, both keeping the JSON. A constructor that fails gives null.
	 */
	public static ZDScript createScript(JSONObject json) {
		if (json == null) {
			return null;
		}
		try {
			// A missing min-version key reads as 0, so only scripts that declare a version above
			// the running app become placeholders.
			int minVersion = json.optInt(ZDScript.getResString(R.string.script_min_app_version_android));
			if (minVersion > App.getVersionCode()) {
				return new UnSupportNewVersionScript(json, minVersion);
			}
			Class<? extends ZDScript> c = getScriptClass(json.optString(ZDScript.getResString(R.string.script_type)));
			if (c == null) {
				return new UnSupportTypeScript(json);
			}
			// Each registered class needs a public constructor taking a JSONObject, since
			// getConstructor finds public ones only. A missing constructor, or an exception thrown
			// inside it, lands in the catch below.
			return c.getConstructor(JSONObject.class).newInstance(json);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/** One script per non-blank line, as ZDScriptManager.toString writes them. */
	public static ArrayList<ZDScript> createScriptList(String text) {
		ArrayList<ZDScript> list = new ArrayList<>();
		if (text == null) {
			return list;
		}
		// The regex accepts both \n and \r\n endings. Blank lines trim to "" and are dropped just
		// like unparsable ones, so the result can be shorter than the line count.
		for (String line : text.split("\r?\n")) {
			ZDScript script = createScript(line.trim());
			if (script != null) {
				list.add(script);
			}
		}
		return list;
	}

	/**
	 * Splits "a/x.zdpk/inner/list" into the package path and the entry name; null when the path
	 * does not point inside a package.
	 */
	private static String[] splitPackagePath(String path) {
		int i = path.indexOf(".zdpk/");
		if (i < 0) {
			return null;
		}
		// ".zdpk" has 5 characters and the slash is the 6th. For "a/x.zdpk/inner/list" this gives
		// "a/x.zdpk" and "inner/list". Only the first ".zdpk/" splits the path.
		return new String[]{path.substring(0, i + 5), path.substring(i + 6)};
	}

	private static String readEntry(ZipFile zip, String name) throws Exception {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			return null;
		}
		return MyUtils.readInputStream(zip.getInputStream(entry));
	}

	private static boolean isListFileName(String name) {
		return name.endsWith(".zds") || name.endsWith(".ats.txt");
	}

	/**
	 * Loads a .zds / .ats.txt list, a .zdpk package (its first list entry) or a list inside a
	 * package. The window is attached later. Null on any failure.
	 */
	public static ZDScriptManager createZDScriptManager(String path) {
		try {
			String[] pk = splitPackagePath(path);
			// A bare package path has no slash after ".zdpk", so it is treated as a package whose
			// entry name is chosen below.
			if (pk == null && path.endsWith(".zdpk")) {
				pk = new String[]{path, ""};
			}
			if (pk == null) {
				String text = readFile(path);
				if (text == null) {
					return null;
				}
				return new ZDScriptManager(null, null, createScriptList(text), new File(path));
			}
			ZipFile zip = new ZipFile(pk[0]);
			try {
				String inner = pk[1];
				if (inner.length() == 0) {
					// The first entry in the zip's own order whose name ends in .zds or .ats.txt
					// becomes the list. If none does, inner stays empty.
					Enumeration<? extends ZipEntry> entries = zip.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if (isListFileName(name)) {
							inner = name;
							break;
						}
					}
				}
				String text = readEntry(zip, inner);
				if (text == null) {
					return null;
				}
				PackageInfo info = new PackageInfo(readEntry(zip, ".info"));
				// The script file is recorded as "package/entry", so readFile and
				// modifyScriptPkFile can split it back into package and entry.
				return new ZDScriptManager(null, info, createScriptList(text), new File(pk[0], inner));
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Text of a plain file or of an entry inside a package; null on failure. */
	public static String readFile(String path) {
		try {
			String[] pk = splitPackagePath(path);
			if (pk == null) {
				File file = new File(path);
				return file.isFile() ? MyUtils.readInputStream(new FileInputStream(file)) : null;
			}
			ZipFile zip = new ZipFile(pk[0]);
			try {
				return readEntry(zip, pk[1]);
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isScriptFileExist(String absPath) {
		if (absPath == null) {
			return false;
		}
		String[] pk = splitPackagePath(absPath);
		if (pk == null) {
			// Outside a package File.exists is used, so a directory with that name also counts.
			return new File(absPath).exists();
		}
		try {
			ZipFile zip = new ZipFile(pk[0]);
			boolean exist = zip.getEntry(pk[1]) != null;
			zip.close();
			return exist;
		} catch (Exception e) {
			return false;
		}
	}

	/** The files ScriptListFragment.openFile handles. */
	public static boolean canOpenFile(String path) {
		return path != null && (path.endsWith(".zdpk") || path.contains(".zdpk/") || isListFileName(path)
				|| path.endsWith(".zdp") || path.endsWith(".zdjs"));
	}

	//------------------------------------------------------------------------ editor views <-> JSON

	public static JSONObjectFixed createScriptJson(ViewGroup root) {
		JSONObjectFixed json = new JSONObjectFixed();
		putViewValues(root, json);
		return json;
	}

	private static boolean isValueLeaf(View v) {
		// A composite view that yields one value for all its children. Stopping the walk here
		// keeps its child views from writing entries of their own.
		return v instanceof ValueView || v instanceof CompareNumLinearLayout;
	}

	private static void putViewValues(View v, JSONObjectFixed json) {
		Object tag = v.getTag();
		// Only a view with a non-empty String tag supplies a value, and that tag is its JSON key.
		if (tag instanceof String && ((String) tag).length() > 0) {
			Object value = getViewValue(v);
			// For number keys the trimmed text is parsed, so " 3 " becomes 3. Text that is not a
			// number becomes null and is dropped. The exception is a MySpinnerButton, which stores
			// its selected position instead.
			if (value != null && isIntKey((String) tag)) {
				try {
					value = Integer.valueOf(value.toString().trim());
				} catch (Exception e) {
					// a spinner of numbered choices stores its position
					value = v instanceof MySpinnerButton ? (Object) ((MySpinnerButton) v).getSelectedItemPosition() : null;
				}
			}
			// empty fields are left out
			if (value != null && !"".equals(value)) {
				json.put((String) tag, value);
			}
		}
		if (v instanceof ViewGroup && !isValueLeaf(v)) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				putViewValues(group.getChildAt(i), json);
			}
		}
	}

	private static boolean isIntKey(String key) {
		for (int id : intKeys) {
			// Matches against the localized text of each id in intKeys, so tags must use the same
			// strings as those resources.
			if (ZDScript.getResString(id).equals(key)) {
				return true;
			}
		}
		return false;
	}

	public static Object getViewValue(View v) {
		// Order matters here. CompoundButton is a TextView, and the custom views are tested before
		// the TextView fallback, so they return their own value instead of plain text.
		if (v instanceof ValueView) {
			return ((ValueView) v).getViewValue();
		}
		if (v instanceof CompareNumLinearLayout) {
			return ((CompareNumLinearLayout) v).getValue();
		}
		if (v instanceof MySpinnerButton) {
			return ((MySpinnerButton) v).getText().toString();
		}
		if (v instanceof CompoundButton) {
			// Checked state is stored as the localized Yes or No text, which is the value
			// ClickScript's constructor compares against Yes.
			return ZDScript.getResString(((CompoundButton) v).isChecked() ? R.string.Commons_Yes : R.string.Commons_No);
		}
		if (v instanceof MyDatePickerButton) {
			Date date = ((MyDatePickerButton) v).getDate();
			// the format LogicCompareTimeScript parses back
			return date == null ? null : MyUtils.formatShowedTime(date.getTime());
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		return null;
	}

	/** Walks the views in layout order, so a plug-in file is filled before its argument rows. */
	public static void fillScriptJsonToView(ViewGroup root, JSONObject json) {
		fillView(root, json);
	}

	private static void fillView(View v, JSONObject json) {
		Object tag = v.getTag();
		// Keys absent from the JSON leave the view's current value untouched.
		if (tag instanceof String && json.has((String) tag)) {
			setViewValue(v, json.opt((String) tag));
		}
		if (v instanceof ViewGroup && !isValueLeaf(v)) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				fillView(group.getChildAt(i), json);
			}
		}
	}

	private static void setViewValue(View v, Object value) {
		// Every value is also handled as its text form, so numbers and strings fill a TextView
		// alike.
		String text = "" + value;
		if (v instanceof ValueView) {
			((ValueView) v).setViewValue(value);
		} else if (v instanceof CompareNumLinearLayout) {
			// a 2-character operator, then the number
			ViewGroup group = (ViewGroup) v;
			// For example, ">=5" puts ">=" in the first child and "5" in the second. Text shorter
			// than 2 characters is ignored.
			if (group.getChildCount() >= 2 && text.length() >= 2) {
				setViewValue(group.getChildAt(0), text.substring(0, 2));
				setViewValue(group.getChildAt(1), text.substring(2));
			}
		} else if (v instanceof MySpinnerButton) {
			// A number is taken as a position, matching putViewValues, which stores a spinner's
			// position when its text is not a number. Any other value selects the item by its
			// text.
			if (value instanceof Number) {
				((MySpinnerButton) v).setSelection(((Number) value).intValue());
			} else {
				((MySpinnerButton) v).setSelectItem(text);
			}
		} else if (v instanceof CompoundButton) {
			((CompoundButton) v).setChecked(ZDScript.getResString(R.string.Commons_Yes).equals(text));
		} else if (v instanceof MyDatePickerButton) {
			Long time = MyUtils.parseShowedTime(text);
			if (time != null) {
				((MyDatePickerButton) v).setDate(new Date(time));
			}
		} else if (v instanceof TextView) {
			((TextView) v).setText(text);
		}
	}

	//------------------------------------------------------------------------ writing

	private static void writeText(File file, String text) throws Exception {
		// Missing parent folders are created first, and an existing file is overwritten with the
		// UTF-8 bytes.
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		FileOutputStream os = new FileOutputStream(file);
		try {
			os.write(text.getBytes("UTF-8"));
		} finally {
			os.close();
		}
	}

	public static boolean writeListToFile(ZDScriptManager manager, File file) {
		try {
			// Writes the manager's toString output, the same one-script-per-line text that
			// createScriptList reads.
			writeText(file, manager.toString());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void putEntry(ZipOutputStream zos, String name, byte[] data) throws Exception {
		zos.putNextEntry(new ZipEntry(name));
		zos.write(data);
		zos.closeEntry();
	}

	/** Rewrites the list's entry inside its package, keeping every other entry. */
	public static boolean modifyScriptPkFile(ZDScriptManager manager) {
		File pkFile = manager.getPackageFile();
		if (pkFile == null) {
			return false;
		}
		// The new zip is built beside the package and then renamed over it, so the original is
		// left as it was if copying throws. On an exception the temporary file is deleted.
		File tmp = new File(pkFile.getPath() + ".tmp");
		try {
			// The script file must be a "package/entry" path, as created by createZDScriptManager.
			// A path without ".zdpk/" makes this line throw, which ends in false.
			String inner = splitPackagePath(manager.getScriptFile().getPath())[1];
			ZipFile zip = new ZipFile(pkFile);
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmp));
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if (!entry.getName().equals(inner)) {
						InputStream is = zip.getInputStream(entry);
						putEntry(zos, entry.getName(), MyUtils.getBytesFromInputStream(is));
					}
				}
				// The rewritten entry is added last, so it moves to the end of the zip order. That
				// is the order createZDScriptManager scans when a package is opened without an
				// entry name.
				putEntry(zos, inner, manager.toString().getBytes("UTF-8"));
			} finally {
				zos.close();
				zip.close();
			}
			return tmp.renameTo(pkFile);
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
			return false;
		}
	}

	/**
	 * Writes a package at packFile: the list first, then the linked files under their relative
	 * links, then ".info". Returns the file, or null.
	 */
	public static File writeScriptPkFile(ZDScriptManager manager, File packFile, ArrayList<String> imgKey) {
		try {
			File scriptFile = manager.getScriptFile();
			// If the file is missing or its name is not a .zds or .ats.txt name, the list is
			// stored as "script.zds".
			String listName = scriptFile != null && isListFileName(scriptFile.getName()) ? scriptFile.getName() : "script.zds";
			// A new PackageInfo is built from the text form, so adding date and version does not
			// touch the manager's own info.
			PackageInfo info = new PackageInfo(manager.getPkInfo() == null ? null : manager.getPkInfo().toString());
			info.put("date", System.currentTimeMillis());
			info.put("appversion", App.getVersionName());

			File parent = packFile.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(packFile));
			try {
				putEntry(zos, listName, manager.toString().getBytes("UTF-8"));
				for (String link : manager.getLinkedOtherFiles()) {
					// Links are resolved against the list's file. A linked file that cannot be
					// read is left out instead of failing the whole package.
					String text = readFile(MyUtils.getAbsolutePath(scriptFile, link));
					if (text == null) {
						continue;
					}
					// Absolute links keep only their base name, and relative ones lose every "../"
					// and "./". So "../sub/a.zds" becomes "sub/a.zds", and "/x/b.zds" becomes
					// "b.zds".
					String name = new File(link).isAbsolute() ? new File(link).getName() : link.replace("../", "").replace("./", "");
					// A link whose stored name equals the list's name is skipped, because a zip
					// cannot hold one name twice. Two links that map to the same name make
					// putEntry throw, and the method returns null.
					if (!name.equals(listName)) {
						putEntry(zos, name, text.getBytes("UTF-8"));
					}
				}
				// Written last. createZDScriptManager reads it back into a PackageInfo when the
				// package is opened.
				putEntry(zos, ".info", info.toString().getBytes("UTF-8"));
			} finally {
				zos.close();
			}
			return packFile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
