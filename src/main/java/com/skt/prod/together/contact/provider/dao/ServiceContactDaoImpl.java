/*
 * Maps ContactEntry values to and from rows of the ServiceContact SQLite table through Room,
 * pairing each field with a fixed column (sourceIndex with id, name with cid, and so on) and
 * turning list and Uri fields into text with ContactConverters. Writes go through adapters and one
 * shared statement built in the constructor, each call in its own transaction. Reads acquire a
 * pooled query, bind at most one string, copy each matching row into a new ContactEntry, then
 * close the cursor and release the query. The reads differ mainly in their WHERE filters,
 * ordering, a row limit, and whether they return a list, one entry or a count.
 */
package com.skt.prod.together.contact.provider.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.skt.prod.together.contact.provider.ContactConverters;
import com.skt.prod.together.contact.provider.data.ContactEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every instance method runs synchronously on the calling thread and starts with Room's
 * assertNotSuspendingTransaction guard. No method hands out a live cursor or observable result, so
 * each read is a snapshot taken when the call runs. The field-to-column pairing is written out by
 * hand in four places: the insert binder, the update binder, and the index lookups repeated in
 * every row-reading method. A change to one column has to be made in all of them, or the wrong
 * column will be bound or read.
 */
public final class ServiceContactDaoImpl implements ServiceContactDao {
    /**
     * Shared by every adapter, shared statement and query in this class. Its beginTransaction,
     * setTransactionSuccessful and endTransaction calls wrap each write. Changes are kept only
     * when the call reaches setTransactionSuccessful before endTransaction; otherwise they are
     * rolled back.
     */
    private final RoomDatabase __db;

    /**
     * Compiled INSERT for ServiceContact, reused across calls. Room compiles it on first use and
     * then reuses the same statement. insert(list) rebinds it and runs it once for each entry in
     * the array.
     */
    private final EntityInsertionAdapter<ContactEntry> __insertionAdapterOfContactEntry;

    /**
     * DELETE keyed only on the id column. The binder reads nothing from the entity except
     * sourceIndex, so every other field of the passed ContactEntry is ignored when choosing which
     * row to remove.
     */
    private final EntityDeletionOrUpdateAdapter<ContactEntry> __deletionAdapterOfContactEntry;

    /**
     * UPDATE that rewrites all eighteen columns of the row whose id equals the entity's
     * sourceIndex. Fields left null or zero on the entity overwrite whatever the row held before.
     */
    private final EntityDeletionOrUpdateAdapter<ContactEntry> __updateAdapterOfContactEntry;

    /**
     * Shared statement that empties the table. Only deleteAll uses it, and it must release the
     * statement after every acquire so the next caller can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Only builds the adapter and statement objects; no SQL is compiled or run here. Each
     * statement is compiled on first acquire against the database passed in, so constructing this
     * class does not touch the database file.
     */
    public ServiceContactDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfContactEntry = new EntityInsertionAdapter<ContactEntry>(__db) {
            @Override
            public String createQuery() {
                // Eighteen columns, eighteen placeholders, bound in this exact order by bind
                // below. nullif(?, 0) stores NULL in id when the bound value is 0 and keeps any
                // other value, so sourceIndex 0 becomes NULL while sourceIndex 7 is stored as 7.
                // OR ABORT makes a constraint conflict abort this statement and throw, which also
                // stops insert before it marks the transaction successful.
                return "INSERT OR ABORT INTO `ServiceContact` (`id`,`uid`,`cid`,`serviceState`,`manageState`,`contactId`,`contactName`,`contactMdn164`,`contactMdns`,`hiddenMdn`,`contactEmails`,`state`,`syncVersion`,`thumbnail`,`subContactId`,`memberType`,`subsId`,`activeStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ContactEntry value) {
                // Placeholder 1 feeds the nullif above, so a fresh entry whose sourceIndex is
                // still 0 reaches SQLite as NULL rather than 0.
                statement.bindLong(1, value.sourceIndex);
                // Each nullable String is bound as SQL NULL explicitly, because Android's
                // bindString rejects a null value with an exception instead of storing NULL. The
                // same null-or-string pattern repeats for uid, cid, serviceState, manageState,
                // contactName, contactMdn164, hiddenMdn, state, syncVersion and subsId.
                if (value.uniqueKey == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.uniqueKey);
                }
                if (value.name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.name);
                }
                if (value.joinStatus == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.joinStatus);
                }
                if (value.lookupKey == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.lookupKey);
                }
                // contactId is a primitive bound with bindLong and has no null branch. Rows
                // written here therefore always carry a number in contactId, which the contactId >
                // 0 and contactId != -1 filters in the reads compare against.
                statement.bindLong(6, value.contactId);
                if (value.preferredName == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.preferredName);
                }
                if (value.number == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.number);
                }
                final String _tmp;
                // The numbers list is stored in the contactMdns column as the text returned by
                // ContactConverters.listToJson. Whenever that converter returns null, the column
                // is bound NULL instead of a string.
                _tmp = ContactConverters.listToJson(value.numbers);
                if (_tmp == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, _tmp);
                }
                if (value.nickname == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.nickname);
                }
                final String _tmp_1;
                // alternateNumbers goes through the same list converter but lands in the
                // contactEmails column at placeholder 11. The reads pass that column back through
                // jsonToList into alternateNumbers.
                _tmp_1 = ContactConverters.listToJson(value.alternateNumbers);
                if (_tmp_1 == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, _tmp_1);
                }
                if (value.state == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.state);
                }
                if (value.note == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.note);
                }
                final String _tmp_2;
                // photoUri is turned into text by ContactConverters.uriToString and stored in the
                // thumbnail column, or as NULL when the converter returns null. The reads turn it
                // back with stringToUri.
                _tmp_2 = ContactConverters.uriToString(value.photoUri);
                if (_tmp_2 == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, _tmp_2);
                }
                // position, kind and visibility are primitives written with bindLong to
                // subContactId, memberType and activeStatus. They never take the NULL branch, so
                // the memberType != 4 and activeStatus != 0 filters always see a number for rows
                // written here.
                statement.bindLong(15, value.position);
                statement.bindLong(16, value.kind);
                if (value.sortName == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, value.sortName);
                }
                // activeStatus is the last of the eighteen placeholders. getBlocked and
                // findByPhone keep only rows where this value is non-zero, so a visibility of 0
                // hides an entry from both of them.
                statement.bindLong(18, value.visibility);
            }
        };
        this.__deletionAdapterOfContactEntry = new EntityDeletionOrUpdateAdapter<ContactEntry>(__db) {
            @Override
            public String createQuery() {
                // Matches on id alone. A sourceIndex that matches no row deletes nothing and
                // raises no error.
                return "DELETE FROM `ServiceContact` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ContactEntry value) {
                // Unlike insert, there is no nullif here, so an entry whose sourceIndex is 0 looks
                // for a row with id 0 rather than NULL.
                statement.bindLong(1, value.sourceIndex);
            }
        };
        this.__updateAdapterOfContactEntry = new EntityDeletionOrUpdateAdapter<ContactEntry>(__db) {
            @Override
            public String createQuery() {
                // Nineteen placeholders: eighteen for the SET list, in the same order as the
                // insert, plus the id in the WHERE clause. Because placeholders 1 and 19 both take
                // sourceIndex, id is set to its own value and never moves. OR ABORT throws on a
                // constraint conflict, for example a NOT NULL or UNIQUE rule on a rewritten
                // column.
                return "UPDATE OR ABORT `ServiceContact` SET `id` = ?,`uid` = ?,`cid` = ?,`serviceState` = ?,`manageState` = ?,`contactId` = ?,`contactName` = ?,`contactMdn164` = ?,`contactMdns` = ?,`hiddenMdn` = ?,`contactEmails` = ?,`state` = ?,`syncVersion` = ?,`thumbnail` = ?,`subContactId` = ?,`memberType` = ?,`subsId` = ?,`activeStatus` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ContactEntry entity) {
                // Placeholders 1 to 18 are bound exactly as in the insert binder, field for field.
                // Reordering either binder or its SQL column list shifts every later value into
                // the wrong column without any error.
                statement.bindLong(1, entity.sourceIndex);
                if (entity.uniqueKey == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.uniqueKey);
                }
                if (entity.name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.name);
                }
                if (entity.joinStatus == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.joinStatus);
                }
                if (entity.lookupKey == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.lookupKey);
                }
                // contactId is again bound without a null check, so an update always writes a
                // number here, 0 included when the field was never set.
                statement.bindLong(6, entity.contactId);
                if (entity.preferredName == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.preferredName);
                }
                if (entity.number == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.number);
                }
                final String _tmp;
                // Same list-to-text conversion as on insert. A null result from listToJson clears
                // contactMdns to NULL rather than leaving the stored value alone.
                _tmp = ContactConverters.listToJson(entity.numbers);
                if (_tmp == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, _tmp);
                }
                if (entity.nickname == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.nickname);
                }
                final String _tmp_1;
                _tmp_1 = ContactConverters.listToJson(entity.alternateNumbers);
                if (_tmp_1 == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, _tmp_1);
                }
                if (entity.state == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.state);
                }
                if (entity.note == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.note);
                }
                final String _tmp_2;
                // A null result from uriToString writes NULL into thumbnail, so an update made
                // with photoUri unset erases any stored thumbnail.
                _tmp_2 = ContactConverters.uriToString(entity.photoUri);
                if (_tmp_2 == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, _tmp_2);
                }
                // The primitives are written through unconditionally, so an entity built with
                // defaults of 0 resets subContactId, memberType and activeStatus to 0 on update.
                statement.bindLong(15, entity.position);
                statement.bindLong(16, entity.kind);
                if (entity.sortName == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, entity.sortName);
                }
                statement.bindLong(18, entity.visibility);
                // Placeholder 19 is the WHERE key. With sourceIndex 12 the statement becomes, in
                // effect, UPDATE … SET id = 12, … WHERE id = 12, so only that row changes and its
                // id stays the same.
                statement.bindLong(19, entity.sourceIndex);
            }
        };
        // These two statements are built but never kept or used.
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE ServiceContact SET state='DELETE' WHERE contactId = ? ";
                return _query;
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM ServiceContact WHERE contactId = ? ";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row is removed, including those whose state is DELETE.
                final String _query = "DELETE FROM ServiceContact ";
                return _query;
            }
        };
    }

    /**
     * Reports no converter classes that have to be supplied to the database. The ContactConverters
     * calls in this class are static and need no instance.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Inserts every entry in one transaction. An empty array opens and commits a transaction with
     * no rows in it. If any entry fails, for example on an OR ABORT conflict, the exception
     * propagates and entries inserted earlier in the same call are rolled back too. The ids SQLite
     * assigns are not returned or written back into the entries.
     */
    @Override
    public void insert(final ContactEntry... list) {
        // The guard runs before beginTransaction, so a misuse fails before any transaction is
        // opened on this thread.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Rebinds the shared INSERT and runs it once per array element, in array order.
            this.__insertionAdapterOfContactEntry.insert(list);
            // Reached only when every insert succeeded. Without this call, endTransaction below
            // would roll the whole batch back.
            this.__db.setTransactionSuccessful();
        } finally {
            // Runs on both success and failure, so the transaction is closed even when an insert
            // throws. It commits or rolls back depending on whether the line above was reached.
            this.__db.endTransaction();
        }
    }

    /**
     * Updates each entry by its sourceIndex inside one transaction. An entry whose sourceIndex
     * matches no row changes nothing and raises no error. handleMultiple counts the affected rows,
     * but that count is not passed on, so callers cannot tell whether any row matched. A thrown
     * conflict rolls back the updates already made earlier in the same array.
     */
    @Override
    public void update(final ContactEntry... list) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Binds and runs the UPDATE once per entry, in array order.
            this.__updateAdapterOfContactEntry.handleMultiple(list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Removes the single row whose id equals contact.sourceIndex, inside its own transaction.
     */
    @Override
    public void delete(final ContactEntry contact) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle binds only sourceIndex, so a ContactEntry carrying just the right sourceIndex
            // is enough to delete its row.
            this.__deletionAdapterOfContactEntry.handle(contact);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Empties ServiceContact in one statement within a transaction. It needs no arguments and runs
     * the same on an empty table, where it removes nothing.
     */
    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction begins and released only after
        // endTransaction. This keeps the shared statement claimed for the whole write, so a
        // concurrent caller gets a separate statement rather than rebinding this one.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            // The number of deleted rows returned here is not used.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Released last, after the transaction has ended. Skipping this would leave the shared
            // statement marked in use, and later calls would have to compile a fresh one each
            // time.
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    /**
     * Lists rows whose state is exactly UPDATE and whose manageState is not NONE. Since NULL !=
     * 'NONE' is not true in SQL, rows with a NULL manageState are left out as well. getStarred
     * uses the same manageState filter with state DELETE instead.
     */
    @Override
    public List<ContactEntry> getAll() {
        final String _sql = "SELECT * FROM ServiceContact WHERE state = 'UPDATE' AND manageState != 'NONE' ";
        // Takes a query object from Room's pool, sized for zero arguments. The finally block below
        // returns it to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        // Runs the query directly on the database. false asks DBUtil not to copy the cursor into
        // memory, and null means the query cannot be cancelled.
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Columns are found by name rather than by position in SELECT *, so their order in the
            // table does not matter. getColumnIndexOrThrow throws if any of the eighteen names is
            // missing, which fails the call before any row is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            // Sizes the list to the cursor's row count so it does not have to grow while rows are
            // added.
            final List<ContactEntry> _result = new ArrayList<ContactEntry>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits every row once and
            // returns false at the end. With no matching rows the loop never runs and an empty
            // list is returned, never null.
            while (_cursor.moveToNext()) {
                final ContactEntry _item;
                _item = new ContactEntry();
                // id is read back into sourceIndex, so a later update or delete with this entry
                // targets the same row.
                _item.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                // Nullable text columns are checked with isNull first and mapped to a null field.
                // This keeps a SQL NULL distinct from whatever getString would return for it.
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _item.uniqueKey = null;
                } else {
                    _item.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _item.joinStatus = null;
                } else {
                    _item.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _item.lookupKey = null;
                } else {
                    _item.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                // contactId is read with getLong and has no null check, matching the way the
                // insert binder always writes it.
                _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _item.preferredName = null;
                } else {
                    _item.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                // The stored JSON text is handed to jsonToList, or null when contactMdns is NULL.
                // What comes back for null is up to ContactConverters.
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _item.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _item.nickname = null;
                } else {
                    _item.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                // contactEmails goes back into alternateNumbers through the same list converter.
                _item.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _item.state = null;
                } else {
                    _item.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _item.note = null;
                } else {
                    _item.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                // thumbnail text, or null when the column is NULL, is turned back into photoUri by
                // stringToUri.
                _item.photoUri = ContactConverters.stringToUri(_tmp_2);
                // subContactId, memberType and activeStatus are read with getInt into position,
                // kind and visibility, the reverse of the primitive bindings in the insert binder.
                _item.position = _cursor.getInt(_cursorIndexOfPosition);
                _item.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                _result.add(_item);
            }
            // Rows appear in whatever order SQLite returns them, because this query has no ORDER
            // BY.
            return _result;
        } finally {
            // The cursor is closed before the query goes back to the pool. The finally block runs
            // on both the normal return and any exception, including a missing column.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the first row whose uid equals the argument and whose state is not DELETE, or null
     * when none matches. Rows with a NULL state are also skipped, since NULL != 'DELETE' is not
     * true.
     */
    @Override
    public ContactEntry getByUid(final String uid) {
        final String _sql = "SELECT * FROM ServiceContact WHERE uid = ? AND state != 'DELETE' ";
        // One argument slot for the uid placeholder.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null uid is bound as SQL NULL. uid = NULL is never true, so a null argument makes the
        // method return null without any error.
        if (uid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uid);
        }
        // The guard runs after binding but before the query touches the database.
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            final ContactEntry _result;
            // Only the first row is read. The query has no ORDER BY, so if several rows share a
            // uid, which one comes back is up to SQLite.
            if (_cursor.moveToFirst()) {
                _result = new ContactEntry();
                _result.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _result.uniqueKey = null;
                } else {
                    _result.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _result.name = null;
                } else {
                    _result.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _result.joinStatus = null;
                } else {
                    _result.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _result.lookupKey = null;
                } else {
                    _result.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _result.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _result.preferredName = null;
                } else {
                    _result.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _result.number = null;
                } else {
                    _result.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _result.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _result.nickname = null;
                } else {
                    _result.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _result.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _result.state = null;
                } else {
                    _result.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _result.note = null;
                } else {
                    _result.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _result.photoUri = ContactConverters.stringToUri(_tmp_2);
                _result.position = _cursor.getInt(_cursorIndexOfPosition);
                _result.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _result.sortName = null;
                } else {
                    _result.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _result.visibility = _cursor.getInt(_cursorIndexOfVisibility);
            } else {
                // No matching row gives null rather than an empty ContactEntry, so callers must
                // check for null.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Despite the parameter name, the argument is compared with contactMdn164, the column read
     * into number. Rows whose uid is UNKNOWN or NULL are skipped. There is no state filter, so a
     * row marked DELETE can be returned here, unlike findByName and search.
     */
    @Override
    public ContactEntry findById(final String id) {
        // Example: a row with uid X, contactMdn164 equal to the argument, and state DELETE is
        // returned. The same row with uid UNKNOWN is not.
        final String _sql = "SELECT *  FROM ServiceContact WHERE uid != 'UNKNOWN' AND contactMdn164 = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Binding NULL for a null argument means contactMdn164 = NULL matches nothing, so the
        // result is null.
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            final ContactEntry _result;
            // Only the first match is used, and with no ORDER BY the choice among several rows
            // with the same contactMdn164 is up to SQLite.
            if (_cursor.moveToFirst()) {
                _result = new ContactEntry();
                _result.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _result.uniqueKey = null;
                } else {
                    _result.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _result.name = null;
                } else {
                    _result.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _result.joinStatus = null;
                } else {
                    _result.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _result.lookupKey = null;
                } else {
                    _result.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _result.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _result.preferredName = null;
                } else {
                    _result.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _result.number = null;
                } else {
                    _result.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _result.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _result.nickname = null;
                } else {
                    _result.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _result.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _result.state = null;
                } else {
                    _result.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _result.note = null;
                } else {
                    _result.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _result.photoUri = ContactConverters.stringToUri(_tmp_2);
                _result.position = _cursor.getInt(_cursorIndexOfPosition);
                _result.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _result.sortName = null;
                } else {
                    _result.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _result.visibility = _cursor.getInt(_cursorIndexOfVisibility);
            } else {
                // No row with that contactMdn164 and a usable uid yields null.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up one row by contactMdn164, the column read into number, skipping rows marked DELETE
     * and rows whose memberType is 4. Rows with a NULL state are also excluded by state !=
     * 'DELETE'.
     */
    @Override
    public ContactEntry findByName(final String number) {
        // Example: two rows share a contactMdn164, one with memberType 4 and one with memberType
        // 1. Only the second can be returned. If both had memberType 4, the result would be null.
        final String _sql = "SELECT * FROM ServiceContact WHERE state != 'DELETE' AND memberType != 4 AND contactMdn164 = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null number binds NULL, which no contactMdn164 equals, so the method returns null.
        if (number == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, number);
        }
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            final ContactEntry _result;
            // With several qualifying rows, only the first one SQLite returns is copied.
            if (_cursor.moveToFirst()) {
                _result = new ContactEntry();
                _result.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _result.uniqueKey = null;
                } else {
                    _result.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _result.name = null;
                } else {
                    _result.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _result.joinStatus = null;
                } else {
                    _result.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _result.lookupKey = null;
                } else {
                    _result.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _result.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _result.preferredName = null;
                } else {
                    _result.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _result.number = null;
                } else {
                    _result.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _result.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _result.nickname = null;
                } else {
                    _result.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _result.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _result.state = null;
                } else {
                    _result.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _result.note = null;
                } else {
                    _result.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _result.photoUri = ContactConverters.stringToUri(_tmp_2);
                _result.position = _cursor.getInt(_cursorIndexOfPosition);
                _result.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _result.sortName = null;
                } else {
                    _result.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _result.visibility = _cursor.getInt(_cursorIndexOfVisibility);
            } else {
                // Null when every row with that contactMdn164 is marked DELETE, has memberType 4,
                // or does not exist.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every row, not just the first, whose contactMdn164 equals the argument exactly and
     * whose state is not DELETE. Matching is whole-value equality with no wildcard, so a partial
     * number finds nothing.
     */
    @Override
    public List<ContactEntry> search(final String query) {
        // Example: three rows share the number and one is marked DELETE, so the list holds two
        // entries. Unlike findByName, rows with memberType 4 are included.
        final String _sql = "SELECT * FROM ServiceContact WHERE state != 'DELETE' AND contactMdn164 = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null query binds NULL and yields an empty list, since no column value equals NULL.
        if (query == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, query);
        }
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            // The list is empty rather than null when nothing matches.
            final List<ContactEntry> _result = new ArrayList<ContactEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ContactEntry _item;
                _item = new ContactEntry();
                _item.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _item.uniqueKey = null;
                } else {
                    _item.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _item.joinStatus = null;
                } else {
                    _item.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _item.lookupKey = null;
                } else {
                    _item.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _item.preferredName = null;
                } else {
                    _item.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _item.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _item.nickname = null;
                } else {
                    _item.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _item.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _item.state = null;
                } else {
                    _item.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _item.note = null;
                } else {
                    _item.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _item.photoUri = ContactConverters.stringToUri(_tmp_2);
                _item.position = _cursor.getInt(_cursorIndexOfPosition);
                _item.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                _result.add(_item);
            }
            // Row order is whatever SQLite returns, as there is no ORDER BY.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Lists rows that are not BROKEN in serviceState, have a positive contactId, and are not
     * marked DELETE, sorted by contactName. Rows with a NULL serviceState or state fail the !=
     * tests and are excluded.
     */
    @Override
    public List<ContactEntry> getFavorites() {
        // contactId > 0 drops both 0 and -1, so a row with contactId 0 can be in getPending but
        // never here. SQLite sorts NULL before any text in ascending order, so entries with no
        // contactName come first.
        final String _sql = "SELECT * FROM ServiceContact WHERE serviceState != 'BROKEN' AND contactId > 0 AND state != 'DELETE' ORDER BY contactName ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            final List<ContactEntry> _result = new ArrayList<ContactEntry>(_cursor.getCount());
            // Rows arrive already sorted by the query, and the loop keeps that order in the list.
            while (_cursor.moveToNext()) {
                final ContactEntry _item;
                _item = new ContactEntry();
                _item.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _item.uniqueKey = null;
                } else {
                    _item.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _item.joinStatus = null;
                } else {
                    _item.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _item.lookupKey = null;
                } else {
                    _item.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _item.preferredName = null;
                } else {
                    _item.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _item.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _item.nickname = null;
                } else {
                    _item.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _item.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _item.state = null;
                } else {
                    _item.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _item.note = null;
                } else {
                    _item.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _item.photoUri = ContactConverters.stringToUri(_tmp_2);
                _item.position = _cursor.getInt(_cursorIndexOfPosition);
                _item.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Lists rows whose serviceState is JOIN_IN or JOIN_OUT, whose activeStatus is non-zero, whose
     * uid is neither UNKNOWN nor NULL, and whose state is not DELETE. findByPhone applies the same
     * filter to one uid.
     */
    @Override
    public List<ContactEntry> getBlocked() {
        // Example: a JOIN_IN row with activeStatus 2 is included, and the same row with
        // activeStatus 0 is not. The parentheses keep the OR inside, so a JOIN_OUT row marked
        // DELETE is still excluded.
        final String _sql = "SELECT *  FROM ServiceContact WHERE uid != 'UNKNOWN' AND ( serviceState = 'JOIN_IN' OR serviceState = 'JOIN_OUT') AND activeStatus != 0 AND state != 'DELETE' ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            final List<ContactEntry> _result = new ArrayList<ContactEntry>(_cursor.getCount());
            // Each qualifying row becomes its own new ContactEntry, so changing one returned entry
            // does not affect the others.
            while (_cursor.moveToNext()) {
                final ContactEntry _item;
                _item = new ContactEntry();
                _item.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _item.uniqueKey = null;
                } else {
                    _item.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _item.joinStatus = null;
                } else {
                    _item.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _item.lookupKey = null;
                } else {
                    _item.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _item.preferredName = null;
                } else {
                    _item.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _item.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _item.nickname = null;
                } else {
                    _item.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _item.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _item.state = null;
                } else {
                    _item.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _item.note = null;
                } else {
                    _item.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _item.photoUri = ContactConverters.stringToUri(_tmp_2);
                _item.position = _cursor.getInt(_cursorIndexOfPosition);
                _item.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                _result.add(_item);
            }
            // Order is whatever SQLite returns, since the query has no ORDER BY.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Lists rows whose serviceState is NONE, whose contactId is not -1, and whose state is not
     * DELETE, sorted by contactName with no row limit. getSyncPending returns at most the first
     * 100 of these rows, and getUnreadCount counts them.
     */
    @Override
    public List<ContactEntry> getPending() {
        // Example: with contactId 0 a NONE row is included, since only -1 is excluded. With
        // contactId -1 it is dropped here but can still appear in getHidden, which has no
        // contactId filter.
        final String _sql = "SELECT * FROM ServiceContact WHERE serviceState = 'NONE' AND contactId != -1 AND state != 'DELETE' ORDER BY contactName ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            final List<ContactEntry> _result = new ArrayList<ContactEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ContactEntry _item;
                _item = new ContactEntry();
                _item.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _item.uniqueKey = null;
                } else {
                    _item.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _item.joinStatus = null;
                } else {
                    _item.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _item.lookupKey = null;
                } else {
                    _item.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _item.preferredName = null;
                } else {
                    _item.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _item.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _item.nickname = null;
                } else {
                    _item.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _item.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _item.state = null;
                } else {
                    _item.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _item.note = null;
                } else {
                    _item.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _item.photoUri = ContactConverters.stringToUri(_tmp_2);
                _item.position = _cursor.getInt(_cursorIndexOfPosition);
                _item.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                _result.add(_item);
            }
            // Returns every qualifying row. With 250 matches the list holds 250 entries, while
            // getSyncPending would return 100.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Lists rows whose state is exactly DELETE and whose manageState is not NONE or NULL: the same
     * manageState filter as getAll, but with state DELETE instead of UPDATE. A row with state NEW
     * appears in neither list.
     */
    @Override
    public List<ContactEntry> getStarred() {
        // No ORDER BY is given, so the order is whatever SQLite returns.
        final String _sql = "SELECT * FROM ServiceContact WHERE state = 'DELETE' AND manageState != 'NONE' ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            final List<ContactEntry> _result = new ArrayList<ContactEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ContactEntry _item;
                _item = new ContactEntry();
                _item.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _item.uniqueKey = null;
                } else {
                    _item.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _item.joinStatus = null;
                } else {
                    _item.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _item.lookupKey = null;
                } else {
                    _item.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _item.preferredName = null;
                } else {
                    _item.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _item.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _item.nickname = null;
                } else {
                    _item.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _item.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _item.state = null;
                } else {
                    _item.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _item.note = null;
                } else {
                    _item.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _item.photoUri = ContactConverters.stringToUri(_tmp_2);
                _item.position = _cursor.getInt(_cursorIndexOfPosition);
                _item.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Lists rows whose serviceState is NONE or JOIN_IN and whose state is not DELETE, sorted by
     * contactName. There is no contactId or activeStatus test, so it covers getPending's NONE rows
     * plus NONE rows with contactId -1 and every live JOIN_IN row.
     */
    @Override
    public List<ContactEntry> getHidden() {
        // The parentheses keep the DELETE test applied to both serviceState values. Without them,
        // JOIN_IN rows marked DELETE would be included.
        final String _sql = "SELECT * FROM ServiceContact WHERE ( serviceState = 'NONE' OR serviceState = 'JOIN_IN' ) AND state != 'DELETE' ORDER BY contactName ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            final List<ContactEntry> _result = new ArrayList<ContactEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ContactEntry _item;
                _item = new ContactEntry();
                _item.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _item.uniqueKey = null;
                } else {
                    _item.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _item.joinStatus = null;
                } else {
                    _item.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _item.lookupKey = null;
                } else {
                    _item.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _item.preferredName = null;
                } else {
                    _item.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _item.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _item.nickname = null;
                } else {
                    _item.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _item.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _item.state = null;
                } else {
                    _item.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _item.note = null;
                } else {
                    _item.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _item.photoUri = ContactConverters.stringToUri(_tmp_2);
                _item.position = _cursor.getInt(_cursorIndexOfPosition);
                _item.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                _result.add(_item);
            }
            // Ordered by contactName ascending, with NULL names first, as SQLite sorts them.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same filter and order as getPending, capped at 100 rows. Repeated calls return the same
     * first 100 names until rows stop matching, for example when their serviceState or state
     * changes.
     */
    @Override
    public List<ContactEntry> getSyncPending() {
        // LIMIT 100 is applied after ORDER BY, so the rows returned are the 100 lowest contactName
        // values. Example: with 250 matching rows, this returns 100 while getUnreadCount reports
        // 250.
        final String _sql = "SELECT * FROM ServiceContact WHERE serviceState = 'NONE' AND contactId != -1 AND state != 'DELETE' ORDER BY contactName ASC LIMIT 100";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            final List<ContactEntry> _result = new ArrayList<ContactEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ContactEntry _item;
                _item = new ContactEntry();
                _item.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _item.uniqueKey = null;
                } else {
                    _item.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _item.joinStatus = null;
                } else {
                    _item.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _item.lookupKey = null;
                } else {
                    _item.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _item.preferredName = null;
                } else {
                    _item.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _item.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _item.nickname = null;
                } else {
                    _item.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _item.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _item.state = null;
                } else {
                    _item.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _item.note = null;
                } else {
                    _item.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _item.photoUri = ContactConverters.stringToUri(_tmp_2);
                _item.position = _cursor.getInt(_cursorIndexOfPosition);
                _item.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                _result.add(_item);
            }
            // The list holds between 0 and 100 entries.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Lists rows whose state is exactly NEW and whose manageState is NEWNORMAL or NORMAL. Rows
     * with any other manageState, or with a NULL one, are excluded.
     */
    @Override
    public List<ContactEntry> getRecent() {
        // The parentheses bind the two manageState values together, so the state = 'NEW' test
        // applies to both. There is no ORDER BY.
        final String _sql = "SELECT * FROM ServiceContact WHERE state = 'NEW' AND ( manageState = 'NEWNORMAL' OR manageState = 'NORMAL' ) ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            final List<ContactEntry> _result = new ArrayList<ContactEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ContactEntry _item;
                _item = new ContactEntry();
                _item.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _item.uniqueKey = null;
                } else {
                    _item.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _item.joinStatus = null;
                } else {
                    _item.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _item.lookupKey = null;
                } else {
                    _item.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _item.preferredName = null;
                } else {
                    _item.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _item.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _item.nickname = null;
                } else {
                    _item.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _item.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _item.state = null;
                } else {
                    _item.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _item.note = null;
                } else {
                    _item.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _item.photoUri = ContactConverters.stringToUri(_tmp_2);
                _item.position = _cursor.getInt(_cursorIndexOfPosition);
                _item.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                _result.add(_item);
            }
            // An empty list, never null, comes back when no row is NEW with one of those
            // manageState values.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Lists every row whose serviceState is neither BROKEN nor NULL. It has no state filter, so
     * unlike most reads here it includes rows marked DELETE, and it does not group or compare rows
     * with each other.
     */
    @Override
    public List<ContactEntry> getDuplicates() {
        // Example: a JOIN_OUT row with state DELETE is returned, and a BROKEN row with state NEW
        // is not.
        final String _sql = "SELECT * FROM ServiceContact WHERE serviceState != 'BROKEN' ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            final List<ContactEntry> _result = new ArrayList<ContactEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ContactEntry _item;
                _item = new ContactEntry();
                _item.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _item.uniqueKey = null;
                } else {
                    _item.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _item.joinStatus = null;
                } else {
                    _item.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _item.lookupKey = null;
                } else {
                    _item.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _item.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _item.preferredName = null;
                } else {
                    _item.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _item.number = null;
                } else {
                    _item.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _item.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _item.nickname = null;
                } else {
                    _item.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _item.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _item.state = null;
                } else {
                    _item.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _item.note = null;
                } else {
                    _item.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _item.photoUri = ContactConverters.stringToUri(_tmp_2);
                _item.position = _cursor.getInt(_cursorIndexOfPosition);
                _item.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _item.sortName = null;
                } else {
                    _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _item.visibility = _cursor.getInt(_cursorIndexOfVisibility);
                _result.add(_item);
            }
            // Order is whatever SQLite returns, since no ORDER BY is given.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Counts the same rows getPending lists: serviceState NONE, contactId not -1, state not
     * DELETE. Only the number is read; no rows are copied.
     */
    @Override
    public int getUnreadCount() {
        // Keep this WHERE clause identical to getPending's, or the count will disagree with that
        // list. Example: with 250 matches, this returns 250 while getSyncPending returns 100.
        final String _sql = "SELECT COUNT(*) FROM ServiceContact WHERE serviceState = 'NONE' AND contactId != -1 AND state != 'DELETE'";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) yields exactly one row even on an empty table, so the first column holds
            // the number. The 0 fallback covers a cursor with no rows.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Counts every row in the table, whatever its state, including rows marked DELETE.
     */
    @Override
    public int getCount() {
        // Example: after deleteAll this returns 0. After inserting three entries into an empty
        // table it returns 3, even if all three have state DELETE.
        final String _sql = "SELECT COUNT(*) FROM ServiceContact;";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                // The single COUNT value is read from column 0, since the result has no named
                // entity columns to look up.
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Despite its name, this binds the argument against uid, not against contactMdn164. It returns
     * the first row with that uid that also passes the getBlocked filter: serviceState JOIN_IN or
     * JOIN_OUT, non-zero activeStatus, and state not DELETE.
     */
    @Override
    public ContactEntry findByPhone(final String number) {
        // Unlike getBlocked, there is no uid != 'UNKNOWN' test, so passing UNKNOWN can return a
        // row that getBlocked would leave out.
        final String _sql = "SELECT * FROM ServiceContact WHERE uid = ? AND ( serviceState = 'JOIN_IN' OR serviceState = 'JOIN_OUT') AND activeStatus != 0 AND state != 'DELETE' ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null argument binds NULL, which no uid equals, so the method returns null.
        if (number == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, number);
        }
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfJoinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceState");
            final int _cursorIndexOfLookupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "manageState");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
            final int _cursorIndexOfPreferredName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdn164");
            final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactMdns");
            final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenMdn");
            final int _cursorIndexOfAlternateNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "contactEmails");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "syncVersion");
            final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "subContactId");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "memberType");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "subsId");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "activeStatus");
            final ContactEntry _result;
            // Only the first qualifying row is copied. With no ORDER BY, which row that is when
            // several share a uid is up to SQLite.
            if (_cursor.moveToFirst()) {
                _result = new ContactEntry();
                _result.sourceIndex = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUniqueKey)) {
                    _result.uniqueKey = null;
                } else {
                    _result.uniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
                }
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _result.name = null;
                } else {
                    _result.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfJoinStatus)) {
                    _result.joinStatus = null;
                } else {
                    _result.joinStatus = _cursor.getString(_cursorIndexOfJoinStatus);
                }
                if (_cursor.isNull(_cursorIndexOfLookupKey)) {
                    _result.lookupKey = null;
                } else {
                    _result.lookupKey = _cursor.getString(_cursorIndexOfLookupKey);
                }
                _result.contactId = _cursor.getLong(_cursorIndexOfContactId);
                if (_cursor.isNull(_cursorIndexOfPreferredName)) {
                    _result.preferredName = null;
                } else {
                    _result.preferredName = _cursor.getString(_cursorIndexOfPreferredName);
                }
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                    _result.number = null;
                } else {
                    _result.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfNumbers)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfNumbers);
                }
                _result.numbers = ContactConverters.jsonToList(_tmp);
                if (_cursor.isNull(_cursorIndexOfNickname)) {
                    _result.nickname = null;
                } else {
                    _result.nickname = _cursor.getString(_cursorIndexOfNickname);
                }
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfAlternateNumbers)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfAlternateNumbers);
                }
                _result.alternateNumbers = ContactConverters.jsonToList(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _result.state = null;
                } else {
                    _result.state = _cursor.getString(_cursorIndexOfState);
                }
                if (_cursor.isNull(_cursorIndexOfNote)) {
                    _result.note = null;
                } else {
                    _result.note = _cursor.getString(_cursorIndexOfNote);
                }
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfPhotoUri);
                }
                _result.photoUri = ContactConverters.stringToUri(_tmp_2);
                _result.position = _cursor.getInt(_cursorIndexOfPosition);
                _result.kind = _cursor.getInt(_cursorIndexOfKind);
                if (_cursor.isNull(_cursorIndexOfSortName)) {
                    _result.sortName = null;
                } else {
                    _result.sortName = _cursor.getString(_cursorIndexOfSortName);
                }
                _result.visibility = _cursor.getInt(_cursorIndexOfVisibility);
            } else {
                // Null when no row with this uid is JOIN_IN or JOIN_OUT, active and not deleted.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
