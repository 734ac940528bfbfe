/*
 * Stores and reads FavoriteData rows in the FavoriteData table of a Room database. Writes go
 * through adapters and a shared delete-all statement that the constructor builds once. Each write
 * runs in its own transaction, which commits only if setTransactionSuccessful is reached before
 * endTransaction. Reads run a query through DBUtil and copy each row into a new FavoriteData by
 * column name. The favoriteUIDList text is turned back into a list with ContactConverters. The
 * column-to-field mapping must match in every writer and reader, and most reads differ only in the
 * state value they filter on.
 */
package com.skt.prod.together.contact.provider.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.skt.prod.together.contact.provider.ContactConverters;
import com.skt.prod.together.contact.provider.data.FavoriteData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class FavoriteDaoImpl implements FavoriteDao {
  /**
   * Every adapter and statement below is bound to this database, which also supplies the
   * transactions and the invalidation tracking behind the LiveData query.
   */
  private final RoomDatabase database;

  /**
   * Writes every column of one object per row, so all five fields must be set the way readers
   * expect.
   */
  private final EntityInsertionAdapter<FavoriteData> insertionAdapter;

  /**
   * Uses only the key column, so only the object's timestamp decides which row goes.
   */
  private final EntityDeletionOrUpdateAdapter<FavoriteData> deletionAdapter;

  /**
   * Rewrites all five columns of the row whose key matches the object's timestamp.
   */
  private final EntityDeletionOrUpdateAdapter<FavoriteData> updateAdapter;

  /**
   * Reusable statement that empties the table; it is acquired and released around each use.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  /**
   * The adapters hold fixed SQL and bind code, so they are created once here and reused by every
   * call.
   */
  public FavoriteDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<FavoriteData>(database) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail the statement with an exception, so the
        // surrounding insert transaction is not committed.
        return "INSERT OR ABORT INTO `FavoriteData` (`favoriteID`,`priority`,`mDisplayName`,`favoriteUIDList`,`state`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteData value) {
        // Placeholders follow the column list: timestamp goes into favoriteID and favoriteId into
        // priority. The readers use the same pairing, so a round trip gives each field back its
        // own value.
        stmt.bindLong(1, value.timestamp);
        stmt.bindLong(2, value.favoriteId);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        // The numbers list is stored as JSON text, and a null conversion result is stored as SQL
        // NULL.
        final String _tmp = ContactConverters.listToJson(value.numbers);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.status == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.status);
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<FavoriteData>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `FavoriteData` WHERE `favoriteID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteData value) {
        // Binding timestamp matches the insert, where timestamp fills favoriteID.
        stmt.bindLong(1, value.timestamp);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<FavoriteData>(database) {
      @Override
      public String createQuery() {
        // The sixth placeholder is the WHERE key, so the row is located by its old key before any
        // column is set.
        return "UPDATE OR ABORT `FavoriteData` SET `favoriteID` = ?,`priority` = ?,`mDisplayName` = ?,`favoriteUIDList` = ?,`state` = ? WHERE `favoriteID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteData value) {
        stmt.bindLong(1, value.timestamp);
        stmt.bindLong(2, value.favoriteId);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        final String _tmp = ContactConverters.listToJson(value.numbers);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.status == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.status);
        }
        // The key is bound again here, so favoriteID is set to the value it already had and the
        // row keeps its identity.
        stmt.bindLong(6, value.timestamp);
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row goes, whatever its state.
        final String _query = "DELETE FROM FavoriteData ";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    // No extra converter classes are needed because ContactConverters is called directly in bind
    // and read code.
    return Collections.emptyList();
  }

  @Override
  public void insert(final FavoriteData... favoriteData) {
    // Room check that rejects this blocking call when the thread is inside a suspending
    // transaction.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // All given objects are written in one transaction; if any insert throws, the finally block
      // ends the transaction without committing, so none are kept. An empty array commits nothing.
      insertionAdapter.insert(favoriteData);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(final FavoriteData favoriteData) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The count of deleted rows is ignored, so an object whose timestamp matches no row deletes
      // nothing and raises no error.
      deletionAdapter.handle(favoriteData);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(final FavoriteData... favoriteData) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // One transaction for all objects, so a conflict on any of them leaves none updated.
      updateAdapter.handleMultiple(favoriteData);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally, so the shared
    // instance is reusable even after a failure.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public List<FavoriteData> getAllList() {
    // Only rows whose state is exactly NEW are returned, highest priority column first; that
    // column holds each object's favoriteId.
    final String _sql = "SELECT * FROM FavoriteData WHERE state = 'NEW' ORDER BY priority DESC";
    // Zero bind arguments; the statement goes back to Room's pool in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    // DBUtil runs the query with no cursor copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Indexes are looked up by name, so the column order of SELECT * does not matter. A missing
      // column throws instead of reading the wrong data.
      final int _cursorIndexOfFavoriteID = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteID");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mDisplayName");
      final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteUIDList");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      // The list is presized from the cursor's row count, so an empty result yields an empty list,
      // never null.
      final List<FavoriteData> _result = new ArrayList<FavoriteData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FavoriteData _item;
        _item = new FavoriteData();
        // favoriteID feeds timestamp and priority feeds favoriteId, the reverse of the insert
        // binding.
        _item.timestamp = _cursor.getLong(_cursorIndexOfFavoriteID);
        _item.favoriteId = _cursor.getLong(_cursorIndexOfPriority);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfNumbers)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfNumbers);
        }
        // A NULL column reaches jsonToList as null, and the field gets whatever that converter
        // returns for it.
        _item.numbers = ContactConverters.jsonToList(_tmp);
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _item.status = null;
        } else {
          _item.status = _cursor.getString(_cursorIndexOfStatus);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FavoriteData> getAllItems() {
    // Same mapping as getAllList, but only rows whose state is UPDATE are returned.
    final String _sql = "SELECT * FROM FavoriteData WHERE state = 'UPDATE' ORDER BY priority DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfFavoriteID = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteID");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mDisplayName");
      final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteUIDList");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final List<FavoriteData> _result = new ArrayList<FavoriteData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FavoriteData _item;
        _item = new FavoriteData();
        _item.timestamp = _cursor.getLong(_cursorIndexOfFavoriteID);
        _item.favoriteId = _cursor.getLong(_cursorIndexOfPriority);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfNumbers)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfNumbers);
        }
        _item.numbers = ContactConverters.jsonToList(_tmp);
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _item.status = null;
        } else {
          _item.status = _cursor.getString(_cursorIndexOfStatus);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FavoriteData> getAll() {
    // Rows marked DELETE are still in the table; this returns just those, priority descending.
    final String _sql = "SELECT * FROM FavoriteData WHERE state = 'DELETE' ORDER BY priority DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfFavoriteID = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteID");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mDisplayName");
      final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteUIDList");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final List<FavoriteData> _result = new ArrayList<FavoriteData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FavoriteData _item;
        _item = new FavoriteData();
        _item.timestamp = _cursor.getLong(_cursorIndexOfFavoriteID);
        _item.favoriteId = _cursor.getLong(_cursorIndexOfPriority);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfNumbers)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfNumbers);
        }
        _item.numbers = ContactConverters.jsonToList(_tmp);
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _item.status = null;
        } else {
          _item.status = _cursor.getString(_cursorIndexOfStatus);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FavoriteData> getAllEntries() {
    // SQL compares NULL with != as unknown, so rows with a NULL state are dropped too. For rows
    // with states NEW, UPDATE, DELETE and NULL, only the first two come back.
    final String _sql = "SELECT * FROM FavoriteData WHERE state != 'DELETE' ORDER BY priority DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfFavoriteID = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteID");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mDisplayName");
      final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteUIDList");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final List<FavoriteData> _result = new ArrayList<FavoriteData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FavoriteData _item;
        _item = new FavoriteData();
        _item.timestamp = _cursor.getLong(_cursorIndexOfFavoriteID);
        _item.favoriteId = _cursor.getLong(_cursorIndexOfPriority);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfNumbers)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfNumbers);
        }
        _item.numbers = ContactConverters.jsonToList(_tmp);
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _item.status = null;
        } else {
          _item.status = _cursor.getString(_cursorIndexOfStatus);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<FavoriteData>> getAllLiveData() {
    // Same filter as getAllEntries, but the result is pushed to observers instead of being
    // returned once.
    final String _sql = "SELECT * FROM FavoriteData WHERE state != 'DELETE' ORDER BY priority DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable reruns whenever the FavoriteData table is invalidated. The false flag means the
    // query does not run inside a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"FavoriteData"}, false, new Callable<List<FavoriteData>>() {
      @Override
      public List<FavoriteData> call() throws Exception {
        // Each recompute reuses the single statement acquired above, so it must not be released
        // after a run.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfFavoriteID = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteID");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mDisplayName");
          final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteUIDList");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final List<FavoriteData> _result = new ArrayList<FavoriteData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FavoriteData _item;
            _item = new FavoriteData();
            _item.timestamp = _cursor.getLong(_cursorIndexOfFavoriteID);
            _item.favoriteId = _cursor.getLong(_cursorIndexOfPriority);
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfNumbers)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfNumbers);
            }
            _item.numbers = ContactConverters.jsonToList(_tmp);
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item.status = null;
            } else {
              _item.status = _cursor.getString(_cursorIndexOfStatus);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement outlives each run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public FavoriteData findById(final long favoriteId) {
    // favoriteID holds the stored timestamp, so the argument is matched against that value, not
    // against the favoriteId field.
    final String _sql = "SELECT * FROM FavoriteData WHERE favoriteID = ? ORDER BY priority DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Room bind indexes start at 1.
    _statement.bindLong(_argIndex, favoriteId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfFavoriteID = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteID");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mDisplayName");
      final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteUIDList");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final FavoriteData _result;
      // An empty cursor returns null. Several matches are not expected for a key, but if present,
      // the highest priority wins.
      if(_cursor.moveToFirst()) {
        _result = new FavoriteData();
        _result.timestamp = _cursor.getLong(_cursorIndexOfFavoriteID);
        _result.favoriteId = _cursor.getLong(_cursorIndexOfPriority);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfNumbers)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfNumbers);
        }
        _result.numbers = ContactConverters.jsonToList(_tmp);
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _result.status = null;
        } else {
          _result.status = _cursor.getString(_cursorIndexOfStatus);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FavoriteData findByName(final String name) {
    final String _sql = "SELECT * FROM FavoriteData WHERE mDisplayName = ? ORDER BY priority DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name is bound as SQL NULL, and mDisplayName = NULL is never true, so findByName(null)
    // always returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfFavoriteID = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteID");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mDisplayName");
      final int _cursorIndexOfNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "favoriteUIDList");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final FavoriteData _result;
      // Names need not be unique; with several matches only the highest priority row is returned
      // and the rest are ignored.
      if(_cursor.moveToFirst()) {
        _result = new FavoriteData();
        _result.timestamp = _cursor.getLong(_cursorIndexOfFavoriteID);
        _result.favoriteId = _cursor.getLong(_cursorIndexOfPriority);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfNumbers)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfNumbers);
        }
        _result.numbers = ContactConverters.jsonToList(_tmp);
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _result.status = null;
        } else {
          _result.status = _cursor.getString(_cursorIndexOfStatus);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getCount() {
    // Counts rows whose state is neither DELETE nor NULL, skipping any with a NULL favoriteID; the
    // result matches the size of getAllEntries when no key is NULL.
    final String _sql = "SELECT COUNT(favoriteID) FROM FavoriteData WHERE state != 'DELETE' ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // An aggregate query always yields one row, so the 0 fallback only guards an unexpected
      // empty cursor.
      if(_cursor.moveToFirst()) {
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

  @Override
  public int count() {
    // Counts every row of the HistoryData table, with no state filter, not rows of FavoriteData.
    final String _sql = "SELECT COUNT(*) FROM HistoryData;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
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
}
