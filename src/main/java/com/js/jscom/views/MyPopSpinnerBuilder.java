/*
 * Builds and shows a dropdown list popup of text items, either below an anchor view or at a fixed
 * point inside a parent view. Callers set the items, listener and placement options on the builder
 * first, because create() builds a popup whose constructor reads those fields at that moment.
 * show() on the returned popup uses the anchor when one was given, and otherwise the parent with
 * its coordinate. An item click closes the popup and reports the position to the listener, passing
 * the builder itself as the DialogInterface; its cancel and dismiss close the most recently
 * created popup.
 */
package com.js.jscom.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.js.jscom.R;
import com.js.jscom.utils.MyUtils;

public class MyPopSpinnerBuilder implements DialogInterface {
	private MySpinnerDropDownItems mySpinner;
	private Context context;
	private View anchor;
	private View parent;
	private CharSequence[] items;
	private OnClickListener listener;
	private boolean forceShowWithCoordinate;
	private Point coordinate;

	/**
	 * Anchor constructor: the popup drops below this view, and its height is capped by the space
	 * left under the anchor.
	 */
	public MyPopSpinnerBuilder(Context context, View anchar) {
		this.context = context;
		this.anchor = anchar;
	}
	/**
	 * Coordinate constructor: with no anchor, the popup is placed at this point in the parent's
	 * window and its height is not capped.
	 */
	public MyPopSpinnerBuilder(Context context, View parent,Point coordinate) {
		this.context = context;
		this.parent = parent;
		this.coordinate = coordinate;
	}
	public MyPopSpinnerBuilder(Context context, View parent,int x,int y) {
		this(context,parent,new Point(x,y));
	}
	
	public MyPopSpinnerBuilder setItems(int stringArrayRes, OnClickListener listener) {
		return setItems(context.getResources().getStringArray(stringArrayRes),listener);
	}
	
	/**
	 * Each call builds a new popup and replaces the one that dismiss() will close, so items must
	 * be set before this call.
	 */
	public MySpinnerDropDownItems create() {
		mySpinner = new MySpinnerDropDownItems(context);
		return mySpinner;
	}

	@Override
	public void cancel() {
		dismiss();
	}

	@Override
	public void dismiss() {
		if(mySpinner!=null) mySpinner.dismiss();
	}

	public MyPopSpinnerBuilder setForceShowWithCoordinate(boolean showWithCoordinate) {
		this.forceShowWithCoordinate = showWithCoordinate;
		return this;
	}

	public MyPopSpinnerBuilder setItems(CharSequence[] items, OnClickListener listener) {
		this.items = items;
		this.listener = listener;
		return this;
	}

	public  class MySpinnerDropDownItems extends PopupWindow {
		private ListView mListView;
		public MySpinnerDropDownItems(Context context) {
			super(context);
			setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popwindow_bg));
			mListView = new ListView(context);
			// 去除ListView的分割线
			mListView.setFooterDividersEnabled(false);
			mListView.setHeaderDividersEnabled(false);
			mListView.setCacheColorHint(0);

			// A null or empty item array is replaced by one placeholder row so the list and the
			// size measurement below always have at least one item.
			if (items == null || items.length == 0) {
				items = new String[]{"please Set Data"};
			}
			MyAdapter adapter = new MyAdapter();
			mListView.setAdapter(adapter);
			mListView.setDivider(context.getResources().getDrawable(R.color.common_graycolor_div));
			mListView.setDividerHeight(1);
			mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			mListView.setOnItemClickListener(new MyListViewOnItemClickedListener());

			// 使用TextPaint测量列表中最宽的一个item的宽度，然后对PopupWindow进行宽度修改
			Paint p = new TextPaint();
			// Finds the index of the widest label, measured with a default TextPaint rather than
			// the rows' own 16sp text; on a tie the first index is kept.
			float maxPaintWidth = 0;
			int maxLengthItemIndex = 0;
			for (int i = 0; i < items.length; i++) {
				String content = items[i].toString();
				float width = p.measureText(content);
				if (width > maxPaintWidth) {
					maxPaintWidth = width;
					maxLengthItemIndex = i;
				}
			}
			// 使用adapter的getView得到最长的一个item，然后测量它的宽度
			View maxLenItemView = adapter.getView(maxLengthItemIndex, null, mListView);
			// Only that one row is measured, with no size limits, and every row is taken to be as
			// tall as it.
			int widSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			maxLenItemView.measure(widSpec, widSpec);
			int realMaxItemHeight = maxLenItemView.getMeasuredHeight();
			int popWidth = maxLenItemView.getMeasuredWidth();
			// Example: 3 items with rows 48 px tall and a 1 px divider give (48 + 1) * 3 = 147 px
			// before padding.
			int popHeight = (realMaxItemHeight + mListView.getDividerHeight()) * items.length;
			// 这里获取到的是背景Padding
			Rect rect = new Rect();
			getBackground().getPadding(rect);
			// 加上 Padding
			popWidth = popWidth + rect.left + rect.right;
			popHeight = popHeight + rect.top + rect.bottom;
			 int reqH = popHeight;
			 // 有锚点时高度不超过锚点下方的可用高度
			 if(anchor!=null) reqH = Math.min(popHeight, getMaxAvailableHeight(anchor, -rect.top));
			// The width gets 20% on top of the widest row plus padding, so 200 px becomes 240 px.
			setWidth((int) (popWidth * 1.2f));
			setHeight(reqH);
			setContentView(mListView);
			mListView.setFocusable(true);
			mListView.setFocusableInTouchMode(true);
			// With a background drawable set, outside touches and focus let a tap outside or the
			// back key close the popup.
			setOutsideTouchable(true);
			setFocusable(true);
		}

		public void show(){
			// Calling show() on a popup that is already visible does nothing, and if neither an
			// anchor nor a parent with a coordinate was given, nothing is shown.
			if(isShowing()) return;
			if(anchor!=null){
				MyUtils.hideKeyBoard(context, anchor);
				// Normally the popup drops below the anchor; with forceShowWithCoordinate its
				// top-left corner goes to the anchor's position in the window, so it covers the
				// anchor.
				if(!forceShowWithCoordinate) showAsDropDown(anchor);
				else {
					int[] location = new int[2];
					anchor.getLocationInWindow(location);
					showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
				}
			}else if(parent!=null && coordinate!=null){
				MyUtils.hideKeyBoard(context, parent);
				showAtLocation(parent, Gravity.NO_GRAVITY, coordinate.x, coordinate.y);
			}
		}

		public class MyListViewOnItemClickedListener implements AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
				// The popup closes before the listener is told the clicked position.
				dismiss();
				if(listener!=null) listener.onClick(MyPopSpinnerBuilder.this,position);
			}
		} 
		
		public class MyAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				return items.length;
			}

			@Override
			public CharSequence getItem(int position) {
				return items[position];
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parentGroup) {
				// Styling is applied only to newly created rows; a recycled row keeps its style
				// and only gets new text.
				TextView item = (TextView) convertView;
				if (item == null) {
					item = new TextView(context);
					item.setBackgroundResource(R.drawable.btn_bg_blackbg);
					item.setTextColor(ContextCompat.getColor(context, R.color.text_white));
					item.setTextSize(16);
					item.setGravity(Gravity.CENTER);
					// This gives 8 dp of padding vertically and 16 dp horizontally, which at
					// density 2 is 16 px and 32 px.
					int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
					item.setPadding(padding * 2, padding, padding * 2, padding);
				}
				item.setText(getItem(position));
				return item;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

		}

	}

}
