/*
 * Drives the browser's bottom toolbar. Each button click is routed through onClick to the hosting
 * MainActivity and its showing window. The activity in turn calls the public show, dismiss and
 * enable methods to keep the buttons in step with page state. As a text-selection listener, the
 * fragment swaps the toolbar for a lazily built copy bar when a selection starts, toggles that
 * bar's goto button as the selection changes, and slides the bar away when the selection ends.
 * Stop and forward share one slot, and lastWindowCount remembers the previous window count so that
 * only growth triggers the badge animation.
 */
package com.js.jscom.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bossturban.webviewmarker.TextSelectionSupport;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.window.WebCoreHelper;
import com.js.jscom.window.ZDWebView;

public class BottomBarFragment extends Fragment implements View.OnClickListener,TextSelectionSupport.SelectionListener {

    /**
     * Button references stay null until onCreateView runs, which is why each state setter below
     * checks them before use.
     */
    View backBtn;
    View forwardBtn;
    View stopBtn;
    View menuBtn;
    View mutiwindowsBtn;
    View homeBtn;
    /**
     * copyLayout is built on the first selection and reused after that; copyLayoutGoto points into
     * it so selectionChanged can enable or disable it.
     */
    View copyLayout;
    View copyLayoutGoto;
    TextView mutiwindowsTv;
    /**
     * Every action except menu and windows list first closes both popups. Those two toggle their
     * own popup and close only the other, so at most one popup is open after any click.
     */
    public void onClick(View v) {
    	int id = v.getId();
    	Log.d("fax", "BottomBarFragment.onClick: id="+id+" (home="+R.id.bottombar_home+", forward="+R.id.bottombar_forward+", back="+R.id.bottombar_back+")");
        if(id == R.id.bottombar_back) {
        	getMyActivity().dismissMenu();
        	getMyActivity().dismissWindowsList();
        	getMyActivity().getShowingWindow().clickGoBack(true);

        } else if(id == R.id.bottombar_stop) {
        	getMyActivity().dismissMenu();
        	getMyActivity().dismissWindowsList();
        	
        	// Stopping happens only when the showing window allows a click; stop is then hidden
        	// and forward takes back the shared slot.
        	if(getMyActivity().getShowingWindow().checkCanClick()){
        		getMyActivity().stopLoading();
        		dismissStopBtn();
        	}
        	
        }else if(id==R.id.bottombar_forward){
        	getMyActivity().dismissMenu();
        	getMyActivity().dismissWindowsList();
        	
        	getMyActivity().getShowingWindow().clickGoForward(true);
        	
        }else if(id==R.id.bottombar_home){
        	getMyActivity().dismissMenu();
        	getMyActivity().dismissWindowsList();

        	getMyActivity().getShowingWindow().clickGoHome();
        }else if(id==R.id.bottombar_menu){
        	getMyActivity().dismissWindowsList();
        	getMyActivity().showOrDismissMenu();
        	
        }else if(id==R.id.bottombar_mutiwindows){
        	getMyActivity().dismissMenu();
        	getMyActivity().showOrDismissWindowsList();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bottombar, container,false);
		backBtn = v.findViewById(R.id.bottombar_back);
		backBtn.setOnClickListener(this);
		forwardBtn = v.findViewById(R.id.bottombar_forward);
		forwardBtn.setOnClickListener(this);
		stopBtn = v.findViewById(R.id.bottombar_stop);
		stopBtn.setOnClickListener(this);
		menuBtn = v.findViewById(R.id.bottombar_menu);
		menuBtn.setOnClickListener(this);
		mutiwindowsBtn = v.findViewById(R.id.bottombar_mutiwindows);
		mutiwindowsBtn.setOnClickListener(this);
		homeBtn = v.findViewById(R.id.bottombar_home);
		homeBtn.setOnClickListener(this);
		
		
		// The badge shows the count read from the activity at creation time; later changes arrive
		// through changeMutiWindowTv.
		mutiwindowsTv = (TextView) v.findViewById(R.id.bottombar_mutiwindows_tv);
		mutiwindowsTv.setText(getMyActivity().getAllWindowsCount()+"");
		
		return v;
	}
	
	public void showCopyLayout(){
		View root = getView();
		// Without a ViewGroup root there is nowhere to attach the copy bar, so the method does
		// nothing before the view exists.
		if(root==null||!(root instanceof ViewGroup)) return;
		
		ViewGroup parent = (ViewGroup) root;
		
		// Built only once, so the web view captured here is the one all four buttons act on for
		// every later selection.
		if(copyLayout==null){
			final ZDWebView webView = MainActivity.getInstance().getWebView();
			
			copyLayout = View.inflate(getActivity(), R.layout.fragment_bottombar_copylayout, null);
			
			copyLayout.findViewById(R.id.bottombar_copylayout_copy).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyUtils.copyTextToClipboard(getActivity(), webView.getSelectedText(), null);
					webView.endSelectAndCopyText();
				}
			});
			
			copyLayout.findViewById(R.id.bottombar_copylayout_copyall).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Copy all ignores the selection and copies the body plain text of the showing
					// window's current page.
					String text = MainActivity.getInstance().getShowingWindow().getNowPage().getBodyPlainText();
					MyUtils.copyTextToClipboard(getActivity(), text, null);
					webView.endSelectAndCopyText();
				}
			});
			
			copyLayoutGoto = copyLayout.findViewById(R.id.bottombar_copylayout_goto);
			copyLayoutGoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = webView.getSelectedText();
					// Only text that passes isRightUrlStart opens a new window and ends the
					// selection; any other text leaves the bar open.
					if(WebCoreHelper.isRightUrlStart(url)){
						getMyActivity().newWindow(url, true);
						webView.endSelectAndCopyText();
					}
				}
			});
			
			copyLayout.findViewById(R.id.bottombar_copylayout_cancle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					webView.endSelectAndCopyText();
				}
			});
		}
		// The index check stops the reused bar from being added twice when a new selection starts
		// while it is still attached.
		if(parent.indexOfChild(copyLayout)<0) parent.addView(copyLayout);
		
		// The normal toolbar content slides out to the top while the copy bar slides in, so the
		// two appear to swap places.
		View bc = parent.findViewById(R.id.bottombar_content);
		if(bc!=null){
			Animation dismissAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.dismiss_totop);
			bc.startAnimation(dismissAnim);
		}
		
		Animation showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.show_totop);
		copyLayout.startAnimation(showAnim);
	}

	public void dismissCopyLayout(){
		if(copyLayout!=null){
			// Failures while restoring the toolbar content, such as getView returning null, are
			// swallowed so the copy bar is still dismissed.
			try{
				Animation showAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.show_tobottom);
				View bc = getView().findViewById(R.id.bottombar_content);
				bc.startAnimation(showAnim);
			}catch(Exception e){}
			
			Animation dismissAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.dismiss_tobottom);
			copyLayout.startAnimation(dismissAnim);
			
			// The bar is detached only when its exit animation ends, which lets showCopyLayout add
			// it again later.
			dismissAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					((ViewGroup)copyLayout.getParent()).removeView(copyLayout);
				}
			});
		}
	}
	
	/**
	 * Stop and forward share one slot, so showing one always hides the other.
	 */
	public void dismissStopBtn(){
		if(stopBtn!=null) stopBtn.setVisibility(View.GONE);
		if(forwardBtn!=null) forwardBtn.setVisibility(View.VISIBLE);
	}
	public void showStopBtn(){
		if(stopBtn!=null) stopBtn.setVisibility(View.VISIBLE);
		if(forwardBtn!=null) forwardBtn.setVisibility(View.GONE);
	}
	
	
	public void changeBackBtnEnable(boolean b){
		if(backBtn!=null) backBtn.setEnabled(b);
	}
	public void changeForwardBtnEnable(boolean b){
		if(forwardBtn!=null) forwardBtn.setEnabled(b);
	}
	public void changeHomeBtnEnable(boolean b){
		if(homeBtn!=null) homeBtn.setEnabled(b);
	}
	public void changeMutiWindowTv(int number){
		if(mutiwindowsTv!=null){
			mutiwindowsTv.setText(number+"");
			// Only an increase pulses the button's parent. With lastWindowCount at 1, going from 1
			// to 2 animates, but going from 2 to 1 does not.
			if(number>lastWindowCount) ((ViewGroup)mutiwindowsBtn.getParent()).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.change_to_big));
		}
		// The count is recorded even when the badge view is missing, so the next comparison uses
		// the latest value.
		lastWindowCount = number;
	}
	
	/**
	 * The cast requires the host activity to be MainActivity; getActivity returns null while the
	 * fragment is detached.
	 */
	public MainActivity getMyActivity(){
		return (MainActivity)getActivity();
	}

	@Override
	public void startSelection() {
		showCopyLayout();
	}
	@Override
	public void selectionChanged(String text) {
		// The goto button is enabled only while the current selection passes isRightUrlStart;
		// before the bar is built there is nothing to toggle.
		if(copyLayoutGoto!=null){
			if(WebCoreHelper.isRightUrlStart(text)){
				copyLayoutGoto.setEnabled(true);
			}else{
				copyLayoutGoto.setEnabled(false);
			}
		}
	}
	@Override
	public void endSelection() {
		dismissCopyLayout();
	}
	
	/**
	 * Starts at 1, so the first reported count above one animates.
	 */
	private int lastWindowCount = 1;
}
