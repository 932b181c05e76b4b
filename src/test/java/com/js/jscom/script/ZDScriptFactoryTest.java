/*
 * Tests script loading and saving under Robolectric. Each registered script type is built from one
 * JSON that carries every known key, written back and loaded again. Input that is unreadable, of
 * an unknown type or made for a newer app is checked to give either null or a placeholder script
 * that keeps the JSON as given. State strings are mapped to states by prefix, and a list that
 * links another list is saved as files and as a package, then loaded from the package whole and by
 * inner path. Keys are read through getResString, so the JSON uses the app's resource strings.
 */
package com.js.jscom.script;

import static com.js.jscom.script.ZDScript.getResString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.js.jscom.App;
import com.js.jscom.R;
import com.js.jscom.model.ScriptInfos;
import com.js.jscom.script.util.ScriptStateUtil;
import com.js.jscom.script.util.ScriptStateUtil.ScriptState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZDScriptFactoryTest {
    /**
     * TemporaryFolder gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a script JSON. The type's resource id becomes the script_type value, and
     * keysAndValues alternates a string resource id for the key with the raw value. For example,
     * script(R.string.type_click, R.string.text_clicked, "x") gives {script_type: click name,
     * text_clicked key: "x"}. An odd-length array fails on the last pair.
     */
    private static JSONObject script(int type, Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject().put(getResString(R.string.script_type), getResString(type));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put(getResString((Integer) keysAndValues[i]), keysAndValues[i + 1]);
        }
        return json;
    }

    /** One JSON holding a value for the keys of every script type. */
    private static JSONObject allKeys() throws Exception {
        String yes = getResString(R.string.Commons_Yes);
        // The saved text of an enter-site script, used as the value of the three "then run" keys
        // so those types get a real inner script.
        String nested = ZDScriptFactory.createScript(script(R.string.type_enter_site, R.string.enter_site, "http://n.example/")).toString();
        // The base type is only a starting value; the test overwrites script_type for each
        // registered type.
        return script(R.string.type_base, R.string.time_delay, 3, R.string.time_unit, ZDScript.getUnitStr(1),
                R.string.repeat_count_script, 2, R.string.text_appear, "A", R.string.text_clicked, "B", R.string.appear_num, 2,
                R.string.text_behind, "C", R.string.text_before, "D", R.string.click_only_text_equal, yes,
                R.string.enter_site, "http://e.example/", R.string.but_str, "E", R.string.compare_num_judge, "大于3",
                R.string.script_sn, "1 2", R.string.fix_to, 1, R.string.old_text, "F", R.string.change_to, "c.zds",
                R.string.scriptnotice_content, "G", R.string.type_script_info, "H", R.string.type_run_plugin, "p.zdp",
                R.string.plug_args, new JSONArray().put("1"), R.string.local_scripts, "l.zds", R.string.set_time, "+10",
                R.string.window_name, "W", R.string.finish_notice, yes, R.string.text_appear_then_run, nested,
                R.string.logic_true_then_run, nested, R.string.logic_after_time_then_run, nested);
    }

    @Test
    public void everyRegisteredTypeSurvivesSaveAndLoad() throws Exception {
        String typeKey = getResString(R.string.script_type);
        // The type key and the version key are skipped in the key comparison below; the type is
        // checked on its own against the registered name.
        String versionKey = getResString(R.string.script_min_app_version_android);
        // Every type the editor offers is registered, with its edit layout.
        for (String type : App.getContext().getResources().getStringArray(R.array.script_type)) {
            assertTrue(type, ZDScriptFactory.getLayoutResId(type) != 0);
        }
        // One class can register several type names (getScriptTypes), and each one is tested.
        // Reading back must give the class's single name from getScriptType.
        for (Map.Entry<Class<? extends ZDScript>, ScriptInfos> entry : ZDScriptFactory.scriptInfos.entrySet()) {
            for (String type : entry.getValue().getScriptTypes()) {
                JSONObject in = allKeys().put(typeKey, type);
                ZDScript first = ZDScriptFactory.createScript(in.toString());
                assertSame(type, entry.getKey(), first.getClass());
                JSONObject out = new JSONObject(first.toString());
                assertEquals(type, entry.getValue().getScriptType(), out.getString(typeKey));
                // Only keys that were both given and written are compared, as String.valueOf text,
                // so keys a class does not save are ignored.
                for (Iterator<String> keys = out.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (in.has(key) && !key.equals(typeKey) && !key.equals(versionKey)) {
                        assertEquals(type + " " + key, String.valueOf(in.opt(key)), String.valueOf(out.get(key)));
                    }
                }
                // A second load and save must give identical text, so saving is stable across
                // round trips.
                ZDScript second = ZDScriptFactory.createScript(first.toString());
                assertSame(type, entry.getKey(), second.getClass());
                assertEquals(type, first.toString(), second.toString());
            }
        }
    }

    @Test
    public void unreadableUnknownAndNewerScriptsAreKept() throws Exception {
        // Null, empty text, the JSON literal null and malformed text all give null rather than
        // throwing.
        assertNull(ZDScriptFactory.createScript((String) null));
        assertNull(ZDScriptFactory.createScript(""));
        assertNull(ZDScriptFactory.createScript("null"));
        assertNull(ZDScriptFactory.createScript("{not json"));
        assertEquals(0, ZDScriptFactory.getLayoutResId("no such type"));
        // Old type names still resolve to the current layout and class.
        assertEquals(R.layout.script_add_logic_localtime, ZDScriptFactory.getLayoutResId(getResString(R.string.type_logic_localtime_old)));
        assertSame(ResetLimitScript.class, ZDScriptFactory.createScript(script(R.string.type_reset_limitcount_old)).getClass());

        // A valid click script whose type is renamed to a value that is not registered.
        String unknown = script(R.string.type_click, R.string.text_clicked, "x").put(getResString(R.string.script_type), "no such type").toString();
        ZDScript u = ZDScriptFactory.createScript(unknown);
        assertSame(UnSupportTypeScript.class, u.getClass());
        // The placeholder must write back exactly the JSON it was given.
        assertEquals(new JSONObject(unknown).toString(), u.toString());

        // A minimum version one above the running app's version code gives the new-version
        // placeholder. A minimum equal to it (next lines) loads normally, so the boundary is
        // inclusive.
        String newer = script(R.string.type_enter_site, R.string.script_min_app_version_android, App.getVersionCode() + 1).toString();
        ZDScript n = ZDScriptFactory.createScript(newer);
        assertSame(UnSupportNewVersionScript.class, n.getClass());
        assertEquals(new JSONObject(newer).toString(), n.toString());
        String current = script(R.string.type_enter_site, R.string.script_min_app_version_android, App.getVersionCode()).toString();
        assertSame(EnterSiteScript.class, ZDScriptFactory.createScript(current).getClass());
    }

    @Test
    public void statesAreMatchedByPrefix() {
        // Only the prefix counts, so suffixes such as "50%", ":text", "_2" or ":msg" are ignored.
        // state_not_find_aim is counted as Fail.
        assertNull(ScriptStateUtil.getStateEnum(null));
        assertEquals(ScriptState.WaitingDelay, ScriptStateUtil.getStateEnum(getResString(R.string.state_wait_timedelay) + "50%"));
        assertEquals(ScriptState.Waiting, ScriptStateUtil.getStateEnum(getResString(R.string.state_waiting)));
        assertEquals(ScriptState.Executing, ScriptStateUtil.getStateEnum(getResString(R.string.state_executing) + ":text"));
        assertEquals(ScriptState.Success, ScriptStateUtil.getStateEnum(getResString(R.string.state_success) + "_2"));
        assertEquals(ScriptState.Fail, ScriptStateUtil.getStateEnum(getResString(R.string.state_fail) + ":msg"));
        assertEquals(ScriptState.Fail, ScriptStateUtil.getStateEnum(getResString(R.string.state_not_find_aim)));
    }

    /**
     * Builds a manager from the list alone; the other constructor arguments are null.
     */
    private static ZDScriptManager manager(JSONObject... scripts) {
        ArrayList<ZDScript> list = new ArrayList<>();
        for (JSONObject json : scripts) {
            list.add(ZDScriptFactory.createScript(json));
        }
        return new ZDScriptManager(null, null, list, null);
    }

    @Test
    public void listFilesAndPackagesLoadTheirLists() throws Exception {
        // sub.zds sits in the temp root, where the main list refers to it by its relative name.
        File sub = tmp.newFile("sub.zds");
        ZDScriptManager subList = manager(script(R.string.type_click, R.string.text_clicked, "go"));
        assertTrue(ZDScriptFactory.writeListToFile(subList, sub));
        File main = new File(tmp.getRoot(), "main.zds");
        ZDScriptFactory.writeListToFile(manager(script(R.string.type_enter_site, R.string.enter_site, "http://e.example/"),
                script(R.string.type_run_local_scripts, R.string.local_scripts, "sub.zds")), main);

        // A plain list file loads with both entries, records its own file and has no package info.
        ZDScriptManager loaded = ZDScriptFactory.createZDScriptManager(main.getPath());
        assertEquals(2, loaded.size());
        assertEquals(main, loaded.getScriptFile());
        assertNull(loaded.getPkInfo());
        String text = loaded.toString();

        // Writes the package with an empty extra list; the returned file is what gets loaded next.
        File pk = ZDScriptFactory.writeScriptPkFile(loaded, new File(tmp.getRoot(), "out/p.zdpk"), new ArrayList<String>());
        ZDScriptManager fromPk = ZDScriptFactory.createZDScriptManager(pk.getPath());
        assertEquals(text, fromPk.toString());
        assertEquals(pk, fromPk.getPackageFile());
        assertEquals(App.getVersionName(), fromPk.getPkInfo().getString("appversion"));
        // A path inside the package, such as p.zdpk/main.zds, loads that inner list; an inner name
        // that is not there gives null.
        assertEquals(text, ZDScriptFactory.createZDScriptManager(pk.getPath() + "/main.zds").toString());
        // The linked list was packed beside it under its relative name.
        ZDScriptManager inner = ZDScriptFactory.createZDScriptManager(pk.getPath() + "/sub.zds");
        assertEquals(subList.toString(), inner.toString());
        assertTrue(fromPk.isLinkedOtherFileExist("sub.zds"));
        assertNull(ZDScriptFactory.createZDScriptManager(pk.getPath() + "/missing.zds"));
    }
}
