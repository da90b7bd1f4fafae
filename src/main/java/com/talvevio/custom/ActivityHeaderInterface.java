/*
 * Callbacks and icon setters that the custom activities' header views dispatch to.
 */
package com.talvevio.custom;

public interface ActivityHeaderInterface {
	void leftHeaderIconClick();
	void rightHeaderIconClick();
	void actionHeaderClick();
	
	void setLeftHeaderIcon(int resId);
	void setRightHeaderIcon(int resId);
}
