/*
 * Maps ConnEntity objects to rows of the `conns` table and back through Room. Writes go through
 * two adapters built once in the constructor: inserts replace a clashing row, deletes match on
 * server_ip alone, and each call wraps all given entities in one transaction. Reads acquire a
 * pooled query, copy each cursor row into a new ConnEntity by column name, and in a finally block
 * close the cursor and release the query. The boolean isChanged is stored as an integer, written
 * as 1 or 0 and read back as true for any non-zero value.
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

public final class ConnDaoImpl implements ConnDao {
    private final RoomDatabase __db;

    /**
     * Holds the INSERT statement from createQuery below; the adapter binds each entity's fields
     * into it in the order of that column list.
     */
    private final EntityInsertionAdapter __insertionAdapterOfConnEntity;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfConnEntity;

    public ConnDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfConnEntity = new EntityInsertionAdapter<ConnEntity>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that breaks a uniqueness rule of the table is removed and
                // the new one written, so inserting an entity with an existing key overwrites its
                // score, attribute, counts and flag instead of failing.
                return "INSERT OR REPLACE INTO `conns`(`server_ip`,`score`,`server_attribute`,`conn_times`,`is_changed`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ConnEntity value) {
                // A null serverIp goes in as SQL NULL; bind positions 1 to 5 follow the column
                // list of the statement above.
                if (value.serverIp == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.serverIp);
                }
                stmt.bindLong(2, value.score);
                if (value.serverAttribute == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.serverAttribute);
                }
                stmt.bindLong(4, value.connTimes);
                final int _tmp;
                _tmp = value.isChanged ? 1 : 0;
                stmt.bindLong(5, (long) _tmp);
            }
        };
        this.__deletionAdapterOfConnEntity = new EntityDeletionOrUpdateAdapter<ConnEntity>(__db) {
            @Override
            public String createQuery() {
                // Only serverIp is bound, so the other fields of the passed entity play no part;
                // with a null serverIp the `= ?` comparison matches no row, since NULL never
                // equals anything in SQL.
                return "DELETE FROM `conns` WHERE `server_ip` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ConnEntity value) {
                if (value.serverIp == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.serverIp);
                }
            }
        };
    }

    @Override
    public void insert(ConnEntity... connEntity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        // __db.setTransactionSuccessful() is reached only when every entity went through without an
        // exception; __db.endTransaction() runs either way.
        try {
            // The adapter runs the INSERT once per array element; an empty array writes nothing
            // and still commits.
            __insertionAdapterOfConnEntity.insert(connEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(ConnEntity... connEntity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Same shape as insert: one DELETE per entity inside one transaction, so an exception
            // partway rolls back the deletes already made in this call.
            __deletionAdapterOfConnEntity.handleMultiple(connEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<ConnEntity> getAll() {
        final String _sql = "SELECT * FROM conns";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Column positions are looked up by name once, so the mapping does not rely on the
            // column order of SELECT *; a missing column throws IllegalArgumentException.
            final int _cursorIndexOfServerIp = CursorUtil.getColumnIndexOrThrow(_cursor, "server_ip");
            final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
            final int _cursorIndexOfServerAttribute = CursorUtil.getColumnIndexOrThrow(_cursor, "server_attribute");
            final int _cursorIndexOfConnTimes = CursorUtil.getColumnIndexOrThrow(_cursor, "conn_times");
            final int _cursorIndexOfIsChanged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_changed");
            // An empty table yields an empty list, never null.
            final List<ConnEntity> _result = new ArrayList<ConnEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ConnEntity _item;
                _item = new ConnEntity();
                _item.serverIp = _cursor.getString(_cursorIndexOfServerIp);
                _item.score = _cursor.getInt(_cursorIndexOfScore);
                _item.serverAttribute = _cursor.getString(_cursorIndexOfServerAttribute);
                _item.connTimes = _cursor.getInt(_cursorIndexOfConnTimes);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsChanged);
                _item.isChanged = _tmp != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs on normal return and on exceptions, giving the pooled query back after the
            // cursor is closed.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ConnEntity findByIp(String ip) {
        // IS instead of = lets a null ip match the row whose server_ip is NULL, e.g.
        // findByIp(null) finds it where `= NULL` would find nothing.
        final String _sql = "SELECT * FROM conns WHERE server_ip IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (ip == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, ip);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfServerIp = CursorUtil.getColumnIndexOrThrow(_cursor, "server_ip");
            final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
            final int _cursorIndexOfServerAttribute = CursorUtil.getColumnIndexOrThrow(_cursor, "server_attribute");
            final int _cursorIndexOfConnTimes = CursorUtil.getColumnIndexOrThrow(_cursor, "conn_times");
            final int _cursorIndexOfIsChanged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_changed");
            final ConnEntity _result;
            // Only the first matching row is read; with no match the method returns null.
            if(_cursor.moveToFirst()) {
                _result = new ConnEntity();
                _result.serverIp = _cursor.getString(_cursorIndexOfServerIp);
                _result.score = _cursor.getInt(_cursorIndexOfScore);
                _result.serverAttribute = _cursor.getString(_cursorIndexOfServerAttribute);
                _result.connTimes = _cursor.getInt(_cursorIndexOfConnTimes);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsChanged);
                _result.isChanged = _tmp != 0;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
