package com.bridarel.supervault;

/**
 * Base class with an empty onResize; subclasses override it to react to size changes.
 */
public class MyOnResizeListener {
	/**
	* This is called during layout when the size of this view has changed. 

	* @param id The id of view that has been resized (the root view id)
	* @param w Current width of this view.
	* @param h Current height of this view.
	* @param oldw Old width of this view.
	* @param oldh Old height of this view.
	*/
	public void onResize(int id, int w, int h, int oldw, int oldh) {
	}
}
