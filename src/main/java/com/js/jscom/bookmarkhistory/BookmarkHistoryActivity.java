/*
 * Shows bookmarks and history as two swipeable pages in a ViewPager, and keeps the tab radio
 * buttons and the "more" spinner button in step with the page on screen. The spinner offers the
 * bookmark actions (clear, backup, restore, add, sort) on page 0 and a single Clear action on page
 * 1. Backup reads every bookmark row through DbAdapter into a JSON array and writes it either to a
 * chosen .bak file or to a temp file that is uploaded under the current account's id. Restore
 * parses the same JSON from a picked file or a cloud download, adds each entry, then refreshes the
 * bookmark list on the UI thread.
 */
package com.js.jscom.bookmarkhistory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.js.jscom.App;
import com.js.jscom.DbAdapter;
import com.js.jscom.FileBrowser;
import com.js.jscom.ParentActivity;
import com.js.jscom.R;
import com.js.jscom.account.AccountManager;
import com.js.jscom.frontia.Frontia;
import com.js.jscom.frontia.FrontiaFile;
import com.js.jscom.frontia.FrontiaStorageHelper;
import com.js.jscom.frontia.FrontiaStorageListener;
import com.js.jscom.utils.AsyncTaskBase;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.utils.BookmarkDialogBuilder;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.views.AbsoluteFileContainView;
import com.js.jscom.views.MySpinnerImageButton;
import com.js.jscom.views.MyViewPagerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class BookmarkHistoryActivity extends ParentActivity {
	/**
	 * Page index 0 is bookmarks and 1 is history; onclick, initSpinnerBtn and onPageSelected all
	 * rely on this order.
	 */
	ViewPager viewPager;
	MySpinnerImageButton mySpinnerImageButton;
	/**
	 * Inflated once in initViews; every listener looks up its list view inside these, so they must
	 * exist before any spinner item is clicked.
	 */
	View bookmarkpage, historypage;
	/**
	 * Request code that onActivityResult matches to restore bookmarks from a file chosen in
	 * FileBrowser.
	 */
	private static final int Request_RestoreFromSdcard = 1;
	/**
	 * `which` indexes R.array.Bookmark_ExtraBtn, so the case order in BookmarkPageClickListener
	 * must match that array's order.
	 */
	private DialogInterface.OnClickListener bookmarkpageListener = new BookmarkPageClickListener();;

	/**
	 * initSpinnerBtn(1) passes a one-element array, so index 0 (Clear) is the only value this
	 * listener receives.
	 */
	private DialogInterface.OnClickListener historypageListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int which) {
			switch (which) {
			case 0:// Clear.
				// An empty history shows a toast instead of asking for confirmation.
				if (((HistoryListView) historypage.findViewById(R.id.bookmarkhistory_history_listview)).getCount() == 0) {
					Toast.makeText(BookmarkHistoryActivity.this, R.string.Commons_EmptyList, Toast.LENGTH_SHORT).show();
					return;
				}
				new BasicDialogBuilder(BookmarkHistoryActivity.this).setTitle(R.string.Commons_Prompt).setMessage(R.string.EditBookmarkActivity_ClearSure)
						.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								((HistoryListView) historypage.findViewById(R.id.bookmarkhistory_history_listview)).clearData();
							}
						}).setNegativeButton(R.string.Commons_Cancel, null).create().show();
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarkhistory_layout);
		// Any failure while building the pages closes the activity rather than leaving a
		// half-built screen.
		try {
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Only a successful result carrying a Uri triggers a restore; the Uri's path is opened as a
	 * local file.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Request_RestoreFromSdcard:
				if (data != null) {
					if (data.getData() != null) {
						final String path = data.getData().getPath();
						// Restore runs off the UI thread; an exception yields null instead of true
						// or false.
						new AsyncTaskBase(this) {
							@Override
							public Boolean doInBackground(Void... params) {
								try {
									return restoreBookmarks(new FileInputStream(path));
								} catch (Exception e) {
									e.printStackTrace();
									return null;
								}
							}
						}.setProgressDialogDefault().execute();
					}
				}
				break;
			}
		}
	}

	/**
	 * Builds the two pages, wires page changes to the radio buttons and spinner, and loads the
	 * bookmark items up front so the button works before any page change.
	 */
	private void initViews() {
		mySpinnerImageButton = (MySpinnerImageButton) findViewById(R.id.more_btn);

		ArrayList<View> pageList = new ArrayList<View>();
		bookmarkpage = View.inflate(this, R.layout.bookmarkhistory_bookmark_page, null);// 书签
		historypage = View.inflate(this, R.layout.bookmarkhistory_history_page, null);// 历史
		// Insertion order fixes the page positions: bookmarks at 0, history at 1.
		pageList.add(bookmarkpage);
		pageList.add(historypage);
		MyViewPagerAdapter pagerAdapter = new MyViewPagerAdapter(pageList);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == 0) {
					((RadioButton) findViewById(R.id.bookmarkhistory_bookmark_but)).setChecked(true);

					initSpinnerBtn(0);
				} else if (position == 1) {
					((RadioButton) findViewById(R.id.bookmarkhistory_history_but)).setChecked(true);

					initSpinnerBtn(1);
					// firstSelected belongs to this one listener, so history loads its first batch
					// only the first time its page is selected; the history data is not loaded
					// until the user opens that page.
					if (firstSelected) {
						firstSelected = false;
						((HistoryListView) historypage.findViewById(R.id.bookmarkhistory_history_listview)).startLoadMoreOnce();
					}
				}
			}

			boolean firstSelected = true;

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Default page 0, bookmarks.
		initSpinnerBtn(0);

	}

	/**
	 * Any position other than 0 or 1 leaves the spinner items unchanged.
	 */
	public void initSpinnerBtn(int position) {
		switch (position) {
		case 0:
			mySpinnerImageButton.setItems(R.array.Bookmark_ExtraBtn, bookmarkpageListener);
			break;
		case 1:
			mySpinnerImageButton.setItems(new String[] { getString(R.string.Commons_Clear) }, historypageListener);
			break;
		}
	}

	public void click_finish(View view) {
		finish();
	}

	/**
	 * Maps the two tab buttons to their pages; the page-change listener then updates the spinner.
	 */
	public void onclick(View view) {
		if (view.getId() == R.id.bookmarkhistory_bookmark_but) {
			viewPager.setCurrentItem(0, true);
		} else if (view.getId() == R.id.bookmarkhistory_history_but) {
			viewPager.setCurrentItem(1, true);
		}
	}

	/**
	 * Reads cursor columns 1 to 4 as title, url, date and group, so one row becomes
	 * {"title":…,"url":…,"date":…,"group":…} in the array. Returns false with nothing written when
	 * there are no bookmarks; otherwise the result is whatever MyUtils.writeOutputStream reports.
	 */
	public boolean backupBookmarks(OutputStream outputStream) throws Exception {
		DbAdapter dbAdapter = DbAdapter.getInstanse(this);
		dbAdapter.open();
		Cursor cursor = dbAdapter.fetchBookmarks();
		dbAdapter.close();
		JSONArray jsonArray = new JSONArray();
		while (cursor.moveToNext()) {
			JSONObjectFixed jsonObjectFixed = new JSONObjectFixed();
			jsonObjectFixed.put("title", cursor.getString(1));
			jsonObjectFixed.put("url", cursor.getString(2));
			jsonObjectFixed.put("date", cursor.getString(3));
			jsonObjectFixed.put("group", cursor.getString(4));
			jsonArray.put(jsonObjectFixed);
		}
		cursor.close();
		if (jsonArray.length() <= 0) {
			return false;
		}
		if (MyUtils.writeOutputStream(jsonArray.toString(), outputStream)) {
			return true;
		}
		return false;
	}

	/**
	 * Appends every object in the JSON array through addBookmark; elements that are not objects
	 * are skipped, and missing keys become empty strings through optString. Nothing here removes
	 * existing bookmarks or skips duplicates. A parse or insert failure is caught and returns
	 * false.
	 */
	public boolean restoreBookmarks(InputStream inputStream) throws Exception {
		DbAdapter dbAdapter = DbAdapter.getInstanse(this);
		dbAdapter.open();
		try {
			JSONArray jsonArray = new JSONArray(MyUtils.readInputStream(inputStream));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				if (jsonObject != null) {
					// addBookmark takes group before date, unlike the order of the JSON keys.
					dbAdapter.addBookmark(jsonObject.optString("title"), jsonObject.optString("url"), jsonObject.optString("group"), jsonObject.optString("date"));
				}
			}
			dbAdapter.close();
			// Update listview
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((BookmarkListView) bookmarkpage.findViewById(R.id.bookmarkhistory_bookmark_listview)).fillData();
				}
			});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Handles the bookmark page's spinner items: 0 clear, 1 backup, 2 restore, 3 add, 4 sort.
	 */
	public class BookmarkPageClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface arg0, int which) {
			switch (which) {
			case 0:// clear.
				if (((BookmarkListView) bookmarkpage.findViewById(R.id.bookmarkhistory_bookmark_listview)).getCount() == 0) {
					Toast.makeText(BookmarkHistoryActivity.this, R.string.Commons_EmptyList, Toast.LENGTH_SHORT).show();
					return;
				}
				new BasicDialogBuilder(BookmarkHistoryActivity.this).setTitle(R.string.Commons_Prompt).setMessage(R.string.EditBookmarkActivity_ClearSure)
						.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// A database failure is only logged; the list is refreshed either
								// way.
								DbAdapter dbAdapter = null;
								try {
									dbAdapter = DbAdapter.getInstanse(BookmarkHistoryActivity.this);
									dbAdapter.open();
									dbAdapter.clearBookmarks();
									dbAdapter.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
								((BookmarkListView) bookmarkpage.findViewById(R.id.bookmarkhistory_bookmark_listview)).fillData();
							}
						}).setNegativeButton(R.string.Commons_Cancel, null).create().show();
				break;

			// Backup refuses an empty list, then offers choice 0 to upload to the cloud and any
			// other choice to save to a local file.
			case 1:// backup.
				if (((BookmarkListView) bookmarkpage.findViewById(R.id.bookmarkhistory_bookmark_listview)).getCount() == 0) {
					Toast.makeText(BookmarkHistoryActivity.this, R.string.Commons_EmptyList, Toast.LENGTH_SHORT).show();
					return;
				}
				new BasicDialogBuilder(BookmarkHistoryActivity.this).setItems(R.array.Bookmark_ExtraBtn_Save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Upload.
						case 0:
							// Check logined or not.
							if (AccountManager.checkLogin(BookmarkHistoryActivity.this)) {
								// A dedicated dialog is used so it stays open through the
								// asynchronous upload; setDismissPd(false) keeps the task from
								// closing it, and the upload listeners or the fail runnable
								// dismiss it.
								final ProgressDialog progressDialog = new ProgressDialog(BookmarkHistoryActivity.this);
								progressDialog.setMessage(getString(R.string.Commons_PleaseWait));
								// Backup bookmarks.
								new AsyncTaskBase(BookmarkHistoryActivity.this) {
									@Override
									public Boolean doInBackground(Void... params) {
										// To temp file.
										final File file = new File(App.getDataTempDir(), "bookmarks.bak");
										try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
											if (!backupBookmarks(fileOutputStream)) {
												// Returning null for an empty backup skips the
												// upload; the fail runnable closes the dialog and
												// shows the failure.
												return null;
											}
											FrontiaFile frontiaFile = new FrontiaFile();
											frontiaFile.setNativePath(file.getPath());
											// The remote path is keyed by the account id; restore
											// downloads from the same path.
											frontiaFile.setRemotePath("/bookmarks/" + Frontia.getCurrentAccount().getId());
											AccountManager.setPrivateRWACL(frontiaFile);

											// Upload temp file.
											FrontiaStorageHelper.uploadFile(frontiaFile, new FrontiaStorageListener.FileProgressListener() {

												@Override
												public void onProgress(String source, long bytes, long total) {
													progressDialog.setMessage(MyUtils.sizeToString(bytes) + "/" + MyUtils.sizeToString(total));
												}
											}, new FrontiaStorageListener.FileTransferListener() {

												@Override
												public void onSuccess(String source, String newMd5) {
													progressDialog.dismiss();
													file.delete();
													Toast.makeText(BookmarkHistoryActivity.this, getString(R.string.Commons_DoSuccess), Toast.LENGTH_SHORT).show();
												};

												public void onFailure(String source, int errorCode, String errorMessage) {
													progressDialog.dismiss();
													file.delete();
													Toast.makeText(BookmarkHistoryActivity.this, getString(R.string.Commons_DoFail) + ":" + errorMessage, Toast.LENGTH_SHORT).show();
												};
											});
											return true;
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Reached only after an exception, so the fail runnable
										// dismisses the dialog and shows the failure.
										return null;
									};
								}.setProgressDialog(progressDialog).setToast(false).setDismissPd(false).setOnFailRunnable(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
										Toast.makeText(BookmarkHistoryActivity.this, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
									}
								}).execute();
							}
							break;
						// Shows a save dialog preset to the app directory with the name
						// "bookmarks" and a ".bak" suffix label.
						default:// Save to sdcard
							// Show dialog.
							View view = View.inflate(BookmarkHistoryActivity.this, R.layout.dialog_save, null);
							AbsoluteFileContainView afc = ((AbsoluteFileContainView) view.findViewById(android.R.id.content));
							if (afc != null) {
								afc.setFile(App.getAppDir());
							}
							final TextView textView = ((TextView) view.findViewById(android.R.id.input));
							textView.setText("bookmarks");
							((TextView) view.findViewById(android.R.id.text2)).setText(".bak");
							new BasicDialogBuilder(BookmarkHistoryActivity.this).setTitle(R.string.Commons_Save).setView(view).setNegativeButton(R.string.Commons_Cancel, null)
									.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											String fileName = textView.getText().toString();
											// A blank or whitespace-only name is rejected before
											// any file is touched.
											if (fileName.trim().length() == 0) {
												Toast.makeText(BookmarkHistoryActivity.this, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
												return;
											}
											String filePath = ((AbsoluteFileContainView) view.findViewById(android.R.id.content)).getFileAbsolutePath() + File.separator + fileName;
											// Add extension to filename.
											if (!filePath.endsWith(".bak")) {
												filePath = filePath + ".bak";
											}
											final File file = new File(filePath);
											// Built before the existence check so that both the
											// overwrite path and the new-file path run the same
											// task.
											final AsyncTaskBase backupTask = new AsyncTaskBase(BookmarkHistoryActivity.this) {
												@Override
												public Boolean doInBackground(Void... params) {
													try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
														return backupBookmarks(fileOutputStream);
													} catch (Exception e) {
														e.printStackTrace();
													}
													return null;
												};
											}.setProgressDialogDefault();
											// An existing file is overwritten only after the user
											// confirms; cancelling leaves it untouched.
											if (file.exists()) {
												new BasicDialogBuilder(BookmarkHistoryActivity.this).setTitle(R.string.Commons_Prompt).setMessage(R.string.Commons_FileExist_AreYouSureToWrite)
														.setNegativeButton(null).setPositiveButton(new DialogInterface.OnClickListener() {

															@Override
															public void onClick(DialogInterface dialogInterface, int arg1) {
																backupTask.execute();
															}
														}).create().show();
											} else {
												backupTask.execute();
											}
										}
									}).create().show();
						}
					}
				}).setNegativeButton(null).create().show();
				break;
			// Choice 0 downloads the cloud backup; any other choice opens FileBrowser on the app
			// directory filtered to .bak files, and the result is handled in onActivityResult.
			case 2:// restore.
				new BasicDialogBuilder(BookmarkHistoryActivity.this).setItems(R.array.Bookmark_ExtraBtn_Load, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Download from cloud.
						case 0:
							if (AccountManager.checkLogin(BookmarkHistoryActivity.this)) {
								File file = new File(App.getDataTempDir(), "bookmarks.bak");
								// A stale temp file is deleted before the download writes a new
								// one.
								file.delete();
								FrontiaFile frontiaFile = new FrontiaFile();
								frontiaFile.setNativePath(file.getPath());
								frontiaFile.setRemotePath("/bookmarks/" + Frontia.getCurrentAccount().getId());
								final ProgressDialog progressDialog = new ProgressDialog(BookmarkHistoryActivity.this);
								progressDialog.setMessage(getString(R.string.Commons_PleaseWait));
								// Shown here because the download is asynchronous; the same dialog
								// is handed to the restore task once the download succeeds.
								progressDialog.show();
								// Download temp file.
								FrontiaStorageHelper.downloadFile(frontiaFile, new FrontiaStorageListener.FileProgressListener() {
									@Override
									public void onProgress(String source, long bytes, long total) {
										progressDialog.setMessage(MyUtils.sizeToString(bytes) + "/" + MyUtils.sizeToString(total));
									};
								}, new FrontiaStorageListener.FileTransferListener() {
									@Override
									public void onSuccess(String source, String targetPath) {
										// The listener's targetPath is opened, not the local file
										// built above.
										final File file = new File(targetPath);
										new AsyncTaskBase(BookmarkHistoryActivity.this) {
											@Override
											public Boolean doInBackground(Void... params) {
												try {
													return restoreBookmarks(new FileInputStream(file));
												} catch (Exception e) {
													e.printStackTrace();
												}
												return null;
											}
										}.setProgressDialog(progressDialog).execute();
									};

									@Override
									public void onFailure(String source, int errorCode, String errorMessage) {
										progressDialog.dismiss();
										Toast.makeText(BookmarkHistoryActivity.this, getString(R.string.Commons_DoFail) + ":" + errorMessage, Toast.LENGTH_SHORT).show();
									}
								});

							}
							break;
						default:
							startActivityForResult(
									new Intent(BookmarkHistoryActivity.this, FileBrowser.class).setData(Uri.fromFile(App.getAppDir())).putExtra("FilterNames", new String[] { ".bak" }),
									Request_RestoreFromSdcard);
							break;
						}
					}
				}).setNegativeButton(null).create().show();
				break;
			// Opens the bookmark editor with empty fields and refreshes the list when its button
			// is clicked.
			case 3:
				// Add blank bookmark.
				new BookmarkDialogBuilder(BookmarkHistoryActivity.this, -1, "", "", "").show(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Refresh bookmarks.
						((BookmarkListView) bookmarkpage.findViewById(R.id.bookmarkhistory_bookmark_listview)).fillData();
					}
				});
				break;

			case 4:
				// The checked item defaults to index 2 when no sort mode has been saved.
				new BasicDialogBuilder(BookmarkHistoryActivity.this).setSingleChoiceItems(R.array.Bookmark_ExtraBtn_Sort, PreferenceManager.getDefaultSharedPreferences(BookmarkHistoryActivity.this).getInt(Key_BookMarkSortMode, 2), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// commit writes synchronously, so the stored mode is already saved when
						// fillData runs.
						PreferenceManager.getDefaultSharedPreferences(BookmarkHistoryActivity.this).edit().putInt(Key_BookMarkSortMode, which).commit();
						((BookmarkListView) bookmarkpage.findViewById(R.id.bookmarkhistory_bookmark_listview)).fillData();
					}
				}).setNegativeButton(null).show();
				break;
			}
		}
	}

	/**
	 * Preference key for the index chosen in R.array.Bookmark_ExtraBtn_Sort.
	 */
	public static final String Key_BookMarkSortMode = "BookMarkSortMode";

	/**
	 * Returns the URL as the result data, along with the title and new-window flag; if building
	 * the result throws, the error is logged and the activity stays open.
	 */
	public void finishAndReturnUrl(boolean newWindow, String url, String title) {
		try {
			Intent intent = new Intent();
			intent.setData(Uri.parse(url));
			intent.putExtra("title", title);
			intent.putExtra("isNewWindow", newWindow);
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
