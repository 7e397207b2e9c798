package org.linphone.compatibility;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.linphone.Contact;

/**
 * Reads the phone book: one row per phone number, ordered by name.
 */
public class Compatibility {
	private static final String[] PROJECTION = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER };

	public static Cursor getContactsCursor(ContentResolver cr) {
		// This queries phone rows, not people, so a contact with two numbers gives two rows. Rows
		// are sorted by display name.
		return cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
	}

	/** The contact at row position of the cursor, or null when there is no such row. */
	public static Contact getContact(ContentResolver cr, Cursor cursor, int position) {
		if (cursor == null || !cursor.moveToPosition(position))
			return null;
		// Columns 0 and 1 follow the order of PROJECTION; reordering it swaps name and number.
		return new Contact(cursor.getString(0), cursor.getString(1));
	}
}
