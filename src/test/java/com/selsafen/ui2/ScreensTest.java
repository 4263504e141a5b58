/*
 * Tests the small screens and the custom widgets, including about, caller id, login, the
 * after-call screen, the round call button, the round photo and the number field. Each test builds
 * its activity with Robolectric and checks what it shows, stores or starts. The widget test draws
 * into bitmaps with native graphics. It also swaps in an input-method shadow that serves any view,
 * so hiding the keyboard can be seen.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cellbery.dialer.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

/** The small screens and the project's widgets. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Returns null when no alert dialog has been shown yet.
	 */
	private static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Test
	public void aboutShowsTheVersion() {
		aboutus about = Robolectric.buildActivity(aboutus.class).setup().get();
		assertEquals("Version\n1.0", ((TextView) about.findViewById(R.id.about_view)).getText().toString());
	}

	@Test
	public void callerIdIsSavedWithoutSpaces() {
		Callerid screen = Robolectric.buildActivity(Callerid.class).setup().get();
		screen.findViewById(R.id.callerid_btn).performClick();
		// An empty caller id is refused with a dialog.
		assertEquals("Please enter callerId", latestDialogMessage());

		((EditText) screen.findViewById(R.id.caller_txt)).setText("Ann Lee 22");
		screen.findViewById(R.id.callerid_btn).performClick();
		// Spaces are removed before saving, so "Ann Lee 22" is stored as "AnnLee22".
		assertEquals("AnnLee22", prefs(screen).getString(Callerid.displayNameKey, null));
		assertEquals("CallerId Added Successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginStoresTheAccountAndOpensTheMainScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With both fields empty, login shows a dialog and starts nothing.
		login.login(null);
		assertEquals("Please enter credentials !", latestDialogMessage());
		assertNull(shadowOf(login).getNextStartedActivity());

		((EditText) login.findViewById(R.id.username)).setText("OTP15550100");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		// Ticking auto-login before logging in is what makes AUTO_LOGIN_KEY true below.
		login.findViewById(R.id.autologin).performClick();
		login.login(null);
		assertEquals("OTP15550100", prefs(login).getString(AppConfig.PREF_USER_NAME_KEY, null));
		assertEquals("secret", prefs(login).getString(AppConfig.PREF_PASSWORD_KEY, null));
		assertTrue(prefs(login).getBoolean(AppConfig.AUTO_LOGIN_KEY, false));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void afterCallScreenOpensWithTheCallerPhoto() {
		AfterCall screen = Robolectric.buildActivity(AfterCall.class).setup().get();
		assertTrue(screen.findViewById(R.id.caller_imageview) instanceof CircularImageView);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ServedInputMethodManager.class)
	public void widgetsDrawAndTheNumberFieldKeepsTheKeyboardHidden() {
		AfterCall screen = Robolectric.buildActivity(AfterCall.class).setup().get();
		CircularImageView photo = screen.findViewById(R.id.caller_imageview);
		// Gives this screen the main layout's widgets, so the call button and the number field can
		// be tested without building MainActivity.
		View main = screen.getLayoutInflater().inflate(R.layout.activity_main, null);
		screen.setContentView(main);
		// Running the looper lets layout give the button a real size. The bitmap below needs a
		// width and height above zero.
		shadowOf(Looper.getMainLooper()).idle();
		CircleButton call = find(main, CircleButton.class);
		Bitmap bitmap = Bitmap.createBitmap(call.getWidth(), call.getHeight(), Bitmap.Config.ARGB_8888);
		call.draw(new Canvas(bitmap));
		// The pixel is taken at mid-width and a fifth of the height. There the button's fill shows
		// instead of its label.
		assertEquals(screen.getResources().getColor(R.color.call_green), bitmap.getPixel(call.getWidth() / 2, call.getHeight() / 5)); // above its word
		photo.setImageDrawable(new ColorDrawable(Color.BLUE)); // a colour has no size of its own
		Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		photo.draw(new Canvas(drawn));
		// The centre of a 100 by 100 drawing must be the drawable's blue.
		assertEquals(Color.BLUE, drawn.getPixel(50, 50));

		PhoneNumberText number = (PhoneNumberText) screen.findViewById(R.id.dailedNumber);
		InputMethodManager imm = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The shadow below makes any view count as served, so this request really shows the
		// keyboard and the assertion can tell it was hidden again.
		imm.showSoftInput(number, 0);
		long now = SystemClock.uptimeMillis();
		// A touch at point (1, 1) must leave the soft keyboard hidden.
		number.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	/** The host's input method, which serves whichever view asks. */
	@Implements(InputMethodManager.class)
	public static class ServedInputMethodManager extends ShadowInputMethodManager {
		/**
		 * Returning true for every view means showSoftInput is never turned down because the view
		 * is not served.
		 */
		@Implementation
		protected boolean isActive(View view) {
			return true;
		}
	}

	/**
	 * Depth-first search that checks the view itself before its children. It returns the first
	 * match in layout order, or null if there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
