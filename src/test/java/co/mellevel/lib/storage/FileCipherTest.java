/*
 * Checks encryption round trips: FileCipher for strings with a key plus a digest, and FileIo for a
 * server list written to a temporary file. Decrypting with the wrong key, or reading through the
 * plain path, yields null instead of throwing.
 */
package co.mellevel.lib.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import co.mellevel.lib.model.VpnServer;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The body and cache encryption round trip. */
public class FileCipherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void textRoundTripsOnlyWithItsKey() {
        String plain = "{\"token\":\"t\",\"user_id\":7}";
        String cipher = FileCipher.encrypt(plain, "key-1");
        // Encrypting the same text twice with the same key gives different output, so each call
        // adds its own randomness.
        assertNotEquals(cipher, FileCipher.encrypt(plain, "key-1"));
        assertEquals(plain, FileCipher.decrypt(null, cipher, "key-1"));
        assertNull(FileCipher.decrypt(null, cipher, "key-2"));
        // The digest is a 64-character string that changes when a single space is appended.
        assertEquals(64, FileCipher.digest(plain).length());
        assertNotEquals(FileCipher.digest(plain), FileCipher.digest(plain + " "));
    }

    @Test
    public void encryptedServerListRoundTrips() throws Exception {
        String path = new File(folder.getRoot(), "servers.ser").getPath();
        VpnServer server = new VpnServer();
        server.host = "127.0.0.9";
        FileIo.writeListEncrypted(path, Collections.singletonList(server), "sign");
        List<VpnServer> read = FileIo.readListEncrypted(null, path, "sign", null);
        assertEquals("127.0.0.9", read.get(0).host);
        assertNull(FileIo.readListEncrypted(null, path, "other", null));
        assertNull(FileIo.readList(path));
    }
}
