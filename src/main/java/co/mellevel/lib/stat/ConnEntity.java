/*
 * Room entity for table conns: one row per server IP, which is the non-null primary key, holding a
 * score, a server attribute string, a connection count and a changed flag.
 */
package co.mellevel.lib.stat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A connection score kept per server IP (table "conns").
 */
@Entity(tableName = "conns")
public class ConnEntity {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "server_ip")
    public String serverIp;

    @ColumnInfo(name = "score")
    public int score;

    @ColumnInfo(name = "server_attribute")
    public String serverAttribute;

    @ColumnInfo(name = "conn_times")
    public int connTimes;

    @ColumnInfo(name = "is_changed")
    public boolean isChanged;
}
