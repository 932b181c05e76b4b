/*
 * A WebView that draws an embedded title bar above the page content and pushes the content down by
 * however much of that bar is still visible. Touch coordinates, child drawing, the scrollbar and
 * over-scroll are all adjusted to match that offset. Link clicks, form clicks and URL loads go
 * through the activity's showing window, or to other apps for non-web schemes. An active text
 * selection absorbs the next click. Long presses open a popup menu, and `saveStateTo` records
 * scale-normalised scroll positions plus an optional half-size snapshot in a `WebPage`.
 */
package com.js.jscom.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.AbsoluteLayout;

import com.blahti.drag.DragController;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;
import com.bossturban.webviewmarker.TextSelectionSupport;
import com.js.jscom.App;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.model.FormInfo;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.utils.ReflectionUtil;
import com.js.jscom.views.MyPopSpinnerBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class ZDWebView extends WebView implements View.OnLongClickListener{
	/**
	 * Reads the platform default user agent once per process. If that fails, the field stays null
	 * and `initializeOptions` fills it from the first instance's settings instead.
	 */
	static
	{
		try {
			Default_WebView_UA = WebSettings.getDefaultUserAgent(App.getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Snapshots are drawn at half size in each dimension. For example, a 1080x1920 view yields a
	 * 540x960 bitmap.
	 */
	private static final float saveCacheScale = 0.5f;
	
	// Regular expression which matches http://, https://, file:// and inline:, data:, about:, javascript:
	static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile(
			"(?i)" +	// switch on case insensitive matching
			"(" +		// begin group for schema
			"(?:http|https|file):\\/\\/" +
			"|(?:inline|data|about|javascript):" +
			")" +
			"(.*)" );
    public static String Default_WebView_UA;
	
	/**
	 * Static, so one snapshot buffer is shared by every instance. `saveStateTo` allocates it
	 * lazily at the current view size, and `onSizeChanged` recycles it.
	 */
	private static Bitmap cachePageBitmap;
	private MainActivity activity;
	private TextSelectionSupport mTextSelectionSupport;
	private boolean mClearHistoryFlag;
	
	
	public void onPauseComp(){
		try {
			super.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onResumeComp(){
		super.onResume();
	}
	
	public ZDWebView(MainActivity activity) {
		super(activity);
		this.activity = activity;
		this.initializeOptions();
	}

	public ZDWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This constructor assumes the inflating context is a `MainActivity`; any other context
		// fails with a ClassCastException.
		this.activity = (MainActivity) context;
		this.initializeOptions();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "DefaultLocale", "NewApi" }) 
	public void initializeOptions(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		// The same interface object is exposed to page scripts as "local_obj" and handed to the
		// text selection support.
		JavaScriptInterface jsi = new JavaScriptInterface(this);
		this.addJavascriptInterface(jsi, "local_obj");
		
            mTextSelectionSupport = TextSelectionSupport.support(activity, this, jsi);
            mTextSelectionSupport.setDragListener(new DragListener() {
				
				@Override
				public void onDragStart(DragSource dragSource, Object info, DragController.DragBehavior dragAction) {
				}
				
				@Override
				public void onDragEnd() {
				}
				
				@Override
				public void onDraging(WindowManager.LayoutParams lLayoutParams) {
				}
			});
            
            // The selection listener is attached only if the activity singleton and its bottom bar
            // already exist when this view is built. It is not attached later.
            MainActivity act = MainActivity.getInstance();
            if(act != null && act.getBottomBarFragment() != null){
            	mTextSelectionSupport.setSelectionListener(act.getBottomBarFragment());
            }
		if(Default_WebView_UA == null)
		{
			Default_WebView_UA = settings.getUserAgentString();
		}
		settings.setLoadsImagesAutomatically(preferences.getBoolean("setting_imageload", true));
		settings.setUseWideViewPort(true);
		// The stored preference must be a `WebSettings.TextSize` constant name; `valueOf` throws
		// IllegalArgumentException for any other string.
		settings.setTextSize(WebSettings.TextSize.valueOf(preferences.getString("setting_textsize", "NORMAL")));
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		
		
		CookieSyncManager.createInstance(getContext());
		CookieManager.getInstance().setAcceptCookie(true);
				

		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		
		
		settings.setSupportMultipleWindows(false);
		setLongClickable(true);
		
		setScrollbarFadingEnabled(true);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		setDrawingCacheEnabled(false);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		
		
		setWebViewClient(new ZDWebViewClient());
		setWebChromeClient(new ZDWebChromeClient());
		
		setOnLongClickListener(this);
		
		// Saved form data is cleared each time an instance is initialised.
		WebViewDatabase.getInstance(getContext()).clearFormData();
	}
	
	@Override
	public void loadUrl(String url) {
		// Routes every public load through `loadUrlWithHit`. Code in this class that needs a plain
		// load, such as `javascript:` scrolls, calls `super.loadUrl` directly.
		loadUrlWithHit(url, null);
	}
	
	/**
	 * Checks run in a fixed order. JS URLs load directly. Other schemes go to another app if one
	 * handles them. If a selection is active, ending it consumes the click. Only when none of
	 * these apply does the showing window handle the URL together with the hit-test result.
	 */
	public void loadUrlWithHit(String url, HitTestResult hitTestResult){
		if(WebCoreHelper.isJsUrl(url)){
			super.loadUrl(url);
		}else if(!startOtherActivityByParseUrl(url) && !endSelectAndCopyText()){
			activity.getShowingWindow().click(url, hitTestResult);
		}
	}
	
	public void clickForm(FormInfo info){
		if(endSelectAndCopyText()) return; //如果是选择模式,则关闭了选择模式即可.
		activity.getShowingWindow().clickForm(info);
	}
	
	public class ZDWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			loadUrlWithHit(url, getHitTestResult());
			return true;
		}
		
		/**
		 * Holds the window that was showing when the page started. The finish notice then names
		 * that window even if the user switched windows during the load.
		 */
		BrowserWindow onStartWindow;

		@Override
		public void onPageFinished(WebView view, String url) {
			activity.noticeWebviewLoadFinish(onStartWindow);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			activity.noticeWebviewLoadingRes();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			onStartWindow = activity.getShowingWindow();
		}
		
		
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
			if (mTextSelectionSupport != null) {
				mTextSelectionSupport.onScaleChanged(oldScale, newScale);
			}
		}
		
		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
			if(mClearHistoryFlag){
				mClearHistoryFlag = false;
				view.clearHistory();
			}
		}
		
	}
	
	
	
	public class ZDWebChromeClient extends WebChromeClient{
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult jsResult) {
			new BasicDialogBuilder(activity)
					.setTitle(R.string.Commons_PromptFromWebview)
					.setMessage(message)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							jsResult.cancel();
						}
					})
					.setPositiveButton(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							jsResult.confirm();
						}
					}).create().show();
			return true;
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult jsResult) {
			new BasicDialogBuilder(activity)
					.setTitle(R.string.Commons_PromptFromWebview)
					.setMessage(message)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							jsResult.cancel();
						}
					})
					.setPositiveButton(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							jsResult.confirm();
						}
					}).create().show();
			return true;
		}
	}


	
	/**
	 * Copied from the most recent `overScrollBy` call. `deltaX` is reset to 0 on each ACTION_DOWN,
	 * so `scrollX` sees no pending horizontal motion at the start of a gesture.
	 */
	int scrollRangeX = 0;
	int scrollRangeY = 0;
	int deltaX = 0;
	
	/**
	 * Returns whether a horizontal move by the negated argument would stay within [0,
	 * scrollRangeX]. Example: scrollX 100, range 500, argument 150 gives nowX = 100 - 150 = -50,
	 * so the result is false. It returns true outright when no horizontal over-scroll delta has
	 * been recorded.
	 */
	public boolean scrollX(int deltaX){
		deltaX = -deltaX;
		if(this.deltaX == 0){
			return true;
		}
		int nowX = getScrollX() + deltaX;
		if(nowX < 0 || nowX> scrollRangeX){
			return false;
		}
		return true;
	}
	@Override
	public boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
			int maxOverScrollY, boolean isTouchEvent) {
		// Applies only when already at the bottom, pulling further down, with the title bar partly
		// visible and a total range under half the title height. Example: title 180px, range 60,
		// scrollY 60. Visible height is 120 and hidden height is 60, so fixHeight is 30 and the
		// content grows by 60.
		if(scrollY == scrollRangeY && deltaY > 0 && getVisiTitleHeight() > 0 && scrollRangeY < getTitleHeightTotal()/2  ){
			//当标题为最大的时候, 进行上滚动时增加内容的可滚动高度
			int fixHeight = (getVisiTitleHeight()-getHideTitleHeight()) / 2;
			if(fixHeight  > 0 ){
				addContentHeight(fixHeight);
			}
		}
		this.scrollRangeX = scrollRangeX;
		this.scrollRangeY = scrollRangeY;
		this.deltaX = deltaX;
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
	
	/**
	 * Doubles the requested amount and adds it both to the internal maximum vertical offset and to
	 * the content height. Each is reached by following the named field chain from `mProvider`. Any
	 * missing field or failed access is swallowed, leaving the view unchanged.
	 */
	private void  addContentHeight(int dipHeight){
		if(dipHeight <= 0 ) return ;
		int height = dipHeight * 2;
		
		// 通过反射修改 webview 内部的最大滚动偏移和内容高度
		try {
		String[] mMaxVerticalScrollOffset = {"mProvider","mAwContents","mScrollOffsetManager","mMaxVerticalScrollOffset"};
		Integer maxScrollOffset = (Integer) ReflectionUtil.getDeclaredFiled(this, mMaxVerticalScrollOffset);
		if(maxScrollOffset !=null){
			ReflectionUtil.setDeclaredFiled(this, maxScrollOffset+height, mMaxVerticalScrollOffset);
		}  
		String[] mContentHeight = {"mProvider","mAwContents","mScrollOffsetManager","mContentHeight"};
		Integer contentHeight = (Integer) ReflectionUtil.getDeclaredFiled(this, mContentHeight);
		if(contentHeight != null){
			ReflectionUtil.setDeclaredFiled(this, contentHeight + height, mContentHeight);
		} 
		} catch (Exception e) {
		}
	}
	
	/**
	 * Fires `onScrollChanged` with identical old and new positions, so that scroll-dependent logic
	 * reruns without any actual scroll.
	 */
	public void applyAfterMoveFix(){
		onScrollChanged(getScrollX(), getScrollY(), getScrollX() , getScrollY());
	}
	
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
	
	/**
	 * Skips the script when both stored offsets are 0. It uses `super.loadUrl` so the
	 * `javascript:` call is not routed to the window.
	 */
	public void restorePageScrollByJs(WebPage webPage){
		if(webPage == null) return ;
		int x = webPage.getScrollX();
		int y = webPage.getScrollY();
		if(x != 0 || y != 0){
			super.loadUrl(String.format("javascript:scrollTo(%d,%d)", x,y));	
		}
	}
	
	// 通过反射清除 webcore 线程中待处理的消息
	private void removeWebCoreMsg(){
		Object mWebViewCore = null;
    	try {
    		Field mProvider = WebView.class.getDeclaredField("mProvider");
    		mProvider.setAccessible(true);
    		Object webviewclassic = mProvider.get(this);
    		Field mWebViewCoreField =  webviewclassic.getClass().getDeclaredField("mWebViewCore");
    		mWebViewCoreField.setAccessible(true);
    		mWebViewCore = mWebViewCoreField.get(webviewclassic);
		} catch (Exception e) {
		}
		if(mWebViewCore == null) return;
    	try {
			Method method = mWebViewCore.getClass().getDeclaredMethod("removeMessages");
			method.setAccessible(true);
			method.invoke(mWebViewCore);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Ends any active selection first. Editable fields return false, so the default long-press
	 * behaviour still applies there. Links and images get the link menu. Everything else gets the
	 * shorter page menu, anchored at the last ACTION_DOWN point.
	 */
	public boolean onLongClick(View v) {
		endSelectAndCopyText();
		
		final HitTestResult result = this.getHitTestResult();
		if (result == null)
			return false;
		switch (result.getType()) {
		case HitTestResult.ANCHOR_TYPE:
		case HitTestResult.IMAGE_TYPE:
		case HitTestResult.IMAGE_ANCHOR_TYPE:
		case HitTestResult.SRC_ANCHOR_TYPE:
		case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
			final String extra = result.getExtra();
			new MyPopSpinnerBuilder(activity, this,(int)mLastDownX, (int) mLastDownY).setItems(R.array.Page_Link_LongClick, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Indices follow the order of the `R.array.Page_Link_LongClick` items. For
					// example, 1 opens the hit URL in a new window with the flag set to true, and
					// 2 copies the URL to the clipboard.
					if(which == 0){
						activity.newWindow(extra, false);
					}else if(which == 1){
						activity.newWindow(extra, true);
					}else if(which == 2){
						MyUtils.copyTextToClipboard(activity, extra , null);
					}else if(which == 3){
						activity.openPageInfo();
					}else if(which == 4){
						startSelectAndCopyText();
					}else if(which == 5){
						activity.closeWindow(MainActivity.getInstance().getShowingWindow());
					} 
				}
			}).create().show();
			return true;
		case HitTestResult.EDIT_TEXT_TYPE:
			return false;
		default:  break;
		}
		
		new MyPopSpinnerBuilder(activity, this,(int)mLastDownX, (int) mLastDownY).setItems(R.array.Page_NoLink_LongClick, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Indices follow `R.array.Page_NoLink_LongClick`, which has no link-specific
				// entries.
				if(which == 0){
					activity.openPageInfo();
				}else if(which == 1){
					startSelectAndCopyText();
				}else if(which == 2){
					activity.closeWindow(MainActivity.getInstance().getShowingWindow());
				}

			}
		}).create().show();
		return true;
		
	}
	
	/**
	 * 结束选择模式, 不在选择模式时返回 false
	 */
	public boolean endSelectAndCopyText() {
		// Serves as a gate in `loadUrlWithHit`, `clickForm` and `onLongClick`. A true result means
		// the call was used up closing the selection.
		if (!mTextSelectionSupport.isInSelectionMode()) {
			return false;
		}
		
		mTextSelectionSupport.endSelectionMode();
		return true;
	}
	
	/**
	 * 获取选中的text
	 */
	public String getSelectedText(){
		return mTextSelectionSupport.getSelectedText();
	}
	
	public boolean isInSelectionMode(){
		return mTextSelectionSupport.isInSelectionMode();
	}
	
	public void updateSelectionByHandles(){
		if(isInSelectionMode()){
			mTextSelectionSupport.updateSelection();
		}
	}

	/**
	 * 开始选择并复制
	 */
	public synchronized void startSelectAndCopyText() {
		// Enters selection mode by replaying the support's long-click handling on this view.
		mTextSelectionSupport.onLongClick(this);
	}

	
	public void saveStateTo(final WebPage webPage){
		// Scroll offsets are divided by the current scale so they are independent of zoom.
		// Example: scale 2.0 and scrollY 800 store 400.
		float scale = getScale();
		int scrollX = (int) (getScrollX() / scale);
		int scrollY = (int) (getScrollY() / scale);
		// Nothing is saved or redrawn when a cached view already exists with the same scale and
		// normalised offsets.
		if(webPage.isCachedView() && webPage.getScale() != null && webPage.getScale()==scale && webPage.getScrollX() == scrollX && webPage.getScrollY()==scrollY){
			//缩放比例(百分数)、页面滚动x\y 都与上次相同则不刷新
			return ;
		}
		webPage.saveState(scale,scrollX,scrollY);
		
		if(!SettingActivity.isUseViewCache()){//设置中 未勾选 使用view替代
			return;
		}
		
		if (cachePageBitmap == null) {
			// Sized from the current view at the time of first use. After a resize,
			// `onSizeChanged` discards the buffer so the next save reallocates it.
			cachePageBitmap = Bitmap.createBitmap((int) (getWidth() * saveCacheScale), (int) (getHeight() * saveCacheScale),Bitmap.Config.RGB_565);
		}
		try {
			Canvas cachePageBitmapCanvas = new Canvas(cachePageBitmap);
			// The scale is applied before the translate, so the visible area at the current scroll
			// maps onto the bitmap origin at half size.
			cachePageBitmapCanvas.scale(saveCacheScale, saveCacheScale);
			cachePageBitmapCanvas.translate(-getScrollX(), -getScrollY());
			draw(cachePageBitmapCanvas);

		} catch (Exception e) {
		}
		
		// The thread saves a copy of its own: onSizeChanged recycles the shared bitmap and the next
		// saveStateTo draws over it while this save may still run.
		final Bitmap savedBitmap = cachePageBitmap.copy(Bitmap.Config.RGB_565, false);
		new Thread(){
			public void run() {
				webPage.saveViewCache(savedBitmap);
			}
		}.start();
		
		
	}
	
	
	/**
	 * 从给定url转换为uri,并使用androd open with。 统一用这个方法.
	 * @param url 过滤webcore 传过来的url, 譬如 intent:// , market://,tel:
	 * @return true 表示已经处理了
	 */
	public boolean startOtherActivityByParseUrl(String url){
		try {
			// Web-type schemes return false so the caller keeps handling them. Only other schemes,
			// such as `intent:` or `tel:`, are turned into an Intent here.
			if (ACCEPTED_URI_SCHEMA.matcher(url).matches()) {
				return false;
			}
			Intent intent;
			try {
				intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException e) {
				Log.w("Browser", "Bad URI " + url + ": " + e.getMessage());
				return false;
			}
			Context context = getContext();
			// Adding the browsable category and clearing any component and selector from the URI
			// leaves the target to be resolved only among activities that accept browsable
			// intents.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);
			// Re-use the existing tab on this URL
			intent.putExtra(
					"com.android.browser.application_id",
					context.getApplicationInfo().packageName + "-"
							+ hashCode());
			// Any failure to start the activity is swallowed, and the method still reports the URL
			// as handled.
			try {
				((Activity)context).startActivityIfNeeded(intent, -1);
			} catch (Exception e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		try {
			super.onSizeChanged(w, h, ow, oh);
		} catch (Exception e) { }
		// The recycled shared buffer is dropped so the next `saveStateTo` creates one matching the
		// new size.
		if(cachePageBitmap != null) cachePageBitmap.recycle();
		cachePageBitmap = null;
	}
	
	
	View.OnTouchListener mOnTouchListener;
	View mTitleBar;
	private float mLastDownX;
	private float mLastDownY;
	private int touchOffset;
	
	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		// Keeps the listener instead of registering it with View. `onTouchEvent` calls it with
		// coordinates already shifted by the title offset and skips the WebView's own handling if
		// it returns true.
		mOnTouchListener = l;
	}
	
	 /**
     * Set the Embedded title bar.  This will be displayed at the top of the
     * WebView by the view.
     * @param v The View to add to the title bar.
     */
	public void setEmbeddedTitleBar(View v){
        // Any previous parent of the new bar gives it up first. The bar is inserted as child 0 at
        // (0,0), full width and wrap-content height.
        if (mTitleBar == v) return;
        if (mTitleBar != null ) {
            removeView(mTitleBar);
        }
        if (null != v) {
            if (v.getParent() != null) {
                ((ViewGroup)v.getParent()).removeView(v);
            }
            addView(v, 0
                    , new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT
                        , 0, 0));
        }
        mTitleBar = v;
	}
	
	 @SuppressLint("Override")
	@Override
	    public boolean dispatchTouchEvent(MotionEvent ev) {
		 return super.dispatchTouchEvent(ev);
	    }
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {// 第一次down
			// The offset is fixed at ACTION_DOWN and reused for every later event in the gesture,
			// so positions stay consistent while the title scrolls away. Example: title 150,
			// scrollY 50 gives an offset of -100, so a touch at y=300 reaches the page at 200.
			touchOffset = -getVisiTitleHeight();
			deltaX = 0; // 置为0, 见 scrollX();
			event.offsetLocation(0, touchOffset);
			mLastDownX = event.getX();
			mLastDownY = event.getY();
		}else{
			event.offsetLocation(0, touchOffset);
		}
		if (mOnTouchListener != null
				&& mOnTouchListener.onTouch(this, event)) {
			return true;
		}
		try { 
			return super.onTouchEvent(event);
		} catch (Exception e) { }
		return false;
	}
    public int getTitleHeightTotal() { //原标题高度, 禁止设置的话会获取到0
		// Uses 60dp when the bar has not been measured yet, which is 180px at density 3. The
		// result is 0 when there is no bar or it is GONE.
		return (null == mTitleBar || mTitleBar.getVisibility() == GONE) ? 0
				: (mTitleBar.getHeight() <= 0 ? (int) (60 * getContext().getResources().getDisplayMetrics().density)
						: mTitleBar.getHeight());
	}
    
    public int getHideTitleHeight(){
    	if(mTitleBar != null){
			// Gives the part of the bar scrolled out of view, using the same 60dp fallback.
			// Without a bar it returns the full 60dp.
			int result = mTitleBar.getHeight() <= 0 ? (int) (60 * getContext().getResources().getDisplayMetrics().density) : mTitleBar.getHeight();
    		return result - getVisiTitleHeight();
    	}
    	return (int) (60 *getContext().getResources().getDisplayMetrics().density);
    }
    
	public int getVisiTitleHeight() {
		if (mTitleBar == null || mTitleBar.getVisibility() == GONE) {
			return 0;
		}
		// Shrinks as the page scrolls, with a floor of 0. Example: bar 150, scrollY 50 gives 100,
		// and scrollY 200 gives 0.
		return Math.max(0, mTitleBar.getHeight() - getScrollY());
    }
	
	@Override
	public boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if(child == mTitleBar){
			//mTitleBar 的translate y 是0 ,所以画的时候就不用做变换
			mTitleBar.offsetLeftAndRight(getScrollX() - mTitleBar.getLeft());
			return super.drawChild(canvas, child, drawingTime);
		}else{
			child.setTranslationY(getVisiTitleHeight()); //只有menu 被移动了，view的内容不应该被移动.
			return super.drawChild(canvas, child, drawingTime);
		}
    }
	
	
	  @Override
	    public void draw(Canvas canvas) {
	        super.draw(canvas);
	    }

	    @Override
	    public void onDraw(Canvas canvas) {
	        // Web content is shifted down by the visible title height, which matches the offset
	        // applied to touches in `onTouchEvent`.
	        int visibleTitleHeight = getVisiTitleHeight();

	        canvas.save();
	        canvas.translate(0, visibleTitleHeight);
	        super.onDraw(canvas);
	        canvas.restore();
	    }
	@Override
	public void onDrawVerticalScrollBar(Canvas canvas,
			Drawable scrollBar, int l, int t, int r, int b) {
		// The thumb top moves down by the visible title height. When the view is over-scrolled
		// above the top (negative scrollY), the top moves down by that amount as well.
		scrollBar.setBounds(l, (getScrollY()<0?t-getScrollY():t)+getVisiTitleHeight(), r, b);
		scrollBar.draw(canvas);
	}
	   
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		try {
			// Exceptions from the platform focus request are logged and reported as focus not
			// taken.
			return super.requestFocus(direction, previouslyFocusedRect);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	public MainActivity getActivity() {
		return activity;
	}

	public void setClearHistoryFlag(boolean mClearHistoryFlag) {
		this.mClearHistoryFlag = mClearHistoryFlag;
	}


	/**
	 * Reports the visible title height before and after a change.
	 */
	public static interface TitleVisiableHeightChangeListener{
		/**
		 * 
		 * @param oldVisiHeight 旧的可见的高度
		 * @param newVisiHeight 新的可见高度
		 */
		void onChange(int oldVisiHeight,int newVisiHeight);
	}

	
	
	
}
