/*
 * Keeps an ordered list of runnable script steps plus one BaseParam of run settings, and plays the
 * steps one at a time on a looper thread taken from a small static pool. startRunScript resets the
 * counters and calls runNextScript, which picks the step at preRunningScriptIndex, applies its
 * repeat and limit counts, handles the bundled and all-fail steps, and passes the chosen step to
 * runScript, which posts its prepared runnable after the step's delay. pause, resume and
 * stopRunning cancel or re-post that runnable through the same handler, and the editing methods
 * shift the index so the same step stays next while a run is active. UI refreshes from every
 * manager go through one static main-looper handler that drops duplicate requests, and only the
 * manager of the window being shown posts them. toStringWithInfo writes the list as text that
 * valueOf reads back.
 */
package com.js.jscom.script;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.js.jscom.App;
import com.js.jscom.CrashReport;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.model.PackageInfo;
import com.js.jscom.model.ScriptLineInfo;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.script.share.EncryptScriptUtil;
import com.js.jscom.script.util.ScriptStateUtil;
import com.js.jscom.utils.AdManager;
import com.js.jscom.utils.AppCrashHandler;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.utils.NetTimeHelper;
import com.js.jscom.views.MyToast;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.WebPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import json.JSONObjectFixed;

public class ZDScriptManager implements Iterable<RunnableScript>
{
	/**
	 * The pool size is a third of the multi-load setting but never below 3: a setting of 12 gives
	 * 4 threads, and 6 gives 3.
	 */
	private static final int handlersCount = Math.max(SettingActivity.getMutiLoadCount() / 3, 3);
	/**
	 * Started in the static block; each manager binds to one of these threads on first need and
	 * keeps it.
	 */
	private static HandlerThread[] handlerThreads = new HandlerThread[handlersCount];
	/**
	 * Message codes for mainUIHandler; each code stands for one pending refresh, so hasMessages on
	 * a code tells whether that refresh is already queued.
	 */
	private static final int MainUIMessage_RefreshBaseParam = 1;
	private static final int MainUIMessage_RefreshScriptListViewSimple = 2;
	private static final int MainUIMessage_RefreshScriptListViewForce = 3;
	
	/**
	 * Static so that refresh requests from every manager land in one queue and coalesce there.
	 */
	private static Handler mainUIHandler;
	/**
	 * Chosen lazily by getRunScriptHandler; every post and removeCallbacks of this manager goes
	 * through it, which removeCallbacks needs in order to find what was posted.
	 */
	private Handler runScriptHandler;
	/**
	 * Copy-on-write so the run thread can iterate the list while the UI thread adds or removes
	 * steps, without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<RunnableScript> scripts;
	/**
	 * Null for managers built by valueOf or with a null window until setWindow is called;
	 * runNextScript and runScript dereference it.
	 */
	private BrowserWindow zdWindow;
	private File scriptFile;
	/**
	 * Non-null only when the list came from a package; isInPackage and the limit checks rely on
	 * it.
	 */
	private PackageInfo pkInfoJson;
	/**
	 * Holds the run-wide settings: the round count, the delays, the finish actions, and the
	 * optional bundled and all-fail steps.
	 */
	private BaseParam baseParam;
	/**
	 * Walks up from the script file and returns the first path, the file itself included, whose
	 * name ends in ".zdpk". Returns null when no such path exists or no script file is set.
	 */
	public File getPackageFile()
	{
		File f = scriptFile;
		while (f != null)
		{
			if (f.getName().endsWith(".zdpk"))
			{
				return f;
			}
			f = f.getParentFile();
		}
		return null;
	}
	/**
	 * Moves the script file into another package while keeping its path inside the package. With
	 * the current file "/a/x.zdpk/main.zd" and pkFile "/b/y.zdpk", the part after ".zdpk"
	 * ("/main.zd") is appended to the new package path. The method expects the current path to
	 * contain ".zdpk", and nothing changes when either file is null.
	 */
	public void setPackageFile(File pkFile)
	{
		File oldScriptFile = scriptFile;
		if (oldScriptFile != null && pkFile != null)
		{
			String oldPath = oldScriptFile.getPath();
			// The +5 is the length of ".zdpk", so the cut keeps the extension in the package part.
			String oldPkPath = oldPath.substring(0, oldPath.indexOf(".zdpk") + 5);
			String fix = oldPath.substring(oldPkPath.length());
			setScriptFile(new File(pkFile.getPath() + "/" + fix));
		}
	}
	/**
	 * Builds the package description shown to the user, one "label: value" line per item. Items
	 * with no value are left out, except the app version line, which falls back to the unknown
	 * label. Returns null when the list is not from a package.
	 */
	public String getPkInfoForShow()
	{
		if (pkInfoJson == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String author = pkInfoJson.getAuthor();
		if (!TextUtils.isEmpty(author))
		{
			sb.append(ZDScript.getResString(R.string.Script_Author));
			sb.append(": ");
			sb.append(author);
		}
		String detail = pkInfoJson.optString("detail", null);
		if (!TextUtils.isEmpty(detail))
		{
			sb.append("\n");
			sb.append(ZDScript.getResString(R.string.Script_Detail));
			sb.append(": ");
			sb.append(detail);
		}
		long time = pkInfoJson.optLong("date", -1);
		if (time > 0)
		{
			sb.append("\n");
			sb.append(ZDScript.getResString(R.string.Script_PakeTime));
			sb.append(": ");
			sb.append(MyUtils.formatShowedTimeDay(time));
		}
		sb.append("\n");
		sb.append(ZDScript.getResString(R.string.Script_AppVersionWhenCreate));
		sb.append(": ");
		String appversion = pkInfoJson.optString("appversion", ZDScript.getResString(R.string.Commons_Unknown));
		sb.append(appversion);
		// The share permission line is listed only for unencrypted packages that forbid sharing.
		if (!pkInfoJson.isScriptEncrypt() && !pkInfoJson.isCanShare())
		{
			sb.append("\n");
			sb.append(ZDScript.getResString(R.string.Script_AllowSaveAndShareAgain));
			sb.append(": ");
			sb.append(ZDScript.getResString(R.string.Commons_No));
		}
		String limitUsers = pkInfoJson.getLimitUsers();
		if (!TextUtils.isEmpty(limitUsers))
		{
			sb.append("\n");
			sb.append(ZDScript.getResString(R.string.Script_LimitUser));
			sb.append(": ");
			sb.append(limitUsers);
		}
		long limitDate = pkInfoJson.getLimitDate();
		if (limitDate > 0)
		{
			sb.append("\n");
			sb.append(ZDScript.getResString(R.string.Script_LimitTime));
			sb.append(": ");
			sb.append(MyUtils.formatShowedTimeHM(limitDate));
		}
		return sb.toString();
	}
	/**
	 * Returns null when the package may run, and otherwise the reason it may not. The user limit
	 * message from EncryptScriptUtil is checked first, then a fixed message is returned when the
	 * limit date is earlier than the cached network time. Lists that are not from a package always
	 * pass.
	 */
	public String checkScriptLimitInfo()
	{
		PackageInfo limitInfo = getPkInfo();
		if (limitInfo == null)
		{
			return null;
		}
		String rst = EncryptScriptUtil.checkUserLimitRun(limitInfo.getLimitUsers());
		if (!TextUtils.isEmpty(rst))
		{
			return rst;
		}
		long limitDate = limitInfo.getLimitDate();
		// A limit date of 0 or below means there is no date limit.
		if (limitDate > 0 && limitDate < NetTimeHelper.getCachedNetTime())
		{
			return "Script time limit reached";
		}
		return null;
	}
	/**
	 * Gives the 1-based positions of steps whose type or version this app can't run. Returns null
	 * when there are none, never an empty array.
	 */
	public Integer[] getUnSupportScriptsIndexBase1()
	{
		if (scripts == null)
			return null;
		ArrayList<Integer> al = new ArrayList<Integer>();
		int size = scripts.size();
		for (int i = 0; i < size; i++)
		{
			RunnableScript rs = scripts.get(i);
			if (rs instanceof UnSupportTypeScript || rs instanceof UnSupportNewVersionScript)
			{
				al.add(i + 1);
			}
		}
		if (al.size() > 0)
		{
			return al.toArray(new Integer[al.size()]);
		}
		else
		{
			return null;
		}
	}
	/**
	 * Paused runs still count as running, so this is the test for an active run that is not
	 * paused.
	 */
	public boolean isRunningAndPlaying()
	{
		return isRunningScript() && !isPause;
	}
	/**
	 * When the run is playing, marks it paused. If the prepared step is still waiting on the run
	 * handler, it is removed and its script is kept so that resume can start that script again; if
	 * the step already ran, resume moves on to the next step instead. The listener's onPause is
	 * called even when nothing was paused.
	 */
	public void pause()
	{
		if (isRunningAndPlaying())
		{
			isPause = true;
			if (nextRunnable != null && !nextRunnable.isRuned())
			{
				getRunScriptHandler().removeCallbacks(nextRunnable);
				pausuedScript = nextRunnable.runnableScript;
				pausuedScript.setPauseTime(System.currentTimeMillis());
			}
			else
			{
				pausuedScript = null;
			}
			refreshScriptListView(true);

			noticeScriptPauseOrStop();
		}
		if(playStateListener!=null){
			playStateListener.onPause(this);
		}
	}
	/**
	 * Counterpart of pause: clears the pause flag and either reruns the cancelled script or
	 * continues with runNextScript. If the listener's shouldInterceptRunNextOnResume returns true,
	 * nothing is scheduled here. onResume is called even when the run was not paused.
	 */
	public void resume()
	{
		if (isRunningScript() && isPause)
		{
			isPause = false;
			boolean doNext = true;
			if(playStateListener!=null){
				doNext = !playStateListener.shouldInterceptRunNextOnResume(this);
			}
			if(doNext){
				if (pausuedScript == null)
				{
					runNextScript();
				}
				else
				{
					runScript(pausuedScript);
				}
			}
			refreshScriptListView(true);
		}
		if(playStateListener!=null){
			playStateListener.onResume(this);
		}
	}
	
	/**
	 * Passes the new file to every step and to the BaseParam before refreshing, so they see the
	 * same file that getScriptFileDir and isLinkedOtherFileExist use.
	 */
	public void setScriptFile(File scriptFile)
	{
		this.scriptFile = scriptFile;
		for (RunnableScript s : scripts)
		{
			s.onScriptManagerScriptFileChange(scriptFile);
		}
		baseParam.onScriptManagerScriptFileChange(scriptFile);
		refreshScriptListView(true);
	}
	
	/**
	 * Returns the nearest existing directory above the script file. It falls back to the app
	 * directory when no script file is set or no ancestor exists; for "/a/b/x.zd" where only "/a"
	 * exists, it returns "/a".
	 */
	public File getScriptFileDir()
	{
		if (scriptFile != null)
		{
			File parent = scriptFile.getParentFile();
			if (parent == null)
			{
				return App.getAppDir();
			}
			else
			{
				while (true)
				{
					if (parent.exists() && parent.isDirectory())
					{
						return parent;
					}
					parent = parent.getParentFile();
					if (parent == null)
					{
						return App.getAppDir();
					}
				}
			}
		}
		else
		{
			return App.getAppDir();
		}
	}
	/**
	 * Never returns null: a missing BaseParam is replaced by the default one on the first call.
	 */
	public BaseParam getBaseParam()
	{
		if (baseParam == null)
		{
			baseParam = BaseParam.defaultBaseParam();
		}
		return baseParam;
	}
	/**
	 * While a run is playing, the change is refused with a toast. While paused, the new param is
	 * accepted but takes over the current round counter, so the run continues at the same round
	 * instead of counting again from the start.
	 */
	public void setBaseParam(BaseParam baseParam)
	{
		if (isRunningScript())
		{
			if (!isPause)
			{
				Toast.makeText(MainActivity.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
				return;
			}
			else
			{
				// The parameter shadows the field here: the left side is the new param, and the
				// right side is the one being replaced.
				baseParam.nowRepeatCount = this.baseParam.nowRepeatCount;
			}
		}
		this.baseParam = baseParam;
		refreshBaseParamView();
	}
	/**
	 * Forces a list refresh because isFront depends on which window owns this manager.
	 */
	public void setWindow(BrowserWindow w)
	{
		this.zdWindow = w;
		refreshScriptListView(true);
	}
	/**
	 * Splits the parsed list: every RunnableScript becomes a step, the first BaseParam found
	 * becomes the settings, and later BaseParams and any other items are dropped. A default
	 * BaseParam is used when none is found, and then all steps and the BaseParam are told that the
	 * manager exists.
	 */
	public ZDScriptManager(BrowserWindow zdWindow, PackageInfo limitnfo, ArrayList<ZDScript> list, File scriptFile)
	{
		super();
		this.zdWindow = zdWindow;
		this.scripts = new CopyOnWriteArrayList<RunnableScript>();
		if (list != null && list.size() > 0)
		{
			for (ZDScript script : list)
			{
				if (script instanceof RunnableScript)
				{
					this.scripts.add((RunnableScript) script);
				}
				else
				{
					if (baseParam == null)
					{
						if (script instanceof BaseParam)
						{
							baseParam = (BaseParam) script;
						}
					}
				}
			}
		}
		if (baseParam == null)
		{
			baseParam = BaseParam.defaultBaseParam();
		}
		
		this.scriptFile = scriptFile;
		this.pkInfoJson = limitnfo;
		noticeManagerCreated();
	}
	/**
	 * Builds an empty manager with default settings; unlike the list constructor, it does not
	 * notify the default BaseParam.
	 */
	public ZDScriptManager(BrowserWindow zdWindow)
	{
		super();
		this.zdWindow = zdWindow;
		this.baseParam = BaseParam.defaultBaseParam();
		this.scripts = new CopyOnWriteArrayList<RunnableScript>();
	}
	private void noticeManagerCreated()
	{
		for (RunnableScript script : scripts)
		{
			script.onScriptManagerCreated(this);
		}
		baseParam.onScriptManagerCreated(this);
	}
	
	/**
	 * Shows a toast with the new step only when the list screen is hidden and this manager is the
	 * one being shown. The toast is built through runOnUiThread, which runs it at once when
	 * already on the UI thread.
	 */
	public void noticeAdd(final RunnableScript runnableScript)
	{
		if (!MainActivity.getInstance().isScriptListFragmentShowed() && isFront())
		{
			MainActivity.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MyToast.show(
							MainActivity.getInstance().getString(R.string.add_script),
							runnableScript.creatInfoView(MainActivity.getInstance(),ZDScriptManager.this)
					);
				}
			});
		}
	}
	/**
	 * Works like noticeAdd but shows a count message; a count of 0 shows nothing.
	 */
	public void noticeAddMuti(final int count)
	{
		if (count > 0 && !MainActivity.getInstance().isScriptListFragmentShowed() && isFront())
		{
			MainActivity.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MyToast.show(
							MainActivity.getInstance().getString(R.string.add_script),
							new ScriptLineInfo(null, String.format(ZDScript.getResString(R.string.add_script_muti), count)).createView(MainActivity.getInstance(),ZDScriptManager.this)
					);
				}
			});
		}
	}
	/**
	 * Tells the user that the whole list was swapped, under the same conditions as noticeAdd.
	 */
	public void noticeListChange()
	{
		if (!MainActivity.getInstance().isScriptListFragmentShowed() && isFront())
		{
			MainActivity.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MyToast.show(
							MainActivity.getInstance().getString(R.string.Commons_Prompt),
							new ScriptLineInfo(null, ZDScript.getResString(R.string.script_list_change)).createView(MainActivity.getInstance(),ZDScriptManager.this)
					);
				}
			});
		}
	}
	
	/**
	 * Scrolls only when the list screen is showing, the reverse of the toast methods, so the user
	 * gets either a scroll or a toast.
	 */
	public void listViewMoveTo(final int position)
	{
		if (MainActivity.getInstance().isScriptListFragmentShowed() && isFront())
		{
			MainActivity.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MainActivity.getInstance().getScriptListFragment().moveToScript(position);
				}
			});
		}
	}
	/**
	 * Inserts at a position from 0 to size; other positions and null are ignored. If a run is
	 * active and the insert lands before the next step, the index moves with it: with
	 * preRunningScriptIndex 3, inserting at 1 makes it 4, so the same step still runs next.
	 */
	public void add(int position, RunnableScript script)
	{
		if (script == null || position < 0 || position > scripts.size())
		{
			return;
		}
		if (isRunningScript())
		{
			if (position < preRunningScriptIndex)
			{
				preRunningScriptIndex++;
			}
		}
		scripts.add(position, script);
		refreshScriptListView(true);
		noticeAdd(script);
	}
	/**
	 * Appends and scrolls to the new step without touching the run index. A step added during a
	 * run is therefore reached in the current round if the index has not yet passed the end.
	 */
	public void add(RunnableScript script)
	{
		if (script == null)
		{
			return;
		}
		scripts.add(script);
		refreshScriptListView(true);
		noticeAdd(script);
		listViewMoveTo(size() - 1);
	}
	public int size()
	{
		return scripts.size();
	}
	
	/**
	 * Replaces the step at position and copies over the old step's limit, repeat count, enabled
	 * flag and state, so an edit keeps the run bookkeeping. The step the index last moved past
	 * (position preRunningScriptIndex - 1) can't be replaced. When stopped, the index is -2, so
	 * every position is allowed.
	 */
	public RunnableScript setInUi(int position, RunnableScript script)
	{
		if (script == null || position < 0 || position >= scripts.size())
		{
			return null;
		}
		else
		{
			if (position == (preRunningScriptIndex - 1))
			{
				Toast.makeText(MainActivity.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
				return null;
			}
			else
			{
				RunnableScript oldScript = scripts.set(position, script);
				if (oldScript != null)
				{
					script.limitCount = oldScript.limitCount;
					script.repeatCount = oldScript.repeatCount;
					script.isEnable = oldScript.isEnable;
					script.setState(oldScript.state, this);
				}
				refreshScriptListView(true);
				return oldScript;
			}
		}
	}
	
	/**
	 * Adds parsed steps from the UI and is refused during a playing run. When the list already has
	 * steps, a dialog asks whether to append or to replace the list. Replacing also drops the
	 * package info and takes the first item as BaseParam if it is one. On an empty list the steps
	 * are appended at once. Only RunnableScript items are added.
	 */
	public void addInUi(final ArrayList<ZDScript> scriptList)
	{
		if (scriptList == null ||scriptList.size()==0)
		{
			return;
		}
		if (isRunningAndPlaying())
		{
			Toast.makeText(MainActivity.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
			return;
		}
		final Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// New steps go after the current end, and the list scrolls to the first of them.
				int startPosition = size();
				int count = 0;
				for (ZDScript zd : scriptList)
				{
					if (zd instanceof RunnableScript)
					{
						scripts.add((RunnableScript) zd);
						count++;
					}
				}
				noticeAddMuti(count);
				refreshScriptListView(true);
				listViewMoveTo(startPosition);
			}
		};
		if (scripts.size() > 0)
		{
			BasicDialogBuilder dg = new BasicDialogBuilder(MainActivity.getInstance());
			dg.setTitle(R.string.Commons_Prompt)
			.setMessage(R.string.Script_FindScriptInList_PleaseChoose)
			.setPositiveButton(R.string.Script_ReplaceList, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (scriptList.get(0) instanceof BaseParam)
					{
						setBaseParam((BaseParam) scriptList.get(0));
					}
					scripts.clear();
					pkInfoJson = null;
					runnable.run();
				}
			})
			.setNegativeButton(R.string.Script_AddFoot, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					runnable.run();
				}
			})
			.create().show();
		}
		else
		{
			if (scriptList.get(0) instanceof BaseParam)
			{
				setBaseParam((BaseParam) scriptList.get(0));
			}
			runnable.run();
		}
	}
	public void addInUi(final ZDScriptManager manager)
	{
		addInUi(manager,false);
	}
	/**
	 * Either swaps the window over to the other manager or, on append, adds that manager's steps.
	 * With addAsPackageFile, a single RunLocalScript step that refers to the other manager's
	 * package is added instead. Its path is made relative to this list's directory when the
	 * package is under the app directory. If that package file is missing, the append fails with a
	 * toast.
	 */
	public void addInUi(final ZDScriptManager manager,final boolean addAsPackageFile)
	{
		if (manager == null)
		{
			return;
		}
		if (isRunningAndPlaying())
		{
			Toast.makeText(MainActivity.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
			return;
		}
		final Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// This check also refuses a paused run, which the entry check lets through, and it
				// covers a run that was started while the dialog was open.
				if (isRunningScript())
				{
					Toast.makeText(MainActivity.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
					return;
				}
				// Replacing is done by handing the window the other manager; this manager's own
				// list is left as it was.
				zdWindow.setScriptManager(manager);
				noticeListChange();
				manager.refreshBaseParamView();
				manager.refreshScriptListView(true);
				manager.listViewMoveTo(0);
			}
		};
		if (scripts.size() > 0)
		{
			BasicDialogBuilder dg = new BasicDialogBuilder(MainActivity.getInstance());
			dg.setTitle(R.string.Commons_Prompt)
			.setMessage(R.string.Script_FindScriptInList_PleaseChoose)
			.setPositiveButton(R.string.Script_ReplaceList, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					runnable.run();
				}
			})
			.setNegativeButton(R.string.Script_AddFoot, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if(addAsPackageFile){
						if(manager.getPackageFile()!=null&&manager.getPackageFile().exists()){
							String path = manager.getPackageFile().getPath();
							
							if(path.startsWith(App.getAppDir().getPath())){
								path = MyUtils.getRelativePath(getScriptFileDir().getPath(),path);
							}
							RunLocalScript rls = new RunLocalScript(path);
							scripts.add(rls);
							refreshScriptListView(true);
							noticeAdd(rls);
							listViewMoveTo(size()-1);
						}else{
							Toast.makeText(MainActivity.getInstance(), R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
						}
					}else{
						int startPosition = size();
						// The other manager's step objects are added themselves, so both lists
						// share them.
						scripts.addAll(manager.scripts);
						noticeAddMuti(manager.scripts.size());
						refreshScriptListView(true);
						listViewMoveTo(startPosition);
					}
				}
			})
			.create().show();
		}
		else
		{
			runnable.run();
		}
	}
	
	/**
	 * Replaces this manager on the window with newManager. A running list is stopped first when
	 * stopRunning is true; otherwise the call is refused. A confirmation dialog appears only when
	 * the list is non-empty and stopRunning is false.
	 */
	public void setInUi(final ZDScriptManager newManager, boolean stopRunning)
	{
		if (newManager == null)
		{
			return;
		}
		if (isRunningScript())
		{
			if (stopRunning)
			{
				stopRunning();
			}
			else
			{
				Toast.makeText(MainActivity.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		final Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				zdWindow.setScriptManager(newManager);
				noticeListChange();
				newManager.refreshBaseParamView();
				newManager.refreshScriptListView(true);
				newManager.listViewMoveTo(0);
			}
		};
		if (scripts.size() > 0 && !stopRunning)
		{
			BasicDialogBuilder dg = new BasicDialogBuilder(MainActivity.getInstance());
			dg.setTitle(R.string.Commons_Prompt)
			.setMessage(R.string.Script_FindScriptInList_PleaseChoose)
			.setPositiveButton(R.string.Script_ReplaceList, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					runnable.run();
				}
			})
			.setNegativeButton(null)
			.create().show();
		}
		else
		{
			runnable.run();
		}
	}
	/**
	 * Clears the list only when no run is active, paused runs included, and then forces a list
	 * refresh; clear itself does neither the check nor the refresh.
	 */
	public void clearInUi()
	{
		if (isRunningScript())
		{
			Toast.makeText(MainActivity.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
		}
		else
		{
			clear();
			refreshScriptListView(true);
		}
	}
	/**
	 * Also forgets the script file and the package info, so the list no longer counts as a
	 * package.
	 */
	public void clear()
	{
		scriptFile = null;
		pkInfoJson = null;
		scripts.clear();
	}
	public RunnableScript get(int position)
	{
		return scripts.get(position);
	}
	
	/**
	 * While a run is playing, nothing can be removed. While paused, the step the index last moved
	 * past can't be removed, and removing an earlier step moves the index down by one so the same
	 * step runs next. An out-of-range position throws from the list.
	 */
	public RunnableScript removeInUi(int position)
	{
		if (isRunningScript())
		{
			if (!isPause)
			{
				Toast.makeText(MainActivity.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
				return null;
			}
			else if (position == preRunningScriptIndex - 1)
			{
				Toast.makeText(MainActivity.getInstance(), R.string.Script_CantDoWhenRunningScript, Toast.LENGTH_SHORT).show();
				return null;
			}
			else if (position < preRunningScriptIndex)
			{
				preRunningScriptIndex--;
			}
		}
		RunnableScript removed = scripts.remove(position);
		refreshScriptListView(true);
		return removed;
	}
	public void noticeScriptPauseOrStop()
	{
		if (isFront())
		{
			MainActivity.getInstance().noticeScriptPauseOrStop(zdWindow);
		}
	}
	/**
	 * Queues one base-param refresh 50 ms ahead unless one is already pending, so a burst of calls
	 * causes a single redraw.
	 */
	public void refreshBaseParamView()
	{
		if (isFront())
		{
			if (!mainUIHandler.hasMessages(MainUIMessage_RefreshBaseParam))
			{
				mainUIHandler.sendEmptyMessageDelayed(MainUIMessage_RefreshBaseParam, 50);
			}
		}
	}
	
	/**
	 * A forced refresh replaces any pending simple refresh and is sent at once. A simple refresh
	 * waits 1 s and is skipped if one is already pending. Calls from a manager whose window isn't
	 * shown are dropped.
	 */
	public void refreshScriptListView(boolean force)
	{
		if (isFront())
		{
			if (force)
			{
				mainUIHandler.removeMessages(MainUIMessage_RefreshScriptListViewSimple);
				if (!mainUIHandler.hasMessages(MainUIMessage_RefreshScriptListViewForce))
				{
					mainUIHandler.sendEmptyMessage(MainUIMessage_RefreshScriptListViewForce);
				}
			}
			else
			{
				if (!mainUIHandler.hasMessages(MainUIMessage_RefreshScriptListViewSimple))
				{
					mainUIHandler.sendEmptyMessageDelayed(MainUIMessage_RefreshScriptListViewSimple, 1000);
				}
			}
		}
	}
	/**
	 * True only when MainActivity's showing window holds this manager; other managers keep running
	 * without touching the shared views.
	 */
	public boolean isFront()
	{
		BrowserWindow bw = MainActivity.getInstance().getShowingWindow();
		if (bw == null || bw.getScriptManager() != this)
		{
			return false;
		}
		return true;
	}
	/**
	 * Puts the index back to RunningState_Stop, so isRunningScript turns false and any
	 * runNextScriptRun still queued returns without acting. The pending prepared step is removed
	 * from the handler before the reference is cleared.
	 */
	public void stopRunning()
	{
		preRunningScriptIndex = RunningState_Stop;
		isPause = false;
		getRunScriptHandler().removeCallbacks(nextRunnable);
		noticeAllScriptStopRun();
		refreshBaseParamView();
		refreshScriptListView(true);
		noticeScriptPauseOrStop();
		this.nextRunnable = null;
		this.pausuedScript = null;
		if(playStateListener!=null){
			playStateListener.onStop(this);
		}
	}
	/**
	 * Sets every step and the BaseParam to the waiting state before a round starts.
	 */
	private void preAllscriptStateForNextRun()
	{
		String state = ZDScript.getResString(R.string.state_waiting);
		for (RunnableScript script : scripts)
		{
			script.onScriptManagerPreNextRun(state, this);
		}
		baseParam.onScriptManagerPreNextRun(state, this);
	}
	private void noticeAllScriptStopRun()
	{
		for (RunnableScript script : scripts)
		{
			script.onScriptManagerStopRun(this);
		}
		baseParam.onScriptManagerStopRun(this);
	}
	/**
	 * Does nothing on an empty list and resumes when a run is already active. Otherwise it starts
	 * round 1 at index 0: it stops any recording on the window, syncs cookies when the window is
	 * shown, and resets all states to waiting before the first runNextScript.
	 */
	public void startRunScript()
	{
		if (size() == 0)
		{
			return;
		}
		if (isRunningScript())
		{
			resume();
		}
		else
		{
			if(playStateListener!=null){
				playStateListener.onStart(this);
			}
			if (zdWindow != null && zdWindow.isRecording())
			{
				zdWindow.setRecording(false);
			}

			if (zdWindow != null && MainActivity.getInstance().getShowingWindow() == zdWindow)
			{
				MainActivity.getInstance().sycnWebviewCookieToShowingPageWebCore(zdWindow.getUrl());
			}
			preRunningScriptIndex = 0;
			baseParam.nowRepeatCount = 1;
			preAllscriptStateForNextRun();
			runNextScript();
		}
		refreshScriptListView(true);
		refreshBaseParamView();
	}
	/**
	 * Picks and starts the next step. It is called at start, on resume, and through
	 * runNextScriptRun after skipped or failed steps. It returns at once when stopped or paused,
	 * and polls every 200 ms until the window's page is ready.
	 */
	public void runNextScript()
	{
		if (size() == 0)
		{
			stopRunning();
			return;
		}
		if (!isRunningScript() || isPause)
		{
			return;
		}
		if (!zdWindow.isPageInit())
		{
			getRunScriptHandler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					runNextScript();
				}
			}, 200);
			return;
		}
		AdManager.checkGG();

		// Cleared so that pause does not cancel or keep a step that has already run.
		nextRunnable = null;
		pausuedScript = null;
		if (baseParam.runScriptsLogic != null)
		{
			// Applies only when the run logic equals this resource string. An index equal to size
			// is left alone because the round is already over.
			if (ZDScript.getResString(R.string.run_scripts_logic_5di).equals(baseParam.runScriptsLogic))
			{
				// the previous script succeeded: skip the rest of this round
				if (preRunningScriptIndex > 0 && preRunningScriptIndex < scripts.size())
				{
					RunnableScript last = scripts.get(preRunningScriptIndex - 1);
					if (last.isRunSuc())
					{
						preRunningScriptIndex = scripts.size();
					}
				}
			}
		}
		
		// End of a round. If every step failed, the all-fail step runs up to its repeatCount
		// times, one run per call here, and each of those calls returns early. The round check
		// below therefore waits until those runs are used up, after which the all-fail counter is
		// set back to 0.
		if (preRunningScriptIndex >= scripts.size())
		{
			if (isAllScriptFail())
			{
				RunnableScript fail = baseParam.allFailParam;
				if (fail != null)
				{
					if (fail.nowRepeatCount < fail.repeatCount)
					{
						fail.nowRepeatCount++;
						runScript(fail);
						refreshBaseParamView();
						return;
					}
				}
				
				// Without an all-fail step, the user is told, the next round is set up at index 0,
				// and the run is paused until resumed; the round limit is not checked on this
				// path.
				if (fail == null)
				{
					String finishTip = App.getContext().getString(R.string.Script_AllScriptRunFail);
					MyUtils.notice(MainActivity.getInstance(), zdWindow, finishTip, finishTip);
					preRunningScriptIndex = 0;
					baseParam.nowRepeatCount++;pause();
					refreshBaseParamView();
					return;
				}
				else
				{
					fail.nowRepeatCount = 0;
					refreshBaseParamView();
				}
			}
			// A repeatCount of 0 or less repeats rounds without end. Otherwise rounds are counted
			// from 1: with repeatCount 3, the check passes after rounds 1 and 2 and stops the run
			// after round 3.
			if (baseParam.repeatCount <= 0 || baseParam.nowRepeatCount < baseParam.repeatCount)
			{
				if (baseParam.allFailParam != null)
				{
					baseParam.allFailParam.nowRepeatCount = 0;
				}
				baseParam.nowRepeatCount++;
				preRunningScriptIndex = 0;
				preAllscriptStateForNextRun();
				refreshScriptListView(true);
				refreshBaseParamView();
			}
			else
			{
				// After the last round the run stops and may notify the user. It then either
				// closes the window, finishing the activity if it is the only window, or calls
				// onFinishListener; the listener is not called when the window is closed.
				stopRunning();
				if (baseParam.isFinishNotice)
				{
					String finishTip = App.getContext().getString(R.string.Script_FinishedRunScript);
					MyUtils.notice(MainActivity.getInstance(), zdWindow, finishTip, finishTip);
				}
				if (baseParam.isFinishCloseWindow)
				{
					zdWindow.getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (zdWindow.getActivity().getAllWindowsCount() == 1)
							{
								zdWindow.getActivity().finish();
							}
							else
							{
								zdWindow.getActivity().closeWindow(zdWindow);
							}
						}
					});
				}
				else if(onFinishListener!=null){
					onFinishListener.onFinish();
				}
				return;
			}
		}
		// The bundled step runs before every list step. With repeatCount 2, the first two calls
		// run it and return, and the third resets its counter and falls through to the list step.
		// Once its limit count is used up, it is only marked and skipped.
		if (baseParam.bundledParam != null)
		{
			if (baseParam.bundledParam.limitCount > 0 && baseParam.bundledParam.nowLimitCount >= baseParam.bundledParam.limitCount)
			{
				baseParam.bundledParam.setState(ZDScript.getResString(R.string.state_limitcount_pass), this);
				refreshBaseParamView();
			}
			else
			{
				if (baseParam.bundledParam.nowRepeatCount < baseParam.bundledParam.repeatCount)
				{
					baseParam.bundledParam.nowRepeatCount++;
					runScript(baseParam.bundledParam);
					refreshBaseParamView();
					return;
				}
				else
				{
					baseParam.bundledParam.nowRepeatCount = 0;
					refreshBaseParamView();
				}
			}
		}
		
		// Keeps the index inside the list before the step is read.
		if (preRunningScriptIndex < 0)
		{
			preRunningScriptIndex = 0;
		}
		else if (preRunningScriptIndex >= scripts.size())
		{
			preRunningScriptIndex = scripts.size() - 1;
		}
		
		if (scripts.size() == 0)
		{
			return;
		}
		try
		{
			RunnableScript script = scripts.get(preRunningScriptIndex);
			// A step that is disabled, or whose limit count is used up, is marked and passed after
			// the short pass delay. Otherwise its repeat counter goes up, and the index moves on
			// only once the counter reaches repeatCount: with repeatCount 3, the first two calls
			// run the same step again and the third moves to the next.
			if (script.isEnable)
			{
				if (script.limitCount > 0 && script.nowLimitCount >= script.limitCount)
				{
					script.setState(ZDScript.getResString(R.string.state_limitcount_pass), this);
					preRunningScriptIndex++;
					script.postRefreshView(this);
					getRunScriptHandler().postDelayed(runNextScriptRun, getPassErrorDelay(script));
				}
				else
				{
					script.nowRepeatCount++;
					if (script.nowRepeatCount >= script.repeatCount)
					{
						preRunningScriptIndex++;
					}
					runScript(script);
				}
			}
			else
			{
				script.setState(ZDScript.getResString(R.string.state_disabled), this);
				preRunningScriptIndex++;
				getRunScriptHandler().postDelayed(runNextScriptRun, getPassErrorDelay(script));
			}
		}
		catch (Exception e)
		{
			// An exception here is only printed; this call schedules no further step.
			e.printStackTrace();
		}
	}
	/**
	 * One instance, reused for every delayed move to the next step.
	 */
	private Runnable runNextScriptRun = new Runnable()
	{
		@Override
		public void run()
		{
			runNextScript();
		}
	};
	
	/**
	 * Holds -2 when stopped; otherwise it is the position of the step runNextScript takes next.
	 * After a step's last repeat starts, the index has moved one past that step, which is why
	 * position index - 1 is treated as the running step and why getRunningScriptIndexBase1 returns
	 * the index unchanged.
	 */
	int preRunningScriptIndex = RunningState_Stop;
	private static final int RunningState_Stop = -2;
	/**
	 * Script whose waiting start was removed by pause; resume starts it again.
	 */
	private RunnableScript pausuedScript;
	private boolean isPause = false;
	/**
	 * The runnable prepared by the current step and posted on the run handler; pause and
	 * stopRunning remove it from there.
	 */
	PreparedRunnable nextRunnable;
	/**
	 * Reports an exception from posting a step to CrashReport, but only while running. The
	 * report's root cause gets a ScriptPrintException holding the step's list position, its text
	 * and the previous step's text. For steps outside the list, such as the bundled step, the
	 * position is -1 and the previous-step part stays empty.
	 */
	private void debugError(Exception e, RunnableScript currentScript)
	{
		try
		{
			if (!isRunningScript())
			{
				return;
			}
			int runningIndex = scripts.indexOf(currentScript);
			ScriptRunException ree = new ScriptRunException(currentScript.getType() + " " + e.getClass().getName() + ": " + e.getMessage(), e);
			Throwable t = ree;
			while (t.getCause() != null)
			{
				t = t.getCause();
			}
			try
			{
				StringBuilder pe = new StringBuilder();
				pe.append("Index:");
				pe.append(runningIndex);
				pe.append(",script:");
				pe.append(currentScript.toString());
				try
				{
					pe.append(",lastscript:");
					pe.append(scripts.get(runningIndex - 1).toString());
				}
				catch (Exception ex)
				{
					// no previous script in the list
				}
				// initCause throws if the root's cause was already set by its constructor, so this
				// step is wrapped and the report then goes out without the extra text.
				t.initCause(new ScriptPrintException(pe.toString()));
			}
			catch (Exception ex)
			{
				// report without the extra info
			}
			try
			{
				CrashReport.postCatchedException(ree);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
	}
	/**
	 * Prepares a step and posts it on the run handler. Returns true when the step produced a
	 * runnable, and false when not running, paused, nothing was prepared, or preparing threw. When
	 * nothing was prepared, the step's running listener gets onRunFinish and runNextScriptRun is
	 * posted, so the run goes on.
	 */
	public boolean runScript(RunnableScript script)
	{
		if (!isRunningScript() || isPause)
		{
			return false;
		}
		boolean canRun = true;
		
		nextRunnable = null;
		pausuedScript = null;
		Handler handler = getRunScriptHandler();
		
		WebPage page = zdWindow.getNowPage();
		if (page != null)
		{
			try
			{
				page.checkRestoreFromCache();
				
				nextRunnable = script.doPrepareRun(this);
				if (nextRunnable != null)
				{
					try
					{
						// waitToStart receives the delay from getScriptTimeDelay and returns the
						// wait that is actually used.
						handler.postDelayed(nextRunnable, script.waitToStart(getScriptTimeDelay(script), ZDScriptManager.this));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						debugError(e, script);
						
						script.setState(ZDScript.getResString(R.string.state_app_exception), ZDScriptManager.this);
						if (nextRunnable == null)
						{
							if (script.getRunningListener() != null)
							{
								script.getRunningListener().onRunFinish(script, ZDScriptManager.this);
							}
						}
						
						handler.postDelayed(runNextScriptRun, getPassErrorDelay(script));
					}
				}
				else
				{
					// A step that returns no runnable counts as not run: it is finished at once,
					// and the next step follows after the pass delay.
					canRun = false;
					if (script.getRunningListener() != null)
					{
						script.getRunningListener().onRunFinish(script, ZDScriptManager.this);
					}
					handler.postDelayed(runNextScriptRun, getPassErrorDelay(script));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Builds the same report as debugError, with the position, the step text and the
				// previous step's text, but only while the run is still active.
				if (isRunningScript())
				{
					int runningIndex = scripts.indexOf(script);
					ScriptRunException ree = new ScriptRunException(script.getType() + " " + e.getClass().getName() + ": " + e.getMessage(), e);
					Throwable t = ree;
					while (t.getCause() != null)
					{
						t = t.getCause();
					}
					String scriptInfo = script.toString();
					String debug = "";
					try
					{
						debug = scripts.get(runningIndex - 1).toString();
					}
					catch (Exception ex)
					{
						// no previous script in the list
					}
					t.initCause(new ScriptPrintException("Index:" + runningIndex + ",script:" + scriptInfo + ",lastscript:" + debug));
					CrashReport.postCatchedException(ree);
				}
				
				script.setState(ZDScript.getResString(R.string.state_app_exception), ZDScriptManager.this);
				if (nextRunnable == null && script.getRunningListener() != null)
				{
					script.getRunningListener().onRunFinish(script, ZDScriptManager.this);
				}
				
				handler.postDelayed(runNextScriptRun, getPassErrorDelay(script));
				
				script.postRefreshView(this);
				refreshScriptListView(false);
				return false;
			}
		}
		else
		{
			// Without a page, the step is prepared without the cache check.
			try
			{
				nextRunnable = script.doPrepareRun(this);
			}
			catch (Exception e)
			{
				// Without a page, a step that reads the page throws here. It is passed like a step
				// that cannot run now, so the run goes on.
				e.printStackTrace();
				script.setState(ZDScript.getResString(R.string.state_app_exception), ZDScriptManager.this);
			}
			if (nextRunnable != null)
			{
				handler.postDelayed(nextRunnable, script.waitToStart(getScriptTimeDelay(script), ZDScriptManager.this));
			}
			else
			{
				canRun = false;
				if (script.getRunningListener() != null)
				{
					script.getRunningListener().onRunFinish(script, ZDScriptManager.this);
				}
				handler.postDelayed(runNextScriptRun, getPassErrorDelay(script));
			}
		}
		// The step's own view is refreshed and a delayed list refresh is queued on every path that
		// reaches here.
		script.postRefreshView(this);
		refreshScriptListView(false);
		return canRun;
	}
	/**
	 * Counts a run toward the step's limit only when a limit is set and the step succeeded or is
	 * still executing; runNextScript compares this count with limitCount.
	 */
	public void onScriptRunFinish(RunnableScript script)
	{
		if (script.limitCount > 0)
		{
			if (script.isRunSucOrExecuting())
			{
				script.nowLimitCount++;
			}
		}
	}
	/**
	 * Also true for an empty list; runNextScript stops on an empty list before it gets here.
	 */
	private boolean isAllScriptFail()
	{
		for (RunnableScript script : scripts)
		{
			if (ScriptStateUtil.getStateEnum(script.state) != ScriptStateUtil.ScriptState.Fail)
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns {success, fail}. Both are 0 when no run is active, and steps in other states count
	 * toward neither.
	 */
	public int[] getScriptSuccessAndFailCount()
	{
		int sucCount = 0;
		int failCount = 0;
		if (isRunningScript())
		{
			for (RunnableScript script : scripts)
			{
				ScriptStateUtil.ScriptState ss = ScriptStateUtil.getStateEnum(script.state);
				if (ss == ScriptStateUtil.ScriptState.Success)
				{
					sucCount++;
				}
				else if (ss == ScriptStateUtil.ScriptState.Fail)
				{
					failCount++;
				}
			}
		}
		return new int[] { sucCount, failCount };
	}
	/**
	 * A negative per-step delay means that the BaseParam's delay applies.
	 */
	private long getScriptTimeDelay(RunnableScript script)
	{
		long scriptDelay = script.getTimeDelayMillis();
		if (scriptDelay < 0)
		{
			scriptDelay = baseParam.getTimeDelayMillis();
		}
		return scriptDelay;
	}
	// delay before moving on after a skipped or failed script, at most 100ms
	private int getPassErrorDelay(RunnableScript script)
	{
		if (SettingActivity.isPassImmediatelyWhenError())
		{
			return 0;
		}
		else
		{
			// A step delay of 2500 ms gives 100 here, and a delay of 40 gives 40.
			long t = getScriptTimeDelay(script);
			if (t > 100)
			{
				t = 100;
			}
			return (int) t;
		}
	}

	/**
	 * On first use, binds this manager to a random pool thread and keeps that handler. If the
	 * chosen thread has no looper, the UI handler is returned without being stored, so the next
	 * call tries the pool again.
	 */
	public Handler getRunScriptHandler()
	{
		if (runScriptHandler == null)
		{
			HandlerThread ht = handlerThreads[new Random().nextInt(handlerThreads.length)];
			if(ht.getLooper()==null){
				return MainActivity.getInstance().getUiHandler();
			}
			runScriptHandler = new Handler(ht.getLooper());
		}
		return runScriptHandler;
	}

	/**
	 * Collects the linked file paths of the BaseParam and of every step, descending into inner
	 * steps; the set drops duplicates.
	 */
	public HashSet<String> getLinkedOtherFiles()
	{
		HashSet<String> filePaths = new HashSet<String>();
		
		addLinkedFile(baseParam, filePaths);
		for (ZDScript script : scripts)
		{
			addLinkedFile(script, filePaths);
		}
		return filePaths;
	}
	private void addLinkedFile(ZDScript script, HashSet<String> filePaths)
	{
		if (script == null)
		{
			return;
		}
		if (script instanceof ZDScript.LinkFileScript)
		{
			List<String> filesOfScript = ((ZDScript.LinkFileScript) script).getLinkedOtherFiles();
			if (filesOfScript != null)
			{
				filePaths.addAll(filesOfScript);
			}
		}
		if (script instanceof ZDScript.InnerAbleScript)
		{
			for (ZDScript subScript : ((ZDScript.InnerAbleScript) script).getInneredScripts())
			{
				addLinkedFile(subScript, filePaths);
			}
		}
	}
	
	/**
	 * Lists the steps that link to files: -1 stands for the BaseParam, and the other entries are
	 * 1-based positions. Returns an empty array, not null, when none link.
	 */
	public Integer[] getLinkedOtherFilesScriptIndexBase1()
	{
		ArrayList<Integer> linkedScripts = new ArrayList<Integer>();
		if (isLinkOtherFile(baseParam))
		{
			linkedScripts.add(-1);
		}
		for (int i = 0; i < scripts.size(); i++)
		{
			RunnableScript script = scripts.get(i);
			if (isLinkOtherFile(script))
			{
				linkedScripts.add(i + 1);
			}
		}
		return linkedScripts.toArray(new Integer[linkedScripts.size()]);
	}
	
	/**
	 * Uses the same numbering to list steps that link to at least one file that
	 * isLinkedOtherFileExist can't find.
	 */
	public Integer[] getLinkedOtherNotFoundFilesScriptIndexBase1()
	{
		ArrayList<Integer> linkedScripts = new ArrayList<Integer>();
		if (isLinkOtherNotFoundFile(baseParam))
		{
			linkedScripts.add(-1);
		}
		for (int i = 0; i < scripts.size(); i++)
		{
			RunnableScript script = scripts.get(i);
			if (isLinkOtherNotFoundFile(script))
			{
				linkedScripts.add(i + 1);
			}
		}
		return linkedScripts.toArray(new Integer[linkedScripts.size()]);
	}
	
	/**
	 * A LinkFileScript is judged by its own linked list alone; inner steps are searched only for
	 * scripts that are not LinkFileScripts.
	 */
	private boolean isLinkOtherNotFoundFile(ZDScript script)
	{
		if (script == null)
		{
			return false;
		}
		if (script instanceof ZDScript.LinkFileScript)
		{
			List<String> list = ((ZDScript.LinkFileScript) script).getLinkedOtherFiles();
			if (list != null)
			{
				for (String filePath : list)
				{
					if (!isLinkedOtherFileExist(filePath))
					{
						return true;
					}
				}
			}
			return false;
		}
		if (script instanceof ZDScript.InnerAbleScript)
		{
			for (ZDScript subScript : ((ZDScript.InnerAbleScript) script).getInneredScripts())
			{
				if (isLinkOtherNotFoundFile(subScript))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Searches the same scripts as isLinkOtherNotFoundFile, and is true when some linked list is
	 * non-empty.
	 */
	private static boolean isLinkOtherFile(ZDScript script)
	{
		if (script == null)
		{
			return false;
		}
		if (script instanceof ZDScript.LinkFileScript)
		{
			List<String> list = ((ZDScript.LinkFileScript) script).getLinkedOtherFiles();
			return list != null && list.size() > 0;
		}
		if (script instanceof ZDScript.InnerAbleScript)
		{
			for (ZDScript subScript : ((ZDScript.InnerAbleScript) script).getInneredScripts())
			{
				if (isLinkOtherFile(subScript))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Relative paths are resolved against this manager's script file before the existence check.
	 */
	public boolean isLinkedOtherFileExist(String filePathText)
	{
		return ZDScriptFactory.isScriptFileExist(MyUtils.getAbsolutePath(getScriptFile(), filePathText));
	}
	
	/**
	 * Iterates a snapshot of the list, since the list is copy-on-write.
	 */
	@Override
	public Iterator<RunnableScript> iterator() {
		return scripts.iterator();
	}
	/**
	 * Reads the text written by toStringWithInfo. The first line is read as the "extra" JSON
	 * header holding the script file path and the package info, and the rest goes to
	 * ZDScriptFactory. A BaseParam there replaces the default (the last one wins), RunnableScripts
	 * become steps, and then all are notified. The manager has no window until setWindow is
	 * called.
	 */
	public static ZDScriptManager valueOf(String text)
	{
		ZDScriptManager manager = new ZDScriptManager(null);
		BufferedReader br = new BufferedReader(new StringReader(text));
		try
		{
			String firstLine = br.readLine();
			if (firstLine != null && firstLine.length() > 0)
			{
				// The first line is cut from the text before it is parsed, leaving its line break
				// at the front of the rest.
				text = text.substring(firstLine.length());
				JSONObjectFixed firstJson = new JSONObjectFixed(firstLine);
				if (firstJson.getString("type").equals("extra"))
				{
					String sFile = firstJson.getString("scriptFile");
					if (sFile != null)
					{
						manager.scriptFile = new File(sFile);
					}
					String pkInfo = firstJson.getString("pkInfo");
					if (pkInfo != null)
					{
						manager.pkInfoJson = new PackageInfo(pkInfo);
					}
				}
			}
			br.close();
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
		ArrayList<ZDScript> list = ZDScriptFactory.createScriptList(text);
		if (list != null)
		{
			for (ZDScript script : list)
			{
				if (script instanceof BaseParam)
				{
					manager.baseParam = (BaseParam) script;
				}
				else if (script instanceof RunnableScript)
				{
					manager.scripts.add((RunnableScript) script);
				}
			}
		}
		manager.noticeManagerCreated();
		return manager;
	}
	/**
	 * Writes the "extra" JSON header, a CRLF, and then toString; valueOf reads this text back.
	 */
	public String toStringWithInfo()
	{
		JSONObjectFixed o = new JSONObjectFixed();
		o.put("type", "extra");
		if (scriptFile != null)
		{
			o.put("scriptFile", scriptFile.getPath());
		}
		if (pkInfoJson != null)
		{
			o.put("pkInfo", pkInfoJson.toString());
		}
		return o.toString() + "\r\n" + toString();
	}
	/**
	 * Writes one line per item, each ending with CRLF: the BaseParam first, then the steps in
	 * order.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(baseParam.toString());
		sb.append("\r\n");
		for (RunnableScript script : scripts)
		{
			sb.append(script.toString());
			sb.append("\r\n");
		}
		return sb.toString();
	}
	public BrowserWindow getBrowserWindow()
	{
		return zdWindow;
	}
	private int lastShowPosition = 0;
	/**
	 * One-shot read: returns the stored position and sets it to -1, so later calls return -1 until
	 * setLastShowPosition is called again. The position starts at 0.
	 */
	public int getLastShowPosition()
	{
		int rst = lastShowPosition;
		if(rst>=0){
			lastShowPosition = -1;
		}
		return rst;
	}
	public OnFinishListener getOnFinishListener()
	{
		return onFinishListener;
	}
	public PackageInfo getPkInfo()
	{
		return pkInfoJson;
	}
	public PlayStateListener getPlayStateListener()
	{
		return playStateListener;
	}
	/**
	 * Returns the raw index, which is -2 when stopped; the index field describes what it counts.
	 */
	public int getRunningScriptIndexBase1()
	{
		return preRunningScriptIndex;
	}
	public File getScriptFile()
	{
		return scriptFile;
	}
	public boolean isInPackage()
	{
		return pkInfoJson != null;
	}
	public boolean isPause()
	{
		return isPause;
	}
	/**
	 * Paused runs count as running; only negative values such as RunningState_Stop mean stopped.
	 */
	public boolean isRunningScript()
	{
		return preRunningScriptIndex >= 0;
	}
	public void setLastShowPosition(int position)
	{
		this.lastShowPosition = position;
	}
	public void setOnFinishListener(OnFinishListener onFinishListener)
	{
		this.onFinishListener = onFinishListener;
	}
	public void setPlayStateListener(PlayStateListener playStateListener)
	{
		this.playStateListener = playStateListener;
	}

	private OnFinishListener onFinishListener;
	
	private PlayStateListener playStateListener;
	static{
		// Creates and starts every pool thread when the class loads, giving each one
		// AppCrashHandler.ignoreExcepHandler as its uncaught exception handler.
		for(int i=0;i<handlerThreads.length;i++){
			HandlerThread t = new HandlerThread("ScriptHandler" + i);
			handlerThreads[i] = t;
			t.setUncaughtExceptionHandler(AppCrashHandler.ignoreExcepHandler);
			t.start();
		}
		mainUIHandler = new MainUIHandler();
	}
	/**
	 * Runs on the main looper and turns each message code into the matching MainActivity refresh,
	 * so refreshes requested from pool threads are drawn on the UI thread.
	 */
	public static class MainUIHandler extends Handler
	{
		public MainUIHandler()
		{
			super(Looper.getMainLooper());
		}
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case MainUIMessage_RefreshBaseParam:{
					MainActivity.getInstance().refreshBaseParamView();
					break;
				}
				case MainUIMessage_RefreshScriptListViewSimple:{
					MainActivity.getInstance().refreshScriptListView(false);
					break;
				}
				case MainUIMessage_RefreshScriptListViewForce:{
					MainActivity.getInstance().refreshScriptListView(true);
					break;
				}
			}
		}
	}
	/**
	 * Called by runNextScript after the last round when the window is not set to close.
	 */
	public interface OnFinishListener
	{
		void onFinish();
	}
	/**
	 * Hooks into start, stop, pause and resume; shouldInterceptRunNextOnResume lets the listener
	 * stop resume from scheduling the next step.
	 */
	public interface PlayStateListener
	{
		boolean shouldInterceptRunNextOnResume(ZDScriptManager manager);
		void onStart(ZDScriptManager manager);
		void onStop(ZDScriptManager manager);
		void onPause(ZDScriptManager manager);
		void onResume(ZDScriptManager manager);
	}
}
