/*
 * Shows MainActivity's browser windows as a list and turns taps into window actions: switch to a
 * window, close it, open its settings, or add a new one. Batch actions from the "more" menu go
 * through startChooseWindows, which opens a multi-choice dialog and passes the windows that are
 * still open to a MutiWindowSelectedListener. Redraws go through refreshWindowList, which is
 * throttled by static timestamps and posts a runnable that makes the adapter copy the window list
 * again. A Handler polls that refresh every 5 seconds until onDestroy. A script file picked in
 * FileBrowser comes back through onActivityResult and is loaded into each chosen window.
 */
package com.js.jscom.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.js.jscom.App;
import com.js.jscom.FileBrowser;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.account.AccountManager;
import com.js.jscom.bookmarkhistory.BookmarkAdapter;
import com.js.jscom.bookmarkhistory.ChooseBookmarkListView;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.utils.AsyncTaskBase;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.views.MySpinnerImageButton;
import com.js.jscom.window.BrowserWindow;

import java.io.File;
import java.util.ArrayList;

public class WindowsListFragment extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener,AdapterView.OnItemLongClickListener{
	private WindowsListAdapter windowsListAdapter;
	ListView listview;
	/**
	 * Static, so the throttle timestamps are shared by every instance of this fragment.
	 */
	private static long lastRefreshTime;
	private static long lastRefreshBarTime;
	/**
	 * Runs on the UI thread; the adapter's notifyDataSetChanged override copies the window list
	 * again before the list redraws.
	 */
	private Runnable refreshWindowListRunnable = new Runnable(){
		@Override
		public void run() {
			if(windowsListAdapter!=null)
			windowsListAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Always calls the notification-bar refresh first, even when the list refresh below is
	 * throttled or the fragment is hidden. force skips both throttles.
	 */
	public void refreshWindowList(boolean force){
		refreshNotifiBar(force);
		// Example: after a refresh at t=10000 ms, a non-forced call at 11500 returns here, while
		// one at 12000 goes on.
		if(!force && System.currentTimeMillis()-lastRefreshTime<2000){
			return ;
		}
		// The timestamp is set only when the list is really refreshed, so calls made while the
		// fragment is hidden do not delay the next visible refresh.
		if(isAdded() && !isHidden()){
			lastRefreshTime = System.currentTimeMillis();
			MainActivity.getInstance().runOnUiThread(refreshWindowListRunnable);
		}
	}
	private void refreshNotifiBar(boolean force){
		// Uses its own 5000 ms window, separate from the 2000 ms list throttle.
		if(force || System.currentTimeMillis()-lastRefreshBarTime>=5000){
			AccountManager.refreshNotifiBarService();
			lastRefreshBarTime = System.currentTimeMillis();
		}
	}

	private final Handler handler = new Handler();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Polls every 5000 ms, starting 10000 ms after creation. The runnable reposts itself
		// until onDestroy removes it.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				refreshWindowList(false);
				handler.postDelayed(this, 5000);
			}
		}, 10000);

	}
	@Override
	public void onDestroy() {
		// A null token removes every pending callback, including the self-reposting poller from
		// onCreate; without this it would keep running after the fragment is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 4 matches the FileBrowser launch in MoreMenuClickListener case 5.
		if(resultCode==Activity.RESULT_OK && requestCode==4){
			if(data!=null && data.getData()!=null){
				final String path = data.getData().getPath();
				 
				if(path!=null && path.length()!=0){
					// includeCurrent is true, so every window starts checked in the dialog.
					startChooseWindows(true, new MutiWindowSelectedListener(){
						@Override
						public void onSelected(final ArrayList<BrowserWindow> arrayList) {
							new AsyncTaskBase(getActivity()){
								@Override
								public Boolean doInBackground(Void... params) {
									
									for (BrowserWindow window : arrayList) {
										// Builds a separate ZDScriptManager from the path for each
										// window off the UI thread, then hands it to
										// onProgressUpdate, which runs on the UI thread.
										publishProgress(window,ZDScriptFactory.createZDScriptManager(path));
									}
									return true;
								}
								@Override
								public void onProgressUpdate(Object... progress) {
									// A failure for one window is printed, and the remaining
									// windows are still handled.
									try{
										((BrowserWindow)progress[0]).getScriptManager().setInUi((ZDScriptManager)progress[1],true);
									}catch(Exception e){
										e.printStackTrace();
									}
									
								}
							}.setProgressDialogDefault().setToast(false).execute();
								
								
							
						}});
				}
			}
		}
		
	}
	public static interface MutiWindowSelectedListener{
		public void onSelected(ArrayList<BrowserWindow> allWindows);
	}
	/**
	 * Takes a snapshot of the windows so dialog rows map to indexes. The positive button reads the
	 * same default_choose array that was passed to the dialog as the selection.
	 */
	public void startChooseWindows(boolean includeCurrent,final MutiWindowSelectedListener mutiWindowSelectedListener){
		final ArrayList<BrowserWindow> allWindows = MainActivity.getInstance().getAllWindows();
		final int size = allWindows.size();
		String[] showNames = new String[size];
		final boolean[] default_choose = new boolean[size];
		for (int i = 0; i < size; i++) {
			showNames[i] = allWindows.get(i).getIndexAndNameForShow(true);
			// When includeCurrent is false, only the window being shown starts unchecked. Example:
			// with 3 windows showing index 1, the array is [true, false, true].
			if(!includeCurrent && MainActivity.getInstance().getShowingWindowIndex()==i){
				default_choose[i] = false;
			}else
				default_choose[i] = true;
		}
		new BasicDialogBuilder(MainActivity.getInstance())
		.setTitle(R.string.WindowsList_SelectWindow)
		.setMultiChoiceItems(showNames, default_choose, null)
		.setNegativeButton(null)
		.setPositiveButton(new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<BrowserWindow> arrayList = new ArrayList<BrowserWindow>();
				// Fetches the live list again so that a window closed while the dialog was open is
				// left out of the result.
				ArrayList<BrowserWindow> alllivewindows = MainActivity.getInstance().getAllWindows();
				for (int i = 0; i < size; i++) {
					if(i<default_choose.length && default_choose[i]){
						BrowserWindow targetWindow = allWindows.get(i);
						if(alllivewindows.contains(targetWindow))
							arrayList.add(targetWindow);
					}
				}
				mutiWindowSelectedListener.onSelected(arrayList);
				// Forced after the listener has acted, so closed or changed windows show at once.
				refreshWindowList(true);
			}
		}).create().show();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){//显示 刷新
			// When the list is shown again, scrolls to the window being displayed.
			listview.setSelection(MainActivity.getInstance().getShowingWindowIndex());
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_windows_list, container,false);
		listview = (ListView) root.findViewById(R.id.windows_listview);
		windowsListAdapter = new WindowsListAdapter();
		listview.setAdapter(windowsListAdapter);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		
		root.findViewById(R.id.windows_list_addwindow_but).setOnClickListener(this);
		root.findViewById(R.id.windows_list_cancle).setOnClickListener(this);
		((MySpinnerImageButton)root.findViewById(R.id.windows_list_morebtn)).setItems(R.array.WindowsList_More,new MoreMenuClickListener());
		root.findViewById(R.id.fragment_dismiss_but).setOnClickListener(this);
		// A click on the root view falls to the end of onClick and dismisses the list.
		root.setOnClickListener(this);
		
		return root;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if(isHidden())
			return;
		MainActivity.getInstance().showWindow(position);
		MainActivity.getInstance().dismissWindowsList();
		
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		if(isHidden())
			return true;
		// Long-press opens settings for that window, passing its list position as "window_index".
		getActivity().startActivity(new Intent(getActivity(),SettingActivity.class).putExtra("window_index", position));
		return true;
	}
	@Override
	public void onClick(View v) {
		if(isHidden())
			return;
		int id = v.getId();
		// The close button's tag is the BrowserWindow that getView bound to that row. This branch
		// returns without dismissing the list.
		if(id == R.id.window_item_close_btn){
			Object tag = v.getTag();
			if(tag!=null && tag instanceof BrowserWindow){
				final BrowserWindow zdWindow = (BrowserWindow) tag;
				// If the window is running a script, a confirmation dialog is shown first;
				// otherwise it closes at once.
				if(zdWindow.isRunningScript())
					new BasicDialogBuilder(MainActivity.getInstance()).setTitle(R.string.Commons_Prompt).setMessage(R.string.WindowsList_RunningScript_SureToClose).setNegativeButton(null)
					.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.getInstance().closeWindow(zdWindow);
						}
					}).create().show();
				else{
					MainActivity.getInstance().closeWindow(zdWindow);
				}
			}
			return;
		}else if(id == R.id.windows_list_addwindow_but)
			MainActivity.getInstance().newWindow();
		MainActivity.getInstance().dismissWindowsList();
		
	}
	/**
	 * Keeps its own copy of the window list, so rows stay stable between refreshes even if
	 * MainActivity's list changes.
	 */
	public class WindowsListAdapter extends BaseAdapter{

		private ArrayList<BrowserWindow> allWindows;
		@Override
		public void notifyDataSetChanged(){
			// Copies the list before notifying, so the redraw sees the current windows.
			allWindows = new ArrayList<BrowserWindow>(MainActivity.getInstance().getAllWindows());
			super.notifyDataSetChanged();
		}
		private ArrayList<BrowserWindow> getAllwindows(){
			// Copied lazily on first use, since getCount can run before any notify.
			if(allWindows==null)
				allWindows = new ArrayList<BrowserWindow>(MainActivity.getInstance().getAllWindows());
			return allWindows;
		}
		@Override
		public int getCount() {
			return getAllwindows().size();
		}

		@Override
		public BrowserWindow getItem(int position) {
			return getAllwindows().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View contentView = convertView;
			// Reuses a recycled row when one is given; otherwise inflates a new one.
			if(contentView == null){
				contentView = View.inflate(getActivity(), R.layout.fragment_windows_list_item,null);
			}
			final BrowserWindow zdWindow = getItem(position);
			// A null entry gets an empty placeholder view instead of a filled row.
			if(zdWindow == null){
				return new View(getActivity());
			}
			ZDScriptManager zdScriptManager = zdWindow.getScriptManager();
			String windowName = zdWindow.getWindowName();
			TextView zdWindowName = (TextView) contentView.findViewById(R.id.window_item_name);
			zdWindowName.setText(windowName);
			TextView runninginfo = (TextView) contentView.findViewById(R.id.window_item_scriptrunninginfo);
			if(zdScriptManager.isRunningScript()){
				StringBuilder builder = new StringBuilder();       
				if(zdScriptManager.isPause()){
					builder.append("(").append(getString(R.string.Script_Pause)).append(")");
				}
				File file = zdScriptManager.getScriptFile();
				if(file!=null)
				{
					String fileName = file.getName();
					// Keeps only the last 10 characters. Example: "my_long_script.txt" (18 chars)
					// becomes "...script.txt".
					if(fileName.length()>10)
						fileName = "..."+fileName.substring(fileName.length()-10);
					builder.append(fileName).append(" ");
				}
				// Appends "label:current/total repeat count, label:1-based script index/script
				// count" after the optional pause marker and file name.
				builder.append(App.getContext().getString(R.string.Script_Base)).append(":").append(zdScriptManager.getBaseParam().getNowRepeatCount()).append("/")
				.append(zdScriptManager.getBaseParam().getRepeatCountState()).append(",")
				.append(App.getContext().getString(R.string.Commons_List)).append(":").append(zdScriptManager.getRunningScriptIndexBase1()).append("/")
				.append(zdScriptManager.size());
				runninginfo.setText(builder);
			}else 
				runninginfo.setText(null);
			// The name row is hidden only when the window has no name and no running script;
			// otherwise it is shown again, because recycled rows may have hidden it.
			if(windowName==null && !zdScriptManager.isRunningScript()){//都为空 那么隐藏
				View parentView = (View) zdWindowName.getParent();
				parentView.setVisibility(View.GONE);
			}else{
				View parentView = (View) zdWindowName.getParent();
				parentView.setVisibility(View.VISIBLE);
			}
			TextView title = (TextView) contentView.findViewById(R.id.window_item_tv);
			// Rows are numbered from 1, so position 0 shows as "1.title".
			title.setText((position+1)+"."+zdWindow.getTitle());
			String url = zdWindow.getUrl();
			// The URL line is shown only for a non-empty URL that is neither the home URL nor a
			// page bundled under android_asset.
			if(url!=null && url.length()>0 && !url.equals(BrowserWindow.getHomeUrl()) && !url.startsWith("file:///android_asset/")){
				contentView.findViewById(R.id.window_item_tv2).setVisibility(View.VISIBLE);
				TextView urltv = (TextView) contentView.findViewById(R.id.window_item_tv2);
				urltv.setText(url);
			}else{
				contentView.findViewById(R.id.window_item_tv2).setVisibility(View.GONE);
			}
			View  closebtn = contentView.findViewById(R.id.window_item_close_btn);
			closebtn.setTag(zdWindow);
			closebtn.setOnClickListener(WindowsListFragment.this);
			// Highlights the window being shown, with 2 dp padding converted to pixels. Example:
			// density 3.0 gives 6 px.
			if(MainActivity.getInstance().getShowingWindowIndex()==position){
				contentView.setBackgroundResource(R.drawable.windowlist_item_bg_current);
				final int padding = (int) (2f * parent.getContext().getResources().getDisplayMetrics().density);
				contentView.setPadding(padding, padding, padding, padding);
			}else{
				contentView.setBackgroundColor(Color.TRANSPARENT);
			}
			return contentView;
		}

	}
	/**
	 * Maps the index of the "more" menu item to a batch action. Any exception is printed so that
	 * the menu click does not crash.
	 */
	public class MoreMenuClickListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try{
				switch(which){
				case 0:
					startChooseWindows(true,new MutiWindowSelectedListener(){
						@Override
						public void onSelected(ArrayList<BrowserWindow> arrayList) {
							for (int i = 0; i < arrayList.size(); i++) {
								arrayList.get(i).getScriptManager().stopRunning();
							}
						}});
					break;
				case 1:
					startChooseWindows(true,new MutiWindowSelectedListener(){
						@Override
						public void onSelected(ArrayList<BrowserWindow> arrayList) {
							for (int i = 0; i < arrayList.size(); i++) {
								arrayList.get(i).getScriptManager().pause();
							}
						}});
					break;
				case 2:
					startChooseWindows(true,new MutiWindowSelectedListener(){
					@Override
					public void onSelected(ArrayList<BrowserWindow> arrayList) {
						for (int i = 0; i < arrayList.size(); i++) {
							
							arrayList.get(i).getScriptManager().startRunScript();
						}
					}});
					break;
				case 3:
					startChooseWindows(true,new MutiWindowSelectedListener(){

					@Override
					public void onSelected(ArrayList<BrowserWindow> allWindows) {
						for (int i = 0; i < allWindows.size(); i++) {
							allWindows.get(i).reload();
						}
					}});
					break;
				// Passes false so that the window being shown starts unchecked and is not closed
				// by default.
				case 4: //关闭页面
					startChooseWindows(false,new MutiWindowSelectedListener(){
						@Override
						public void onSelected(ArrayList<BrowserWindow> arrayList) {
							for (int i = 0; i < arrayList.size(); i++) {
								MainActivity.getInstance().closeWindow(arrayList.get(i));
							}
							MainActivity.getInstance().noticeWindowsCountChange();
						}
					});
					break;
				case 5:
				{
					// The result comes back through onActivityResult with request code 4.
					startActivityForResult(new Intent(getActivity(), FileBrowser.class),4);
					break;
				}
				case 6:
				{
					final ChooseBookmarkListView chooseBookmarkListView = new ChooseBookmarkListView(getActivity());
					new BasicDialogBuilder(getActivity()).setTitle(R.string.WindowsList_SelectBookmark).setView(chooseBookmarkListView).setNegativeButton(null)
					.setPositiveButton(new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							for(BookmarkAdapter.BookMark bookmark : chooseBookmarkListView.getChoose()){
								MainActivity.getInstance().newWindow(bookmark.url);
							}
							refreshWindowList(true);
							// The delayed refresh is not forced. At 2100 ms it falls just outside
							// the 2000 ms throttle set by the forced refresh above, so it still
							// runs and picks up the new windows once they have loaded.
							MainActivity.getInstance().getUiHandler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									refreshWindowList(false);
								}
							}, 2100);
						}
					}).show();
				}
				default:
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
}
