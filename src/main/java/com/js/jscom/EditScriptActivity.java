/*
 * Opens an editor for one script. It reads the script's JSON from the launching intent, picks the
 * layout for that script's type, fills the inflated form with the stored values and wraps it in a
 * dialog frame. Choosing a new type in the type spinner rebuilds the whole form through init().
 * The level spinner shows or hides level-dependent sections and remembers its position per layout
 * in a static map that outlives each activity instance. On OK the form is turned back into JSON,
 * checked by the script's own error message and returned as a RESULT_OK extra.
 */
package com.js.jscom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.js.jscom.script.ClickScript;
import com.js.jscom.script.EnterSiteScript;
import com.js.jscom.script.FormSubmitScript;
import com.js.jscom.script.ZDScript;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.views.InputListLinearLayout;
import com.js.jscom.views.MySpinnerButton;
import com.js.jscom.views.ScriptLevelLinearLayout;
import com.js.jscom.views.UserItemViewList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import json.JSONObjectFixed;

// 编辑脚本界面
public class EditScriptActivity extends ParentActivity {

	/**
	 * Used both as the input extra and as the key of the returned result.
	 */
	public static final String Extra_ScriptJsonStr = "ScriptJsonStr";
	public static final String Extra_ScriptTypeLayoutResId = "ScriptTypeLayoutResId";
	public static final String Extra_DialogTitleResId = "DialogTitleResId"; // 可选项
	public static final String Extra_ScriptDialogCount = "ScriptDialogCount";// 如果多开，会根据此参数位置而微微移动位置

	/**
	 * Default layout when the intent gives neither a parsable script nor a layout id; it stays 0
	 * until init() records something.
	 */
	private static int lastLayoutRes;
	/**
	 * Maps a layout resource id to the last chosen level spinner position; static, so it survives
	 * across editor launches.
	 */
	private static HashMap<Integer, Integer> levelMap = new HashMap<Integer, Integer>();

	/**
	 * Stays null when no JSON extra is given or the string cannot be parsed.
	 */
	JSONObjectFixed scriptJson;

	private int layoutRes;
	ViewGroup scriptLayout;
	MySpinnerButton mLevelBtn;
	View contentView;

	MySpinnerButton mScriptSwitchBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layout is chosen in this order: the parsed script's own layout, then the layout extra,
		// then lastLayoutRes.
		String scriptJsonStr = getIntent().getStringExtra(Extra_ScriptJsonStr);
		if (scriptJsonStr != null) {
			try {
				this.scriptJson = new JSONObjectFixed(scriptJsonStr);
				// A null script makes the next line throw, so it also falls back to the extras.
				ZDScript script = ZDScriptFactory.createScript(scriptJson);
				layoutRes = script.getLayoutResId();
			} catch (Exception e) {
				e.printStackTrace();
				layoutRes = getIntent().getIntExtra(Extra_ScriptTypeLayoutResId, lastLayoutRes);
			}
		} else {
			layoutRes = getIntent().getIntExtra(Extra_ScriptTypeLayoutResId, lastLayoutRes);
		}
		// 根据传入的type不同，使用不同的layout作为contentView

		init();
	}

	/**
	 * Always null; it is passed to setTitleMore below.
	 */
	private View createTitleMoreView() {
		return null;
	}

	/**
	 * Closes this editor first and builds the multi-add dialog on MainActivity instead. Each row
	 * becomes one ClickScript from the two text fields found by their tag strings, and all rows
	 * are added in a single addInUi call.
	 */
	public void click_mitiadd_click(View v) {
		finish();

		final UserItemViewList userItemViewList = new UserItemViewList(MainActivity.getInstance()) {

			@Override
			public View onCreateNewItem() {
				return View.inflate(MainActivity.getInstance(), R.layout.script_mutiadd_click, null);
			}
		};

		new BasicDialogBuilder(MainActivity.getInstance()).setTitle(R.string.muti_add_click).setView(userItemViewList)
				.setNegativeButton(null).setPositiveButton(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<ZDScript> scripts = new ArrayList<>();

						for (View view : userItemViewList.getAllItems()) {
							ClickScript cs = new ClickScript(
									((TextView) view.findViewWithTag(App.getResString(R.string.text_appear)))
											.getText().toString(),
									((TextView) view.findViewWithTag(App.getResString(R.string.text_clicked)))
											.getText().toString());
							scripts.add(cs);
						}
						MainActivity.getInstance().getShowingWindow().getScriptManager().addInUi(scripts);
					}
				}).create().show();

	}

	/**
	 * Same flow as click_mitiadd_click, but each row yields an EnterSiteScript from its
	 * android.R.id.edit field.
	 */
	public void click_mitiadd_entersite(View v) {
		finish();

		final UserItemViewList userItemViewList = new UserItemViewList(MainActivity.getInstance()) {

			@Override
			public View onCreateNewItem() {
				return View.inflate(MainActivity.getInstance(), R.layout.script_mutiadd_entersite_fragment, null);
			}
		};

		new BasicDialogBuilder(MainActivity.getInstance()).setTitle(R.string.muti_add_entersite)
				.setView(userItemViewList).setNegativeButton(null)
				.setPositiveButton(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<ZDScript> scripts = new ArrayList<>();
						for (View view : userItemViewList.getAllItems()) {
							EnterSiteScript enterSiteScript = new EnterSiteScript(
									((TextView) view.findViewById(android.R.id.edit)).getText().toString());
							scripts.add(enterSiteScript);
						}
						MainActivity.getInstance().getShowingWindow().getScriptManager().addInUi(scripts);
					}
				}).create().show();

	}

	/**
	 * Main-thread handler used for the delayed rebuild after a type change and for waiting on the
	 * dialog's width.
	 */
	Handler handler = new Handler();

	/**
	 * 根据layoutRes生成脚本，把传入的json值填充到布局中
	 */
	public void init() {
		// script_set_base is never remembered, so it never becomes the default for a later launch.
		if (layoutRes != R.layout.script_set_base) {// 该布局不显示，不记录
			lastLayoutRes = layoutRes;
		}
		// Reached when no extra was given and no layout was remembered yet, since both defaults
		// are 0.
		if (layoutRes <= 0) {
			// 如果传入参数无效，创建新的脚本，默认使用点击的layout
			layoutRes = R.layout.script_add_click;
		}
		
		{// 生成脚本布局
			scriptLayout = (ViewGroup) View.inflate(this, layoutRes, null);
		}
		
		// 使脚本获得焦点，那么有编辑框的操作时，编辑框将失去焦点
		scriptLayout.setFocusable(true);
		scriptLayout.setFocusableInTouchMode(true);
		scriptLayout.requestFocus();
		

		{// 脚本类型变化，需要重新刷新布局
			View view = scriptLayout.findViewWithTag(getString(R.string.script_type));
			if (view != null && view instanceof MySpinnerButton) {
				mScriptSwitchBtn = (MySpinnerButton) view;
				mScriptSwitchBtn.setOnItemClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, int which) {
						Runnable run = new Runnable() {

							@Override
							public void run() {
								// 更新layoutRes从控件的选中值
								layoutRes = ZDScriptFactory.getLayoutResId(mScriptSwitchBtn.getText().toString());
								init();
							}
						};

						// Fragments from the old layout are removed before re-inflating. Because
						// the commit is asynchronous, the rebuild waits 50 ms; with no fragments
						// it rebuilds at once.
						if (fragments.size() > 0) {
							FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
							for (Fragment item : fragments) {
								trans.remove(item);
							}
							trans.commitAllowingStateLoss();
							fragments.clear();
							handler.postDelayed(run, 50);
						} else {
							run.run();
						}
					}
				});

			}
		}

		{// 刷新level布局
			View view = scriptLayout.findViewById(R.id.Script_LevelBtn);
			if (view != null) {
				mLevelBtn = (MySpinnerButton) view;

				// 恢复等级选项
				Integer level = levelMap.get(layoutRes);
				if (level != null) {
					mLevelBtn.setSelection(level);
				}

				// 点击刷新视图
				mLevelBtn.setOnItemClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						refreshLevelLayout(which);

						// 记录level选项
						levelMap.put(layoutRes, which);
					}
				});
			}
		}

		if (scriptJson != null) {// 填充数据
			ZDScript script = ZDScriptFactory.createScript(scriptJson);
			// Values are filled only when the form matches the script's own type; after a type
			// switch the new form starts empty.
			if (script != null && script.getLayoutResId() == layoutRes) {// 已存在数据，仅仅是切换类型找layout，数据就不填充了

				if (script instanceof FormSubmitScript) {
					InputListLinearLayout view = (InputListLinearLayout) scriptLayout.findViewById(R.id.inputlist);
					if (view != null) {
						// Sizes the input list to the script's value count first, so every stored
						// value has a row to fill.
						view.changeInputListSize(((FormSubmitScript) script).getValuesSize());
					}
				}
				ZDScriptFactory.fillScriptJsonToView(scriptLayout, scriptJson);
			}

			if (mLevelBtn != null && script != null) {
				// The script's stored level overrides the level restored from levelMap above.
				mLevelBtn.setSelection(script.getLevel());
			}
		}
		// Records fragments attached now, so a later type change can remove them.
		initFragments();

		// 根据等级刷新level布局
		if (mLevelBtn != null) {
			// Applies level visibility once, for either the restored or the stored selection.
			refreshLevelLayout(mLevelBtn.getSelectedItemPosition());
		}

		// 生成对话框视图
		contentView = new BasicDialogBuilder(this)
				// 标题
				.setTitle(getIntent().getIntExtra(Extra_DialogTitleResId, R.string.add_script))
				// 取消按钮
				.setView(scriptLayout).setDismissOnClick(false).setNegativeButton(R.string.Commons_Cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity and the dialog are both closed; the dialog is only
						// dismissed when one was passed in.
						finish();
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				// 确定按钮
				.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {// 获取数据并设置到结果集合
						// 取值
						JSONObjectFixed json = ZDScriptFactory.createScriptJson(scriptLayout);

						// 检查脚本正确性
						try {
							// A non-empty error shows a toast and returns, keeping the form open
							// because dismiss-on-click is off. A parse exception is only printed,
							// so the JSON is still returned.
							ZDScript script = ZDScriptFactory.createScript(json.toString());
							String error = null;
							if (script != null) {
								error = script.getParamErrorForShow();
							}
							if (!TextUtils.isEmpty(error)) {
								Toast.makeText(EditScriptActivity.this, error, Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// 通过对应的接口，将JSONObject 还给调用界面的items。
						// 返回
						try {
							// The caller receives the raw form JSON, not the re-created script.
							setResult(Activity.RESULT_OK,
									new Intent().putExtra(Extra_ScriptJsonStr, json.toString()));
							finish();
							if (dialog != null) {
								dialog.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setTitleMore(createTitleMoreView()).createView();

		Dialog dialog = new Dialog(this, R.style.AlphaDialogTheme);
		dialog.setContentView(contentView);
		dialog.show();

		// 等对话框测量出宽度后，把视图移到本界面中，并按多开序号微调位置
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Width is 0 until the dialog is laid out, so the check is reposted until it is
				// measured.
				int width = dialog.getWindow().getDecorView().getWidth();
				if (width <= 0) {
					new Handler().post(this);
					return;
				}
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				// Offsets each open copy by its count: 1 gives step 0 (centered), 2 gives 1, 3
				// gives -1, 4 gives 0 again.
				int step = getIntent().getIntExtra(Extra_ScriptDialogCount, 1) % 3 - 1;
				// Top margin is step×10 dp and bottom the negative of it, so step 1 shifts the
				// frame 10 dp down without changing its height; left and right do the same with 6
				// dp.
				lp.bottomMargin = -(lp.topMargin = step * (int) App.convertDpi(10));
				lp.rightMargin = -(lp.leftMargin = step * (int) App.convertDpi(6));
				lp.width = width;
				
				((ViewGroup)contentView.getParent()).removeView(contentView);
				dialog.dismiss();
				
				setContentView(contentView, lp);
			}
		});
	}

	/**
	 * level布局刷新
	 */
	public void refreshLevelLayout(Integer level) {
		if (level == null) {
			return;
		}
		// Only direct children of the script layout are checked; deeper ScriptLevelLinearLayouts
		// are not changed.
		for (int i = 0, len = scriptLayout.getChildCount(); i < len; i++) {
			View view = scriptLayout.getChildAt(i);
			if (view instanceof ScriptLevelLinearLayout) {
				((ScriptLevelLinearLayout) view).changeVisibleByLevel(level);
			}
		}
	}

	ArrayList<Fragment> fragments = new ArrayList<>();

	private void initFragments() {
		// Null entries are skipped; the list only grows here and is cleared in the type-change
		// handler.
		List<Fragment> attached = getSupportFragmentManager().getFragments();
		if (attached != null) {
			for (Fragment item : attached) {
				if (item != null) {
					fragments.add(item);
				}
			}
		}
	}
}
