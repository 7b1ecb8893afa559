/*
 * Saves, deletes and reads named string settings in the `setting_attr` table through Room. The
 * constructor builds two reusable statement adapters: an INSERT OR REPLACE for writes and a DELETE
 * keyed on `attr_name`. upsertAttr and delete each run one of these inside its own transaction.
 * getAll and getAttr run SELECT queries, map cursor rows to SettingAttr by column name, and close
 * the cursor and release the pooled query in finally blocks. Every call blocks the calling thread
 * and first asserts it is not inside a suspending transaction.
 */
package ru.welrovan.ads_tracker;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SettingDao_Impl implements SettingDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SettingAttr> __insertionAdapterOfSettingAttr;

  private final EntityDeletionOrUpdateAdapter<SettingAttr> __deletionAdapterOfSettingAttr;

  public SettingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSettingAttr = new EntityInsertionAdapter<SettingAttr>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a clash on a unique constraint remove the old row and insert this one
        // instead of failing, so writing an existing setting overwrites it.
        return "INSERT OR REPLACE INTO `setting_attr` (`attr_name`,`attr_val`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SettingAttr value) {
        // Null fields are bound as SQL NULL, because bindString is only given non-null strings;
        // the value column below follows the same rule.
        if (value.getAttrName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAttrName());
        }
        if (value.getAttrVal() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAttrVal());
        }
      }
    };
    this.__deletionAdapterOfSettingAttr = new EntityDeletionOrUpdateAdapter<SettingAttr>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `setting_attr` WHERE `attr_name` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SettingAttr value) {
        // Only the name is bound, so any SettingAttr with a matching name deletes the row,
        // whatever its value.
        if (value.getAttrName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAttrName());
        }
      }
    };
  }

  @Override
  public void upsertAttr(final SettingAttr settingAttr) {
    // The write is committed only if setTransactionSuccessful is reached; an exception skips it,
    // and endTransaction then rolls the write back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSettingAttr.insert(settingAttr);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SettingAttr settingAttr) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of deleted rows is not returned, so deleting a name that is not stored passes
      // without error.
      __deletionAdapterOfSettingAttr.handle(settingAttr);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SettingAttr> getAll() {
    final String _sql = "SELECT * FROM setting_attr";
    // The query has no placeholders, so it is acquired with zero arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAttrName = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_name");
      final int _cursorIndexOfAttrVal = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_val");
      // The list is sized to the row count, and an empty table yields an empty list rather than
      // null.
      final List<SettingAttr> _result = new ArrayList<SettingAttr>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SettingAttr _item;
        final String _tmpAttrName;
        if (_cursor.isNull(_cursorIndexOfAttrName)) {
          _tmpAttrName = null;
        } else {
          _tmpAttrName = _cursor.getString(_cursorIndexOfAttrName);
        }
        final String _tmpAttrVal;
        if (_cursor.isNull(_cursorIndexOfAttrVal)) {
          _tmpAttrVal = null;
        } else {
          _tmpAttrVal = _cursor.getString(_cursorIndexOfAttrVal);
        }
        _item = new SettingAttr(_tmpAttrName,_tmpAttrVal);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SettingAttr getAttr(final String attrName) {
    final String _sql = "SELECT * FROM setting_attr WHERE attr_name = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, and `attr_name = NULL` matches no row in SQL, so getAttr(null)
    // always returns null.
    if (attrName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, attrName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAttrName = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_name");
      final int _cursorIndexOfAttrVal = CursorUtil.getColumnIndexOrThrow(_cursor, "attr_val");
      final SettingAttr _result;
      // LIMIT 1 means at most one row is read, and a name with no match returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        final String _tmpAttrName;
        if (_cursor.isNull(_cursorIndexOfAttrName)) {
          _tmpAttrName = null;
        } else {
          _tmpAttrName = _cursor.getString(_cursorIndexOfAttrName);
        }
        final String _tmpAttrVal;
        if (_cursor.isNull(_cursorIndexOfAttrVal)) {
          _tmpAttrVal = null;
        } else {
          _tmpAttrVal = _cursor.getString(_cursorIndexOfAttrVal);
        }
        _result = new SettingAttr(_tmpAttrName,_tmpAttrVal);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Both columns map straight to strings, so no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
