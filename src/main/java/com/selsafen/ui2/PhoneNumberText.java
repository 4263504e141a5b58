/*
 * After every focus change and every touch, the view first lets the base class run, then asks the
 * input method manager whether this view is its active target and, if so, hides the soft keyboard
 * for the window. Both overrides repeat the same check.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

// Text field that keeps the soft keyboard hidden on focus and touch.
public class PhoneNumberText extends AutoCompleteTextView{

	public PhoneNumberText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // just check for NullPointer
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(null!=imm)
        {
            if(imm.isActive(this)){
                imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handler runs first so normal touch handling still takes place, and its result
        // is returned unchanged once the keyboard has been hidden.
        boolean retValue = super.onTouchEvent(event);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null!=imm)
        {
            if(imm.isActive(this)){
                imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
            }
        }
        return retValue;
    }

}
