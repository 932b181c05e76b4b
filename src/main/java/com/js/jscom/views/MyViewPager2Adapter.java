/*
 * RecyclerView adapter for ViewPager2 that shows a fixed list of ready-made views, one per page.
 * Each position reports its own view type, so onCreateViewHolder receives the position and wraps
 * that exact view.
 */
package com.js.jscom.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MyViewPager2Adapter extends RecyclerView.Adapter<MyViewPager2Adapter.ViewHolder> {
    private ArrayList<View> mListViews;

    public MyViewPager2Adapter(ArrayList<View> mListViews) {
        this.mListViews = mListViews;
    }


    @Override

    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType equals the position, so page 3 gets mListViews.get(3).
        View view = mListViews.get(viewType);
        // A view still attached to an earlier parent is detached first, because a view can have
        // only one parent.
        if (view.getParent() != null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ViewHolder(view);
    }

    /**
     * There is nothing to bind, because each holder already wraps the view for its position.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return mListViews.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
