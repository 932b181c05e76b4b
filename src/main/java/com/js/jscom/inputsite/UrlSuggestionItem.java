/*
 * Scores one bookmark or history entry against the typed text, case-insensitively, so the
 * suggestions can be sorted by weight.
 */
package com.js.jscom.inputsite;

/**
 * 网址建议列表中的一条记录：标题、网址和排序用的权值
 * 
 */
public class UrlSuggestionItem {

	// 标题匹配比网址匹配权值高，书签比历史记录权值高
	private static final float TITLE_MATCH_WEIGHT = 2;
	private static final float URL_MATCH_WEIGHT = 1;
	private static final float BOOKMARK_WEIGHT = 2;

	private String title;
	private String url;
	private float weight;

	/**
	 * @param text
	 *            输入框内容
	 * @param isBookmark
	 *            来自书签还是历史记录
	 */
	public UrlSuggestionItem(String text, String title, String url, boolean isBookmark) {

		this.title = title;
		this.url = url;

		String pattern = text.toLowerCase();
		if (title != null && title.toLowerCase().contains(pattern)) {
			weight += TITLE_MATCH_WEIGHT;
		}
		if (url.toLowerCase().contains(pattern)) {
			weight += URL_MATCH_WEIGHT;
		}
		// Doubling comes after both additions, so a bookmark that matches neither field stays at
		// 0, and one matching both title and URL scores (2 + 1) × 2 = 6. An empty input is
		// contained in every string, so it matches both fields.
		if (isBookmark) {
			weight *= BOOKMARK_WEIGHT;
		}

	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @return 排序用的权值，越大越靠前
	 */
	public float getWeight() {
		return weight;
	}

}
