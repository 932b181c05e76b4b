/*
 * Gives callers a narrower set of operations on one ZDScriptManager. Reads and run controls go
 * straight to the manager on the calling thread. Every list edit (add, set, remove) is posted to
 * the UI thread, so it takes effect some time after the method returns, and a read made right
 * afterward may not see it yet.
 */
package com.js.jscom.plug;

import com.js.jscom.MainActivity;
import com.js.jscom.script.BaseParam;
import com.js.jscom.script.RunnableScript;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.window.BrowserWindow;

import java.io.File;
import java.util.Iterator;

public class ScriptManagerBridge {
    /**
     * The wrapped manager. It is never replaced; set(ZDScriptManager) copies into it instead.
     */
    ZDScriptManager scriptManager;

    public ScriptManagerBridge(ZDScriptManager scriptManager) {
        this.scriptManager = scriptManager;
    }

    public boolean isInPackage() {
        return scriptManager.isInPackage();
    }

    public File getPackageFile() {
        return scriptManager.getPackageFile();
    }

    public String getPkInfoForShow() {
        return scriptManager.getPkInfoForShow();
    }

    /**
     * Returns the manager's getRunningScriptIndexBase1 value unchanged.
     */
    public int getNowRunningScriptIndex() {
        return scriptManager.getRunningScriptIndexBase1();
    }

    public boolean isRunningScript() {
        return scriptManager.isRunningScript();
    }

    public boolean isRunningAndPlaying() {
        return scriptManager.isRunningAndPlaying();
    }

    public boolean isPause() {
        return scriptManager.isPause();
    }

    public void pause() {
        scriptManager.pause();
    }

    public void resume() {
        scriptManager.resume();
    }

    public File getScriptFile() {
        return scriptManager.getScriptFile();
    }

    public File getScriptFileDir() {
        return scriptManager.getScriptFileDir();
    }

    public BaseParam getBaseParam() {
        return scriptManager.getBaseParam();
    }

    public BrowserWindow getBrowserWindow() {
        return scriptManager.getBrowserWindow();
    }

    public void add(final int index, final RunnableScript script) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scriptManager.add(index, script);
            }
        });
    }

    /**
     * The running index is read on the calling thread and used as the insert position, while the
     * insert itself runs later on the UI thread.
     */
    public void addAtNextIndex(RunnableScript script) {
        add(getNowRunningScriptIndex(), script);
    }

    public void add(final RunnableScript script) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scriptManager.add(script);
            }
        });
    }

    public int size() {
        return scriptManager.size();
    }

    public void set(final int index, final RunnableScript script) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scriptManager.setInUi(index, script);
            }
        });
    }

    /**
     * Loads the given manager's contents into the wrapped manager through setInUi with true; the
     * field keeps pointing at the original manager.
     */
    public void set(final ZDScriptManager scriptManager) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScriptManagerBridge.this.scriptManager.setInUi(scriptManager, true);
            }
        });
    }

    public RunnableScript get(int index) {
        return scriptManager.get(index);
    }

    /**
     * Playback is paused around the removal and resumed only if it was playing before, so a list
     * that was paused stays paused.
     */
    public void remove(final int index) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean playing = scriptManager.isRunningAndPlaying();
                scriptManager.pause();
                scriptManager.removeInUi(index);
                if (playing) scriptManager.resume();
            }
        });
    }

    public boolean isFront() {
        return scriptManager.isFront();
    }

    public void stopRunning() {
        scriptManager.stopRunning();
    }

    public void startRunScript() {
        scriptManager.startRunScript();
    }

    public void runScript(RunnableScript script) {
        // A negative delay, for example -500, has the script's time value set to 0 before it is
        // handed to the manager.
        if(script.getTimeDelayMillis() < 0){
            script.setTimeValue(0);
        }
        scriptManager.runScript(script);
    }

    /**
     * Iterates the manager's list directly, so edits still queued on the UI thread are not
     * reflected yet.
     */
    public Iterator<RunnableScript> iterator() {
        return scriptManager.iterator();
    }

    public String toStringWithInfo() {
        return scriptManager.toStringWithInfo();
    }

    @Override
    public String toString() {
        return scriptManager.toString();
    }
}
