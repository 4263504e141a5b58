package com.custom.widget.res;

import com.cellbery.dialer.app.R;

/** The custom attributes of the project's widgets, in ascending id order as obtainStyledAttributes needs. */
public final class StyleResources {

	public static final class Styleable {
		public static final int[] CircleButton = { R.attr.cb_color, R.attr.cb_pressedRingWidth };
		public static final int[] CircularImageView = { R.attr.civ_border, R.attr.civ_border_width,
				R.attr.civ_border_color, R.attr.civ_shadow };
	}
}
