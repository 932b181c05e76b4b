/*
 * Shows the browser's main menu as a grid of labels from a string array, each with a matching
 * icon. Taps are dispatched by comparing the tapped label with string resources. Most actions hand
 * off to MainActivity or start another activity. The auto-reload item collects time, delay and
 * unit in a dialog, saves them to default shared preferences and installs a ReloadScript on the
 * showing window's script manager. The record item at position 5 changes its label and icon with
 * the window's recording state, so refreshItems and the record branch call fixItem to keep the
 * grid in step.
 */
package com.js.jscom.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.js.jscom.App;
import com.js.jscom.BackupActivity;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.bookmarkhistory.BookmarkHistoryActivity;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.script.BaseParam;
import com.js.jscom.script.ReloadScript;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.views.MySpinnerButton;

public class MenuFragment  extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	
	/**
	 * Created in onCreateView; refreshItems does nothing before that.
	 */
	MenuAdapter menuAdapter;
	
	
	/**
	 * Re-reads the recording state so the record item shows the current label and icon.
	 */
	public void refreshItems(){
		if(menuAdapter!=null){
			menuAdapter.notifyDataSetChanged();
			menuAdapter.fixItem();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_menu, container,false);
		
		View dismissBut = v.findViewById(R.id.fragment_dismiss_but);
		dismissBut.setOnClickListener(this);
		
		GridView gridView = (GridView) v.findViewById(R.id.fragment_menu_gridview);
		menuAdapter = new MenuAdapter(inflater.getContext());
		gridView.setAdapter(menuAdapter);
		gridView.setOnItemClickListener(this);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		// Clicks reaching a hidden menu are ignored.
		if(isHidden()) return;
		
		getMyActivity().dismissMenu();
		
		v.getId();
	}
	
	private MainActivity getMyActivity(){
		return (MainActivity)getActivity();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps on a hidden menu are ignored; otherwise every branch falls through to dismissMenu
		// at the end.
		if(isHidden()) return;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Because dispatch matches labels, each entry in the string array must equal the resource
		// string it is compared with.
		String text = ((MenuAdapter)parent.getAdapter()).getItem(position);
		
		if(text.equals(getActivity().getString(R.string.Menu_AddBookmark))){
			
			getMyActivity().showAddBookmarkDialog();
			
		}else if(text.equals(getActivity().getString(R.string.Menu_BookmarkHistory))){
			Intent bookmarkhistoryIntent = new Intent(getActivity(), BookmarkHistoryActivity.class);
			// The result comes back to MainActivity under the Requst_LoadBookmarkHistory request
			// code.
			getActivity().startActivityForResult(bookmarkhistoryIntent, MainActivity.Requst_LoadBookmarkHistory);
			
		}else if(text.equals(getActivity().getString(R.string.Menu_Reload))){
			getMyActivity().getShowingWindow().clickReload();
		
		} else if(text.equals(getActivity().getString(R.string.Menu_AutoReload))){
			
			final View reloadView = View.inflate(getActivity(), R.layout.script_autorefresh, null);
			// Fields are found by tag, where the tag is the text of the named string resource.
			// Saved values prefill them, with defaults of time 0, delay 1 and unit 1.
			final EditText et = (EditText) reloadView.findViewWithTag(App.getContext().getString(R.string.Script_ReloadTime));
			et.setText(""+sp.getInt("autoreload_time", 0));
			final EditText delay = (EditText) reloadView.findViewWithTag(App.getContext().getString(R.string.time_delay));
			delay.setText(""+sp.getInt("autoreload_delay", 1));
			final MySpinnerButton unit = (MySpinnerButton) reloadView.findViewWithTag(App.getContext().getString(R.string.time_unit));
			unit.setSelection(sp.getInt("autoreload_unit", 1));
			
			BasicDialogBuilder adb = new BasicDialogBuilder(getActivity());
			adb.setTitle(R.string.Menu_AutoReload).setView(reloadView);
			adb.setNegativeButton(R.string.Commons_Cancel, null);
			adb.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Defaults apply when parsing fails. An unreadable time gives 0. An unreadable
					// delay gives 1 and also leaves unit at 1, because the spinner is read after
					// the delay parse inside the same try. For example, time "abc" with delay "5"
					// gives 0, 5 and the chosen unit.
					int valet = 0;
					int valedelay = 1;
					int valeunit = 1;
					try {
						valet = Integer.valueOf(et.getText().toString());
					} catch (Exception e) {
					}
					try {
						valedelay = Integer.valueOf(delay.getText().toString());
						valeunit = unit.getSelectedItemPosition();
					} catch (Exception e) {
						valedelay = 1;
					}
					
					try{
						sp.edit()
						.putInt("autoreload_time",valet)
						.putInt("autoreload_delay",valedelay)
						.putInt("autoreload_unit",valeunit)
						.commit();
						// BaseParam takes delay, unit and time in that order, unlike the order of
						// the preference keys.
						final BaseParam baseParam = new BaseParam(valedelay,valeunit,valet);
						// Shared by both paths below, so the script is added the same way whether
						// or not old scripts were cleared first.
						final Runnable addScriptRunnable = new Runnable(){
							@Override
							public void run() {
								ZDScriptManager scriptManager = MainActivity.getInstance().getShowingWindow().getScriptManager();
								scriptManager.setBaseParam(baseParam);
								scriptManager.add(new ReloadScript());
								
								MainActivity.getInstance().showScriptListFragment();
								
								BasicDialogBuilder alertDialog = new BasicDialogBuilder(MainActivity.getInstance());
								alertDialog.setTitle(R.string.Commons_Prompt).setMessage(MainActivity.getInstance().getString(R.string.run_now)+"?");
								alertDialog.setNegativeButton(null);
								// The script starts running only if the user confirms here.
								alertDialog.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										MainActivity.getInstance().getShowingWindow().getScriptManager().startRunScript();
									}
								});
								alertDialog.create().show();
							}
						};
						
						// When scripts already exist, the reload script is added only after the
						// user agrees to clear them; cancel adds nothing.
						if(MainActivity.getInstance().getShowingWindow().getScriptManager().size()>0){
							BasicDialogBuilder alertDialog = new BasicDialogBuilder(MainActivity.getInstance());
							alertDialog.setTitle(R.string.Commons_Prompt).setMessage(R.string.Script_ReloadSetAlert);
							alertDialog.setNegativeButton(R.string.Commons_Cancel, null);
							alertDialog.setPositiveButton(R.string.Commons_Clear, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MainActivity.getInstance().getShowingWindow().getScriptManager().clearInUi();
									addScriptRunnable.run();
								}
							});
							alertDialog.create().show();
						}else{
							addScriptRunnable.run();
						}
					}catch(Exception e){
						e.printStackTrace();
						Toast.makeText(MainActivity.getInstance(), R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			adb.create().show();
			
		}else if(text.equals(getActivity().getString(R.string.Menu_Backup))){
			getActivity().startActivity(new Intent(getActivity(),BackupActivity.class));
			
		}else if(text.equals(getActivity().getString(R.string.Menu_Setting))){
			getActivity().startActivity(new Intent(getActivity(),SettingActivity.class));
			
		}else if(text.equals(getActivity().getString(R.string.Menu_RecordScript))||text.equals(getActivity().getString(R.string.Script_Recording))){
			// Both labels match here because fixItem swaps between them; the tap toggles recording
			// and then redraws the item.
			MainActivity.getInstance().getShowingWindow().setRecording(!MainActivity.getInstance().getShowingWindow().isRecording());
			menuAdapter.fixItem();
			menuAdapter.notifyDataSetChanged();
			
		}else if(text.equals(getActivity().getString(R.string.Menu_Exit))){
			getMyActivity().askExitApp();
		}
		
		getMyActivity().dismissMenu();
	}
	
	
	/**
	 * Adapter over the menu string array. menus_imgsRes supplies the icon for each position, so
	 * every label position needs an icon entry, and eight are listed.
	 */
	public class MenuAdapter extends BaseAdapter{

		String[] menus;
		Context context;
		
		/**
		 * Position 5 must be the record entry, because its label and icon are overwritten
		 * according to the recording state.
		 */
		public void fixItem(){
			if(MainActivity.getInstance().getShowingWindow().isRecording()){
				menus[5] = MainActivity.getInstance().getString(R.string.Script_Recording);
				menus_imgsRes[5] = R.drawable.menu_recording;
			}else{
				menus[5] = MainActivity.getInstance().getString(R.string.Menu_RecordScript);
				menus_imgsRes[5] = R.drawable.menu_record;
			}
		}
		
		public MenuAdapter(Context context){
			this.context = context;
			menus = context.getResources().getStringArray(R.array.Menu_Page1);
			// menus_imgsRes is already set at this point because field initializers run before the
			// constructor body.
			fixItem();
		}
		
		
		@Override
		public int getCount() {
			
			return menus.length;
		}

		@Override
		public String getItem(int position) {
			
			return menus[position];
		}

		@Override
		public long getItemId(int arg0) {
			
			// Every item reports id 0; onItemClick relies on the label, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows are reused, and both text and icon are set each time so no stale
			// content remains.
			if(convertView==null){
				convertView = View.inflate(context, R.layout.fragment_menu_item, null);
			}
			TextView nameView = (TextView) convertView.findViewById(R.id.menu_item_text);
			nameView.setText(menus[position]);
			
			ImageView imageView = (ImageView) convertView.findViewById(R.id.menu_item_img);
			imageView.setImageResource(menus_imgsRes[position]);

			return convertView;
		}
		int[] menus_imgsRes = {R.drawable.menu_addbookmark,R.drawable.menu_bookmarkhistory,R.drawable.menu_reload,R.drawable.menu_autoreload,R.drawable.menu_account,R.drawable.menu_record,R.drawable.menu_setting,R.drawable.menu_exit};

	}

}
