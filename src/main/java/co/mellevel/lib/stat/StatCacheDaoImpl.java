/*
 * Reads and writes the `stat_cache` table of queued events through Room: insert stores events with
 * their id, event_id and event_value, getBatch reads up to a given number of rows, and delete
 * removes rows by id. Each write runs all given entities in one transaction, and each read closes
 * its cursor and releases its pooled query in a finally block.
 */
package co.mellevel.lib.stat;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class StatCacheDaoImpl implements StatCacheDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfStatCacheEntity;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfStatCacheEntity;

    public StatCacheDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfStatCacheEntity = new EntityInsertionAdapter<StatCacheEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so a new entity does not store 0 but gets a
                // key from the table; OR IGNORE skips a row that clashes with an existing one, for
                // instance the same id twice, without an error.
                return "INSERT OR IGNORE INTO `stat_cache`(`id`,`event_id`,`event_value`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, StatCacheEntity value) {
                stmt.bindLong(1, value.id);
                if (value.eventId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.eventId);
                }
                if (value.eventValue == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.eventValue);
                }
            }
        };
        this.__deletionAdapterOfStatCacheEntity = new EntityDeletionOrUpdateAdapter<StatCacheEntity>(__db) {
            @Override
            public String createQuery() {
                // Only id is bound, so the entity must carry the id read back from the table, as
                // getBatch sets it.
                return "DELETE FROM `stat_cache` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, StatCacheEntity value) {
                stmt.bindLong(1, value.id);
            }
        };
    }

    @Override
    public void delete(StatCacheEntity... statCacheEntity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        // __db.setTransactionSuccessful() is reached only when every entity went through without an
        // exception; __db.endTransaction() runs either way.
        try {
            // One DELETE per entity in one transaction; an exception rolls back the whole call.
            __deletionAdapterOfStatCacheEntity.handleMultiple(statCacheEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(StatCacheEntity... statCacheEntity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfStatCacheEntity.insert(statCacheEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<StatCacheEntity> getBatch(int limit) {
        // No ORDER BY, so SQLite picks which rows come back; in SQLite a negative LIMIT means no
        // limit and 0 returns no rows.
        final String _sql = "SELECT * FROM stat_cache LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, limit);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
            final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "event_value");
            // An empty table yields an empty list, never null.
            final List<StatCacheEntity> _result = new ArrayList<StatCacheEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final StatCacheEntity _item;
                _item = new StatCacheEntity();
                // The id read here is what delete later matches on.
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.eventId = _cursor.getString(_cursorIndexOfEventId);
                _item.eventValue = _cursor.getString(_cursorIndexOfEventValue);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
