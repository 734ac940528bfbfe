/*
 * Registers console commands that inspect and drive the app's screens and data, after installing
 * in-memory SQLite content providers for contacts and the call log, plus a settings provider whose
 * call method answers whether the method is named isSupported.
 */
package stub.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A plain stand-in for the phone's contacts provider (ContactsContract, authority
 * "com.android.contacts"): one in-memory SQLite table of Data rows (a name and a phone number a
 * contact) that the app's phone-book loaders query with their own selection and order. It starts
 * with a few contacts, three of them members on the API stand-in. Beside it, a plain stand-in for
 * the dialer's open-communication setting ("com.samsung.android.dialer.ocpsetting"), which answers
 * that this phone's call log takes the app's calls, and a plain stand-in for that call log
 * ("call_log": the calls table the app writes finished calls into; command {@code calllog} prints it).
 * Phone commands: {@code contact NAME NUMBER} adds a contact and tells the app's observers;
 * {@code rows} prints every row of the lists on screen (also those scrolled out of sight);
 * {@code row TEXT [ID]} taps the row of a list on screen whose texts hold TEXT (or the view ID in it);
 * {@code dragrow LIST FROM TO} drags row FROM of the list with that id onto row TO with a finger at its left edge;
 * {@code dialog} prints every text of the dialog on top, shown or not;
 * {@code db SQL} prints the rows of a query on the app's contacts database;
 * {@code favs} prints the favourite groups that the API stand-in holds for each account.
 */
public class ContactsCommands {
    static final String[][] SEED = {
            {"김민지", "010-2000-0001"}, {"이준호", "010-2000-0002"}, {"박소연", "010-2000-0003"},
            {"홍길동", "010-5555-0100"}, {"최수민", "010-5555-0200"}};

    public static void register(Map<String, Consumer<String[]>> commands) {
        DialerSetting dialer = new DialerSetting();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.samsung.android.dialer.ocpsetting";
        dialer.attachInfo(null, info);
        ShadowContentResolver.registerProviderInternal(info.authority, dialer);
        PhoneBook book = new PhoneBook(); // its database starts the application, which asks the dialer
        book.onCreate();
        for (String[] c : SEED) book.add(c[0], c[1]);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, book);
        CallLogBook calls = new CallLogBook();
        calls.onCreate();
        ShadowContentResolver.registerProviderInternal(android.provider.CallLog.AUTHORITY, calls);
        commands.put("calllog", a -> {
            try (Cursor c = calls.query(android.provider.CallLog.Calls.CONTENT_URI, null, null, null, "_id")) {
                while (c.moveToNext()) {
                    StringBuilder b = new StringBuilder(" ");
                    for (int i = 0; i < c.getColumnCount(); i++) b.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
                    System.out.println(b);
                }
            }
        });
        commands.put("contact", a -> {
            if (a.length < 3) {
                System.out.println("usage: contact NAME NUMBER");
                return;
            }
            book.add(a[1], a[2]);
            org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            System.out.println("contact added: " + a[1] + " " + a[2]);
        });
        commands.put("rows", a -> {
            for (AdapterView<?> list : lists()) {
                System.out.println(idName(list) + ":");
                for (int i = 0; i < list.getAdapter().getCount(); i++)
                    System.out.println("  " + i + ": " + texts(list.getAdapter().getView(i, null, list)));
            }
        });
        commands.put("row", a -> {
            String want = a.length > 1 ? a[1].replace("\"", "") : "";
            List<AdapterView<?>> lists = lists();
            java.util.Collections.reverse(lists); // the last drawn lies on top
            for (AdapterView<?> list : lists) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if (!texts(row).contains(want)) continue;
                    View hit = a.length > 2 ? row.findViewById(row.getResources().getIdentifier(a[2], "id", row.getContext().getPackageName())) : clickable(row);
                    if (hit != null) hit.performClick();
                    else list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    Phone.idle();
                    return;
                }
            }
            System.out.println("no row " + want);
        });
        commands.put("dragrow", a -> {
            List<AdapterView<?>> lists = lists();
            java.util.Collections.reverse(lists);
            for (AdapterView<?> list : lists) {
                if (a.length < 4 || !a[1].equals(idName(list))) continue;
                View from = list.getChildAt(Integer.parseInt(a[2]) - list.getFirstVisiblePosition());
                View to = list.getChildAt(Integer.parseInt(a[3]) - list.getFirstVisiblePosition());
                if (from == null || to == null) {
                    System.out.println("dragrow: rows " + list.getFirstVisiblePosition() + ".." + (list.getFirstVisiblePosition() + list.getChildCount() - 1)
                            + " on screen, list " + list.getWidth() + "x" + list.getHeight());
                    return;
                }
                float x = 10, y0 = (from.getTop() + from.getBottom()) / 2f, y1 = (to.getTop() + to.getBottom()) / 2f;
                long t = android.os.SystemClock.uptimeMillis();
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y0, 0));
                for (int i = 1; i <= 10; i++) {
                    list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
                    Phone.idle();
                }
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 240, android.view.MotionEvent.ACTION_UP, x, y1, 0));
                Phone.idle();
                return;
            }
            System.out.println("usage: dragrow LIST_ID FROM_ROW TO_ROW (a list on screen)");
        });
        commands.put("dialog", a -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing()) System.out.println("no dialog");
            else System.out.println(d.getClass().getSimpleName() + ": " + allTexts(d.getWindow().getDecorView()));
        });
        commands.put("db", a -> {
            String sql = String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length));
            try (Cursor c = com.skt.prod.together.contact.provider.SeoroContactDB.getInstance().getOpenHelper().getReadableDatabase().query(sql)) {
                while (c.moveToNext()) {
                    StringBuilder b = new StringBuilder(" ");
                    for (int i = 0; i < c.getColumnCount(); i++) b.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
                    System.out.println(b);
                }
            }
        });
        commands.put("favs", a -> {
            try {
                java.lang.reflect.Field f = stub.server.ApiServer.class.getDeclaredField("accounts");
                f.setAccessible(true);
                synchronized (stub.server.ApiServer.class) {
                    for (Object acc : ((Map<?, ?>) f.get(null)).values()) {
                        java.lang.reflect.Field g = acc.getClass().getDeclaredField("groups");
                        g.setAccessible(true);
                        Map<?, ?> groups = (Map<?, ?>) g.get(acc);
                        if (groups.isEmpty()) continue;
                        java.lang.reflect.Field u = acc.getClass().getDeclaredField("userId");
                        u.setAccessible(true);
                        System.out.println("  " + u.get(acc) + ":");
                        groups.forEach((k, v) -> System.out.println("    " + k + " " + ((Map<?, ?>) v).keySet()));
                    }
                }
            } catch (ReflectiveOperationException e) {
                System.out.println("favs: " + e);
            }
        });
    }

    private static List<AdapterView<?>> lists() {
        List<AdapterView<?>> out = new ArrayList<>();
        for (android.app.Activity act : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            collect(d != null && d.isShowing() ? d.getWindow().getDecorView() : act.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<AdapterView<?>> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) out.add((AdapterView<?>) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0)
            b.append('"').append(((android.widget.TextView) v).getText()).append("\" ");
        if (v instanceof android.widget.Checkable) b.append(((android.widget.Checkable) v).isChecked() ? "[checked] " : "[unchecked] ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Every text of a view tree, shown or not (hidden ones in brackets). */
    private static String allTexts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
            String t = "\"" + ((android.widget.TextView) v).getText() + "\"";
            b.append(v.isShown() ? t : "(" + t + ")").append(' ');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(allTexts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private static View clickable(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "list";
        }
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

    /** The phone's call log (authority "call_log"): the calls table in SQLite, rows as the dialer's apps write them. */
    public static class CallLogBook extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER,"
                    + " new INTEGER, features INTEGER, subscription_component_name TEXT, data1 TEXT, data2 TEXT, data4 TEXT)");
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every URI reaches the one calls table here, even one with an id appended, whereas
            // the platform call log provider reads an appended id as a filter on that row.
            return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            return android.content.ContentUris.withAppendedId(android.provider.CallLog.Calls.CONTENT_URI, db.insertOrThrow("calls", null, values));
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("calls", selection, selectionArgs);
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("calls", values, selection, selectionArgs);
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
            // Each added number gets its own contact_id, so two numbers never share a contact
            // here, whereas the platform provider can join several Data rows under one contact.
            v.put("contact_id", nextId++);
            v.put("display_name", name);
            v.put("data1", number);
            v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            v.put("contact_last_updated_timestamp", System.currentTimeMillis());
            db.insert("data", null, v);
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only URIs under Data.CONTENT_URI get rows. Queries on Contacts, RawContacts and the
            // platform provider's other tables answer null here rather than their own rows.
            if (!uri.toString().startsWith(ContactsContract.Data.CONTENT_URI.toString())) {
                return null;
            }
            return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // This always gives null, while the platform contacts provider returns the MIME type
            // of the URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts, deletes and updates through the resolver change nothing in this stub and
            // report null or zero rows, unlike the platform contacts provider, which writes them.
            // Contacts enter only through add.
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
