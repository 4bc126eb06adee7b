/*
 * Declares three constructors matching the usual Android view signatures, each with an empty body,
 * so creating one stores nothing.
 */
package com.lansavio.home.taskarou.menu.ui;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalPieMenu {

	public HorizontalPieMenu(Context context) {
	}

	public HorizontalPieMenu(Context context, AttributeSet attrs) {
	}

	public HorizontalPieMenu(Context context, AttributeSet attrs, int defStyle) {
	}
}
