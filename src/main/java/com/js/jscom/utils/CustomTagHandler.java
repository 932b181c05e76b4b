/*
 * Turns the text between an opening and a closing tag that match mTag (case ignored) into a
 * ClickableSpan, whose clicks go to the subclass's onClick(View).
 */
package com.js.jscom.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;

import org.xml.sax.XMLReader;

/**
 * 扩展标签tag 点击处理类
 */

public abstract class CustomTagHandler implements Html.TagHandler,View.OnClickListener{
	public CustomTagHandler(String tag) {
		mTag = tag;
	}
	String mTag;
	private int sIndex = 0;
	private int eIndex = 0;
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {
		if (mTag.equalsIgnoreCase(tag)) {
			// The start offset lives in a field, so a nested matching tag overwrites it. The span
			// covers the output from the last opening position to the closing one.
			if (opening) 
				sIndex = output.length();
			else {
				eIndex = output.length();
				output.setSpan(new ClickableSpan(){
					public void onClick(View widget) {
						CustomTagHandler.this.onClick(widget);
					}
				}, sIndex, eIndex,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
}
