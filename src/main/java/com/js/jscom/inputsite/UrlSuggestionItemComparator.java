package com.js.jscom.inputsite;

import java.util.Comparator;

/**
 * 用于给UrlSuggestionItem集合排序使用
 * 
 */
public class UrlSuggestionItemComparator implements Comparator<UrlSuggestionItem> {

	/**
	 * Sorts by note in descending order; Float.compareTo places NaN above every number.
	 */
	@Override
	public int compare(UrlSuggestionItem obj1, UrlSuggestionItem obj2) {

		// 按权值从大到小排序
		return (new Float(obj2.getNote())).compareTo(new Float(obj1.getNote()));

	}

}
