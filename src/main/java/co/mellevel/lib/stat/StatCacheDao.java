package co.mellevel.lib.stat;

import java.util.List;

/**
 * Access to "stat_cache"; StatCacheDaoImpl holds the SQL.
 */
public interface StatCacheDao {
    void insert(StatCacheEntity... statCacheEntity);

    void delete(StatCacheEntity... statCacheEntity);

    List<StatCacheEntity> getBatch(int limit);
}
