/*
 * Loads the call-log rows stored for the host saved in default preferences, newest `_id` first,
 * and turns each row into a `CallLogEntry` with a formatted time and date. It shows these entries
 * in a list through `CallLogAdapter`. A footer button deletes that host's rows from `contacts_log`
 * and empties the list in memory. Tapping a row returns its contact id to the calling activity as
 * the "result" extra with `RESULT_OK`, then finishes. `onCreate` opens the database helper, and
 * `onDestroy` closes it.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.cellbery.dialer.app.R;
import com.selsafen.data.CallLogDatabase;
import com.selsafen.ui2.adapter.CallLogAdapter;
import com.selsafen.ui2.model.CallLogEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ListCallLogs extends Activity {

    /**
     * Same string as `LoginActivity.hostPrefKey`, so this screen reads the host stored under that
     * key.
     */
    public static String userHostKey = "user_host";
    public static String headerTextKey = "header_text";
    CallLogDatabase dbHelper;
    ListView listView;
    String mask = "****************";
    SharedPreferences prefs = null;
    private final String unusedKey = null;
    protected ArrayAdapter<String> adapter = null;
    private final ArrayList<String> headerList = new ArrayList<String>();
    private final ArrayList<Integer> idList = new ArrayList<Integer>();
    /**
     * Backs the adapter; the clear button empties this same list and then notifies the adapter.
     */
    private final ArrayList<CallLogEntry> entries = new ArrayList<CallLogEntry>();
    CallLogEntry selectedEntry = null;
    Button clearButton = null;
    String headerText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        this.listView = (ListView) findViewById(R.id.list_view);
        Button opHeader = (Button) findViewById(R.id.opHeader);
        dbHelper = new CallLogDatabase(this);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Null when the key is absent, in which case the header button keeps the text from its
        // layout.
        headerText = defaultPrefs.getString(headerTextKey, null);
        // Defaults to "", so with no stored host the query only matches rows whose `loggedHost` is
        // the empty string.
        String userHost = defaultPrefs.getString(userHostKey, "");

        this.setTitle("My new title");

        if (headerText != null) {
            opHeader.setText(headerText);
        }

        Cursor cursor = null;
        try {
            // `sqlEscapeString` wraps the host in single quotes and doubles any quote inside it,
            // so the value is read as one string literal.
            dbHelper.sql = "select * from contacts_log where loggedHost=" + DatabaseUtils.sqlEscapeString(userHost) + " ORDER BY _id DESC";
            dbHelper.open();
            cursor = dbHelper.query(dbHelper.sql);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Each row is read inside its own try, so a row whose read throws is
                        // skipped and the loop goes on to the next row.
                        try {
                            CallLogEntry entry = new CallLogEntry();
                            entry.contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                            entry.flag = cursor.getInt(cursor.getColumnIndex("flag"))+"";
                            entry.noOfTimes = cursor.getInt(cursor.getColumnIndex("noOfTimes"))+"";
                            entry.contactName = cursor.getString(cursor.getColumnIndex("contactName"));
                            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
                            entry.spokeTime = cursor.getString(cursor.getColumnIndex("spoketime"));
                            // The "time" column is taken as epoch milliseconds. One instant gives
                            // both a clock string such as "03:05 PM" and a date such as "Jan 07,
                            // 2020", using the default locale and time zone.
                            Date loggedAt = new Date(cursor.getLong(cursor.getColumnIndex("time")));
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
                            entry.time = timeFormat.format(loggedAt);
                            entry.date = dateFormat.format(loggedAt);
                            entries.add(entry);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the cursor is closed even when the query throws
            // `SQLiteException`.
            if (cursor != null) {
                cursor.close();
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View footer = inflater.inflate(R.layout.calllog_header, null);
        // The footer is added before `setAdapter`, which older platform versions require for
        // footers.
        listView.addFooterView(footer);
        listView.setDivider(new ColorDrawable(getApplicationContext().getResources().getColor(R.color.barLightColor)));
        listView.setDividerHeight(1);
        // Final local so that the clear-button listener below can call `notifyDataSetChanged` on
        // it.
        final CallLogAdapter adapter = new CallLogAdapter(this, entries);
        clearButton = (Button) footer.findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                entries.clear();
                dbHelper.open();
                // Deletes with a bound argument for the same host the list was loaded for, then
                // closes the helper that `open` reopened.
                dbHelper.database.delete("contacts_log", "loggedHost=?", new String[] { userHost });
                dbHelper.helper.close();
                adapter.notifyDataSetChanged();
            }
        });

        listView.setAdapter(adapter);
        listView.setCacheColorHint(Color.rgb(36, 33, 32));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked entry's `contactId` becomes the "result" extra; finishing right away
                // hands it back to the caller.
                selectedEntry = (CallLogEntry) listView.getItemAtPosition(position);
                Intent returnData = new Intent();
                returnData.putExtra("result", selectedEntry.contactId);
                setResult(Activity.RESULT_OK, returnData);
                finish();

            }
        });

    }

    @Override
    public void onDestroy() {
        // Closes the helper that `onCreate` opened through `dbHelper.open`.
        dbHelper.helper.close();
        super.onDestroy();
    }
}
