/*
 * Each write runs in a transaction of its own. Each read closes its cursor and releases its query
 * in a finally block, so pooled statements go back even when a call throws. The five update
 * methods all pass through one private helper that binds by argument type. Both reads build
 * entities through the same cursor mapper.
 */
package com.soltara.sdownloader.sql;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ItemDownloadDao written by hand in the shape Room's processor gives it (Room 2.4): inserts go
 * through an EntityInsertionAdapter, updates through SharedSQLiteStatements, reads through
 * RoomSQLiteQuery and DBUtil.query. Every value is bound as a parameter. The status enum is stored
 * as its name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ItemDownloadDao_Impl implements ItemDownloadDao {
  private final RoomDatabase __db;

  // Binds the entity's fourteen fields to the placeholders, in the column order of the INSERT.
  private final EntityInsertionAdapter<ItemDownloadEntity> __insertionAdapterOfItemDownloadEntity;

  // A SharedSQLiteStatement compiles its SQL once and lends it out. Each acquire must be paired
  // with a release.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDate;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSize;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePercent;

  private final SharedSQLiteStatement __preparedStmtOfIncreaseFailCount;

  public ItemDownloadDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfItemDownloadEntity = new EntityInsertionAdapter<ItemDownloadEntity>(__db) {
      @Override
      public String createQuery() {
        // The position of each column here is the index its value is bound to in bind, counting
        // from 1.
        return "INSERT OR REPLACE INTO `ItemDownload` (`originUrl`,`downloadUrl`,`path`,`preview`,`fileName`,`social`,`duration`,`size`,`quality`,`percent`,`countReDownFail`,`extension`,`date`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ItemDownloadEntity value) {
        // bindString does not accept null, so every field bound this way must be set. Only quality
        // and status are allowed to be null.
        stmt.bindString(1, value.getOriginUrl());
        stmt.bindString(2, value.getDownloadUrl());
        stmt.bindString(3, value.getPath());
        stmt.bindString(4, value.getPreview());
        stmt.bindString(5, value.getFileName());
        stmt.bindString(6, value.getSocial());
        stmt.bindLong(7, value.getDuration());
        stmt.bindLong(8, value.getSize());
        if (value.getQuality() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getQuality());
        }
        stmt.bindLong(10, value.getPercent());
        stmt.bindLong(11, value.getCountReDownFail());
        stmt.bindString(12, value.getExtension());
        stmt.bindLong(13, value.getDate());
        if (value.getStatus() == null) {
          stmt.bindNull(14);
        } else {
          // The status is stored as the enum name, and the mapper reads it back with valueOf.
          // Renaming a constant therefore makes older rows unreadable.
          stmt.bindString(14, value.getStatus().name());
        }
      }
    };
    // Placeholders come in the order status, then path, which matches the argument order
    // updateStatus passes to update.
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE ItemDownload SET status = ? WHERE path = ?";
      }
    };
    this.__preparedStmtOfUpdateDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE ItemDownload SET date = ? WHERE path = ?";
      }
    };
    this.__preparedStmtOfUpdateSize = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE ItemDownload SET size = ? WHERE path = ?";
      }
    };
    this.__preparedStmtOfUpdatePercent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE ItemDownload SET percent = ? WHERE path = ?";
      }
    };
    this.__preparedStmtOfIncreaseFailCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only the path is bound here; the increment is part of the SQL.
        return "UPDATE ItemDownload SET countReDownFail = countReDownFail + 1 WHERE path = ?";
      }
    };
  }

  @Override
  public void insert(final ItemDownloadEntity item) {
    __db.assertNotSuspendingTransaction();
    // The row is committed only if setTransactionSuccessful is reached. An exception skips it, and
    // endTransaction then rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfItemDownloadEntity.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateStatus(final String path, final DownloadStatus status) {
    // Written as the name, the same way insert stores it.
    update(__preparedStmtOfUpdateStatus, status.name(), path);
  }

  @Override
  public void updateDate(final String path, final long date) {
    update(__preparedStmtOfUpdateDate, date, path);
  }

  @Override
  public void updateSize(final String path, final long size) {
    update(__preparedStmtOfUpdateSize, size, path);
  }

  @Override
  public void updatePercent(final String path, final int percent) {
    // Widened to long first so it boxes to a Long; the cast in update would throw
    // ClassCastException on a boxed Integer.
    update(__preparedStmtOfUpdatePercent, (long) percent, path);
  }

  @Override
  public void increaseFailCount(final String path) {
    update(__preparedStmtOfIncreaseFailCount, path);
  }

  /** Runs one of the UPDATE statements with its arguments bound in order (String or Long). */
  private void update(final SharedSQLiteStatement statement, final Object... args) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = statement.acquire();
    // SQLite counts placeholders from 1, so argument i goes to placeholder i + 1. For example,
    // updateDate("/a.mp4", 5) binds 5 to 1 and "/a.mp4" to 2.
    for (int i = 0; i < args.length; i++) {
      if (args[i] instanceof String) {
        _stmt.bindString(i + 1, (String) args[i]);
      } else {
        // Any argument that is not a String is cast to Long and unboxed, so a null argument throws
        // here.
        _stmt.bindLong(i + 1, (Long) args[i]);
      }
    }
    __db.beginTransaction();
    try {
      // The count of changed rows is ignored; a path that matches nothing changes zero rows
      // without an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally, so the shared statement stays usable even after a failed update.
      statement.release(_stmt);
    }
  }

  @Override
  public List<ItemDownloadEntity> getAll() {
    final String _sql = "SELECT * FROM ItemDownload ORDER BY date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is sized to the row count up front, and the rows keep the query's date order.
      final List<ItemDownloadEntity> _result = new ArrayList<ItemDownloadEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityOf(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      // The query goes back to the pool only after the cursor is closed.
      _statement.release();
    }
  }

  @Override
  public ItemDownloadEntity getByPath(final String path) {
    // When several rows share a path, one of them is returned; the query does not say which.
    final String _sql = "SELECT * FROM ItemDownload WHERE path = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, path);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Returns null when no row has this path.
      return _cursor.moveToFirst() ? __entityOf(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The fourteen column indexes are looked up by name on every call, which means once per row in
  // getAll. A missing column makes getColumnIndexOrThrow throw.
  private ItemDownloadEntity __entityOf(final Cursor _cursor) {
    final int _cursorIndexOfOriginUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "originUrl");
    final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadUrl");
    final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
    final int _cursorIndexOfPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "preview");
    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
    final int _cursorIndexOfSocial = CursorUtil.getColumnIndexOrThrow(_cursor, "social");
    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
    final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
    final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
    final int _cursorIndexOfPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "percent");
    final int _cursorIndexOfCountReDownFail = CursorUtil.getColumnIndexOrThrow(_cursor, "countReDownFail");
    final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
    final String _tmpOriginUrl = _cursor.getString(_cursorIndexOfOriginUrl);
    final String _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
    final String _tmpPath = _cursor.getString(_cursorIndexOfPath);
    final String _tmpPreview = _cursor.getString(_cursorIndexOfPreview);
    final String _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
    final String _tmpSocial = _cursor.getString(_cursorIndexOfSocial);
    final long _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
    final long _tmpSize = _cursor.getLong(_cursorIndexOfSize);
    final String _tmpQuality = _cursor.getString(_cursorIndexOfQuality);
    final int _tmpPercent = _cursor.getInt(_cursorIndexOfPercent);
    final int _tmpCountReDownFail = _cursor.getInt(_cursorIndexOfCountReDownFail);
    final String _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
    final long _tmpDate = _cursor.getLong(_cursorIndexOfDate);
    // A null column gives a null status. A name that is no longer a constant makes valueOf throw
    // IllegalArgumentException.
    final DownloadStatus _tmpStatus = _cursor.isNull(_cursorIndexOfStatus) ? null : DownloadStatus.valueOf(_cursor.getString(_cursorIndexOfStatus));
    // The values go to the constructor in the same order as the INSERT columns.
    return new ItemDownloadEntity(_tmpOriginUrl, _tmpDownloadUrl, _tmpPath, _tmpPreview, _tmpFileName, _tmpSocial, _tmpDuration, _tmpSize, _tmpQuality, _tmpPercent, _tmpCountReDownFail, _tmpExtension, _tmpDate, _tmpStatus);
  }

  // No type converters are listed, because the status enum is converted by hand through its name.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
