package com.js.jscom.inputsite;

import java.util.Comparator;

/**
 * 用于给UrlSuggestionItem集合排序使用
 * 
 */
public class UrlSuggestionItemComparator implements Comparator<UrlSuggestionItem> {

	/**
	 * Sorts by weight in descending order; Float.compareTo places NaN above every number.
	 */
	@Override
	public int compare(UrlSuggestionItem obj1, UrlSuggestionItem obj2) {

		// 按权值从大到小排序
		return (new Float(obj2.getWeight())).compareTo(new Float(obj1.getWeight()));

	}

}
