/*
 * Checks rules of the stat library under Robolectric. The rules cover Room tables for per-server
 * connection scores and cached stat events, remote config files taking over from bundled assets,
 * JSON parsing that returns null instead of throwing, and the SIM-then-network country code. Each
 * DAO test builds and closes its own in-memory database. The end of the first test instead writes
 * to the shared StatRoomDatabase.getInstance database, so that VpnAppUtils can read the score
 * back.
 */
package co.mellevel.lib.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.room.Room;

import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.stat.util.JsonHelper;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.storage.VpnAppUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only serverIp and score are set; the delete below passes score 0 and still removes the row,
     * so rows are matched by serverIp.
     */
    private static ConnEntity conn(String ip, int score) {
        ConnEntity entity = new ConnEntity();
        entity.serverIp = ip;
        entity.score = score;
        return entity;
    }

    @Test
    public void connsKeepOneScorePerServerAndVpnAppUtilsReadsIt() {
        // Room rejects queries on the main thread unless allowMainThreadQueries is set, and this
        // test calls the DAO directly on that thread.
        StatRoomDatabase db = Room.inMemoryDatabaseBuilder(app, StatRoomDatabase.class).allowMainThreadQueries().build();
        ConnDao dao = db.connDao();
        dao.insert(conn("a.example", 3), conn("b.example", 4));
        // A second row for a.example must replace the first rather than add or fail: the count
        // stays 2 and the stored score becomes 9.
        dao.insert(conn("a.example", 9));
        assertEquals(2, dao.getAll().size());
        assertEquals(9, dao.findByIp("a.example").score);
        dao.delete(conn("a.example", 0));
        assertNull(dao.findByIp("a.example"));
        db.close();

        // From here on the shared database is used, because loadValidServers joins each saved
        // server's host with its stored score: scored.example with score 42 comes back with
        // scoreRecord 42.
        VpnServer server = new VpnServer();
        server.host = "scored.example";
        VpnAppUtils.saveValidServers(app, Collections.singletonList(server));
        StatRoomDatabase.getInstance(app).connDao().insert(conn("scored.example", 42));
        List<VpnServer> loaded = VpnAppUtils.loadValidServers(app);
        assertEquals(1, loaded.size());
        assertEquals(42, loaded.get(0).scoreRecord);
    }

    @Test
    public void statCacheHandsOutBatchesAndDeletesById() {
        StatRoomDatabase db = Room.inMemoryDatabaseBuilder(app, StatRoomDatabase.class).allowMainThreadQueries().build();
        StatCacheDao dao = db.statCacheDao();
        for (int i = 0; i < 3; i++) {
            StatCacheEntity entity = new StatCacheEntity();
            entity.eventId = "e" + i;
            // Each row carries a params map, for example e1 with k=v1, which getParams must return
            // unchanged after the round trip.
            entity.setParams(Collections.singletonMap("k", "v" + i));
            dao.insert(entity);
        }
        List<StatCacheEntity> batch = dao.getBatch(2);
        assertEquals(2, batch.size());
        assertTrue(batch.get(0).id != batch.get(1).id);
        assertEquals("v" + batch.get(0).eventId.substring(1), batch.get(0).getParams().get("k"));
        dao.delete(batch.toArray(new StatCacheEntity[0]));
        // Deleting the two rows handed out leaves exactly one, even with a batch limit of 10.
        assertEquals(1, dao.getBatch(10).size());
        db.close();
    }

    @Test
    public void remoteConfigWinsOverAssetAndIsAloneWithoutAssetFallback() throws Exception {
        // Before any remote file exists, getConfig with false gives null, while getConfigJson
        // falls back to the bundled asset.
        assertNull(AssetUtils.getConfig("vip_try_free", false));
        assertNotNull(AssetUtils.getConfigJson("vip_try_free"));
        // A remote config is a file under filesDir/remote_config named after its key.
        File dir = new File(app.getFilesDir(), "remote_config");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "vip_try_free"))) {
            writer.write("{\"unit\":\"remote\"}");
        }
        assertEquals("remote", AssetUtils.getConfigJson("vip_try_free", false).optString("unit"));
        assertEquals("remote", AssetUtils.getJsonConfig("vip_try_free").optString("unit"));
        // getAssetConfig ignores the remote file and still reads the bundled value.
        assertFalse(AssetUtils.getAssetConfig("vip_try_free").optString("unit").equals("remote"));
        assertNull(AssetUtils.getConfigJson("no_such_config"));
    }

    @Test
    public void jsonHelperGivesNullOnBadInput() {
        // Malformed and empty input both give null instead of an exception; valid JSON holding
        // only score fills just that field.
        assertNull(JsonHelper.fromJson("{not json", ConnEntity.class));
        assertNull(JsonHelper.fromJson("", ConnEntity.class));
        assertEquals(5, JsonHelper.fromJson("{\"score\":5}", ConnEntity.class).score);
    }

    @Test
    public void countryCodeIsUpperCaseSimCountryElseUnknown() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // When both the SIM and network codes are empty the result is ??. A network code comes
        // back upper-cased. A SIM code wins over a network code that is still set, so fr beats de.
        shadowOf(telephony).setSimCountryIso("");
        shadowOf(telephony).setNetworkCountryIso("");
        assertEquals("??", NetworkUtils.getCountryCode(app));
        shadowOf(telephony).setNetworkCountryIso("de");
        assertEquals("DE", NetworkUtils.getCountryCode(app));
        shadowOf(telephony).setSimCountryIso("fr");
        assertEquals("FR", NetworkUtils.getCountryCode(app));
    }
}
