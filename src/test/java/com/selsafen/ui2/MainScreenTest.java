/*
 * Tests the main screen's dial pad, rate lookup, contact picking, call history and settings
 * screens by driving MainActivity and the screens it opens under Robolectric. Each test starts
 * from setUp, which writes an account into the default preferences, creates the SIP service and
 * then the activity, and waits until the activity's rate adapter exists. Screens that MainActivity
 * opens for a result are built by hand from the intent it started. Their results are then fed back
 * through the activity's shadow.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.cellbery.dialer.app.R;
import com.selsafen.data.CallLogDatabase;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.model.CallLogEntry;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

/** The main screen's pad, rates, contacts, call history and settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Created in setUp and destroyed in tearDown, so each test gets its own service.
	 */
	private ServiceController<SipEngine> engine;
	private MainActivity main;
	private EditText number;

	@Before
	public void setUp() {
		// Runs before anything else in setUp, ahead of the preferences, the service and the
		// activity.
		TestSupport.standIn();
		// The account is committed before the service and activity are built, so it is already in
		// the preferences when they start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("userName_preference", "OTP15550100").putString("userName_password", "secret")
				.putString("user_host", "127.0.0.1").putString("userName_port", "5062").commit();
		engine = Robolectric.buildService(SipEngine.class).create();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		number = main.findViewById(R.id.dailedNumber);
		// Tests read main.rateAdapter directly, so setUp blocks until the activity has set it.
		TestSupport.waitFor("the bundled rates", () -> main.rateAdapter != null);
	}

	@After
	public void tearDown() {
		engine.destroy();
	}

	/**
	 * Clicks the given view ids in order, one click each.
	 */
	private void press(int... keys) {
		for (int key : keys) {
			main.findViewById(key).performClick();
		}
	}

	/**
	 * The pad's row of extra buttons; the tests treat child 0 as Add and child 2 as Hide.
	 */
	private View padButton(int index) {
		return ((TableRow) main.findViewById(R.id.afterDialRow)).getChildAt(index);
	}

	@Test
	public void dialPadEditsAtTheCursor() {
		// Trace: "123" with the cursor at 1 takes "*" and "#" to give "1*#23" with the cursor at
		// 3. The fifth tone played comes from the hash key and must be of type 11. A long click on
		// zero inserts "+" at the start. Delete with the cursor at 3 removes the "*" before it.
		// Delete over the selection 1 to 3 removes "1#". A long delete clears the field.
		View pad = main.findViewById(R.id.dialpad_layout), delete = main.findViewById(R.id.backDelete);
		main.findViewById(R.id.keypad).performClick();
		assertEquals(View.VISIBLE, pad.getVisibility());
		press(R.id.num_one, R.id.num_two, R.id.num_three);
		number.setSelection(1);
		press(R.id.num_star, R.id.num_hash);
		assertEquals("1*#23", number.getText().toString());
		assertEquals(3, number.getSelectionStart());
		assertEquals(11, ShadowToneGenerator.getPlayedTones().get(4).type());
		number.setSelection(0);
		main.findViewById(R.id.num_zero).performLongClick();
		assertEquals("+1*#23", number.getText().toString());
		number.setSelection(3);
		delete.performClick();
		assertEquals("+1#23", number.getText().toString());
		number.setSelection(1, 3);
		delete.performClick();
		assertEquals("+23", number.getText().toString());
		delete.performLongClick();
		assertEquals("", number.getText().toString());
		delete.performClick(); // nothing to delete
		assertEquals("", number.getText().toString());
		padButton(2).performClick(); // Hide
		assertEquals(View.INVISIBLE, pad.getVisibility());
	}

	/** Runs the action and waits for the rate lookup its text change starts. */
	private void lookUp(AtomicInteger lookups, Runnable action) {
		// Remembers the count before the action, so the wait ends only on a lookup that the action
		// caused.
		int before = lookups.get();
		action.run();
		TestSupport.waitFor("the rate lookup", () -> lookups.get() > before);
	}

	@Test
	public void typedNumberShowsRateTalkTimeAndFlag() {
		TextView cost = main.findViewById(R.id.callCost), talk = main.findViewById(R.id.talkTime);
		ImageView flag = main.findViewById(R.id.countryFlag);
		AtomicInteger lookups = new AtomicInteger();
		// Each change notification of the rate adapter counts as one finished lookup.
		main.rateAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				lookups.incrementAndGet();
			}
		});
		AppConfig.balance = "3.50";
		main.findViewById(R.id.keypad).performClick();
		// With "5" typed, the cost text stays empty and no flag is shown.
		lookUp(lookups, () -> press(R.id.num_five)); // no rate starts with 5
		assertEquals("", cost.getText().toString());
		assertNull(flag.getDrawable());

		// A long delete clears the "5". That is also a text change, so it is waited on too.
		lookUp(lookups, () -> main.findViewById(R.id.backDelete).performLongClick());
		// Each key is waited on alone, so one lookup finishes before the next text change starts
		// another.
		for (int key : new int[] { R.id.num_four, R.id.num_four, R.id.num_seven, R.id.num_seven }) {
			lookUp(lookups, () -> press(key));
		}
		lookUp(lookups, () -> press(R.id.num_one, R.id.num_two));
		// "447712" matches the longer prefix 4477 and not 44.
		assertEquals("6.5 cents/min", cost.getText().toString()); // 4477, not 44
		// Worked value: 350 cents / 6.5 cents per minute = 53.846 minutes, shown to two places as
		// 53.85.
		assertEquals("Talktime : 53.85 min", talk.getText().toString()); // $3.50 at 6.5 cents/min
		assertEquals(R.drawable.flag_gb, shadowOf(flag.getDrawable()).getCreatedFromResId());
	}

	/** The phone's contacts as the host serves them: one phone row, id 7, of contact 3. */
	public static final class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "contact_id", "has_phone_number", "data1" });
			boolean row = uri.getPath().equals("/data/phones") ? "_id = ?".equals(selection) && args[0].equals("7")
					: uri.getPath().equals("/data/7");
			if (row) {
				c.addRow(new Object[] { 7, 3, 1, "+44 (20) 7946-0018" });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pickedContactFillsThePadAndAddSendsTheNumber() {
		// Registered under the contacts authority, so the activity's contact lookups reach this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		main.getActionBar().getCustomView().findViewById(R.id.pho_contacts).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
		// A cancelled pick must leave the number field empty.
		shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null); // picker closed
		assertEquals("", number.getText().toString());
		Uri phone = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7");
		// The picked data URI ends in 7, which is the one row the provider answers.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(phone));
		// "+44 (20) 7946-0018" arrives with its plus sign, spaces, brackets and dash dropped.
		assertEquals("442079460018", number.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.dialpad_layout).getVisibility());

		// Add hands the pad's digits to an insert-contact screen as its phone extra.
		padButton(0).performClick(); // Add
		Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("442079460018", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void callHistoryListsThisHostNewestFirstAndClears() {
		CallLogDatabase db = new CallLogDatabase(main);
		db.insertCallLog("15550101", "1", "1", "Ann", "127.0.0.1", "0:42");
		db.insertCallLog("4477123", "1", "1", "Eve", "elsewhere.example", "0:05");
		db.insertCallLog("919812", "1", "2", "Bob", "127.0.0.1", "1:10");
		main.findViewById(R.id.call_his).performClick();
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ListCallLogs.class.getName(), open.getComponent().getClassName());
		// The activity was only asked to start, so the history screen is built here from the same
		// intent.
		ListCallLogs logs = Robolectric.buildActivity(ListCallLogs.class, open).setup().get();
		ListView list = logs.findViewById(R.id.list_view);
		// The row on the other host is left out. The list holds the two remaining rows with Bob's
		// newest row first, plus the footer.
		assertEquals(3, list.getCount()); // two rows and the footer
		assertEquals("919812", ((CallLogEntry) list.getItemAtPosition(0)).contactId);
		assertEquals("15550101", ((CallLogEntry) list.getItemAtPosition(1)).contactId);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.log_name)).getText().toString());
		assertEquals("(2)", ((TextView) row.findViewById(R.id.log_count)).getText().toString());

		shadowOf(list).performItemClick(0);
		assertTrue(logs.isFinishing());
		// Robolectric does not route the result back by itself. The history screen's code and
		// intent are handed to the main screen, which fills in the picked number.
		shadowOf(main).receiveResult(open, shadowOf(logs).getResultCode(), shadowOf(logs).getResultIntent());
		assertEquals("919812", number.getText().toString());

		logs = Robolectric.buildActivity(ListCallLogs.class, open).setup().get();
		list = logs.findViewById(R.id.list_view);
		// Position 2 is the footer, and its clear button empties this host's rows. Only the footer
		// is left in the list.
		list.getAdapter().getView(2, null, list).findViewById(R.id.clear).performClick();
		assertEquals(1, list.getCount());
		// Reads the table directly, to check that clearing removed this host's rows only.
		Cursor left = new CallLogDatabase(main).query("select loggedHost from contacts_log");
		left.moveToFirst();
		assertEquals(1, left.getCount()); // the other host's call stays
		assertEquals("elsewhere.example", left.getString(0));
		left.close();
	}

	@Test
	public void settingsShowTheirSummaries() {
		// The settings screen is opened for a result, then built from that intent so its fragment
		// can be inspected.
		main.findViewById(R.id.settings).performClick();
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SettingsPreferenceActivity.class.getName(), open.getComponent().getClassName());
		SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class, open)
				.setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
				.findFragmentById(android.R.id.content);
		assertEquals("Optimization 1", fragment.findPreference("optimization").getSummary());
		// Positions in the fragment's list: 0 is the optimization choice, and 1 to 3 are the echo,
		// noise and gain checkboxes.
		ListView list = fragment.getView().findViewById(android.R.id.list);
		shadowOf(list).performItemClick(0);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// The choice dialog's list is filled only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle(); // the choices show
		shadowOf(choice.getListView()).performItemClick(2);
		// Choice 2 must set the summary to "Optimization 2". The wait covers a summary that
		// changes after the click.
		TestSupport.waitFor("the chosen optimization",
				() -> "Optimization 2".equals(String.valueOf(fragment.findPreference("optimization").getSummary())));

		String[][] switches = { { "echo", "Select AcousticEchoCanceler" }, { "noise", "Select Noise Suppressor" },
				{ "gaint", "Select AutomaticGainControl" } };
		// Each box starts checked with the summary "Enabled". One click unchecks it and swaps in
		// its own summary text.
		for (int i = 0; i < 3; i++) {
			CheckBoxPreference box = (CheckBoxPreference) fragment.findPreference(switches[i][0]);
			assertEquals("Enabled", box.getSummary());
			shadowOf(list).performItemClick(i + 1);
			assertEquals(switches[i][1], box.getSummary());
			assertFalse(box.isChecked());
		}
	}
}
