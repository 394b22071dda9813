package com.soltara.sdownloader.sql;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.IllegalArgumentException;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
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

  private final EntityInsertionAdapter<ItemDownloadEntity> __insertionAdapterOfItemDownloadEntity;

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
        return "INSERT OR REPLACE INTO `ItemDownload` (`originUrl`,`downloadUrl`,`path`,`preview`,`fileName`,`social`,`duration`,`size`,`quality`,`percent`,`countReDownFail`,`extension`,`date`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ItemDownloadEntity value) {
        if (value.getOriginUrl() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getOriginUrl());
        }
        if (value.getDownloadUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDownloadUrl());
        }
        if (value.getPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPath());
        }
        if (value.getPreview() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPreview());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFileName());
        }
        if (value.getSocial() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSocial());
        }
        stmt.bindLong(7, value.getDuration());
        stmt.bindLong(8, value.getSize());
        if (value.getQuality() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getQuality());
        }
        stmt.bindLong(10, value.getPercent());
        stmt.bindLong(11, value.getCountReDownFail());
        if (value.getExtension() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getExtension());
        }
        stmt.bindLong(13, value.getDate());
        if (value.getStatus() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, __DownloadStatus_enumToString(value.getStatus()));
        }
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ItemDownload SET status = ? WHERE path = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ItemDownload SET date = ? WHERE path = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSize = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ItemDownload SET size = ? WHERE path = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePercent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ItemDownload SET percent = ? WHERE path = ?";
        return _query;
      }
    };
    this.__preparedStmtOfIncreaseFailCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ItemDownload SET countReDownFail = countReDownFail + 1 WHERE path = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ItemDownloadEntity item) {
    __db.assertNotSuspendingTransaction();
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
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    int _argIndex = 1;
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, __DownloadStatus_enumToString(status));
    }
    _argIndex = 2;
    if (path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, path);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  @Override
  public void updateDate(final String path, final long date) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDate.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, date);
    _argIndex = 2;
    if (path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, path);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDate.release(_stmt);
    }
  }

  @Override
  public void updateSize(final String path, final long size) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSize.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, size);
    _argIndex = 2;
    if (path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, path);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSize.release(_stmt);
    }
  }

  @Override
  public void updatePercent(final String path, final int percent) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePercent.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, percent);
    _argIndex = 2;
    if (path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, path);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePercent.release(_stmt);
    }
  }

  @Override
  public void increaseFailCount(final String path) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfIncreaseFailCount.acquire();
    int _argIndex = 1;
    if (path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, path);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfIncreaseFailCount.release(_stmt);
    }
  }

  @Override
  public List<ItemDownloadEntity> getAll() {
    final String _sql = "SELECT * FROM ItemDownload ORDER BY date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<ItemDownloadEntity> _result = new ArrayList<ItemDownloadEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityOf(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ItemDownloadEntity getByPath(final String path) {
    final String _sql = "SELECT * FROM ItemDownload WHERE path = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final ItemDownloadEntity _result;
      if(_cursor.moveToFirst()) {
        _result = __entityOf(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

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
    final String _tmpOriginUrl = _cursor.isNull(_cursorIndexOfOriginUrl) ? null : _cursor.getString(_cursorIndexOfOriginUrl);
    final String _tmpDownloadUrl = _cursor.isNull(_cursorIndexOfDownloadUrl) ? null : _cursor.getString(_cursorIndexOfDownloadUrl);
    final String _tmpPath = _cursor.isNull(_cursorIndexOfPath) ? null : _cursor.getString(_cursorIndexOfPath);
    final String _tmpPreview = _cursor.isNull(_cursorIndexOfPreview) ? null : _cursor.getString(_cursorIndexOfPreview);
    final String _tmpFileName = _cursor.isNull(_cursorIndexOfFileName) ? null : _cursor.getString(_cursorIndexOfFileName);
    final String _tmpSocial = _cursor.isNull(_cursorIndexOfSocial) ? null : _cursor.getString(_cursorIndexOfSocial);
    final long _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
    final long _tmpSize = _cursor.getLong(_cursorIndexOfSize);
    final String _tmpQuality = _cursor.isNull(_cursorIndexOfQuality) ? null : _cursor.getString(_cursorIndexOfQuality);
    final int _tmpPercent = _cursor.getInt(_cursorIndexOfPercent);
    final int _tmpCountReDownFail = _cursor.getInt(_cursorIndexOfCountReDownFail);
    final String _tmpExtension = _cursor.isNull(_cursorIndexOfExtension) ? null : _cursor.getString(_cursorIndexOfExtension);
    final long _tmpDate = _cursor.getLong(_cursorIndexOfDate);
    final DownloadStatus _tmpStatus = __DownloadStatus_stringToEnum(_cursor.isNull(_cursorIndexOfStatus) ? null : _cursor.getString(_cursorIndexOfStatus));
    return new ItemDownloadEntity(_tmpOriginUrl, _tmpDownloadUrl, _tmpPath, _tmpPreview, _tmpFileName, _tmpSocial, _tmpDuration, _tmpSize, _tmpQuality, _tmpPercent, _tmpCountReDownFail, _tmpExtension, _tmpDate, _tmpStatus);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  private String __DownloadStatus_enumToString(final DownloadStatus _value) {
    if (_value == null) {
      return null;
    } switch (_value) {
      case DOWNLOADING: return "DOWNLOADING";
      case DOWNLOADED: return "DOWNLOADED";
      case FAILED: return "FAILED";
      case CANCEL: return "CANCEL";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  private DownloadStatus __DownloadStatus_stringToEnum(final String _value) {
    if (_value == null) {
      return null;
    } switch (_value) {
      case "DOWNLOADING": return DownloadStatus.DOWNLOADING;
      case "DOWNLOADED": return DownloadStatus.DOWNLOADED;
      case "FAILED": return DownloadStatus.FAILED;
      case "CANCEL": return DownloadStatus.CANCEL;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
