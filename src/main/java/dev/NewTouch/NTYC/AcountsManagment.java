/*
 * Lists the student records from SchoolDb and lets the user act on one of them. Each resume
 * reloads the list, so changes made in LoginActivity (opened by the add button) or SettingsMy show
 * up on return. Tapping a row stores its id and name in selectedId and selectedName, then shows an
 * options dialog. optionsListener reads those fields to mark notes seen, open settings or confirm
 * a delete, and reloads the list after a change. The database is opened in onCreate and its helper
 * is closed in onDestroy.
 */
package dev.NewTouch.NTYC;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dev.NewTouch.NTYC.AlMohetSchool.R;

import app.data.StudentCursorAdapter;
import app.data.SchoolDb;

public class AcountsManagment extends AppCompatActivity {
    public FloatingActionButton addButton;
    public SchoolDb accountDb;
    public ListView accountList;
    /**
     * Set by the row click just before the options dialog opens, and read by every option branch,
     * so they refer to the row tapped last.
     */
    public String selectedId;
    public String selectedName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acounts_managment);
        accountDb = new SchoolDb(this);
        accountDb.open();

        addButton = (FloatingActionButton) findViewById(R.id.fab_add_account);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AcountsManagment.this,
                        LoginActivity.class);
                // The add button opens LoginActivity with the integer extra tag set to 55.
                intent.putExtra("tag", 55);
                startActivity(intent);
            }

        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        accountDb.closeHelper();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here rather than in onCreate rebuilds the list after the user returns from any
        // screen this one starts, including the first display.
        loadAccounts();
    }

    public void loadAccounts() {
        Cursor accountCursor = accountDb.getStudents();
        accountCursor.moveToFirst();
        StudentCursorAdapter dataAdapter = new StudentCursorAdapter(
                this.getBaseContext(), accountCursor, true);
        accountList = (ListView) this.findViewById(R.id.lv_accounts);
        // The previous load's cursor is closed as its adapter is replaced.
        if (accountList.getAdapter() != null)
            ((StudentCursorAdapter) accountList.getAdapter()).changeCursor(null);
        accountList.setAdapter(dataAdapter);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item at the tapped position is taken as a Cursor, and the _id and
                // k_s_AR_NAME1 columns are read from that row.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                selectedId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                selectedName = cursor.getString(cursor.getColumnIndexOrThrow("k_s_AR_NAME1"));
                AlertDialog.Builder builder = new AlertDialog.Builder(AcountsManagment.this);
                // The dialog's item positions follow the order of the R.array.options entries, and
                // optionsListener maps them by index.
                builder.setItems(getResources().getStringArray(R.array.options), optionsListener);
                builder.create().show();
            }

        });
    }

    /**
     * The which index is the position in R.array.options: 0 marks the selected student's notes
     * seen, 1 opens SettingsMy and 2 asks to confirm a delete; any other index does nothing.
     */
    public DialogInterface.OnClickListener optionsListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    accountDb.markNotesSeen(selectedId);
                    dialog.dismiss();
                    // Reloads so the list reflects the changed record.
                    loadAccounts();
                    break;
                case 1:
                    Intent settingsIntent = new Intent(AcountsManagment.this, SettingsMy.class);
                    settingsIntent.putExtra("sid", selectedId);

                    // The scene transition API exists only from SDK 21, so older devices start the
                    // activity without the animation.
                    if (android.os.Build.VERSION.SDK_INT >= 21)
                        startActivity(settingsIntent, ActivityOptions.makeSceneTransitionAnimation(AcountsManagment.this).toBundle());
                    else startActivity(settingsIntent);
                    break;
                case 2:
                    AlertDialog.Builder dailog = new AlertDialog.Builder(
                            AcountsManagment.this);
                    // The confirmation message is the del string followed by the selected
                    // student's name.
                    dailog.setMessage(getString(R.string.del) + " "
                            + selectedName).setTitle(R.string.w);
                    dailog.setNeutralButton(R.string.dele,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog0, int id) {
                                    // The list is reloaded only when deleteStudent reports
                                    // success.
                                    if (accountDb
                                            .deleteStudent(selectedId)) {
                                        dialog0.dismiss();
                                        loadAccounts();
                                    }
                                }
                            });
                    // This button only dismisses the dialog, without deleting anything.
                    dailog.setPositiveButton(R.string.ca,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog0, int id) {
                                    dialog0.dismiss();
                                }
                            });
                    dailog.create().show();
                    break;
            }
        }
    };
}
