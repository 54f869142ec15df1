/*
 * Answers the contacts picker and provider for tests: each added contact gets the next 1-based id,
 * used both as its phone-row id and as its contact id in the photo URI, and only those two URI
 * shapes are recognised.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts app, the host of ACTION_PICK, and its contacts provider
 * (authority com.android.contacts), for CallRemindActivity under Robolectric.
 * <ul>
 * <li>{@code FakeContacts.install()} registers the provider with Robolectric's content resolver
 * and returns it.</li>
 * <li>{@code Uri addContact(name, number, photo)} keeps a contact (photo: image bytes, or null)
 * and returns the URI of its phone row.</li>
 * <li>{@code Intent pick(request, phoneRow)} plays the picker: for an ACTION_PICK of phone rows it
 * returns the result intent that carries the chosen row; any other request gets null.</li>
 * </ul>
 * A query on a phone row answers its display name, number and photo thumbnail URI; that URI opens
 * the contact's photo bytes.
 */
public class FakeContacts extends ContentProvider {

    private static final int PHONE_ROW = 1;
    private static final int CONTACT_PHOTO = 2;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final List<String[]> mContacts = new ArrayList<String[]>();
    private final List<byte[]> mPhotos = new ArrayList<byte[]>();

    public static FakeContacts install() {
        return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    public Uri addContact(String name, String number, byte[] photo) {
        mContacts.add(new String[] { name, number });
        mPhotos.add(photo);
        return ContentUris.withAppendedId(Phone.CONTENT_URI, mContacts.size());
    }

    public Intent pick(Intent request, Uri phoneRow) {
        if (!Intent.ACTION_PICK.equals(request.getAction())
                || !Phone.CONTENT_TYPE.equals(request.getType())) {
            return null;
        }
        return new Intent().setData(phoneRow);
    }

    @Override
    public boolean onCreate() {
        mMatcher.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONE_ROW);
        mMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        return true;
    }

    /**
     * Unlike the real contacts provider, this one ignores selection, selectionArgs and sortOrder;
     * a phone-row id with no contact gives an empty cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (mMatcher.match(uri) != PHONE_ROW) {
            return null;
        }
        if (projection == null) {
            projection = new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER,
                    Phone.PHOTO_THUMBNAIL_URI };
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        int id = (int) ContentUris.parseId(uri);
        if (id < 1 || id > mContacts.size()) {
            return cursor;
        }
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (Phone._ID.equals(projection[i])) {
                row[i] = id;
            } else if (Phone.DISPLAY_NAME.equals(projection[i])) {
                row[i] = mContacts.get(id - 1)[0];
            } else if (Phone.NUMBER.equals(projection[i])) {
                row[i] = mContacts.get(id - 1)[1];
            } else if (Phone.PHOTO_THUMBNAIL_URI.equals(projection[i]) && mPhotos.get(id - 1) != null) {
                row[i] = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
                        Contacts.Photo.CONTENT_DIRECTORY).toString();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mMatcher.match(uri) != CONTACT_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        int id = Integer.parseInt(uri.getPathSegments().get(1));
        if (id < 1 || id > mPhotos.size() || mPhotos.get(id - 1) == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(getContext().getCacheDir(), "contact_photo_" + id);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mPhotos.get(id - 1));
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return mMatcher.match(uri) == PHONE_ROW ? Phone.CONTENT_ITEM_TYPE : null;
    }

    /**
     * Unlike the real contacts provider, which accepts inserts, this throws, as do delete and
     * update below.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
