/*
 * Shows a bookmark editing form with title, URL and group fields inside the base dialog layout,
 * with group suggestions loaded from DbAdapter. The type argument selects the mode: TYPE_ADD gives
 * the add title and inserts, and any other value is the row id to update. Pressing OK validates
 * the fields, shows a progress dialog and starts the asynchronous database call. The callback
 * closes the database and posts back to the main looper to dismiss the progress dialog and call
 * the listener given to show(listener).
 */
package com.js.jscom.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.js.jscom.App;
import com.js.jscom.DbAdapter;
import com.js.jscom.R;

/**
 * 出现书签编辑窗口
 */
public class BookmarkDialogBuilder extends BasicDialogBuilder{
	private EditText mTitleEditText;
	private EditText mUrlEditText;
	private AutoCompleteTextView mGroupEditText;
	/**
	 * Passed as type to mean a new bookmark. Any other value is taken as the row id of the
	 * bookmark to update.
	 */
	public final static int TYPE_ADD = -1;
	/**
	 * Set by show(listener) and called after a save. It stays null if the base show() is used.
	 */
	private DialogInterface.OnClickListener addClickListener;
	
	public BookmarkDialogBuilder(FragmentActivity activity,int type,String title,String href,String group) {
		super(activity);
		View parentView = View.inflate(activity, R.layout.dialog_editbookmark, null);
		
		mTitleEditText = (EditText)parentView.findViewById(R.id.EditBookmarkActivity_TitleValue);
		mTitleEditText.setText(title);
		
		mUrlEditText = (EditText)parentView.findViewById(R.id.EditBookmarkActivity_UrlValue);
		mUrlEditText.setText(href);
		mGroupEditText = (AutoCompleteTextView)parentView.findViewById(R.id.EditBookmarkActivity_GroupValue);
		mGroupEditText.setText(group);
		// A failure while loading group suggestions is printed and ignored, leaving the group
		// field as a plain text box.
		try{
			initAutoComplete();
		}catch(Exception e){e.printStackTrace();}
		
		if(type == BookmarkDialogBuilder.TYPE_ADD){
			this.setTitle(activity.getResources().getString(R.string.EditBookmarkActivity_TitleAdd));
		}else{
			this.setTitle(activity.getResources().getString(R.string.EditBookmarkActivity_Title));
		}
		this.setIcon(R.drawable.icon_bookmark);
		this.setView(parentView);
		this.setNegativeButton(R.string.Commons_Cancel, null);
		// The same type value becomes the SaveClickListener row id, which decides between insert
		// and update.
		this.setPositiveButton(R.string.Commons_Ok, new SaveClickListener(type));
	}
	
    private void initAutoComplete() throws Exception {
    	DbAdapter dbAdapter = DbAdapter.getInstanse(this.getContext());
    	dbAdapter.open();
		String[] groupArray = dbAdapter.fetchBookmarkGroups();
		// Suggestions are attached only when at least one group exists.
		if(groupArray != null && groupArray.length > 0){
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, R.layout.bookmark_group_autocomplete_item, groupArray);
			this.mGroupEditText.setAdapter(adapter);
			this.mGroupEditText.setDropDownHeight((int)App.convertDpi(90));//设置弹出时高度
			// Showing the dropdown on focus offers the existing groups before anything is typed.
			this.mGroupEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){//文本框重新选择时仍然弹出提示
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					AutoCompleteTextView mAutoComplete = (AutoCompleteTextView)v;
					if(hasFocus){
						mAutoComplete.showDropDown();
					}
				}				
			});
		}
		dbAdapter.close();
	}
    
    /**
     * Stores the listener before create() so the save callback can reach it.
     */
    public void show(DialogInterface.OnClickListener addClickListener){
    	this.addClickListener = addClickListener;
    	this.create().show();
    }
      
	public class SaveClickListener implements DialogInterface.OnClickListener {
		final int rowId;
		
		public SaveClickListener(int rowId){
			this.rowId = rowId;
		}
		
		public void onClick(DialogInterface dialog, int which) {			
			String title = mTitleEditText.getText().toString();
			// Returning here only skips the save. The base button handler still dismisses the
			// dialog afterward, since isDismissOnClick stays true.
			if(title == null || title.length() == 0){
				Toast.makeText(BookmarkDialogBuilder.this.getContext(),
						BookmarkDialogBuilder.this.getContext().getString(R.string.Toast_EditBookmark_TitleError), Toast.LENGTH_SHORT).show();
				return ;
			}
			String url = mUrlEditText.getText().toString();
			if(url == null || url.length() == 0){
				Toast.makeText(BookmarkDialogBuilder.this.getContext(),
						BookmarkDialogBuilder.this.getContext().getString(R.string.Toast_EditBookmark_UrlError), Toast.LENGTH_SHORT).show();
				return ;
			}
			String group = mGroupEditText.getText().toString();
			
			try{
				// The progress dialog stays up until the database callback posts its dismissal.
				final ProgressDialog progressDialog = new ProgressDialog(getContext());
				progressDialog.show();

				final DbAdapter dbAdapter = DbAdapter.getInstanse(BookmarkDialogBuilder.this.getContext());
				dbAdapter.open();
				if(rowId == BookmarkDialogBuilder.TYPE_ADD){
					dbAdapter.postAddBookmark(title, url, group, new ValueCallback<Long>() {
						@Override
						public void onReceiveValue(Long createRowId) {
							// The database is closed inside the callback rather than right after
							// the post call, so it stays open while the save runs.
							dbAdapter.close();
							// Posting to the main looper puts the progress dismissal and the
							// listener call on the UI thread, whichever thread delivers the
							// callback.
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable(){
								public void run() {
									progressDialog.dismiss();
									if(addClickListener != null){//回调
										// For both add and update, the listener gets a null dialog
										// and TYPE_ADD as which; no row id is passed back.
										addClickListener.onClick(null, BookmarkDialogBuilder.TYPE_ADD);
									}
								}
							});
						}
					});
				}else{
					dbAdapter.postUpdateBookmark(rowId, title, url, group,new ValueCallback<Boolean>() {
						@Override
						public void onReceiveValue(Boolean state) {
							dbAdapter.close();
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable(){
								public void run() {
									progressDialog.dismiss();
									// An update notifies the listener only when the callback
									// reports true, but the progress dialog closes either way.
									if(addClickListener != null && state){//回调
										addClickListener.onClick(null, BookmarkDialogBuilder.TYPE_ADD);
									}
								}
							});
						}
					});
				}
			}catch(Exception e){ e.printStackTrace();}			
		}
	}
}
