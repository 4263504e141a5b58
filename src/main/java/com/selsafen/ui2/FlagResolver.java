package com.selsafen.ui2;

import com.cellbery.dialer.app.R;

/** Finds the flag drawable of a country; the drawables are named flag_ and the ISO code. */
public final class FlagResolver {

	/** The drawable's id, or 0 when the app has no flag for the code. */
	public static int getDrawableId(String isoCode) {
		try {
			return R.drawable.class.getField("flag_" + isoCode).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
