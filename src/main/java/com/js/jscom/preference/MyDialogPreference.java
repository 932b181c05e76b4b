/*
 * Shows a preference's dialog through BasicDialogBuilder instead of the platform builder.
 * showDialog sets the title, the icon, both buttons, and either a custom view or the message. It
 * gives subclasses one chance to adjust the builder in onPrepareDialogBuilder, then creates,
 * restores and shows the dialog with this preference as the button and dismiss listener.
 */
package com.js.jscom.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.js.jscom.utils.BasicDialogBuilder;

public class MyDialogPreference extends DialogPreference {
	
	public MyDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MyDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 

	 public  void showDialog( Bundle state)  {

		 Context context = getContext();

		 // Records the negative button as the last click before the dialog opens, so a dismissal
		 // with no positive click reaches onDialogClosed as false.
		 onClick(null, DialogInterface.BUTTON_NEGATIVE);

         mBuilder = new BasicDialogBuilder(context)
             .setTitle(getDialogTitle())
             .setIcon(getDialogIcon())
             .setPositiveButton(getPositiveButtonText(),  this)
             .setNegativeButton(getNegativeButtonText(), this);

         View contentView = onCreateDialogView();
         if (contentView != null) {
             mBuilder.setView(contentView);
         } else {
             mBuilder.setMessage(getDialogMessage());
         }

         // Runs after the default content is set, so settings made here replace it.
         onPrepareDialogBuilder(mBuilder);
 

         final Dialog dialog =mBuilder.create();
 
         if (state != null) {
             dialog.onRestoreInstanceState(state);
         }
         dialog.setOnDismissListener(this);
         dialog.show();
     }
	 
	 private BasicDialogBuilder mBuilder;
	 

	    /**
	     * Prepares the dialog builder to be shown when the preference is clicked.
	     * Use this to set custom properties on the dialog.
	     */
	    public void onPrepareDialogBuilder(BasicDialogBuilder builder) { }
}
