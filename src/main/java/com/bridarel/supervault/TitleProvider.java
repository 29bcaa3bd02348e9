package com.bridarel.supervault;

/**
 * Implemented by the pager adapters whose pages TabPageIndicator shows as tabs.
 */
public interface TitleProvider {

	/**
	 * Returns the title of the page at position, shown on its tab.
	 */
	String getTitle(int position);
}
