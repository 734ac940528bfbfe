/*
 * Implements B2bGroupDao on a RoomDatabase, moving ContactGroup objects into and out of the
 * B2bGroupData table. The constructor builds the insert, update and delete-all statements once,
 * and the query methods acquire a pooled RoomSQLiteQuery on each call, read a Cursor and copy each
 * row into a new ContactGroup. Each write runs in its own transaction, so an exception part way
 * through a batch rolls back that whole call. The three list fields are stored as JSON text
 * through ContactConverters and parsed back on reads, and rank is kept in the id column.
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
import com.skt.prod.together.contact.provider.data.ContactGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class B2bGroupDaoImpl implements B2bGroupDao {
  // The database that every statement and query here runs against. It also supplies the
  // transactions used by the write methods.
  private final RoomDatabase __db;

  // Reused by every insert call. It binds one ContactGroup for each execution of its INSERT.
  private final EntityInsertionAdapter<ContactGroup> __insertionAdapterOfContactGroup;

  // Runs its UPDATE once per ContactGroup and matches rows by id against the object's rank.
  private final EntityDeletionOrUpdateAdapter<ContactGroup> __updateAdapterOfContactGroup;

  // One compiled DELETE kept for reuse. deleteAll borrows it with acquire and must hand it back
  // with release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public B2bGroupDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContactGroup = new EntityInsertionAdapter<ContactGroup>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a rank of 0 into NULL for id, so a literal 0 is never written there, and
        // the database can assign an id when id is an integer primary key. OR ABORT makes a
        // conflicting row throw instead of being skipped.
        return "INSERT OR ABORT INTO `B2bGroupData` (`id`,`mB2bGroupID`,`mDisplayName`,`mB2bIDList`,`mB2bNameList`,`mUserIdList`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactGroup value) {
        // Parameter positions follow the column list above: 1 is id from rank, 2 is mB2bGroupID
        // from key, 3 is mDisplayName from name, and 4 to 6 are the three JSON list columns.
        stmt.bindLong(1, (long) value.rank);
        if (value.key == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        // Each list is turned into a JSON string. When the converter returns null, the column is
        // bound as NULL, because bindString does not accept null.
        final String _tmp = ContactConverters.listToJson(value.memberIds);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = ContactConverters.listToJson(value.memberNames);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2 = ContactConverters.listToJson(value.extraNumbers);
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
      }
    };
    // The deletion adapter is built but never kept or used.
    new EntityDeletionOrUpdateAdapter<ContactGroup>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `B2bGroupData` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactGroup value) {
        stmt.bindLong(1, (long) value.rank);
      }
    };
    this.__updateAdapterOfContactGroup = new EntityDeletionOrUpdateAdapter<ContactGroup>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten, including id, and the WHERE clause selects the row by id. So
        // this only changes a row that already has the object's rank, and a group with no matching
        // id changes nothing and raises no error.
        return "UPDATE OR ABORT `B2bGroupData` SET `id` = ?,`mB2bGroupID` = ?,`mDisplayName` = ?,`mB2bIDList` = ?,`mB2bNameList` = ?,`mUserIdList` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactGroup value) {
        stmt.bindLong(1, (long) value.rank);
        if (value.key == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        final String _tmp = ContactConverters.listToJson(value.memberIds);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = ContactConverters.listToJson(value.memberNames);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2 = ContactConverters.listToJson(value.extraNumbers);
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        // Position 7 is the WHERE id, so rank is bound a second time. For example, rank 12 updates
        // the row with id 12 and leaves its id at 12.
        stmt.bindLong(7, (long) value.rank);
      }
    };
    // This DELETE has no parameters, so every deleteAll call can reuse the one shared statement
    // without rebinding.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM B2bGroupData ";
        return _query;
      }
    };
  }

  // Lists no type converters for the database to supply. The JSON conversion in this class is done
  // through direct static calls to ContactConverters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM B2bGroupData;";
    // Acquires a pooled query with zero bind arguments. The release in the finally block returns
    // it to the pool once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      int _result = 0;
      // COUNT(*) yields one row, but the moveToFirst guard still makes the result 0 if the cursor
      // comes back empty.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction opens and released only after
    // endTransaction, once this call is finished with it.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Reached only when the DELETE succeeds. If it throws, endTransaction runs without this mark
      // and the delete is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insert(ContactGroup... ContactGroups) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Under OR ABORT, a conflict on any group makes the adapter throw. That skips
      // setTransactionSuccessful, so groups inserted earlier in the same call are rolled back too.
      // An empty argument list commits a transaction that writes nothing.
      __insertionAdapterOfContactGroup.insert(ContactGroups);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ContactGroup findByDisplayName(String displayName) {
    final String _sql = "SELECT * FROM B2bGroupData WHERE mDisplayName = ? ORDER BY mDisplayName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name is bound as NULL. Because mDisplayName = NULL is never true in SQL, the query
    // then finds no row and the method returns null.
    if (displayName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, displayName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before any row is read. A missing column makes
      // getColumnIndexOrThrow throw instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "mB2bGroupID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mDisplayName");
      final int _cursorIndexOfMemberIds = CursorUtil.getColumnIndexOrThrow(_cursor, "mB2bIDList");
      final int _cursorIndexOfMemberNames = CursorUtil.getColumnIndexOrThrow(_cursor, "mB2bNameList");
      final int _cursorIndexOfExtraNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "mUserIdList");
      final ContactGroup _result;
      // Only the first row is mapped. Any further rows with the same display name are ignored.
      if(_cursor.moveToFirst()) {
        _result = new ContactGroup();
        final int _tmpRank;
        // The id column is read back into rank, which reverses the binding done by the insert and
        // update adapters.
        _tmpRank = _cursor.getInt(_cursorIndexOfId);
        _result.rank = _tmpRank;
        final String _tmpKey;
        if(_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        _result.key = _tmpKey;
        final String _tmpName;
        if(_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.name = _tmpName;
        final String _tmp;
        // A NULL list column reaches jsonToList as null rather than as a string. Which list that
        // produces is up to the converter.
        if (_cursor.isNull(_cursorIndexOfMemberIds)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfMemberIds);
        }
        final ArrayList<String> _tmpMemberIds;
        _tmpMemberIds = ContactConverters.jsonToList(_tmp);
        _result.memberIds = _tmpMemberIds;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfMemberNames)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfMemberNames);
        }
        final ArrayList<String> _tmpMemberNames;
        _tmpMemberNames = ContactConverters.jsonToList(_tmp_1);
        _result.memberNames = _tmpMemberNames;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfExtraNumbers)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfExtraNumbers);
        }
        final ArrayList<String> _tmpExtraNumbers;
        _tmpExtraNumbers = ContactConverters.jsonToList(_tmp_2);
        _result.extraNumbers = _tmpExtraNumbers;
      } else {
        // No matching row gives null, so callers must check the result before using it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(ContactGroup... ContactGroups) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the UPDATE once per group, in argument order, all inside this one
      // transaction. The count of changed rows it returns is discarded.
      __updateAdapterOfContactGroup.handleMultiple(ContactGroups);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ContactGroup> getAll() {
    final String _sql = "SELECT * FROM B2bGroupData ORDER BY mDisplayName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "mB2bGroupID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mDisplayName");
      final int _cursorIndexOfMemberIds = CursorUtil.getColumnIndexOrThrow(_cursor, "mB2bIDList");
      final int _cursorIndexOfMemberNames = CursorUtil.getColumnIndexOrThrow(_cursor, "mB2bNameList");
      final int _cursorIndexOfExtraNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "mUserIdList");
      // The list is sized from the row count up front, so an empty table returns an empty list,
      // not null.
      final List<ContactGroup> _result = new ArrayList<ContactGroup>(_cursor.getCount());
      // moveToNext starts before the first row, so the loop visits each row once in mDisplayName
      // order. It builds a new ContactGroup per row using the same mapping as findByDisplayName.
      while(_cursor.moveToNext()) {
        final ContactGroup _item;
        _item = new ContactGroup();
        final int _tmpRank;
        _tmpRank = _cursor.getInt(_cursorIndexOfId);
        _item.rank = _tmpRank;
        final String _tmpKey;
        if(_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        _item.key = _tmpKey;
        final String _tmpName;
        if(_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.name = _tmpName;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfMemberIds)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfMemberIds);
        }
        final ArrayList<String> _tmpMemberIds;
        _tmpMemberIds = ContactConverters.jsonToList(_tmp);
        _item.memberIds = _tmpMemberIds;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfMemberNames)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfMemberNames);
        }
        final ArrayList<String> _tmpMemberNames;
        _tmpMemberNames = ContactConverters.jsonToList(_tmp_1);
        _item.memberNames = _tmpMemberNames;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfExtraNumbers)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfExtraNumbers);
        }
        final ArrayList<String> _tmpExtraNumbers;
        _tmpExtraNumbers = ContactConverters.jsonToList(_tmp_2);
        _item.extraNumbers = _tmpExtraNumbers;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
