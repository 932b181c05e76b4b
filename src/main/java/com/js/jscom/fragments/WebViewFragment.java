/*
 * Shows the current page of the showing browser window in a ZDWebView and adds swipe navigation
 * around it. The web view's layout is the middle of three pager pages, with a go-back preview on
 * the left and a go-forward preview on the right; refreshLastAndNextPage fills those previews from
 * the neighbouring history pages. bindWindow loads a page's stored HTML into the web view. A user
 * swipe that settles on a side page restores that page from cache in the background and then
 * navigates, and once scrolling goes idle the pager snaps back to the middle page. The
 * showGo*OnlyAnim methods run the same animation with isAnimating set, so no navigation is
 * triggered.
 */
package com.js.jscom.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.utils.AsyncTaskBase;
import com.js.jscom.views.MyViewPager2Adapter;
import com.js.jscom.views.PageCacheView;
import com.js.jscom.views.WebViewPager2;
import com.js.jscom.window.BrowserWindow;
import com.js.jscom.window.WebPage;
import com.js.jscom.window.ZDWebView;

import java.util.ArrayList;

public class WebViewFragment extends Fragment {

	private ZDWebView webview;

	/**
	 * Page last loaded by bindWindow; used to skip reloading the same page and to save its zoom
	 * and state before switching.
	 */
	private WebPage nowPage;

	private WebViewPager2 viewPager;

	private View lastPageView;
	private PageCacheView lastPageCache;
	private View nextPageView;
	private PageCacheView nextPageCache;

	public void bindWindow(BrowserWindow bw) {
		bindWindow(bw, false);
	}

	/**
	 * Without force, a page is reloaded only when it differs from nowPage or checkNightMode
	 * reports a change. With force it always reloads and never treats night mode as changed.
	 * Nothing happens before onCreateView has created the web view.
	 */
	public void bindWindow(BrowserWindow bw, boolean force) {
		if (webview == null)
			return;
		WebPage page = bw.getNowPage();
		if (page == null)
			return;
		Log.d("fax", "bindWindow: url=" + page.getUrl() + ", html=" + (page.getHtml() != null ? page.getHtml().length() : "null"));
		boolean isNightModeChanged = false;
		if (force) {
			isNightModeChanged = false;
		} else {
			isNightModeChanged = page.checkNightMode();
			if (isNightModeChanged == false && page == nowPage)
				return;
		}
		// Without stored HTML, the page is fetched by URL through the window instead of being
		// rendered here.
		if (page.getHtml() == null) {
			// not normal
			Log.e("fax", "bindWindow: html is null, url=" + page.getUrl());
			if (page.getUrl() != null)
				bw.loadUrl(page.getUrl());
			return;
		}
		if (isNightModeChanged) {
			webview.setBackgroundColor(SettingActivity.getThemeBgColor());
		}
		// 用户选择了一段文字
		webview.endSelectAndCopyText();

		// 保持上一个网页的缩放比
		float scale = webview.getScale();
		// 原网页缓存缩放比
		if (nowPage != null && page != nowPage) {
			// The outgoing page keeps its own state before nowPage is replaced.
			webview.saveStateTo(nowPage);
		}
		// A page seen for the first time takes the zoom currently on screen. The stored factor is
		// later passed as a percentage, so 1.5 becomes setInitialScale(150), with fractions
		// truncated.
		if (page.getScale() == null) {
			page.setScale(scale);
		}
		nowPage = page;

		// 应用设置
		webview.getSettings().setBlockNetworkLoads(
				bw.getScriptManager().isRunningAndPlaying());
		// The window's user agent is applied before the load. Passing a null mime type to
		// loadDataWithBaseURL leaves the WebView default in effect.
		webview.getSettings().setUserAgentString(bw.getSetting().getUA());

		// 设置缩放百分比
		if (page.getScale() != null)
			webview.setInitialScale((int) (page.getScale() * 100));
		else
			webview.setInitialScale(0);
		// 加载页面
		webview.loadDataWithBaseURL(page.getBaseUrl(), page.getHtml(), null,
				page.getEncoding(), page.getUrl());
	}

	/**
	 * Fills the back and forward preview pages with a title label and cached screenshot when
	 * navigation that way is possible, or else a "can't go" message and no image. A failure
	 * reading the neighbour page leaves it null and falls into the second branch. The hint under
	 * each preview shows only when the view cache setting is off.
	 */
	public void refreshLastAndNextPage() {
		WebPage lastPage = null, nextPage = null;
		try {
			lastPage = getShowingWindow().getNowPage().getLastPage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (getShowingWindow().canGoback() && lastPage != null) {
			((TextView) lastPageView.findViewById(android.R.id.text1))
					.setText(lastPage.getTitle());
			lastPageCache.setImagePath(lastPage.getCachedViewPath());
			lastPageCache.setTitle(lastPage.getTitle(), getShowingWindow()
					.getWindowName());
		} else {
			((TextView) lastPageView.findViewById(android.R.id.text1))
					.setText(getString(R.string.state_cant_goback));
			lastPageCache.setImagePath(null);
			lastPageCache.setTitle(null, getShowingWindow().getWindowName());
		}
		lastPageView.findViewById(android.R.id.hint)
				.setVisibility(
						SettingActivity.isUseViewCache() ? View.GONE
								: View.VISIBLE);

		try {
			nextPage = getShowingWindow().getNowPage().getNextPage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (getShowingWindow().canGoForward() && nextPage != null) {
			((TextView) nextPageView.findViewById(android.R.id.text1))
					.setText(nextPage.getTitle());
			nextPageCache.setImagePath(nextPage.getCachedViewPath());
			nextPageCache.setTitle(nextPage.getTitle(), getShowingWindow()
					.getWindowName());
		} else {
			((TextView) nextPageView.findViewById(android.R.id.text1))
					.setText(getString(R.string.state_cant_goforword));
			nextPageCache.setImagePath(null);
			nextPageCache.setTitle(null, getShowingWindow().getWindowName());
		}
		nextPageView.findViewById(android.R.id.hint).setVisibility(
				SettingActivity.isUseViewCache() ? View.GONE : View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final ViewGroup v = (ViewGroup) inflater.inflate(
				R.layout.fragment_webview, null, false);
		// The web view must stay the third child of the fragment_webview root, because this cast
		// depends on that layout order.
		final ZDWebView web = (ZDWebView) v.getChildAt(2);
		webview = web;
		// config
		web.setEmbeddedTitleBar(getMyActivity().getTopBarFragment()
				.getCopyedTopView(web));

		// viewpager
		viewPager = new WebViewPager2(inflater.getContext());
		// Order matters: index 0 is the back preview, 1 the web content and 2 the forward preview;
		// the callbacks below treat 0 and 2 as navigation targets.
		ArrayList<View> list = new ArrayList<View>();
		// offscreen page
		lastPageView = inflater.inflate(
				R.layout.fragment_webview_goback_layout, null, false);
		lastPageCache = (PageCacheView) lastPageView
				.findViewById(android.R.id.icon);
		list.add(lastPageView);
		list.add(v);
		nextPageView = inflater.inflate(
				R.layout.fragment_webview_goforward_layout, null, false);
		nextPageCache = (PageCacheView) nextPageView
				.findViewById(android.R.id.icon);
		list.add(nextPageView);
		viewPager.setBackgroundResource(android.R.color.darker_gray);
		viewPager.getViewPager().setAdapter(new MyViewPager2Adapter(list));
		// Starting on the middle page makes both sides reachable.
		viewPager.getViewPager().setCurrentItem(1);
		viewPager.getViewPager().registerOnPageChangeCallback(
				webViewOnPageChangeCallback);
		// A limit of 2 keeps both side pages laid out while the middle one is shown.
		viewPager.getViewPager().setOffscreenPageLimit(2);
		// Drags to a side are allowed only when the window can navigate that way. The pager gives
		// way to the web view while the page itself can still scroll horizontally.
		viewPager.setDragGate(new WebViewPager2.DragGate() {
			@Override
			public boolean canDragToLastPage() {
				// 是否允许拖动到上一页
				return getShowingWindow().canGoback();
			}

			@Override
			public boolean canDragToNextPage() {
				// 是否允许拖动到下一页
				return getShowingWindow().canGoForward();
			}

			@Override
			public boolean canScrollHorizontally(int direction) {
				// webview能滚动就不让ViewPager拦截事件了
				return web.canScrollHorizontally(direction);
			}

		});
		// The pager, not the inflated layout, is the fragment's view; the layout sits inside it as
		// page 1.
		return viewPager;
	}

	public BrowserWindow getShowingWindow() {
		return getMyActivity().getShowingWindow();
	}

	public MainActivity getMyActivity() {
		return (MainActivity) this.getActivity();
	}

	/**
	 * Last state reported to onPageScrollStateChanged; 0 equals ViewPager2.SCROLL_STATE_IDLE.
	 */
	int viewPagerScrollState = 0;

	/**
	 * True while a showGo*OnlyAnim animation runs, so onPageSelected does not navigate; it is
	 * cleared when scrolling goes idle.
	 */
	private boolean isAnimating = false;
	ViewPager2.OnPageChangeCallback webViewOnPageChangeCallback = new ViewPager2.OnPageChangeCallback() {


		@Override
		public void onPageSelected(int position) {
			Log.d("fax", "onPageSelected i=" + position + ", isAnimating=" + isAnimating);
			switch (position) {
				case 0: // go back
					if (isAnimating) return;//not user scroll
					else {
						// The cache restore runs off the UI thread and navigation happens only
						// afterwards, so the back page is already restored. Restore failures are
						// ignored, and navigation still takes place.
						new AsyncTaskBase(getActivity()) {
							@Override
							public Boolean doInBackground(Void... params) {
								try {
									// go back page cache
									WebPage lastPage = getShowingWindow().getNowPage().getLastPage();
									lastPage.checkRestoreFromCache();
								} catch (Exception e) {
								}
								return null;
							}

							@Override
							public void onPostExecute(Boolean result) {
								getShowingWindow().clickGoBack(false);
							}
						}.setToast(false).execute();
					}
					break;
				// Same sequence as going back, for the forward page.
				case 2:
					if (isAnimating) return;//not user scroll
					else {
						//goforward
						new AsyncTaskBase(getActivity()) {
							@Override
							public Boolean doInBackground(Void... params) {
								try {
									// go forward page cache
									WebPage nextPage = getShowingWindow().getNowPage().getNextPage();
									nextPage.checkRestoreFromCache();
								} catch (Exception e) {
								}
								return null;
							}

							@Override
							public void onPostExecute(Boolean result) {
								getShowingWindow().clickGoForward(false);
							}
						}.setToast(false).execute();
					}
					break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {
			Log.d("fax", "onPageScrolled: position=" + position + ", offset=" + positionOffset + ", pixels=" + positionOffsetPixels);
			// Scroll events while idle, such as the snap back to page 1, produce no preview
			// effects.
			if (viewPagerScrollState == ViewPager2.SCROLL_STATE_IDLE)
				// user not touch
				return;
			// Position 1 with a positive offset means moving toward the forward page. Its preview
			// grows with the offset, never below half size. The web view slides left by 160dp
			// times the offset, capped at 0.25: at density 2 and offset 0.1 that is -32 px.
			// Subtracting getLeft turns the relative offsetLeftAndRight into an absolute position.
			if (position == 1) {
				// scale
				if (positionOffset > 0.5f) {
					nextPageCache.scale(positionOffset, positionOffset, 0,
							viewPager.getHeight() / 2);
				} else {
					nextPageCache.scale(0.5f, 0.5f, 0, viewPager.getHeight() / 2);
				}
				// move
				webview.offsetLeftAndRight((int) (160 * getResources()
						.getDisplayMetrics().density * -Math.min(positionOffset,
						0.25f)) - webview.getLeft());
			}
			// Position 0 means between the back preview and the content, and the offset falls from
			// 1 toward 0 as the back page comes in. The preview scales by 1 - offset with a 0.5
			// floor, pivoting on its right edge. The web view slides right by 160dp times (1 -
			// max(0.75, offset)): 16dp at offset 0.9, and at most 40dp.
			if (position == 0) {
				// scale
				if (positionOffset < 0.5f) {
					lastPageCache.scale(1f - positionOffset, 1f - positionOffset,
							viewPager.getWidth(), viewPager.getHeight() / 2);
				} else {
					lastPageCache.scale(0.5f, 0.5f, viewPager.getWidth(),
							viewPager.getHeight() / 2);
				}
				// move
				webview.offsetLeftAndRight((int) (+160 * getResources()
						.getDisplayMetrics().density * (1f - Math.max(0.75f,
						positionOffset))) - webview.getLeft());
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			Log.d("fax", "onPageScrollStateChanged: " + (state == ViewPager2.SCROLL_STATE_IDLE ? "IDLE" : state == ViewPager2.SCROLL_STATE_DRAGGING ? "DRAGGING" : state == ViewPager2.SCROLL_STATE_SETTLING ? "SETTLING" : "UNKNOWN") + " (" + state + "), currentItem=" + viewPager.getViewPager().getCurrentItem());
			viewPagerScrollState = state;
			// Any drag or settle hides the top bar and refreshes the previews so they match the
			// current history.
			if (state != ViewPager2.SCROLL_STATE_IDLE) {
				// drag
				getMyActivity().hideTopBar(false);
				refreshLastAndNextPage();
			}
			if (state == ViewPager2.SCROLL_STATE_IDLE) {
				isAnimating = false;
				// Landing on a side page means onPageSelected has started navigation; the top bar
				// is shown briefly and hidden again after 500 ms.
				if (viewPager.getViewPager().getCurrentItem() != 1) {
					getMyActivity().showTopBar(false);
					getMyActivity().getUiHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// hide top bar
							getMyActivity().hideTopBar(true);
						}
					}, 500);
				}
				// Whatever page was reached, the pager returns to the middle without animation and
				// the web view's slide offset is undone.
				viewPager.getViewPager().setCurrentItem(1, false);
				webview.offsetLeftAndRight(-webview.getLeft());
				webview.applyAfterMoveFix();
			}
		}

	};

	/**
	 * isAnimating is set before any page change so onPageSelected ignores it. The pager is first
	 * put on the middle page and the previews refreshed, then it animates to the back page. The
	 * idle callback clears the flag and returns to the middle.
	 */
	public void showGoBackOnlyAnim() {
		// anim
		isAnimating = true;
		viewPager.getViewPager().setCurrentItem(1, false);
		refreshLastAndNextPage();
		viewPager.getViewPager().setCurrentItem(0, true);
	}

	/**
	 * Same sequence as showGoBackOnlyAnim, ending on the forward page.
	 */
	public void showGoForwardOnlyAnim() {
		// anim
		isAnimating = true;
		viewPager.getViewPager().setCurrentItem(1, false);
		refreshLastAndNextPage();
		viewPager.getViewPager().setCurrentItem(2, true);
	}

	public ZDWebView getWebview() {
		return webview;
	}
}
