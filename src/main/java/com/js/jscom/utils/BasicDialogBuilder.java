/*
 * Builds a custom-styled dialog in two phases. Chained setters store a title, an icon, an optional
 * extra title view, one content view and up to three button labels with their listeners.
 * createView() then inflates the dialog_basic layout, applies those values and hides every part
 * left unset. create() wraps that view in a Dialog, keeps it in the dialog field and attaches the
 * cancel and dismiss listeners, while show() does both steps at once. The builder handles all
 * three button clicks itself, forwarding each to its stored listener and then dismissing when
 * isDismissOnClick is set; list contents use DialogListView, whose item clicks do the same.
 */
package com.js.jscom.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.js.jscom.App;
import com.js.jscom.R;

public class BasicDialogBuilder implements View.OnClickListener {
	protected Context context;
	private Drawable icon;
	private CharSequence title;
	/**
	 * contextView holds the single content view. Every setMessage, setCheckBox, setEditText,
	 * set...Items and setView call replaces it, so only the last call reaches the dialog.
	 */
	private View contextView, titleMoreView;
	private CharSequence btnCancelStr;
	private OnClickListener negativeClickListener;
	private CharSequence btnMidStr;
	private OnClickListener neutralClickListener;
	private CharSequence btnOkStr;
	private OnClickListener positiveClickListener;
	/**
	 * Defaults to true. Both the button handler and DialogListView item clicks read it at click
	 * time, so setDismissOnClick takes effect even after create().
	 */
	private boolean isDismissOnClick = true;
	private OnCancelListener onCancelListener;
	private OnDismissListener onDismissListener;
	/**
	 * Set only by create(), so listeners receive null when only createView() has been used. Each
	 * create() replaces it with a new Dialog.
	 */
	protected Dialog dialog;

	public BasicDialogBuilder(Context context) {
		this.context = context;
	}

	public BasicDialogBuilder setTitle(int textId) {
		return setTitle(context.getString(textId));
	}

	public BasicDialogBuilder setIcon(int iconId) {
		return setIcon(context.getResources().getDrawable(iconId));
	}

	/**
	 * Bounds are set to the minimum size because createView hands the icon to
	 * setCompoundDrawables, which draws with the bounds already on the drawable. A null icon is
	 * ignored and any earlier icon is kept.
	 */
	public BasicDialogBuilder setIcon(Drawable icon) {
		if (icon != null) {
			int width = icon.getMinimumWidth();
			int height = icon.getMinimumHeight();
			icon.setBounds(0, 0, width, height);
			this.icon = icon;
		}
		return this;
	}

	public BasicDialogBuilder setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	public BasicDialogBuilder setTitleMore(View view) {
		this.titleMoreView = view;
		return this;
	}

	public BasicDialogBuilder setMessage(CharSequence message) {
		// The inflated view is a TextView, so createView adds it straight into the content area
		// without a ScrollView. The scrolling movement method lets long text scroll inside the
		// TextView instead.
		TextView tv = (TextView) View.inflate(context, R.layout.dialog_message_tv, null);
		tv.setText(message);
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		contextView = tv;
		return this;
	}

	public BasicDialogBuilder setMessage(int messageId) {
		return setMessage(context.getString(messageId));
	}

	public BasicDialogBuilder setCheckBox(CharSequence text) {
		// A CheckBox is a TextView subclass, so createView adds it without a ScrollView wrapper.
		// Read its state through isChecked() while this builder still holds it.
		CheckBox box = new CheckBox(context);
		box.setText(text);
		box.setTextSize(16);
		box.setTextColor(context.getResources().getColor(R.color.dialog_message_color));
		contextView = box;
		return this;
	}

	public BasicDialogBuilder setCheckBox(int textId) {
		return setCheckBox(context.getString(textId));
	}

	/**
	 * Acts only when the current content is a CheckBox, so call it after setCheckBox. Otherwise it
	 * does nothing, and isChecked() later returns false.
	 */
	public BasicDialogBuilder setChecked(boolean checked){
		if(this.contextView instanceof CheckBox)
			((CheckBox)this.contextView).setChecked(checked);
		return this;
	}
	
	public boolean isChecked(){
		if(this.contextView instanceof CheckBox){
			return ((CheckBox)this.contextView).isChecked();
		}else{
			return false;
		}
	}
	public BasicDialogBuilder setEditText(CharSequence text,CharSequence hint) {
		EditText et = new EditText(context);
		et.setText(text);
		et.setHint(hint);
		contextView = et;
		return this;
	}

	public BasicDialogBuilder setEditText(CharSequence text,CharSequence hint,int inputType) {
		EditText et = new EditText(context);
		et.setText(text);
		et.setInputType(inputType);
		et.setHint(hint);
		contextView = et;
		return this;
	}
	
	/**
	 * Returns the live text of the EditText installed by setEditText. Returns null when the
	 * content is any other view, including when a later setter replaced the EditText.
	 */
	public String getEditTextValue(){
		if(this.contextView instanceof EditText){
			return ((EditText)this.contextView).getText().toString();
		}else{
			return null;
		}
	}
	public BasicDialogBuilder setItems(int resId, OnClickListener listener) {
		return setItems(context.getResources().getStringArray(resId), listener);
	}

	public BasicDialogBuilder setItems(CharSequence[] items, OnClickListener listener) {
		// Item clicks pass the row position as the which argument and then dismiss the dialog (see
		// DialogListView).
		ListView listView = new DialogListView(context, listener);
		listView.setAdapter(new ArrayAdapter<CharSequence>(context, R.layout.dialog_basic_listitem, items));
		setView(listView);
		return this;
	}
	
	/**
	 * 单行显示省略列表项
	 */
	public BasicDialogBuilder setSingleLineItems(CharSequence[] items, OnClickListener listener) {
		ListView listView = new DialogListView(context, listener);
		// Forces each row to 14sp on a single line, cut with an ellipsis at the end instead of
		// wrapping.
		listView.setAdapter(new ArrayAdapter<CharSequence>(context, R.layout.dialog_basic_listitem, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setTextSize(14);
				textView.setSingleLine(true);
				textView.setEllipsize(TextUtils.TruncateAt.END);
				return view;
			}
		});
		setView(listView);
		return this;
	}

	public BasicDialogBuilder setSingleChoiceItems(int resId, int position, OnClickListener listener) {
		return setSingleChoiceItems(context.getResources().getStringArray(resId), position, listener);
	}

	public BasicDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
		ListView listView = new DialogListView(context, listener);
		// checkedItem is used only for highlighting: that row gets the primary color in bold and
		// every other row the normal message color. Nothing here changes checkedItem, so the
		// highlight stays on the initial row.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,R.layout.dialog_basic_listitem,items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				try {
					// Out-of-range positions and null items yield an empty placeholder View. Any
					// exception while binding does the same, so a bad row shows blank instead of
					// breaking the list.
					if (position >= getCount() || getItem(position) == null) { return new View(getContext()); }
					View view = super.getView(position, convertView, parent);
					TextView textView = (TextView) view.findViewById(android.R.id.text1);
					if(textView != null){
						if (checkedItem == position) {
							textView.setTextColor(ContextCompat.getColor(context,R.color.primary));
							textView.setTypeface(Typeface.DEFAULT_BOLD);
						} else {
							textView.setTextColor(context.getResources().getColor(R.color.dialog_message_color));
							textView.setTypeface(Typeface.DEFAULT);
						}
					}
					return view;
				} catch (Exception e) {
					return new View(getContext());
				}
			}
		};
		listView.setAdapter(adapter);
		setView(listView);
		return this;
	}

	public BasicDialogBuilder setMultiChoiceItems(int resId, final boolean isChecked[], final OnMultiChoiceClickListener onMultiChoiceClickListener) {
		return setMultiChoiceItems(context.getResources().getStringArray(resId), isChecked, onMultiChoiceClickListener);
	}

	public BasicDialogBuilder setMultiChoiceItems(CharSequence[] items, final boolean[] checkedItems,final OnMultiChoiceClickListener onMultiChoiceClickListener) {
		// This constructor installs no click handler, so rows lack the default dismiss behavior.
		// The item listener below handles clicks, and the dialog stays open while choices are
		// toggled.
		DialogListView listView = new DialogListView(this, context);
		listView.setAdapter(new ArrayAdapter<CharSequence>(context, R.layout.dialog_basic_list_multiitem, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
				// checkedItems is read and written in place, so it needs at least as many entries
				// as items, and the caller's array holds the final choices. Rows are reused, so
				// each bind reapplies the box state from the array.
				checkBox.setChecked(checkedItems[position]);
				return view;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
				// Toggles the clicked row's box, copies the new state into checkedItems, and then
				// reports it with the position.
				checkBox.setChecked(!checkBox.isChecked());
				checkedItems[position] = checkBox.isChecked();
				if(onMultiChoiceClickListener != null)
					onMultiChoiceClickListener.onClick(dialog,position,checkBox.isChecked());
			}
		});
		setView(listView);
		return this;
	}

	/**
	 * Accepts any view. createView adds list views, scroll views, text views (CheckBox and
	 * EditText included) and web views directly, and wraps everything else in a ScrollView.
	 */
	public BasicDialogBuilder setView(View contextView) {
		this.contextView = contextView;
		return this;
	}

	// ========== 按钮 =========
	public BasicDialogBuilder setPositiveButton(int textId, OnClickListener listener) {
		return setPositiveButton(context.getString(textId), listener);
	}

	public BasicDialogBuilder setPositiveButton(OnClickListener listener) {
		return setPositiveButton(context.getString(R.string.Commons_Ok), listener);
	}

	/**
	 * A non-null label alone makes the button visible. With a null listener, a click still
	 * dismisses the dialog when isDismissOnClick is set.
	 */
	public BasicDialogBuilder setPositiveButton(CharSequence text, OnClickListener listener) {
		this.btnOkStr = text;
		this.positiveClickListener = listener;
		return this;
	}

	public BasicDialogBuilder setNegativeButton(OnClickListener listener) {
		return setNegativeButton(context.getString(R.string.Commons_Cancel), listener);
	}
	
	/**
	 * true installs a Cancel button whose listener only dismisses. false clears the label, so
	 * createView hides the button.
	 */
	public BasicDialogBuilder setNegativeButton(boolean showCancelBtn) {
		if(showCancelBtn)
			return setNegativeButton(new OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
		else
			return setNegativeButton((CharSequence) null, null);
	}

	public BasicDialogBuilder setNegativeButton(int textId, OnClickListener listener) {
		return setNegativeButton(context.getString(textId), listener);
	}

	public BasicDialogBuilder setNegativeButton(CharSequence text, OnClickListener listener) {
		this.btnCancelStr = text;
		this.negativeClickListener = listener;
		return this;
	}

	public BasicDialogBuilder setNeutralButton(int textId, OnClickListener listener) {
		return setNeutralButton(context.getString(textId), listener);
	}

	public BasicDialogBuilder setNeutralButton(CharSequence text, OnClickListener listener) {
		this.btnMidStr = text;
		this.neutralClickListener = listener;
		return this;
	}

	public BasicDialogBuilder setOnCancelListener(OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
		return this;
	}

	public BasicDialogBuilder setOnDismissListener(OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
		return this;
	}

	/**
	 * 创建窗口的view
	 */
	public View createView() {
		View dialogView = View.inflate(context, R.layout.dialog_basic, null);

		// === 窗口标题 ===
		TextView title_tv = (TextView) dialogView.findViewById(R.id.Dialog_Title);
		// Without a title, the icon is not shown either and the divider under the title is hidden.
		// The icon padding is half the text size, e.g. 16 px for 32 px text.
		if (title != null && title.length() > 0) {
			if (icon != null) {
				title_tv.setCompoundDrawables(icon, null, null, null);
				title_tv.setCompoundDrawablePadding((int) title_tv.getTextSize() / 2);
			}
			title_tv.setText(title);
		} else {
			title_tv.setVisibility(View.GONE);
			dialogView.findViewById(R.id.Dialog_TitleContextDiv).setVisibility(View.GONE);
		}

		ViewGroup titleContain = (ViewGroup) dialogView.findViewById(R.id.Dialog_TitleMoreWidget);
		if (titleMoreView == null) {
			titleContain.removeAllViews();
			titleContain.setVisibility(View.GONE);
		} else {
			titleContain.setVisibility(View.VISIBLE);
			// A view kept from an earlier create() leaves that dialog's view before it is added here.
			if (titleMoreView.getParent() != null) ((ViewGroup) titleMoreView.getParent()).removeView(titleMoreView);
			titleContain.addView(titleMoreView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
		}

		// === 内容 ==
		if (contextView != null) {
			ViewGroup contentContainView = (ViewGroup) dialogView.findViewById(R.id.Dialog_ContextContain);
			// Detaching the view from any previous parent lets the same builder call create() more
			// than once; the view moves into the newest dialog.
			if (contextView.getParent() != null) ((ViewGroup) contextView.getParent()).removeView(contextView);

			// Content that is not a TextView gets a margin-free divider under the title, while
			// messages, check boxes and edit texts keep the layout's margins.
			if (!(contextView instanceof TextView))
				((LinearLayout.LayoutParams) dialogView.findViewById(R.id.Dialog_TitleContextDiv)
						.getLayoutParams()).setMargins(0, 0, 0, 0);

			// A list fills the width: its container margins are dropped, and the divider doubles
			// in height and takes the divider color. All other content gets a 10 dp margin on
			// every side.
			if (contextView instanceof ListView) { // 列表
				((LinearLayout.LayoutParams) contentContainView.getLayoutParams()).setMargins(0, 0, 0, 0);
				dialogView.findViewById(R.id.Dialog_TitleContextDiv).getLayoutParams().height *= 2;
				dialogView.findViewById(R.id.Dialog_TitleContextDiv).setBackgroundColor(ContextCompat.getColor(this.context,R.color.dialog_divider));
			} else {
				int left_right_margins = (int) App.convertDpi(10);
				((LinearLayout.LayoutParams) contentContainView.getLayoutParams()).setMargins(left_right_margins, left_right_margins, left_right_margins, left_right_margins);
			}

			// These types scroll on their own (a TextView through setMessage's movement method)
			// and fill the area directly. Anything else is wrapped in a ScrollView so tall content
			// can scroll.
			if (contextView instanceof AbsListView || contextView instanceof ScrollView || contextView instanceof TextView || contextView instanceof WebView) {
				contentContainView.addView(contextView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			} else {
				ScrollView scrollView = new ScrollView(context);
				scrollView.addView(contextView);
				contentContainView.addView(scrollView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			}
		}

		// === 按钮 ===
		Button btnCancel = (Button) dialogView.findViewById(R.id.Dialog_BtnCancel);
		// All three buttons route clicks to this builder's onClick, which tells them apart by view
		// id.
		btnCancel.setOnClickListener(this);
		// A null label hides its button. Dialog_BtnDiv is hidden when cancel is hidden or is the
		// only button, and Dialog_BtnDiv2 when either the middle or the OK button is hidden.
		// Example: with cancel and OK set and no middle label, cancel, Dialog_BtnDiv and OK stay
		// visible.
		if (btnCancelStr != null) {
			btnCancel.setText(btnCancelStr);
			if (btnOkStr == null && btnMidStr == null) {
				dialogView.findViewById(R.id.Dialog_BtnDiv).setVisibility(View.GONE);
			}
		} else {
			btnCancel.setVisibility(View.GONE);
			dialogView.findViewById(R.id.Dialog_BtnDiv).setVisibility(View.GONE);
		}

		Button btnMid = (Button) dialogView.findViewById(R.id.Dialog_BtnMid);
		btnMid.setOnClickListener(this);
		if (btnMidStr != null) {
			btnMid.setText(btnMidStr);
		} else {
			btnMid.setVisibility(View.GONE);
			dialogView.findViewById(R.id.Dialog_BtnDiv2).setVisibility(View.GONE);
		}

		Button btnOk = (Button) dialogView.findViewById(R.id.Dialog_BtnOk);
		btnOk.setOnClickListener(this);
		if (btnOkStr != null) {
			btnOk.setText(btnOkStr);
		} else {
			btnOk.setVisibility(View.GONE);
			dialogView.findViewById(R.id.Dialog_BtnDiv2).setVisibility(View.GONE);
		}

		// With no labels at all, the separator between the content and the buttons is hidden as
		// well.
		if (btnOkStr == null && btnMidStr == null && btnCancelStr == null)
			dialogView.findViewById(R.id.Dialog_ContextBtnDiv).setVisibility(View.GONE);

		return dialogView;
	}

	public Dialog create() {
		View dialogView = createView();
		// Each call builds a new Dialog and replaces the dialog field, so listeners always get the
		// latest dialog.
		dialog = new Dialog(context, R.style.DialogTheme);
		dialog.setContentView(dialogView);
		dialog.setOnCancelListener(onCancelListener);
		dialog.setOnDismissListener(onDismissListener);
		dialog.getWindow().setGravity(Gravity.CENTER);
		return dialog;
	}

	@Override
	public void onClick(View view) {
		// The stored listener runs first, and afterwards the dialog is dismissed whenever
		// isDismissOnClick is true, whatever the listener did. A missing listener still leads to
		// the dismiss.
		int id = view.getId();
		if (id == R.id.Dialog_BtnOk) {
			if (positiveClickListener != null)
				positiveClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		} else if (id == R.id.Dialog_BtnCancel) {
			if (negativeClickListener != null)
				negativeClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
		} else if (id == R.id.Dialog_BtnMid) {
			if (neutralClickListener != null)
				neutralClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
		}
		if (dialog != null && isDismissOnClick)
			dialog.dismiss();
	}

	public void show() {
		create().show();
	}

	/**
	 * A ListView styled for the dialog, with a transparent selector, a 1 px divider in the message
	 * color and a zero cache color hint. When a listener is given, an item click passes the dialog
	 * and the row position to it, then dismisses if isDismissOnClick.
	 */
	public class DialogListView extends ListView {
		/**
		 * Builds the styled list with no item click handler, for callers that install their own.
		 */
		public DialogListView(BasicDialogBuilder dialogBuilder, Context context) {
			this(context, null);
		}

		public DialogListView(Context context, final DialogInterface.OnClickListener onClickListener) {
			super(context);
			setSelector(android.R.color.transparent);
			setDivider(context.getResources().getDrawable(R.color.dialog_message_color));
			setDividerHeight(1);
			setCacheColorHint(0);
			if (onClickListener != null) {
				setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						onClickListener.onClick(dialog, position);
						if (isDismissOnClick)
							dialog.dismiss();
					}
				});
			}
		}
	}

	public Context getContext() { return context; }

	public View getContextView() { return contextView; }

	/**
	 * Applies to both button and list item clicks. With false the dialog stays open, so listeners
	 * must dismiss it themselves.
	 */
	public BasicDialogBuilder setDismissOnClick(boolean isDismissOnClick) {
		this.isDismissOnClick = isDismissOnClick;
		return this;
	}
}
