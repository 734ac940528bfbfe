/*
 * Checks the Room-backed contacts database, with each test starting from a new singleton and a
 * deleted file. One test writes a version-4 schema and rows by hand, then opens the database and
 * checks the migrated history and contact columns. The others insert phone-book rows, then either
 * merge a server friend list into them or delete a friend as the user, and read the results
 * through the DAOs.
 */
package com.skt.prod.together.contact.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.HistoryData;
import com.skt.prod.together.service.api.CidImage;
import com.skt.prod.together.service.api.ContactInfo;
import com.skt.prod.together.service.api.Friend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The contacts database: an old (version 4) file is brought to version 10 by the migrations, and
 * the server's friend list is merged into the rows the phone book made.
 */
@RunWith(RobolectricTestRunner.class)
public class SeoroContactDBTest {
    private Context context;

    /**
     * The private static field instance is closed and cleared through reflection, and the file is
     * deleted, so getInstance in each test builds a new database.
     */
    @Before
    public void freshDatabase() {
        context = RuntimeEnvironment.getApplication();
        SeoroContactDB old = ReflectionHelpers.getStaticField(SeoroContactDB.class, "instance");
        if (old != null) {
            old.close();
        }
        ReflectionHelpers.setStaticField(SeoroContactDB.class, "instance", null);
        context.deleteDatabase("SeoroContactDB");
    }

    @Test
    public void version4FileMigratesToVersion10() {
        File file = context.getDatabasePath("SeoroContactDB");
        file.getParentFile().mkdirs();
        // The version-4 schema is written by hand: ServiceContact, HistoryData and FavoriteData
        // with their indexes, and Room's master table with a version-4 identity hash.
        SQLiteDatabase v4 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v4.execSQL("CREATE TABLE `ServiceContact` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT, `cid` TEXT, `serviceState` TEXT, `manageState` TEXT, `contactId` INTEGER NOT NULL, `contactName` TEXT, `contactMdn164` TEXT, `contactMdns` TEXT, `contactEmails` TEXT, `state` TEXT, `syncVersion` TEXT, `thumbnail` TEXT, `subContactId` INTEGER NOT NULL, `subsId` TEXT, `activeStatus` INTEGER NOT NULL)");
        v4.execSQL("CREATE INDEX `index_ServiceContact_contactMdn164` ON `ServiceContact` (`contactMdn164`)");
        v4.execSQL("CREATE TABLE `HistoryData` (`historyID` INTEGER NOT NULL, `roomId` TEXT, `historyType` INTEGER NOT NULL, `historyUIDList` TEXT, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `memo` TEXT, PRIMARY KEY(`historyID`))");
        v4.execSQL("CREATE UNIQUE INDEX `index_HistoryData_historyID` ON `HistoryData` (`historyID`)");
        v4.execSQL("CREATE TABLE `FavoriteData` (`favoriteID` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `mDisplayName` TEXT, `favoriteUIDList` TEXT, `state` TEXT, PRIMARY KEY(`favoriteID`))");
        v4.execSQL("CREATE UNIQUE INDEX `index_FavoriteData_favoriteID` ON `FavoriteData` (`favoriteID`)");
        v4.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        v4.execSQL("INSERT INTO room_master_table VALUES(42, 'version-4')");
        // u1 has subsId S1 and u2 has an empty subsId. The memberType assertions below depend on
        // this difference.
        v4.execSQL("INSERT INTO ServiceContact (uid, contactId, contactMdn164, subContactId, subsId, activeStatus, state) VALUES ('u1', 1, '01020000001', 0, 'S1', 1, 'NEW')");
        v4.execSQL("INSERT INTO ServiceContact (uid, contactId, contactMdn164, subContactId, subsId, activeStatus, state) VALUES ('u2', 2, '01020000002', 0, '', 1, 'NEW')");
        v4.execSQL("INSERT INTO HistoryData VALUES (7, 'room-7', 1, '[\"u1\"]', 1000, 2000, 'Memo')");
        // setVersion sets SQLite's user_version, which Room reads when opening to choose the
        // migrations to run.
        v4.setVersion(4);
        v4.close();

        SeoroContactDB db = SeoroContactDB.getInstance();
        // The history row comes back with roomId as direction, mode 0, sortIndex -1, and the JSON
        // UID list parsed into numbers.
        HistoryData history = db.getHistoryData(7);
        assertEquals("room-7", history.direction);
        assertEquals(0, history.mode);
        assertEquals(-1, history.sortIndex);
        assertEquals(Arrays.asList("u1"), history.numbers);

        // ORDER BY uid puts u1 first. The contact with subsId S1 must have memberType 2, and the
        // one with an empty subsId must have 1.
        Cursor c = db.getOpenHelper().getReadableDatabase().query("SELECT uid, memberType FROM ServiceContact ORDER BY uid");
        c.moveToFirst();
        assertEquals(2, c.getInt(1));
        c.moveToNext();
        assertEquals(1, c.getInt(1));
        c.close();
        // The B2B group table must exist after migration and be empty.
        assertEquals(0, db.getB2bGroupDao().count());
    }

    @Test
    public void serverFriendTakesThePhoneBookRowWithItsNumber() {
        SeoroContactDB db = SeoroContactDB.getInstance();
        // A phone-book row with contactId 1, a phone-book name and one number, and no server user
        // yet.
        ContactEntry phoneRow = new ContactEntry();
        phoneRow.contactId = 1;
        phoneRow.preferredName = "김민지";
        phoneRow.number = "01020000001";
        phoneRow.setSingleNumber("01020000001");
        db.getServiceContactDao().insert(phoneRow);

        ArrayList<Friend> friends = new ArrayList<>();
        // There are three friends: one with the phone row's number, one with no row, and one with
        // status 1 and a blank cid.
        friends.add(friend("100000001", "01020000001", "Kim Minji", 0, "Kim Minji"));
        friends.add(friend("100000002", "01020000002", "Lee Junho", 0, "Lee Junho"));
        friends.add(friend("100000003", "01020000003", "Park Soyeon", 1, " "));
        db.syncFriendsFromServer(friends);

        // The friend with the matching number takes over the existing row. It keeps contactId 1
        // and the phone-book name, and only one row holds that number.
        ContactEntry merged = db.getServiceContactDao().getByUid("100000001");
        assertEquals(1, merged.contactId);
        assertEquals("김민지", merged.preferredName);
        assertEquals(1, db.getServiceContactDao().search("01020000001").size());
        // The friend with no phone-book row is added under the server name.
        ContactEntry added = db.getServiceContactDao().getByUid("100000002");
        assertNotNull(added);
        assertEquals("Lee Junho", added.preferredName);
        // The friend with status 1 is not stored.
        assertNull(db.getServiceContactDao().getByUid("100000003"));
    }

    @Test
    public void friendDeletedByTheUserIsKeptForTheServerDelete() {
        SeoroContactDB db = SeoroContactDB.getInstance();
        // A friend row with join status JOIN_OUT and one number, deleted by the user below.
        ContactEntry friend = new ContactEntry();
        friend.uniqueKey = "100000002";
        friend.joinStatus = "JOIN_OUT";
        friend.setSingleNumber("01020000002");
        db.getServiceContactDao().insert(friend);

        db.deleteServiceContactByUser(friend);

        // Gone from the lists at once, and kept for the server delete (and its retry).
        assertNull(db.getServiceContactDao().getByUid("100000002"));
        // getStarred still lists the deleted row first, though getByUid no longer finds it.
        assertEquals("100000002", db.getServiceContactDao().getStarred().get(0).uniqueKey);
    }

    /**
     * Builds a server Friend with its contact number and name and a profile holding only the cid.
     */
    private static Friend friend(String userId, String mdn, String name, int status, String cid) {
        Friend f = new Friend();
        f.userId = userId;
        f.status = status;
        f.contact = new ContactInfo();
        f.contact.mdn = mdn;
        f.contact.name = name;
        f.profile = new CidImage();
        f.profile.cid = cid;
        return f;
    }
}
