/*
 * Provides the Room database behind SeoroContactDB. It opens the SQLite file at schema version 10
 * with four tables and checks the stored layout against the expected one on every open. It hands
 * out one lazily built DAO per table type. The open-helper delegate creates or drops the tables
 * and forwards create, open and destructive-migration events to the registered callbacks.
 * clearAllTables empties all four tables in one transaction, and the invalidation tracker watches
 * the same four tables so observers learn of writes.
 */
package com.skt.prod.together.contact.provider;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.skt.prod.together.contact.provider.dao.B2bGroupDao;
import com.skt.prod.together.contact.provider.dao.B2bGroupDaoImpl;
import com.skt.prod.together.contact.provider.dao.FavoriteDao;
import com.skt.prod.together.contact.provider.dao.ServiceContactDao;
import com.skt.prod.together.contact.provider.dao.FavoriteDaoImpl;
import com.skt.prod.together.contact.provider.dao.HistoryDao;
import com.skt.prod.together.contact.provider.dao.HistoryDaoImpl;
import com.skt.prod.together.contact.provider.dao.ServiceContactDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SeoroContactDB_Impl extends SeoroContactDB {
    /**
     * The DAO fields are volatile so the unlocked fast-path reads in the getters see a reference
     * that was fully published inside the synchronized block.
     */
    private volatile B2bGroupDao b2bGroupDao;
    private volatile FavoriteDao favoriteDao;
    private volatile HistoryDao historyDao;
    private volatile ServiceContactDao serviceContactDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Besides the autoincrement id, only contactId, subContactId, memberType and
                // activeStatus are NOT NULL, and every other column may hold null.
                // onValidateSchema must list the same columns with the same notNull flags, or
                // opening fails.
                db.execSQL("CREATE TABLE IF NOT EXISTS `ServiceContact` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT, `cid` TEXT, `serviceState` TEXT, `manageState` TEXT, `contactId` INTEGER NOT NULL, `contactName` TEXT, `contactMdn164` TEXT, `contactMdns` TEXT, `hiddenMdn` TEXT, `contactEmails` TEXT, `state` TEXT, `syncVersion` TEXT, `thumbnail` TEXT, `subContactId` INTEGER NOT NULL, `memberType` INTEGER NOT NULL, `subsId` TEXT, `activeStatus` INTEGER NOT NULL)");
                // This index is not unique, so several rows may share one contactMdn164. It speeds
                // lookups by that number.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_ServiceContact_contactMdn164` ON `ServiceContact` (`contactMdn164`)");
                // The defaults state 0 and reason -1 apply when an insert leaves those columns
                // out. They must match the "0" and "-1" default strings expected in
                // onValidateSchema.
                db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryData` (`historyID` INTEGER NOT NULL, `roomId` TEXT, `historyType` INTEGER NOT NULL, `historyUIDList` TEXT, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `memo` TEXT, `state` INTEGER NOT NULL DEFAULT 0, `reason` INTEGER NOT NULL DEFAULT -1, `callTicket` TEXT, `masterUserId` TEXT, `serverUrl` TEXT, PRIMARY KEY(`historyID`))");
                // The unique index repeats the primary key's uniqueness, but the schema check
                // expects it to exist, so it must stay.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_HistoryData_historyID` ON `HistoryData` (`historyID`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `FavoriteData` (`favoriteID` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `mDisplayName` TEXT, `favoriteUIDList` TEXT, `state` TEXT, PRIMARY KEY(`favoriteID`))");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_FavoriteData_favoriteID` ON `FavoriteData` (`favoriteID`)");
                // B2bGroupData gets no index, which matches the empty index set used for it in
                // validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `B2bGroupData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mB2bGroupID` TEXT, `mDisplayName` TEXT, `mB2bIDList` TEXT, `mB2bNameList` TEXT, `mUserIdList` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed row id 42 keeps a single identity row, even when
                // tables are rebuilt after a destructive drop. The hash must equal the one passed
                // to RoomOpenHelper below.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4d693eb5a538c722861784c33580d94f')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `ServiceContact`");
                db.execSQL("DROP TABLE IF EXISTS `HistoryData`");
                db.execSQL("DROP TABLE IF EXISTS `FavoriteData`");
                db.execSQL("DROP TABLE IF EXISTS `B2bGroupData`");
                // mCallbacks stays null when no callbacks were registered. The size is read once
                // before the loop.
                if (SeoroContactDB_Impl.this.mCallbacks != null) {
                    int size = SeoroContactDB_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        SeoroContactDB_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (SeoroContactDB_Impl.this.mCallbacks != null) {
                    int size = SeoroContactDB_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        SeoroContactDB_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored and the invalidation tracker set up before any callback
                // runs, so callbacks see a ready database.
                SeoroContactDB_Impl.this.mDatabase = db;
                SeoroContactDB_Impl.this.internalInitInvalidationTracker(db);
                if (SeoroContactDB_Impl.this.mCallbacks != null) {
                    int size = SeoroContactDB_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        SeoroContactDB_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // The capacity of 18 equals the number of ServiceContact columns.
                HashMap<String, TableInfo.Column> hashMap = new HashMap<>(18);
                // Column arguments are name, type affinity, notNull, primary-key position, default
                // value and a source flag. Here id is position 1, the only key column, and every
                // other column uses 0.
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("uid", new TableInfo.Column("uid", "TEXT", false, 0, null, 1));
                hashMap.put("cid", new TableInfo.Column("cid", "TEXT", false, 0, null, 1));
                hashMap.put("serviceState", new TableInfo.Column("serviceState", "TEXT", false, 0, null, 1));
                hashMap.put("manageState", new TableInfo.Column("manageState", "TEXT", false, 0, null, 1));
                hashMap.put("contactId", new TableInfo.Column("contactId", "INTEGER", true, 0, null, 1));
                hashMap.put("contactName", new TableInfo.Column("contactName", "TEXT", false, 0, null, 1));
                hashMap.put("contactMdn164", new TableInfo.Column("contactMdn164", "TEXT", false, 0, null, 1));
                hashMap.put("contactMdns", new TableInfo.Column("contactMdns", "TEXT", false, 0, null, 1));
                hashMap.put("hiddenMdn", new TableInfo.Column("hiddenMdn", "TEXT", false, 0, null, 1));
                hashMap.put("contactEmails", new TableInfo.Column("contactEmails", "TEXT", false, 0, null, 1));
                hashMap.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, 1));
                hashMap.put("syncVersion", new TableInfo.Column("syncVersion", "TEXT", false, 0, null, 1));
                hashMap.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0, null, 1));
                hashMap.put("subContactId", new TableInfo.Column("subContactId", "INTEGER", true, 0, null, 1));
                hashMap.put("memberType", new TableInfo.Column("memberType", "INTEGER", true, 0, null, 1));
                hashMap.put("subsId", new TableInfo.Column("subsId", "TEXT", false, 0, null, 1));
                hashMap.put("activeStatus", new TableInfo.Column("activeStatus", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> indices = new HashSet<>(1);
                // false marks this index as not unique, and ASC is its sort order.
                indices.add(new TableInfo.Index("index_ServiceContact_contactMdn164", false, Arrays.asList(new String[]{"contactMdn164"}), Arrays.asList(new String[]{"ASC"})));
                TableInfo serviceContactInfo = new TableInfo("ServiceContact", hashMap, foreignKeys, indices);
                TableInfo serviceContactFound = TableInfo.read(db, "ServiceContact");
                if (!serviceContactInfo.equals(serviceContactFound)) {
                    return new RoomOpenHelper.ValidationResult(false, "ServiceContact(com.skt.prod.together.contact.provider.Entity.ServiceContact).\n Expected:\n" + serviceContactInfo + "\n Found:\n" + serviceContactFound);
                }
                HashMap<String, TableInfo.Column> hashMap2 = new HashMap<>(12);
                hashMap2.put("historyID", new TableInfo.Column("historyID", "INTEGER", true, 1, null, 1));
                hashMap2.put("roomId", new TableInfo.Column("roomId", "TEXT", false, 0, null, 1));
                hashMap2.put("historyType", new TableInfo.Column("historyType", "INTEGER", true, 0, null, 1));
                hashMap2.put("historyUIDList", new TableInfo.Column("historyUIDList", "TEXT", false, 0, null, 1));
                hashMap2.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, 1));
                hashMap2.put("endTime", new TableInfo.Column("endTime", "INTEGER", true, 0, null, 1));
                hashMap2.put("memo", new TableInfo.Column("memo", "TEXT", false, 0, null, 1));
                // Defaults are compared as SQL text, so "0" here must match DEFAULT 0 in
                // createAllTables.
                hashMap2.put("state", new TableInfo.Column("state", "INTEGER", true, 0, "0", 1));
                hashMap2.put("reason", new TableInfo.Column("reason", "INTEGER", true, 0, "-1", 1));
                hashMap2.put("callTicket", new TableInfo.Column("callTicket", "TEXT", false, 0, null, 1));
                hashMap2.put("masterUserId", new TableInfo.Column("masterUserId", "TEXT", false, 0, null, 1));
                hashMap2.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeys2 = new HashSet<>(0);
                HashSet<TableInfo.Index> indices2 = new HashSet<>(1);
                // true marks the historyID index as unique, matching CREATE UNIQUE INDEX above.
                indices2.add(new TableInfo.Index("index_HistoryData_historyID", true, Arrays.asList(new String[]{"historyID"}), Arrays.asList(new String[]{"ASC"})));
                TableInfo historyInfo = new TableInfo("HistoryData", hashMap2, foreignKeys2, indices2);
                TableInfo historyFound = TableInfo.read(db, "HistoryData");
                if (!historyInfo.equals(historyFound)) {
                    return new RoomOpenHelper.ValidationResult(false, "HistoryData(com.skt.prod.together.contact.provider.Entity.HistoryData).\n Expected:\n" + historyInfo + "\n Found:\n" + historyFound);
                }
                HashMap<String, TableInfo.Column> hashMap3 = new HashMap<>(5);
                hashMap3.put("favoriteID", new TableInfo.Column("favoriteID", "INTEGER", true, 1, null, 1));
                hashMap3.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, 1));
                hashMap3.put("mDisplayName", new TableInfo.Column("mDisplayName", "TEXT", false, 0, null, 1));
                hashMap3.put("favoriteUIDList", new TableInfo.Column("favoriteUIDList", "TEXT", false, 0, null, 1));
                hashMap3.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeys3 = new HashSet<>(0);
                HashSet<TableInfo.Index> indices3 = new HashSet<>(1);
                indices3.add(new TableInfo.Index("index_FavoriteData_favoriteID", true, Arrays.asList(new String[]{"favoriteID"}), Arrays.asList(new String[]{"ASC"})));
                TableInfo favoriteInfo = new TableInfo("FavoriteData", hashMap3, foreignKeys3, indices3);
                TableInfo favoriteFound = TableInfo.read(db, "FavoriteData");
                if (!favoriteInfo.equals(favoriteFound)) {
                    return new RoomOpenHelper.ValidationResult(false, "FavoriteData(com.skt.prod.together.contact.provider.Entity.FavoriteData).\n Expected:\n" + favoriteInfo + "\n Found:\n" + favoriteFound);
                }
                HashMap<String, TableInfo.Column> hashMap4 = new HashMap<>(6);
                hashMap4.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap4.put("mB2bGroupID", new TableInfo.Column("mB2bGroupID", "TEXT", false, 0, null, 1));
                hashMap4.put("mDisplayName", new TableInfo.Column("mDisplayName", "TEXT", false, 0, null, 1));
                hashMap4.put("mB2bIDList", new TableInfo.Column("mB2bIDList", "TEXT", false, 0, null, 1));
                hashMap4.put("mB2bNameList", new TableInfo.Column("mB2bNameList", "TEXT", false, 0, null, 1));
                hashMap4.put("mUserIdList", new TableInfo.Column("mUserIdList", "TEXT", false, 0, null, 1));
                // B2bGroupData is compared with empty foreign-key and index sets.
                TableInfo b2bGroupInfo = new TableInfo("B2bGroupData", hashMap4, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                TableInfo b2bGroupFound = TableInfo.read(db, "B2bGroupData");
                if (!b2bGroupInfo.equals(b2bGroupFound)) {
                    return new RoomOpenHelper.ValidationResult(false, "B2bGroupData(com.skt.prod.together.contact.provider.Entity.B2bGroupData).\n Expected:\n" + b2bGroupInfo + "\n Found:\n" + b2bGroupFound);
                }
                // Reached only when all four tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "4d693eb5a538c722861784c33580d94f", "453448ed2601cab2203d3dfa40915067");
        // The file name comes from the configuration, and the RoomOpenHelper acts as the callback
        // so its create, open and migrate hooks run when the factory opens the file.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(openHelper);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    B2bGroupDao getB2bGroupDao() {
        B2bGroupDao dao;
        if (this.b2bGroupDao != null) {
            return this.b2bGroupDao;
        }
        synchronized (this) {
            if (this.b2bGroupDao == null) {
                this.b2bGroupDao = new B2bGroupDaoImpl(this);
            }
            dao = this.b2bGroupDao;
        }
        return dao;
    }

    @Override
    FavoriteDao getFavoriteDao() {
        FavoriteDao dao;
        if (this.favoriteDao != null) {
            return this.favoriteDao;
        }
        synchronized (this) {
            if (this.favoriteDao == null) {
                this.favoriteDao = new FavoriteDaoImpl(this);
            }
            dao = this.favoriteDao;
        }
        return dao;
    }

    @Override
    HistoryDao getHistoryDao() {
        HistoryDao dao;
        if (this.historyDao != null) {
            return this.historyDao;
        }
        synchronized (this) {
            if (this.historyDao == null) {
                this.historyDao = new HistoryDaoImpl(this);
            }
            dao = this.historyDao;
        }
        return dao;
    }

    @Override
    public ServiceContactDao getServiceContactDao() {
        ServiceContactDao dao;
        if (this.serviceContactDao != null) {
            return this.serviceContactDao;
        }
        synchronized (this) {
            if (this.serviceContactDao == null) {
                this.serviceContactDao = new ServiceContactDaoImpl(this);
            }
            dao = this.serviceContactDao;
        }
        return dao;
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public void clearAllTables() {
        // Room's standard body: every table is emptied in one transaction, then the WAL is
        // checkpointed and the file vacuumed.
        super.assertNotMainThread();
        // The writable database is fetched before the transaction, so the checkpoint and vacuum in
        // the finally block can use it even if a DELETE throws.
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // The order of the deletes does not matter, because no table declares foreign keys.
            db.execSQL("DELETE FROM `ServiceContact`");
            db.execSQL("DELETE FROM `HistoryData`");
            db.execSQL("DELETE FROM `FavoriteData`");
            db.execSQL("DELETE FROM `B2bGroupData`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint runs even when the deletes failed. VACUUM is skipped while a caller's
            // outer transaction is still open, because SQLite cannot vacuum inside a transaction.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no view mappings. Only these four table names can be
        // observed, so a new table must be added here to notify observers.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), new String[]{"ServiceContact", "HistoryData", "FavoriteData", "B2bGroupData"});
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        hashMap.put(ServiceContactDao.class, ServiceContactDaoImpl.getRequiredConverters());
        hashMap.put(HistoryDao.class, HistoryDaoImpl.getRequiredConverters());
        hashMap.put(FavoriteDao.class, FavoriteDaoImpl.getRequiredConverters());
        hashMap.put(B2bGroupDao.class, B2bGroupDaoImpl.getRequiredConverters());
        return hashMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }
}
