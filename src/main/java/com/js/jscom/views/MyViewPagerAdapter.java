/*
 * PagerAdapter that shows a fixed list of ready-made views. It adds a page's view to the pager
 * when the pager asks for that page and removes it when the page is destroyed.
 */
package com.js.jscom.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class MyViewPagerAdapter extends PagerAdapter {
	private ArrayList<View> mListViews;
	public MyViewPagerAdapter(ArrayList<View> mListViews) {  
        this.mListViews = mListViews;  
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(mListViews.get(position));
    }



    /**
     * The view itself is returned as the page key, and isViewFromObject compares it by identity.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mListViews.get(position), 0);
		return mListViews.get(position);
    }

	
	@Override  
    public int getCount() {  
        return  mListViews.size();  
    }  

	@Override  
    public boolean isViewFromObject(View view, Object object) {
		return view==object;  
    }  
}
