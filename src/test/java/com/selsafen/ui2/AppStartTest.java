/*
 * Robolectric test of the launch. It resolves the package's launcher intent and checks that it
 * names SplashScreen. It shows that Back does not end the splash, waits for the splash to finish
 * on its own, then builds SignInActivity from the intent the splash started. visibleTexts walks
 * that screen's view tree depth-first, collecting each visible TextView's text, or its hint in
 * brackets when the text is empty.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launch, and the README's start command: launches the app as Android does and prints the screen it
 * reaches with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void splashIgnoresBackThenOpensSignIn() {
		TestSupport.standIn();
		// The package manager's launcher lookup is used instead of naming a class, so a change of
		// launcher activity in the manifest fails the first assertion.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cellbery.dialer.app");
		assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		// Back is pressed before the wait, so the assertion shows the splash ignores it rather
		// than having already finished.
		splash.onBackPressed();
		assertFalse(splash.isFinishing());

		TestSupport.waitFor("the splash to end", () -> splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
		Activity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();

		StringBuilder texts = new StringBuilder();
		visibleTexts(signIn.getWindow().getDecorView(), texts);
		System.out.println("Screen reached: " + signIn.getClass().getSimpleName() + "\n" + texts);
	}

	private static void visibleTexts(View view, StringBuilder out) {
		// A view that isn't VISIBLE prunes its whole subtree, since children of an INVISIBLE or
		// GONE group aren't shown either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field with hint Mobile prints as [Mobile]; an empty field with no hint
			// prints [null], because null is concatenated.
			out.append("  ").append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
		}
		// Buttons and EditTexts are TextViews too, so their labels and inputs are listed; children
		// are visited in index order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
