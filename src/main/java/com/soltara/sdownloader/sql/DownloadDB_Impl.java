/*
 * Implements the Room database for a single table, ItemDownload, at schema version 1. The DAO is
 * created lazily on first request and then shared by every caller. The open helper's delegate
 * creates, drops and validates the table when the database is opened, and forwards create, open
 * and destructive-migration events to any registered callbacks. clearAllTables empties the table
 * inside a transaction, then checkpoints the log and vacuums. No auto migrations or auto-migration
 * specs are declared.
 */
package com.soltara.sdownloader.sql;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DownloadDB_Impl extends DownloadDB {
  /**
   * Null until the first getItemDownloadDao call; volatile so a DAO set by one thread is seen
   * fully built by others without locking.
   */
  private volatile ItemDownloadDao itemDao;

  @Override
  public ItemDownloadDao getItemDownloadDao() {
    // Fast path with no lock once the DAO exists.
    if (itemDao != null) {
      return itemDao;
    } else {
      synchronized(this) {
        // Checked again under the lock so two threads racing past the first check still build only
        // one DAO.
        if(itemDao == null) {
          itemDao = new ItemDownloadDao_Impl(this);
        }
        return itemDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread unless main-thread queries were allowed when the
    // database was built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // If the delete throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // delete back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ItemDownload`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Flush the write-ahead log and reclaim space after clearing.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when this call ran inside a
      // caller's still-open outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no shadow tables and no views, so only ItemDownload is
    // watched for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ItemDownload");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate carries schema version 1, and the two hash strings passed after it are checked
    // against the one stored in room_master_table when an existing file is opened.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // path is the primary key, so two rows with the same path cannot coexist; quality and
        // status are the only columns that accept NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ItemDownload` (`originUrl` TEXT NOT NULL, `downloadUrl` TEXT NOT NULL, `path` TEXT NOT NULL, `preview` TEXT NOT NULL, `fileName` TEXT NOT NULL, `social` TEXT NOT NULL, `duration` INTEGER NOT NULL, `size` INTEGER NOT NULL, `quality` TEXT, `percent` INTEGER NOT NULL, `countReDownFail` INTEGER NOT NULL, `extension` TEXT NOT NULL, `date` INTEGER NOT NULL, `status` TEXT, PRIMARY KEY(`path`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash so that later opens can detect a schema change.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '89ca3273cf44f7c55ce891b1fbb4c7dc')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on a destructive migration; callbacks are told only after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `ItemDownload`");
        if (DownloadDB_Impl.this.mCallbacks != null) {
          int _size = DownloadDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            DownloadDB_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (DownloadDB_Impl.this.mCallbacks != null) {
          int _size = DownloadDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            DownloadDB_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before the tracker is set up and before callbacks run, so both
        // already see an open database.
        DownloadDB_Impl.this.mDatabase = _db;
        DownloadDB_Impl.this.internalInitInvalidationTracker(_db);
        if (DownloadDB_Impl.this.mCallbacks != null) {
          int _size = DownloadDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            DownloadDB_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers left on the database after a migration.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Must match the CREATE TABLE statement column for column; only path has primary-key
        // position 1, and every other column has 0.
        final HashMap<String, TableInfo.Column> _columnsItemDownload = new HashMap<String, TableInfo.Column>(14);
        _columnsItemDownload.put("originUrl", new TableInfo.Column("originUrl", "TEXT", true, 0, null, 1));
        _columnsItemDownload.put("downloadUrl", new TableInfo.Column("downloadUrl", "TEXT", true, 0, null, 1));
        _columnsItemDownload.put("path", new TableInfo.Column("path", "TEXT", true, 1, null, 1));
        _columnsItemDownload.put("preview", new TableInfo.Column("preview", "TEXT", true, 0, null, 1));
        _columnsItemDownload.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, 1));
        _columnsItemDownload.put("social", new TableInfo.Column("social", "TEXT", true, 0, null, 1));
        _columnsItemDownload.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsItemDownload.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
        _columnsItemDownload.put("quality", new TableInfo.Column("quality", "TEXT", false, 0, null, 1));
        _columnsItemDownload.put("percent", new TableInfo.Column("percent", "INTEGER", true, 0, null, 1));
        _columnsItemDownload.put("countReDownFail", new TableInfo.Column("countReDownFail", "INTEGER", true, 0, null, 1));
        _columnsItemDownload.put("extension", new TableInfo.Column("extension", "TEXT", true, 0, null, 1));
        _columnsItemDownload.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
        _columnsItemDownload.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysItemDownload = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesItemDownload = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoItemDownload = new TableInfo("ItemDownload", _columnsItemDownload, _foreignKeysItemDownload, _indicesItemDownload);
        // Reads the live table's shape from the opened file so it can be compared with the
        // expected one.
        final TableInfo _existingItemDownload = TableInfo.read(_db, "ItemDownload");
        // On a mismatch, the Expected and Found text returned here becomes the error Room reports
        // when opening the database.
        if (!_infoItemDownload.equals(_existingItemDownload)) {
          return new RoomOpenHelper.ValidationResult(false, "ItemDownload(com.soltara.sdownloader.sql.ItemDownloadEntity).\n"
                  + " Expected:\n" + _infoItemDownload + "\n"
                  + " Found:\n" + _existingItemDownload);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "89ca3273cf44f7c55ce891b1fbb4c7dc", "cb7c157f97ab8535c65a8a6f3d22a3cc");
    // The file name comes from the config, and the RoomOpenHelper callback built above drives
    // create, open and migrate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keyed by DAO class so Room can check that every converter the DAO needs was supplied when
    // the database was built.
    _typeConvertersMap.put(ItemDownloadDao.class, ItemDownloadDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto migrations are declared, so this list is empty.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because no auto migration needs a spec.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }
}
