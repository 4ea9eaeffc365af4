package co.mellevel.lib.stat;

import java.util.List;

/**
 * Access to "conns"; ConnDaoImpl holds the SQL.
 */
public interface ConnDao {
    void insert(ConnEntity... connEntity);

    void delete(ConnEntity... connEntity);

    List<ConnEntity> getAll();

    ConnEntity findByIp(String ip);
}
