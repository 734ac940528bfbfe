package stub.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.Map;
import java.util.function.Consumer;

/**
 * A plain stand-in for the phone's contacts provider (ContactsContract, authority
 * "com.android.contacts"): one in-memory SQLite table of Data rows (a name and a phone number a
 * contact) that the app's phone-book loaders query with their own selection and order. It starts
 * with a few contacts, three of them members on the API stand-in. Beside it, a plain stand-in for
 * the dialer's open-communication setting ("com.samsung.android.dialer.ocpsetting"), which answers
 * that this phone's call log takes the app's calls.
 * Phone command: {@code contact NAME NUMBER} adds a contact and tells the app's observers.
 */
public class ContactsCommands {
    static final String[][] SEED = {
            {"김민지", "010-2000-0001"}, {"이준호", "010-2000-0002"}, {"박소연", "010-2000-0003"},
            {"홍길동", "010-5555-0100"}, {"최수민", "010-5555-0200"}};

    public static void register(Map<String, Consumer<String[]>> commands) {
        PhoneBook book = new PhoneBook();
        book.onCreate();
        for (String[] c : SEED) book.add(c[0], c[1]);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, book);
        DialerSetting dialer = new DialerSetting();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.samsung.android.dialer.ocpsetting";
        dialer.attachInfo(null, info);
        ShadowContentResolver.registerProviderInternal(info.authority, dialer);
        commands.put("contact", a -> {
            if (a.length < 3) {
                System.out.println("usage: contact NAME NUMBER");
                return;
            }
            book.add(a[1], a[2]);
            org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            System.out.println("contact added: " + a[1] + " " + a[2]);
        });
    }

    /** The dialer's setting: every app asking "isSupported" is told yes. */
    public static class DialerSetting extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putBoolean("result", "isSupported".equals(method));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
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
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The provider: Data rows in SQLite, any other URI answers nothing. */
    public static class PhoneBook extends ContentProvider {
        private SQLiteDatabase db;
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                    + " photo_uri TEXT, photo_thumb_uri TEXT, data1 TEXT, mimetype TEXT, starred INTEGER DEFAULT 0,"
                    + " in_visible_group INTEGER DEFAULT 1, contact_last_updated_timestamp INTEGER)");
            return true;
        }

        synchronized void add(String name, String number) {
            ContentValues v = new ContentValues();
            v.put("contact_id", nextId++);
            v.put("display_name", name);
            v.put("data1", number);
            v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            v.put("contact_last_updated_timestamp", System.currentTimeMillis());
            db.insert("data", null, v);
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (!uri.toString().startsWith(ContactsContract.Data.CONTENT_URI.toString())) {
                return null;
            }
            return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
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
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
