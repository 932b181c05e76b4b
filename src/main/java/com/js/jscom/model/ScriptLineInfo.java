/*
 * Describes one labelled line of script information and turns it into views, recursing for nested
 * lines and sub-scripts. A plain value becomes one row with an optional name and left drawables;
 * an array of lines or an expanded sub-script becomes a vertical layout with a name header above
 * an indented, bordered block. Layout params and drawables are static and shared by every
 * instance.
 */
package com.js.jscom.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.js.jscom.App;
import com.js.jscom.R;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.script.RunnableScript;
import com.js.jscom.script.ZDScript;
import com.js.jscom.script.ZDScriptManager;

import java.util.HashMap;
import java.util.List;

public class ScriptLineInfo {
	/**
	 * Keyed by resource id and filled from whichever context first asks, so one drawable object is
	 * reused for every row that names that id.
	 */
	private static HashMap<Integer, Drawable> cachedDrawable;
	private static LinearLayout.LayoutParams param;
	private static LinearLayout.LayoutParams subscriptparam;
	static {
		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		subscriptparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Children of a nested block are indented 10 dp and spaced 2 dp below.
		subscriptparam.leftMargin = (int) App.convertDpi(10);
		subscriptparam.bottomMargin = (int) App.convertDpi(2);
		cachedDrawable = new HashMap<Integer, Drawable>();
	}
	String name;
	// value's type can be a Number, a CharSequence, a RunnableScript, a ScriptLineInfo[] or null.
	Object value;
	Object tag;
	Integer valueDrawableLeftResId;
	Integer nameDrawableLeftResId;

	public ScriptLineInfo(String name, Number value) {
		super();
		this.name = name;
		this.value = value;

	}

	public ScriptLineInfo(String name, CharSequence value) {
		super();
		this.name = name;
		this.value = value;

	}

	public ScriptLineInfo(String name, RunnableScript value) {
		super();
		this.name = name;
		this.value = value;

	}
	
	public ScriptLineInfo(String name, ScriptLineInfo ...value) {
		super();
		this.name = name;
		this.value = value;

	}
	
	public ScriptLineInfo(String name,List<ScriptLineInfo> value) {
		super();
		this.name = name;
		// The list is copied into an array, so later changes to the list do not show in the view.
		this.value = value.toArray(new ScriptLineInfo[value.size()]);
	}
	
	public View createView(Context context,ZDScriptManager manage) {
		if (value instanceof RunnableScript) {
			if (SettingActivity.isShowSubScriptTotal()) {
				// 子脚本显示层级时，展开显示子脚本的完整信息

				LinearLayout  layout = ZDScript
				.getVerticalLinear(context);
				if (name != null) {
					// The header is itself a line with no name, so the name text lands in the
					// value column.
					layout.addView(new ScriptLineInfo(null, name).createView(context, manage));
				}
				View v = ((RunnableScript) value)
				.creatInfoView(context, manage);
				v.setBackgroundResource(R.drawable.common_layout_border);
				layout.addView(v,
						subscriptparam);
				return layout;
			} else {
				// 否则显示简单信息即可
				value = ((RunnableScript) value).getType();
			}
		}else if ( value instanceof ScriptLineInfo[]) {
			LinearLayout  layout = ZDScript
			.getVerticalLinear(context);
			if (name != null) {
				layout.addView(new ScriptLineInfo(null, name).createView(context, manage));
			}
			VerticalLayout  subLay = ZDScript
			.getVerticalLinear(context);
			for ( ScriptLineInfo line : 	(ScriptLineInfo[])value) {
				subLay.addView(line.createView(context, manage),param);
			}
			subLay.setBackgroundResource(R.drawable.common_layout_border);
			layout.addView(subLay,
					subscriptparam);
			return layout;
		}
		View view = ZDScript.getLineInfo(context);
		// The tag is only attached in this plain-row path; nested layouts never carry it.
		view.setTag(tag);
		// An empty name hides the name column just like null.
		if (name != null && name.length() != 0) {
			TextView tv = (TextView) view
					.findViewById(R.id.Script_InfoLine_Name);
			tv.setVisibility(View.VISIBLE);
			if (!name.equals(tv.getText())) {
				tv.setText(name);
			}
			if (nameDrawableLeftResId!=null) {
				tv.setCompoundDrawablesWithIntrinsicBounds(getDrawable(context, nameDrawableLeftResId), null, null, null);
			}else {
				tv.setCompoundDrawables(null, null, null, null);
			}
		} else {
			view.findViewById(R.id.Script_InfoLine_Name).setVisibility(
					View.GONE);
		}
		TextView texts = (TextView) view
				.findViewById(R.id.Script_InfoLine_Value);
		if (value != null) {
			// Only calls setText when the shown text differs; a null value clears it.
			if (!value.toString().equals(texts.getText())) {
				texts.setText(value.toString());
			}
		} else {
			texts.setText(null);
		}
		// Without a resource id any compound drawable is removed from the value text.
		if (valueDrawableLeftResId!=null) {
			texts.setCompoundDrawablesWithIntrinsicBounds(getDrawable(context,valueDrawableLeftResId), null, null, null);
		}else {
			texts.setCompoundDrawables(null, null, null, null);
		}
		return view;
	}
	private static Drawable getDrawable(Context c, int res) {
		// Zero or negative ids give no drawable and are not cached.
		if (res <= 0) {
			return null;
		}
		Drawable drawable = cachedDrawable.get(res);
		if (drawable == null) {
			drawable = c.getResources().getDrawable(res);
			cachedDrawable.put(res, drawable);
		}
		return drawable;
	}

	/**
	 * The setters return this so they can be chained after a constructor.
	 */
	public ScriptLineInfo setNameDrawablLeftResId(Integer nameDrawablLeftResId) {
		this.nameDrawableLeftResId = nameDrawablLeftResId;
		return this;
	}

	public ScriptLineInfo setTag(Object tag) {
		this.tag = tag;
		return this;
	}

	public ScriptLineInfo setValueDrawablLeftResId(Integer valueDrawablLeftResId) {
		this.valueDrawableLeftResId = valueDrawablLeftResId;
		return this;
	}

}
