package com.britetix.androidnative.beanslocal;

import android.database.Cursor;
import android.provider.ContactsContract.Contacts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean that contains a list of user's contacts ({@link ContactBean}).
 */
public class ContactsListBean implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Contactslist.
	 */
	private List<ContactBean> contactsList;

	/**
	 * Constructor.
	 */
	public ContactsListBean () {
		contactsList = new ArrayList<>();
	}
	
	/**
	 * Get the contact who is in the given position.
	 * @param position Position of the Contacts List
	 * @return {@link ContactBean} Contact
	 */
	public final ContactBean getContact(final int position) {
		// Throws IndexOutOfBoundsException unless 0 <= position < getLength().
		return contactsList.get(position);
	}
	
	/**
	 * Returns the length of the Contacts List.
	 * @return int Length of the Contacts List
	 */
	public final int getLength() {
		return contactsList.size();
	}

	/**
	 * Fill the contacts list with the data of the resident cursor.
	 * @param c Device contacts list cursor
	 */
	public void fillMyContactsList(final Cursor c) {		
		/* Check if cursor is in the first position */
		if (c.moveToFirst()) {
			/* Loop through contact list to get phone list and detail */				
			do{				
				/* Get fields of interest */
				long id = c.getLong(c.getColumnIndex(Contacts._ID));           
				// The cursor must project _ID, DISPLAY_NAME and PHOTO_ID. Their column indexes are
				// looked up again on every row.
				String displayName = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));			        
				int photoID = c.getInt(c.getColumnIndex(Contacts.PHOTO_ID));
				
				/* fill bean */
				ContactBean mContactBean = new ContactBean();
				// Rows are appended to existing entries, so filling twice duplicates them. An
				// empty cursor adds nothing. The cursor is left open for the caller to close.
				mContactBean.fillContact(id, displayName, photoID);
				
				/* add contact to contacts array */
				contactsList.add(mContactBean);

			} while (c.moveToNext());
		}
	}
}
