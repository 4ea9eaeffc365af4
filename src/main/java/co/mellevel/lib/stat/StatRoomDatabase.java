package co.mellevel.lib.stat;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The SDK's database: connection scores ("conns") and events kept outside a session
 * ("stat_cache"). Room makes the tables; the DAOs handed out are ConnDaoImpl and
 * StatCacheDaoImpl.
 */
@Database(entities = {ConnEntity.class, StatCacheEntity.class}, version = 1, exportSchema = false)
public abstract class StatRoomDatabase extends RoomDatabase {
    private static volatile StatRoomDatabase instance;
    private ConnDao connDao;
    private StatCacheDao statCacheDao;

    public static void init(Context context) {
        if (instance == null) {
            synchronized (StatRoomDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), StatRoomDatabase.class, "stat.db")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
    }

    /** The database, opened first when a context is given; null before init without one. */
    public static StatRoomDatabase getInstance(Context context) {
        if (instance == null && context != null) {
            init(context);
        }
        return instance;
    }

    public synchronized ConnDao connDao() {
        if (connDao == null) {
            connDao = new ConnDaoImpl(this);
        }
        return connDao;
    }

    public synchronized StatCacheDao statCacheDao() {
        if (statCacheDao == null) {
            statCacheDao = new StatCacheDaoImpl(this);
        }
        return statCacheDao;
    }
}
