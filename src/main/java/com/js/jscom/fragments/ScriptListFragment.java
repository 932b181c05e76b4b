/*
 * Shows and edits the script list of whichever window MainActivity is currently showing, as a side
 * panel that is shown and hidden with animations and can be resized by dragging. Every operation
 * fetches the live ZDScriptManager through getShowingWindowScriptManager instead of caching it, so
 * after the showing window changes, a refreshScriptList call is enough to repaint. Adding and
 * editing go out to EditScriptActivity or FileBrowser via startActivityForResult and come back
 * through onActivityResult, where the request code and the saved nowChoosedPosition decide whether
 * a script is appended, inserted or replaced. A control bar swaps between run/load/more and
 * pause-or-continue/stop/auto-move buttons depending on the run state, and per-script view
 * refreshes are batched through a delayed handler message. onCreateView must have run before show,
 * hide or checkOrientarion, because they use the views it looks up without checking for null.
 */
package com.js.jscom.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.js.jscom.App;
import com.js.jscom.EditScriptActivity;
import com.js.jscom.FileBrowser;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.model.PackageInfo;
import com.js.jscom.script.BaseParam;
import com.js.jscom.script.EncryptScript;
import com.js.jscom.script.RunPlugScript;
import com.js.jscom.script.RunnableScript;
import com.js.jscom.script.ZDScript;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.script.share.ShareScriptUtil;
import com.js.jscom.utils.AsyncTaskBase;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.utils.OpenFileUtil;
import com.js.jscom.utils.SimpleDirectionGesture;
import com.js.jscom.views.AbsoluteFileContainView;
import com.js.jscom.views.InterceptTouchRelativeLayout;
import com.js.jscom.views.MySpinnerImageButton;
import com.js.jscom.views.ScriptBaseContain;
import com.js.jscom.views.ScriptListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class ScriptListFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct from each other.
	 */
	public final static int Request_AddScriptToFoot=1;
	public final static int Request_EditScript=2;
	public final static int Request_AddScriptAtPosition=3;
	public final static int Request_ReadScriptList=4;
	
	ListView listView;
	View scriptControlBar;
	TextView scriptListNameTv;
	TextView scriptListInfoTv;
	TextView scriptListCountTv;
	ViewGroup layoutContext;
	InterceptTouchRelativeLayout scriptFragmentView;
	View hideBtn;
	View showBtn;
	ScriptBaseContain scriptBaseContain;
	ViewGroup scriptBaseLayout;
	TextView headerView;
	CheckBox autoMoveCb;
	/**
	 * Index into the script manager, with the header row already subtracted. It is stored before
	 * EditScriptActivity is launched for an edit or an insert, because the result callback carries
	 * no position and onActivityResult reads it back from here.
	 */
	private int nowChoosedPosition;//当前选择的脚本位置

	ScriptListAdapter scriptListAdpter;
	
	/**
	 * Static, so every instance shares these values. checkOrientarion rewrites screenWidth and
	 * maxContextWidth, and changeWidth clamps to the range from minContextWidth to
	 * maxContextWidth.
	 */
	private static int screenWidth=App.getDisplayMetrics().widthPixels;
	private static int minContextWidth=(int) App.convertDpi(150);
	private static int maxContextWidth=(int)(screenWidth-App.convertDpi(40));
	MySpinnerImageButton moreBtn;
	
	View runBtn;
	View loadBtn;
	View continueBtn;
	View pauseBtn;
	View stopBtn;
	
	//即时滚动状态
	private int listScrollState;
	AbsListView.OnScrollListener onScrollListener;
	
	@Override
	public void onResume() {
		super.onResume();
		// The control bar's parent and the width limit depend on orientation, so both are
		// re-applied each time the fragment resumes.
		checkOrientarion();
	}
	/**
	 * The control bar is detached from its current parent before it is reattached, because a view
	 * can have only one parent and addView would throw otherwise. In portrait it goes back into
	 * layoutContext; in landscape it is handed to MainActivity's bottom bar, and the width limit
	 * is measured from heightPixels. If the panel is now wider than the new limit, it is shrunk,
	 * and changeWidth also stores the smaller width.
	 */
	private void checkOrientarion(){
		int orientation;
		screenWidth=getResources().getDisplayMetrics().widthPixels;
		if (this.scriptControlBar.getParent()!=null) {
			((ViewGroup)(this.scriptControlBar.getParent())).removeView(this.scriptControlBar);
		}
		orientation=getResources().getConfiguration().orientation;
		if(orientation==Configuration.ORIENTATION_PORTRAIT){
			this.setTopMargin((int)App.convertDpi(50));
			maxContextWidth=(int)(screenWidth-App.convertDpi(40));
			MainActivity.getInstance().hideBottomBarExtra();
			this.layoutContext.addView(this.scriptControlBar);
		}else if(orientation==Configuration.ORIENTATION_LANDSCAPE){
			this.setTopMargin((int)App.convertDpi(-12));
			maxContextWidth=(int) (getResources().getDisplayMetrics().heightPixels-App.convertDpi(40));
			MainActivity.getInstance().showBottomBarExtra(this.scriptControlBar);
		}
		// Width values such as MATCH_PARENT or WRAP_CONTENT are negative, so they never trigger
		// this shrink.
		if(this.layoutContext.getLayoutParams().width>maxContextWidth){
			this.changeWidth(maxContextWidth);
		}
	}
	/**
	 * Relies on layoutContext's layout params being MarginLayoutParams; otherwise the cast throws.
	 */
	private void setTopMargin(int top){
		if(this.layoutContext!=null){
			 ((ViewGroup.MarginLayoutParams)this.layoutContext.getLayoutParams()).topMargin=top;
			 this.layoutContext.requestLayout();
		}
	}
	public Activity getMainActivity(){
		return MainActivity.getInstance();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		checkOrientarion();
	}
	/**
	 * Only RESULT_OK results are handled. For the three script requests, the ScriptJsonStr extra
	 * is parsed by ZDScriptFactory.createScript, and a null result is silently dropped. The append
	 * and insert cases call add, while the edit case replaces the script at nowChoosedPosition
	 * through setInUi.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==Activity.RESULT_OK){
			ZDScript script;
			switch(requestCode){
			case Request_AddScriptToFoot:
				script=ZDScriptFactory.createScript(data.getStringExtra("ScriptJsonStr"));
				if(script!=null){
					getShowingWindowScriptManager().add((RunnableScript)script);
				}
				break;
			case Request_AddScriptAtPosition:
				script=ZDScriptFactory.createScript(data.getStringExtra("ScriptJsonStr"));
				if(script!=null){
					getShowingWindowScriptManager().add(nowChoosedPosition,(RunnableScript)script);
				}
				break;
			case Request_EditScript:
				script=ZDScriptFactory.createScript(data.getStringExtra("ScriptJsonStr"));
				if(script!=null){
					getShowingWindowScriptManager().setInUi(nowChoosedPosition, (RunnableScript)script);
				}
				break;
			case Request_ReadScriptList:
				// FileBrowser returns the chosen file's Uri, and openFile dispatches on that
				// file's extension.
				this.openFile(data);
				break;
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// ScriptBaseContain is looked up by tag before one is created, so recreating this view
		// does not add a second instance. commitAllowingStateLoss avoids an exception if the state
		// has already been saved.
		scriptFragmentView=(InterceptTouchRelativeLayout) inflater.inflate(R.layout.fragment_scriptlist, container, false);
		FragmentManager fragmentManager=this.getFragmentManager();
		scriptBaseContain=(ScriptBaseContain) fragmentManager.findFragmentByTag("Script_BaseContain");
		if(scriptBaseContain==null){
			FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
			scriptBaseContain=new ScriptBaseContain();
			fragmentTransaction.add(R.id.Script_BaseContain, scriptBaseContain,"Script_BaseContain");
			fragmentTransaction.commitAllowingStateLoss();
		}
		
		
		layoutContext=(ViewGroup) scriptFragmentView.findViewById(R.id.Script_Context);
		// The panel starts hidden until show is called. Its own click listener routes to onClick,
		// which matches no branch for these ids, so taps on the panel background are consumed
		// instead of reaching views behind it.
		layoutContext.setVisibility(View.GONE);
		layoutContext.setOnClickListener(this);
		
		scriptBaseLayout=(ViewGroup) layoutContext.findViewById(R.id.Script_BaseLayout);
		scriptBaseLayout.setOnClickListener(this);
		//脚本列表名称
		scriptListNameTv=(TextView) layoutContext.findViewById(R.id.Script_ListName);
		//脚本数量
		scriptListCountTv=(TextView) layoutContext.findViewById(R.id.Script_ListCount);
		// Initial count only; refreshScriptList replaces this text with either the size or a
		// running "index/size" string.
		scriptListCountTv.setText("" + this.getShowingWindowScriptManager().size());
		scriptListCountTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the count toggles auto-move, but only while the checkbox is visible,
				// which showBtn arranges only while scripts are running.
				if(autoMoveCb!=null && autoMoveCb.getVisibility()==View.VISIBLE)autoMoveCb.performClick();
			}
		});
		
		
		//脚本信息
		scriptListInfoTv=(TextView) layoutContext.findViewById(R.id.Script_ListInfoTv);
		
		
		scriptControlBar=scriptFragmentView.findViewById(R.id.Script_ControlBar);
		hideBtn=scriptFragmentView.findViewById(R.id.Script_HideBtn);
		((View)hideBtn.getParent()).setVisibility(View.GONE);
		hideBtn.setOnClickListener(this);
		// Pressing down records the start point and returns false, so a plain tap still reaches
		// onClick and hides the panel. A move counts as a resize only after the finger has been
		// held for 400 ms, and resizes are limited to one every 50 ms. The new width is
		// screenWidth minus the horizontal distance moved; for example, with screenWidth 1080,
		// downX 20 and rawX 500, the width becomes 1080 - 480 = 600 before changeWidth clamps it.
		hideBtn.setOnTouchListener(new View.OnTouchListener() {
 
			long downTime;
			float downX=0;
			long lastChangeWidthTime=0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					downX=event.getX();
					downTime=System.currentTimeMillis();
					return false;
				case MotionEvent.ACTION_MOVE:
					if(System.currentTimeMillis()-downTime>=400 && System.currentTimeMillis()-lastChangeWidthTime>=50){
						lastChangeWidthTime=System.currentTimeMillis();
						changeWidth(screenWidth-(int) (event.getRawX()-downX));
						return true;
					}
				}
				return false;
			}
		});
		// Restores the width saved by earlier drags.
		this.refreshScriptWidth();
		
		showBtn=scriptFragmentView.findViewById(R.id.Script_ShowBtn);
		showBtn.setOnClickListener(this);
		// A fling reported with direction 3 is treated as a tap, so it opens the panel through
		// onClick.
		showBtn.setOnTouchListener(new SimpleDirectionGesture(showBtn) {
			
			@Override
			public void onFling(int direction) {
				if(direction==3){
					showBtn.performClick();
				}
			}
		});
		
		
		moreBtn=(MySpinnerImageButton) this.scriptControlBar.findViewById(R.id.Script_MoreBtn);
		// Which item array the menu uses depends on whether the manager is in a package. The
		// indices that moreBtnClickListener switches on refer to that array. refreshScriptList
		// sets the items again, because the package state can change after a file is loaded.
		moreBtn.setItems(getShowingWindowScriptManager().isInPackage()?R.array.Script_MoreBtns_Pk:R.array.Script_MoreBtns,moreBtnClickListener);

		listView=(ListView) layoutContext.findViewById(R.id.Script_ListView);

		// The header occupies list position 0 and the footer follows the last script, so the item
		// handlers subtract getHeaderViewsCount, and any position at or beyond the adapter count
		// counts as the "add" slot.
		View header=View.inflate(getMainActivity(), R.layout.script_list_header,null);
		headerView=(TextView) header.findViewById(android.R.id.text1);
		listView.addHeaderView(header);
		
		listView.addFooterView(View.inflate(getMainActivity(), R.layout.script_list_footer,null));
		
		scriptListAdpter=new ScriptListAdapter(MainActivity.getInstance());
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setAdapter(scriptListAdpter);
		
		View emptyView=layoutContext.findViewById(R.id.Script_ListViewEmptyView);
		emptyView.findViewById(R.id.Script_ListViewEmptyView_Add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Simulates a tap on the add slot. With an empty list, for example, count 0 gives
				// position 1; minus one header this is 0, which is not below the count of 0, so
				// the append branch runs.
				onItemClick(listView, null, scriptListAdpter.getCount() + 1, 0);
			}
		});
		emptyView.findViewById(R.id.Script_ListViewEmptyView_Add).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onItemLongClick(listView, null, scriptListAdpter.getCount() + 1, 0);
				return true;
			}
		});
		emptyView.findViewById(R.id.Script_ListViewEmptyView_Record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				// The panel is hidden first so that recording starts with it out of the way.
				MainActivity.getInstance().getShowingWindow().setRecording(true);
			}
		});
		listView.setEmptyView(emptyView);
		
		runBtn=scriptControlBar.findViewById(R.id.Script_Run);
		runBtn.setOnClickListener(this);
		loadBtn=scriptControlBar.findViewById(R.id.Script_Load);
		loadBtn.setOnClickListener(this);
		
		continueBtn=scriptControlBar.findViewById(R.id.Script_Continue);
		continueBtn.setOnClickListener(this);
		pauseBtn=scriptControlBar.findViewById(R.id.Script_Pause);
		pauseBtn.setOnClickListener(this);
		stopBtn=scriptControlBar.findViewById(R.id.Script_Stop);
		stopBtn.setOnClickListener(this);
		autoMoveCb=(CheckBox) layoutContext.findViewById(R.id.Script_AutoMove);
		// Checking the box jumps to the running script at once; after that, refreshScriptList
		// keeps following it while the box stays checked.
		autoMoveCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					moveToRunningScript();
				}
			}
		});
 		return scriptFragmentView;
	}
	
	public void hide(){
		// The intercept flag stays set for the length of the animation and is cleared in
		// onAnimationEnd. The content is hidden only when the animation ends, so it stays drawn
		// while it animates out.
		scriptFragmentView.setIsIntercept(true);
		Animation ani=AnimationUtils.loadAnimation(getMainActivity(),R.anim.dismiss_toright);
		ani.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				scriptFragmentView.setIsIntercept(false);
				layoutContext.setVisibility(View.GONE);
				((View)hideBtn.getParent()).setVisibility(View.GONE);
				showBtn.setVisibility(View.VISIBLE);
				showBtn.startAnimation(AnimationUtils.loadAnimation(getMainActivity(),R.anim.show_toleft));
			}
		});
		this.scriptFragmentView.startAnimation(ani);
	}
	public void show(){
		try{
			// The animation plays only if the panel was not already visible, so repeated calls
			// just refresh. The saved width is applied before display, and refreshScriptList(true)
			// fills the content, which refreshScriptList skips while the panel is hidden. Any
			// exception is printed and swallowed.
			boolean animation=this.layoutContext!=null && this.layoutContext.getVisibility()!=View.VISIBLE;
			if(this.layoutContext!=null)this.layoutContext.setVisibility(View.VISIBLE);
			refreshScriptWidth();
			if(hideBtn.getParent()!=null)((View)hideBtn.getParent()).setVisibility(View.VISIBLE);
			if(showBtn!=null)showBtn.setVisibility(View.GONE);
			if(animation)this.scriptFragmentView.startAnimation(AnimationUtils.loadAnimation(getMainActivity(),R.anim.show_toleft));
			this.refreshScriptList(true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void refreshScriptWidth(){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getMainActivity());
		// -1 is the default when nothing has been saved, and changeWidth ignores values of 0 or
		// less, so the layout's own width is kept until the first drag.
		this.changeWidth(sp.getInt("script_fragment_width", -1));
	}
	/**
	 * Clamps the width to the range from minContextWidth to maxContextWidth; for example, with
	 * limits 450 and 960, 300 becomes 450 and 1000 becomes 960. Nothing is written unless the
	 * width actually changes. A relayout is requested only while the panel is visible, because a
	 * hidden panel picks up the new width when show makes it visible. The value is persisted with
	 * commit, which writes synchronously.
	 */
	public void changeWidth(int width){
		if(width<=0)return;
		if(width<minContextWidth)width=minContextWidth;
		if(width>maxContextWidth)width=maxContextWidth;
		if(this.layoutContext!=null && this.layoutContext.getLayoutParams().width!=width){
			this.layoutContext.getLayoutParams().width=width;
			if(isShowed()){
				this.layoutContext.requestLayout();
			}
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getMainActivity());
			sp.edit().putInt("script_fragment_width", width).commit();
		}
	}
	public boolean isShowed(){
		return this.layoutContext!=null && this.layoutContext.getVisibility()==View.VISIBLE;
	}
	
	@Override
	public void onClick(View v) {
		
		if(v.getId()==R.id.Script_ShowBtn){
			this.show();
			return;
		}else{
			int id=v.getId();
			if(id==R.id.Script_Continue){
				this.getShowingWindowScriptManager().resume();
			}else if(id==R.id.Script_HideBtn){
				this.hide();
			}else if(id==R.id.Script_Load){
				// The browser opens in the manager's script directory, and the result returns as
				// Request_ReadScriptList.
				this.startActivityForResult(new Intent(getMainActivity(),FileBrowser.class).setData(Uri.fromFile(getShowingWindowScriptManager().getScriptFileDir())), Request_ReadScriptList);
			}else if(id==R.id.Script_Pause){
				this.getShowingWindowScriptManager().pause();
			}else if(id==R.id.Script_Run){
				// An empty list only shows a toast. Otherwise the list jumps to position 0, the
				// header row, so the top is in view when the run starts.
				if(this.getShowingWindowScriptManager().size()>0){
					this.moveToScript(0);
					this.getShowingWindowScriptManager().startRunScript();
				}else{
					Toast.makeText(getMainActivity(), R.string.Script_PleaseAddScriptFirst, Toast.LENGTH_SHORT).show();
				}
			}else if(id==R.id.Script_Stop){
				// Ids with no branch here, such as the panel background, fall through and do
				// nothing.
				this.getShowingWindowScriptManager().stopRunning();
			}
		}
	}
	

	/**获取当前显示窗口的脚本管理器*/
	public ZDScriptManager getShowingWindowScriptManager(){
		// Resolved on every call, so each action works on whichever window is showing at that
		// moment.
		return MainActivity.getInstance().getShowingWindow().getScriptManager();
	}
	
	/**
	 * 移动到正在运行的脚本
	 * */
	public void moveToRunningScript(){
		if(this.listView==null)return;
		//如果上一次列表在运动，则不进行move
		if(listScrollState!=AbsListView.OnScrollListener.SCROLL_STATE_IDLE)return;
		if(this.onScrollListener==null){
			listView.setOnScrollListener(onScrollListener=new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					listScrollState=scrollState;
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}
		ZDScriptManager sm=getShowingWindowScriptManager();
		// The running index is base 1. Because the header sits at list position 0, list position p
		// shows the script with base-1 index p.
		final int runningScriptIndex=sm.getRunningScriptIndexBase1();
		int mSize=sm.size();
		// Cancels any pending jump to the top, so at most one is queued.
		handler.removeCallbacks(moveToFirstRun);
		int firstIndex=this.listView.getFirstVisiblePosition();
		// If the index is 1 or less, or past the end, the list scrolls to the top after 100 ms. If
		// it is the last script, or 10 or more rows below the first visible row, the list jumps
		// without animation; for example, with size 20, running script 15 and first visible row 3,
		// the difference is 12, so setSelection(14) puts script 14 at the top with script 15 just
		// below it. Nearer targets are reached by a smooth scroll, with the running row placed 12
		// dp from the top.
		if(runningScriptIndex<=1 || runningScriptIndex>mSize){
			handler.postDelayed(moveToFirstRun, 100);
		}else if(runningScriptIndex==mSize || runningScriptIndex-firstIndex>=10){
			this.listView.setSelection(runningScriptIndex-1);
		}else{
			this.listView.smoothScrollToPositionFromTop(runningScriptIndex,(int) App.convertDpi(12));
		}
	}
	
	/**
	 * 移动到特定脚本
	 * */
	public void moveToScript(int index){
		if(this.listView==null)return;
		// Clamps only from above. The index is a list position, so 0 means the header row, which
		// is how the run button reaches the very top.
		if(index>this.getShowingWindowScriptManager().size()-1)index=this.getShowingWindowScriptManager().size()-1;
		listView.setSelection(index);
	}
	
	/**
	 * 移动到列表顶部
	 * */
	private Runnable moveToFirstRun=new Runnable() {
		@Override
		public void run() {
			if(listView != null)listView.setSelection(0);
		}
	};

	/**
	 * which is the index chosen in the item array given to moreBtn. Clearing first resets the base
	 * parameters to their defaults, so the emptied list does not keep the old settings.
	 */
	private DialogInterface.OnClickListener moreBtnClickListener=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final ZDScriptManager showingWindowScriptManager=getShowingWindowScriptManager();
			switch(which){
			case 0:// "分享"
				ShareScriptUtil.packScriptManagerAndShare(getMainActivity(), showingWindowScriptManager);
				return;
			case 1:// "清空"
				showingWindowScriptManager.setBaseParam(BaseParam.defaultBaseParam());
				showingWindowScriptManager.clearInUi();
				return;
			case 2://"保存"
				// Saving an empty list is refused with a toast.
				if(showingWindowScriptManager.size()==0){
					Toast.makeText(getMainActivity(), R.string.Commons_EmptyList, Toast.LENGTH_SHORT).show();
					return;
				}
				if(!showingWindowScriptManager.isInPackage()){
					// In the save dialog, the content view shows the destination folder, starting
					// at the script directory, and the input is prefilled with the current file
					// name without its suffix.
					final View viewInflate=View.inflate(getMainActivity(), R.layout.dialog_save, null);					
					AbsoluteFileContainView fileView =(AbsoluteFileContainView) viewInflate.findViewById(android.R.id.content);
					if(fileView != null)fileView.setFile(showingWindowScriptManager.getScriptFileDir());
					final TextView textView=(TextView) viewInflate.findViewById(android.R.id.input);
					if(showingWindowScriptManager.getScriptFile()!=null){
						String scriptName=showingWindowScriptManager.getScriptFile().getName();
						// Both suffix checks run one after the other; for example, "daily.zds"
						// becomes "daily" and "a.ats.txt" becomes "a".
						if (scriptName.endsWith(".zds")) {
							scriptName=scriptName.substring(0, scriptName.length()-4);
						}
						if(scriptName.endsWith(".ats.txt")){
							scriptName=scriptName.substring(0, scriptName.length()-8);
						}
						textView.setText(scriptName);
					}
					
					new BasicDialogBuilder(getMainActivity()).
					setTitle(R.string.Commons_Save).
					setView(viewInflate).
					setNegativeButton(R.string.Commons_Cancel, null).
					setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The name is trimmed; a blank name shows a toast and nothing is
							// written.
							String fileName=textView.getText().toString().trim();
							if(fileName.length()==0){
								Toast.makeText(getMainActivity(), R.string.Commons_InputCantEmpty, Toast.LENGTH_SHORT).show();
								return;
							}
							AbsoluteFileContainView fileView =(AbsoluteFileContainView) viewInflate.findViewById(android.R.id.content);
							// The chosen folder and the name are joined, and ".zds" is appended
							// unless already present; for example, folder "/s" with name "x" gives
							// "/s/x.zds".
							String filePath = fileView.getFileAbsolutePath()+File.separator+fileName;
							if (!filePath.endsWith(".zds")) {
								filePath+=".zds";
							}
							final File selectedFile=new File(filePath);

							// Writes the list, then records the new file on the manager, so later
							// saves and the file browser start from it. Both steps run on the
							// calling thread.
							Runnable runnable=new Runnable() {
								@Override
								public void run() {
									ZDScriptFactory.writeListToFile(showingWindowScriptManager, selectedFile);
									showingWindowScriptManager.setScriptFile(selectedFile);
								}
							};
							// 更改保存路径的时候需要给出提示
							if(!selectedFile.getParentFile().equals(showingWindowScriptManager.getScriptFileDir())){
								Integer[] linkedOtherFilesScriptIndex=showingWindowScriptManager.getLinkedOtherFilesScriptIndexBase1();
								if(linkedOtherFilesScriptIndex!=null && linkedOtherFilesScriptIndex.length>0){
									new BasicDialogBuilder(getMainActivity()).
									setTitle(R.string.Commons_Prompt).
									setMessage(getString(R.string.info_save_script_change_dir_alert,Arrays.toString(linkedOtherFilesScriptIndex).replace("-1", getString(R.string.Script_Base)))).
									setNegativeButton(null).
									setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											runnable.run();
										}
									}).
									show();
									return;
								}

							}

							runnable.run();
						}
					}).create().show();
				}else{//脚本管理器有包信息的、脚本源文件在包中的、
					// Inside a package, saving is refused when the scripts are encrypted or when
					// isCanShare is false. Otherwise modifyScriptPkFile runs in the background,
					// and a toast confirms success.
					PackageInfo pkInfo=showingWindowScriptManager.getPkInfo();
					if(pkInfo != null && pkInfo.isScriptEncrypt()){//已加密的脚本包不能更改
						Toast.makeText(getMainActivity(), getString(R.string.Commons_DoFail)+":\n"+getString(R.string.Script_EncryptedScriptCantModify), Toast.LENGTH_SHORT).show();
						return;
					}else if(pkInfo != null && !pkInfo.isCanShare()){//脚本包被作者设置不能更改
						Toast.makeText(getMainActivity(), getString(R.string.Commons_DoFail)+":\n"+getString(R.string.Script_AuthorLimitSaveAndShare), Toast.LENGTH_SHORT).show();
						return;
					}else{//可以重新保存
						new AsyncTaskBase(getMainActivity()){

							@Override
							public Boolean doInBackground(Void... params) {
								return ZDScriptFactory.modifyScriptPkFile(showingWindowScriptManager);
							}
						}.setOnSuccessRunnable(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getMainActivity(), R.string.Commons_SaveSuccess, Toast.LENGTH_SHORT).show();
							}
						}).setProgressDialogDefault().execute();
					}
				}
				return;
			}
		}
	};
	
	private Handler handler=new Handler();
	/**
	 * Returns early when the fragment has no view yet. The running-state part always runs; the
	 * header, list content, file name and scroll position are refreshed only when
	 * refreshHeaderAndCount is true and the panel is visible.
	 */
	public void refreshScriptList(boolean refreshHeaderAndCount){
		if(this.getView()==null)return;
		ZDScriptManager showingWindowScriptManager=this.getShowingWindowScriptManager();

		//刷新运行状态
		if(showingWindowScriptManager.isRunningScript()){
			scriptListInfoTv.setVisibility(View.VISIBLE);

			StringBuilder stringBuilder = new StringBuilder();
			// Index 1 is shown with the fail label and index 0 with the success label, on two
			// lines.
			int[] scriptSuccessAndFailCount = showingWindowScriptManager.getScriptSuccessAndFailCount();
			stringBuilder.append(getString(R.string.state_fail)).
			append(scriptSuccessAndFailCount[1]).append("\n").
			append(getString(R.string.state_success)).
			append(scriptSuccessAndFailCount[0]);
			scriptListInfoTv.setText(stringBuilder);

			// Slot 0 shows continue when paused and pause otherwise, and slot 2 shows the
			// auto-move box in place of the more button.
			if(showingWindowScriptManager.isPause()){
				this.showBtn(0, continueBtn);
			}else{
				this.showBtn(0, pauseBtn);
			}
			this.showBtn(1, stopBtn);
			this.showBtn(2, autoMoveCb);
			//如果指定了自动移动位置
			if(autoMoveCb.isChecked())moveToRunningScript();


			int runningScriptIndexBase1=this.getShowingWindowScriptManager().getRunningScriptIndexBase1();
			StringBuilder mStringBuilder = new StringBuilder();
			// For example, "3/10" for the third of ten scripts, with a "(Pause)" line added while
			// paused.
			mStringBuilder.append(runningScriptIndexBase1).append("/").append(showingWindowScriptManager.size());
			if(showingWindowScriptManager.isPause()){
				mStringBuilder.append("\n(")
				.append(getString(R.string.Script_Pause))
				.append(")");
			}
			scriptListCountTv.setText(mStringBuilder);
		}else{
			scriptListInfoTv.setVisibility(View.GONE);
			this.showBtn(0, runBtn);
			this.showBtn(1, loadBtn);
			this.showBtn(2, moreBtn);
			scriptListCountTv.setText(""+showingWindowScriptManager.size());
		}
		moreBtn.setItems(showingWindowScriptManager.isInPackage()?R.array.Script_MoreBtns_Pk:R.array.Script_MoreBtns,moreBtnClickListener);
		
		//刷新列表内容
		if(refreshHeaderAndCount && this.isShowed()){
			String pkInfo=showingWindowScriptManager.getPkInfoForShow();
			this.headerView.setText(pkInfo);
			// When there is no package info, the header text is hidden together with the sibling
			// view at child index 1, and both are shown again when there is info.
			if(TextUtils.isEmpty(pkInfo)){
				headerView.setVisibility(View.GONE);
				((ViewGroup)this.headerView.getParent()).getChildAt(1).setVisibility(View.GONE);
			}else{
				headerView.setVisibility(View.VISIBLE);
				((ViewGroup)this.headerView.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			}
			scriptListAdpter.notifyDataSetChanged(showingWindowScriptManager);
			File scriptFile=showingWindowScriptManager.getScriptFile();
			if(scriptFile!=null){
				String name = scriptFile.getPath();
				try{
					// Shows the path relative to external storage; for example,
					// "<storage>/scripts/a.zds" becomes "scripts/a.zds". If that lookup fails, the
					// full path is kept.
					name=name.replace(Environment.getExternalStorageDirectory().getPath()+"/", "");
				}catch(Exception e){
				}
				scriptListNameTv.setText(name);
			}else{
				scriptListNameTv.setText(R.string.Script_List);
			}
			// Restores the position stored by saveShowingWindowPosition, so each window reopens
			// where it was left.
			listView.setSelection(showingWindowScriptManager.getLastShowPosition());
		}
	}
	
	/**
	 * A set, so a script posted several times within one batch is refreshed only once. Both
	 * posting and draining hold its monitor.
	 */
	private final HashSet<RunnableScript> pendingRefreshScript=new HashSet<RunnableScript>();
	public void postRefreshScript(RunnableScript script){
		// Posts only while the panel is visible. Only an add that actually inserts, when no
		// message is pending, schedules the drain 30 ms later; later posts inside that window join
		// the same batch.
		if(isShowed()){
			synchronized (pendingRefreshScript) {
				if(pendingRefreshScript.add(script) && !refreshPendingScriptHandler.hasMessages(0)){
					refreshPendingScriptHandler.sendEmptyMessageDelayed(0, 30);
				}
			}
		}
	}
	private Handler refreshPendingScriptHandler=new Handler(){
		// Calls refreshView on each pending script and then empties the set, all under the lock,
		// so nothing added during the drain is lost.
		public void handleMessage(Message msg) {
			if(msg.what==0){
				synchronized (pendingRefreshScript) {
					for(RunnableScript script:pendingRefreshScript){
						script.refreshView();
					}
					pendingRefreshScript.clear();
				}
			}
		};
	};
	
	/**
	 * Stores the first visible list position, counting the header, on the showing manager. Any
	 * failure, such as listView not existing yet, is ignored.
	 */
	public void saveShowingWindowPosition(){
		try{
			getShowingWindowScriptManager().setLastShowPosition(listView.getFirstVisiblePosition());
		}catch(Exception e){}
	}
	
	/**
	 * There are three button slots: group 0 holds run, continue and pause; group 1 holds load and
	 * stop; group 2 holds auto-move and more. The other members of the group are hidden and btn is
	 * shown. For any other group number, btn is only made visible.
	 */
	private void showBtn(int group,View btn){
		if(group==0){
			if(runBtn!=btn)runBtn.setVisibility(View.GONE);
			if(continueBtn!=btn)continueBtn.setVisibility(View.GONE);
			if(pauseBtn!=btn)pauseBtn.setVisibility(View.GONE);
		}else if(group==1){
			if(loadBtn!=btn)loadBtn.setVisibility(View.GONE);
			if(stopBtn!=btn)stopBtn.setVisibility(View.GONE);
		}else if(group==2){
			if(autoMoveCb!=btn)autoMoveCb.setVisibility(View.GONE);
			if(moreBtn!=btn)moreBtn.setVisibility(View.GONE);
		}
		btn.setVisibility(View.VISIBLE);
	}

	public boolean openFile(Intent intent) {
		String filePath;
		// Returns false for a missing intent, a missing Uri or an empty path. The assignment
		// inside the condition stores the Uri path for the checks below.
		if(intent==null ||  intent.getData()==null || (filePath=intent.getData().getPath())==null  || filePath.length()==0){
			return false;
		}
		//content类型的Uri尝试转换为文件路径
		if(ContentResolver.SCHEME_CONTENT.equals(intent.getData().getScheme())){
			// For content Uris, the guessed file path is used when it is non-empty, with the Uri
			// path as the fallback.
			if (!TextUtils.isEmpty(filePath = OpenFileUtil.guessFilePathFromContentUri(intent.getData()))) {
			}else{
				filePath=intent.getData().getPath();
			}
		}
		final String path = filePath;
		// A path inside a ".zdpk/" folder goes to setInUi(…, false), while a whole ".zdpk" file
		// goes to addInUi(…, true). Loading runs in the background. Afterwards the panel is shown,
		// and any unsupported scripts are listed by base-1 index.
		if(filePath.endsWith(".zdpk") || filePath.contains(".zdpk/")){
			new AsyncTaskBase(MainActivity.getInstance()) {
				ZDScriptManager scriptManager;
				@Override
				public Boolean doInBackground(Void... params) {
					scriptManager = ZDScriptFactory.createZDScriptManager(path);
					return scriptManager != null;
				}

				@Override
				public void onPostExecute(Boolean success) {
					super.onPostExecute(success);
					if(scriptManager != null){
						if(path.contains(".zdpk/")){
							getShowingWindowScriptManager().setInUi(scriptManager,false);
						}else{
							getShowingWindowScriptManager().addInUi(scriptManager,true);
						}

						show();
						Integer[] unSupportScriptsIndexBase1 = scriptManager.getUnSupportScriptsIndexBase1();
						if (unSupportScriptsIndexBase1!=null) {//有不支持的脚本
							new BasicDialogBuilder(MainActivity.getInstance()).
							setTitle(R.string.Commons_Prompt).
							setMessage(getString(R.string.load_unsupport_script_alert,Arrays.toString(unSupportScriptsIndexBase1))).
							setPositiveButton(null).
							create().show();
						}
					}
				}
			}.setProgressDialogDefault().setToast(false,true).execute();
			return true;
		}else if(filePath.endsWith(".zds") || filePath.endsWith(".ats.txt")){
			new AsyncTaskBase(MainActivity.getInstance()) {
				ZDScriptManager scriptManager;
				@Override
				public Boolean doInBackground(Void... params) {
					scriptManager = ZDScriptFactory.createZDScriptManager(path);
					return scriptManager != null;
				}

				@Override
				public void onPostExecute(Boolean success) {
					super.onPostExecute(success);
					if(scriptManager != null){
						getShowingWindowScriptManager().addInUi(scriptManager);
						show();
						Integer[] unSupportScriptsIndexBase1 = scriptManager.getUnSupportScriptsIndexBase1();
						if (unSupportScriptsIndexBase1!=null) {//有不支持的脚本
							new BasicDialogBuilder(MainActivity.getInstance()).
							setTitle(R.string.Commons_Prompt).
							setMessage(getString(R.string.load_unsupport_script_alert,Arrays.toString(unSupportScriptsIndexBase1))).
							setPositiveButton(null).
							create().show();
						}
					}
				}
			}.setProgressDialogDefault().setToast(false).execute();
			return true;
		}else if(filePath.endsWith(".zdp") || filePath.endsWith(".zdjs")){//简单运行脚本
			// The plugin is stored with a path relative to the script directory, or relative to
			// the script file when the manager is in a package; if that lookup throws, the
			// directory path is kept. Any other extension returns false.
			String basePath=this.getShowingWindowScriptManager().getScriptFileDir().getPath();
			if(getShowingWindowScriptManager().isInPackage()){
				try{
					basePath=this.getShowingWindowScriptManager().getScriptFile().getPath();
				}catch(Exception e){}
			}
			this.getShowingWindowScriptManager().add(new RunPlugScript(MyUtils.getRelativePath(basePath, filePath)));
			this.show();
			return true;
		}
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if(position<0)return false;
		// A long press on the header is consumed without action. After the subtraction, position
		// is a script index.
		if((position = position - listView.getHeaderViewsCount()) < 0 )return true;
		// On the add slot, choice 0 opens the editor to append, choice 1 parses pasted text into
		// scripts and adds them all, and choice 2 inserts the script copied earlier at addPos. An
		// empty or failed parse shows a toast.
		if(position >= scriptListAdpter.getCount()){//添加脚本的位置
			final int addPos=position;
			new BasicDialogBuilder(getMainActivity()).
			setItems(R.array.Script_AddScriptBtnLongClick, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==0){//添加命令
						try{
							startActivityForResult(new Intent(getMainActivity(),EditScriptActivity.class).putExtra("DialogTitleResId", R.string.add_script), Request_AddScriptToFoot);
						}catch(Exception e){
							e.printStackTrace();
						}
					}else if(which==1){//添加脚本/命令字符串
						final EditText editText = new EditText(getMainActivity());
						editText.setMinLines(3);
						new BasicDialogBuilder(getMainActivity()).
						setTitle(R.string.Script_PleaseInputScriptSource).
						setView(editText).
						setNegativeButton(R.string.Commons_Cancel,null).
						setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try{
									ArrayList<ZDScript> createScriptList=ZDScriptFactory.createScriptList(editText.getText().toString());
									if(createScriptList==null || createScriptList.size()==0 )Toast.makeText(getMainActivity(), R.string.Commons_ParseError, Toast.LENGTH_SHORT).show();
									else getShowingWindowScriptManager().addInUi(createScriptList);
								}catch(Exception e){
									e.printStackTrace();
									Toast.makeText(getMainActivity(), R.string.Commons_ParseError, Toast.LENGTH_SHORT).show();
								}
							}
						}).create().show();
					}else if(which==2){//粘贴脚本
						if(ZDScriptFactory.CopyedScriptStr==null){
							Toast.makeText(getMainActivity(), R.string.Script_PleaseCopyScriptFirst, Toast.LENGTH_SHORT).show();
						}else{
							getShowingWindowScriptManager().add(addPos,(RunnableScript) ZDScriptFactory.createScript(ZDScriptFactory.CopyedScriptStr));
						}
					}
				}
			}).
			setNegativeButton(R.string.Commons_Cancel, null).
			create().show();
		}else{//弹出菜单选择，插入，删除，复制之类的
			//点击的脚本
			final RunnableScript runnableScript=getShowingWindowScriptManager().get(position);
			final String[] stringArray = getResources().getStringArray(R.array.Script_ListItemLongClick);
			// The first menu label is swapped for Off or On depending on the current state, and
			// case 0 sets enabled to whether that label was On, which toggles the script.
			if(runnableScript.isEnable()){
				stringArray[0]=getString(R.string.Script_Off);
			}else{
				stringArray[0]=getString(R.string.Script_On);
			}
			final int finalPos=position;
			new BasicDialogBuilder(getMainActivity()).
			setNegativeButton(null).//设置撤销按钮
			setItems(stringArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface view, int which) {
					switch(which){
					case 0:
						runnableScript.setEnable(stringArray[0].equals(getString(R.string.Script_On)));
						scriptListAdpter.notifyDataSetChanged();
						break;
					case 1:
						if(runnableScript instanceof EncryptScript){
							Toast.makeText(getMainActivity(), "加密脚本不能复制", Toast.LENGTH_SHORT).show();
						}else{
							// The copied text is the script's toString, stored in a static field,
							// so paste works across windows and in both menus. Encrypted scripts
							// are refused.
							ZDScriptFactory.CopyedScriptStr=runnableScript.toString();
						}
						break;
					case 2:
						//粘贴脚本
						if(ZDScriptFactory.CopyedScriptStr==null){
							Toast.makeText(getMainActivity(), R.string.Script_PleaseCopyScriptFirst, Toast.LENGTH_SHORT).show();
						}else{
							// Pasting inserts at the pressed script's position, ahead of it.
							getShowingWindowScriptManager().add(finalPos,(RunnableScript) ZDScriptFactory.createScript(ZDScriptFactory.CopyedScriptStr));
						}
						break;
					case 3:
						//移除脚本
						getShowingWindowScriptManager().removeInUi(finalPos);
						break;
					case 4:
						//在此位置插入脚本
						nowChoosedPosition=finalPos;
						try{
							startActivityForResult(new Intent(getMainActivity(),EditScriptActivity.class).putExtra("DialogTitleResId", R.string.add_script), Request_AddScriptAtPosition);
						}catch(Exception e){
							e.printStackTrace();
						}
						break;
					case 5://设置脚本重复次数
						runnableScript.setRepeatCount(getMainActivity(), null);
						break;
					case 6://设置脚本限制次数
						runnableScript.setLimitCount(getMainActivity(), null);
						break;
					}
				}
			}).create().show();
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap on the header opens a dialog showing its package info text.
		if(position<0)return;
		if((position = position - listView.getHeaderViewsCount()) < 0 ){
			new BasicDialogBuilder(getMainActivity()).
			setTitle(R.string.Script_PackageInfo).
			setMessage(headerView.getText()).
			setPositiveButton(null).
			create().show();
			return;
		}
		// The add slot opens an empty editor to append. A script row opens the editor with the
		// script's text, and nowChoosedPosition is saved so the result replaces that script.
		if(position >= scriptListAdpter.getCount()){//添加脚本的位置
			try{
				startActivityForResult(new Intent(getMainActivity(),EditScriptActivity.class).putExtra("DialogTitleResId", R.string.add_script), Request_AddScriptToFoot);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			try{
				nowChoosedPosition=position;
				startActivityForResult(new Intent(getMainActivity(),EditScriptActivity.class).
				putExtra("ScriptJsonStr", scriptListAdpter.getItem(position).toString()).
				putExtra("DialogTitleResId", R.string.edit_script), Request_EditScript);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Script views are tagged with their scriptId, so this finds the on-screen view under
	 * layoutContext. It returns null for a null script, a script not currently found there, or any
	 * exception.
	 */
	public View getScriptView(RunnableScript script) {
		if(script==null)return null;
		try{
			return this.layoutContext.findViewWithTag(script.scriptId);
		}catch(Exception e){
			return null;
		}
	}
	/**
	 * Set in onCreateView, either found by tag or newly added; null before that.
	 */
	public ScriptBaseContain getScriptBaseContain(){
		return this.scriptBaseContain;
	}
}
