/*
 * Stores and reads HistoryData records in the HistoryData table through Room, mapping each object
 * field to a column by position. The constructor builds an insert adapter, a delete-by-key
 * adapter, an update adapter and a shared delete-all statement, all tied to the one RoomDatabase
 * passed in, and the public methods reuse them. Every write runs inside its own transaction, which
 * is committed only if the statement finishes. Each read acquires a RoomSQLiteQuery, walks a
 * cursor and frees both in a finally block. The numbers list travels as a JSON string through
 * ContactConverters in both directions.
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
import com.skt.prod.together.contact.provider.data.HistoryData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HistoryDaoImpl implements HistoryDao {
    /**
     * Database that every adapter and query here is bound to; it also opens and closes the
     * transactions around writes.
     */
    private final RoomDatabase db;
    /**
     * Deletes by historyID alone, so only recordId of the passed object matters; deleteHistory and
     * deleteHistoryList both use it.
     */
    private final EntityDeletionOrUpdateAdapter<HistoryData> deletionAdapter;
    /**
     * Writes all twelve columns of a new row; used only by insertHistory.
     */
    private final EntityInsertionAdapter<HistoryData> insertionAdapter;
    /**
     * Reusable statement for deleteAllHistory; each acquire must be matched by a release so the
     * next call can reuse it.
     */
    private final SharedSQLiteStatement deleteAllStatement;
    /**
     * Rewrites every column of the row whose historyID equals the object's recordId; used by
     * updateHistory.
     */
    private final EntityDeletionOrUpdateAdapter<HistoryData> updateAdapter;

    public HistoryDaoImpl(RoomDatabase database) {
        this.db = database;
        // Columns and object fields pair up by position, not by name: direction goes to roomId,
        // callCount to historyType, numbers to historyUIDList, lastTime to endTime, mode to state,
        // sortIndex to reason, number to callTicket, displayLabel to masterUserId and location to
        // serverUrl. Both readers use the same pairing, so a change on one side must be mirrored
        // in this bind, the update adapter and both read methods.
        this.insertionAdapter = new EntityInsertionAdapter<HistoryData>(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation throw instead of replacing or skipping the
                // row; the exception reaches insertHistory, whose transaction then rolls back.
                return "INSERT OR ABORT INTO `HistoryData` (`historyID`,`roomId`,`historyType`,`historyUIDList`,`startTime`,`endTime`,`memo`,`state`,`reason`,`callTicket`,`masterUserId`,`serverUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, HistoryData historyData) {
                statement.bindLong(1, historyData.recordId);
                String roomId = historyData.direction;
                // Nullable text columns get an explicit bindNull, because bindString does not
                // accept a null value.
                if (roomId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, roomId);
                }
                statement.bindLong(3, historyData.callCount);
                // The list is serialized to JSON text; if the converter returns null, the column
                // is stored as SQL NULL, and the read methods later pass that NULL back into
                // jsonToList.
                String uidList = ContactConverters.listToJson(historyData.numbers);
                if (uidList == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, uidList);
                }
                statement.bindLong(5, historyData.startTime);
                statement.bindLong(6, historyData.lastTime);
                String memo = historyData.memo;
                if (memo == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, memo);
                }
                statement.bindLong(8, historyData.mode);
                statement.bindLong(9, historyData.sortIndex);
                String callTicket = historyData.number;
                if (callTicket == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, callTicket);
                }
                String masterUserId = historyData.displayLabel;
                if (masterUserId == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, masterUserId);
                }
                String serverUrl = historyData.location;
                if (serverUrl == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, serverUrl);
                }
            }
        };
        // handle runs this DELETE once per entity; a recordId with no stored row simply deletes
        // nothing.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<HistoryData>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `HistoryData` WHERE `historyID` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, HistoryData historyData) {
                statement.bindLong(1, historyData.recordId);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<HistoryData>(database) {
            @Override
            public String createQuery() {
                // The key is both set and matched from the same recordId, so this adapter never
                // moves a record to a different id.
                return "UPDATE OR ABORT `HistoryData` SET `historyID` = ?,`roomId` = ?,`historyType` = ?,`historyUIDList` = ?,`startTime` = ?,`endTime` = ?,`memo` = ?,`state` = ?,`reason` = ?,`callTicket` = ?,`masterUserId` = ?,`serverUrl` = ? WHERE `historyID` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, HistoryData historyData) {
                // Slots 1 to 12 mirror the insert adapter's order, so a column added there needs
                // the same slot here and pushes the WHERE key one place further.
                statement.bindLong(1, historyData.recordId);
                String roomId = historyData.direction;
                if (roomId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, roomId);
                }
                statement.bindLong(3, historyData.callCount);
                String uidList = ContactConverters.listToJson(historyData.numbers);
                if (uidList == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, uidList);
                }
                statement.bindLong(5, historyData.startTime);
                statement.bindLong(6, historyData.lastTime);
                String memo = historyData.memo;
                if (memo == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, memo);
                }
                statement.bindLong(8, historyData.mode);
                statement.bindLong(9, historyData.sortIndex);
                String callTicket = historyData.number;
                if (callTicket == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, callTicket);
                }
                String masterUserId = historyData.displayLabel;
                if (masterUserId == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, masterUserId);
                }
                String serverUrl = historyData.location;
                if (serverUrl == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, serverUrl);
                }
                // Key for the WHERE clause
                statement.bindLong(13, historyData.recordId);
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row is removed; the trailing space has no effect on
                // the SQL.
                return "DELETE FROM HistoryData ";
            }
        };
    }

    /**
     * No converter class is listed because ContactConverters is only reached through static calls
     * here.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public int countHistory() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM HistoryData;", 0);
        // Room throws here if this thread is inside a suspending coroutine transaction, where a
        // blocking query could deadlock.
        this.db.assertNotSuspendingTransaction();
        // false tells Room not to copy the cursor into memory, and null means no cancellation
        // signal.
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            // COUNT(*) yields one row even on an empty table, giving 0; the 0 fallback applies
            // only if the cursor has no row at all.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            // The cursor is closed before the query is released, so the pooled query object goes
            // back only once nothing reads from it.
            cursor.close();
            query.release();
        }
    }

    @Override
    public void deleteAllHistory() {
        this.db.assertNotSuspendingTransaction();
        // The statement is acquired outside the transaction but released in finally after
        // endTransaction, so a failed delete still hands it back.
        SupportSQLiteStatement statement = this.deleteAllStatement.acquire();
        this.db.beginTransaction();
        try {
            // The count of deleted rows is discarded.
            statement.executeUpdateDelete();
            // Without this call, endTransaction rolls the delete back.
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.deleteAllStatement.release(statement);
        }
    }

    @Override
    public void deleteHistory(HistoryData historyData) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Removes the row whose historyID equals recordId; the argument's other fields are
            // ignored.
            this.deletionAdapter.handle(historyData);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public HistoryData findHistoryById(long historyId) {
        HistoryData historyData = null;
        // historyID is matched with =, so only the first row the cursor returns is ever read.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM HistoryData WHERE historyID = ? ORDER BY historyID DESC", 1);
        query.bindLong(1, historyId);
        this.db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            // Indices are looked up by name, so a missing column throws IllegalArgumentException
            // before any row is read.
            int historyIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "historyID");
            int roomIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "roomId");
            int historyTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "historyType");
            int historyUidListIndex = CursorUtil.getColumnIndexOrThrow(cursor, "historyUIDList");
            int startTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "startTime");
            int endTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "endTime");
            int memoIndex = CursorUtil.getColumnIndexOrThrow(cursor, "memo");
            int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
            int reasonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "reason");
            int callTicketIndex = CursorUtil.getColumnIndexOrThrow(cursor, "callTicket");
            int masterUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "masterUserId");
            int serverUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "serverUrl");
            // With no matching row, historyData stays null, and that null is the method's result.
            if (cursor.moveToFirst()) {
                historyData = new HistoryData();
                historyData.recordId = cursor.getLong(historyIdIndex);
                if (cursor.isNull(roomIdIndex)) {
                    historyData.direction = null;
                } else {
                    historyData.direction = cursor.getString(roomIdIndex);
                }
                historyData.callCount = cursor.getInt(historyTypeIndex);
                // A NULL column reaches jsonToList as null, and whatever it returns for null
                // becomes the numbers field.
                historyData.numbers = ContactConverters.jsonToList(cursor.isNull(historyUidListIndex) ? null : cursor.getString(historyUidListIndex));
                historyData.startTime = cursor.getLong(startTimeIndex);
                historyData.lastTime = cursor.getLong(endTimeIndex);
                if (cursor.isNull(memoIndex)) {
                    historyData.memo = null;
                } else {
                    historyData.memo = cursor.getString(memoIndex);
                }
                historyData.mode = cursor.getInt(stateIndex);
                historyData.sortIndex = cursor.getInt(reasonIndex);
                if (cursor.isNull(callTicketIndex)) {
                    historyData.number = null;
                } else {
                    historyData.number = cursor.getString(callTicketIndex);
                }
                if (cursor.isNull(masterUserIdIndex)) {
                    historyData.displayLabel = null;
                } else {
                    historyData.displayLabel = cursor.getString(masterUserIdIndex);
                }
                if (cursor.isNull(serverUrlIndex)) {
                    historyData.location = null;
                } else {
                    historyData.location = cursor.getString(serverUrlIndex);
                }
            }
        } finally {
            cursor.close();
            query.release();
        }
        return historyData;
    }

    @Override
    public List<HistoryData> getAllHistory() {
        // Newest startTime comes first; rows with an equal startTime come in no guaranteed order.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM HistoryData ORDER BY startTime DESC", 0);
        this.db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        List<HistoryData> list;
        try {
            int historyIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "historyID");
            int roomIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "roomId");
            int historyTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "historyType");
            int historyUidListIndex = CursorUtil.getColumnIndexOrThrow(cursor, "historyUIDList");
            int startTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "startTime");
            int endTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "endTime");
            int memoIndex = CursorUtil.getColumnIndexOrThrow(cursor, "memo");
            int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
            int reasonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "reason");
            int callTicketIndex = CursorUtil.getColumnIndexOrThrow(cursor, "callTicket");
            int masterUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "masterUserId");
            int serverUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "serverUrl");
            // Sized from the row count so the list need not grow while filling; an empty table
            // yields an empty list, never null.
            list = new ArrayList<>(cursor.getCount());
            // Starting from the before-first position, moveToNext visits every row exactly once.
            while (cursor.moveToNext()) {
                HistoryData historyData = new HistoryData();
                historyData.recordId = cursor.getLong(historyIdIndex);
                if (cursor.isNull(roomIdIndex)) {
                    historyData.direction = null;
                } else {
                    historyData.direction = cursor.getString(roomIdIndex);
                }
                historyData.callCount = cursor.getInt(historyTypeIndex);
                historyData.numbers = ContactConverters.jsonToList(cursor.isNull(historyUidListIndex) ? null : cursor.getString(historyUidListIndex));
                historyData.startTime = cursor.getLong(startTimeIndex);
                historyData.lastTime = cursor.getLong(endTimeIndex);
                if (cursor.isNull(memoIndex)) {
                    historyData.memo = null;
                } else {
                    historyData.memo = cursor.getString(memoIndex);
                }
                historyData.mode = cursor.getInt(stateIndex);
                historyData.sortIndex = cursor.getInt(reasonIndex);
                if (cursor.isNull(callTicketIndex)) {
                    historyData.number = null;
                } else {
                    historyData.number = cursor.getString(callTicketIndex);
                }
                if (cursor.isNull(masterUserIdIndex)) {
                    historyData.displayLabel = null;
                } else {
                    historyData.displayLabel = cursor.getString(masterUserIdIndex);
                }
                if (cursor.isNull(serverUrlIndex)) {
                    historyData.location = null;
                } else {
                    historyData.location = cursor.getString(serverUrlIndex);
                }
                list.add(historyData);
            }
        } finally {
            cursor.close();
            query.release();
        }
        return list;
    }

    @Override
    public void insertHistory(HistoryData... historyDataArr) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Each element is inserted in array order under one transaction, so one failing insert
            // also undoes the earlier ones; generated ids are not returned.
            this.insertionAdapter.insert(historyDataArr);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void deleteHistoryList(List<HistoryData> list) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // handleMultiple runs one DELETE per list element and sums the affected rows, and that
            // sum is discarded.
            this.deletionAdapter.handleMultiple(list);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void updateHistory(HistoryData... historyDataArr) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Each element updates the row with its own recordId; an element with no stored row
            // changes nothing and raises no error.
            this.updateAdapter.handleMultiple(historyDataArr);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }
}
