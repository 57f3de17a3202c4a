package com.alsarel.tulip.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/** The device's contacts for a test: a contacts provider holding the given names and numbers. */
public class DeviceContacts extends ContentProvider {

    /**
     * Static because Robolectric creates the provider instance itself, and that instance must see
     * the rows given to fill.
     */
    private static String[][] contacts = {};

    /** Installs the provider under the contacts authority with these {name, number} rows. */
    public static void fill(String[]... rows) {
        contacts = rows;
        // Registers a new provider under the authority on each call, and later queries return
        // these rows.
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // the columns asked for, in their order (all three when none are named)
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
        // Selection and sort order are ignored, so every query returns all rows. The _ID values
        // start at 1.
        for (int i = 0; i < contacts.length; i++) {
            // The cursor's add skips any column that is not in the projection.
            cursor.newRow().add(Phone._ID, i + 1).add(Phone.DISPLAY_NAME, contacts[i][0]).add(Phone.NUMBER, contacts[i][1]);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_ITEM_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
