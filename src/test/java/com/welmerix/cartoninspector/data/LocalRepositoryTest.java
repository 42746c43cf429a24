/*
 * Tests of LocalRepository, the on-device store behind sync, submit and golden photos. They cover
 * how cached catalogue entries are linked to design and golden files on disk, the size cap on
 * local history, the pending-record queue, and the server address and connection settings. Each
 * test uses a fresh repository over the Robolectric application.
 */
package com.welmerix.cartoninspector.data;

import static org.junit.Assert.*;


import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offline store the sync, submit and golden jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocalRepositoryTest {
    private final LocalRepository repo = new LocalRepository(RuntimeEnvironment.getApplication());

    @Test
    public void cachedCatalogueLinksOnlyRealLocalFiles() throws Exception {
        // Three entries: one with a hash, one with a version, one with neither; each names its
        // design file differently.
        repo.saveCatalogJson("{\"skus\":[{\"id\":1,\"design_sha256\":\"a1b2c3d4e5\"},{\"id\":2,\"version\":3},{\"id\":3}]}");
        Models.SkuItem first = repo.loadCachedSkus().get(0);
        // The hash is cut to its first eight characters: "a1b2c3d4e5" gives "a1b2c3d4".
        assertEquals("sku_1_a1b2c3d4.png", repo.getDesignFile(first).getName());
        LocalRepository.writeBytes(repo.getDesignFile(first), new byte[101]);
        // A 101-byte design and a 50-byte golden sit either side of the 100-byte limit tested
        // below.
        repo.saveGoldenBytes(1, new byte[50]);
        Models.SkuItem second = repo.loadCachedSkus().get(1);
        assertEquals("sku_2_v3.png", repo.getDesignFile(second).getName());

        Models.SkuItem reloaded = repo.loadCachedSkus().get(0);
        // Once its design file exists on disk, a reload links the entry to that path.
        assertEquals(repo.getDesignFile(first).getAbsolutePath(), reloaded.localDesignPath);
        assertNull("a golden of 100 bytes or less counts as missing", reloaded.localGoldenPath);
        // The entry with neither id-specific field still loads, so all three remain.
        assertEquals(3, repo.loadCachedSkus().size());
    }

    @Test
    public void historyKeepsTheNewestHundred() throws Exception {
        // Appends 105 records numbered 0 to 104.
        for (int i = 0; i < 105; i++) repo.appendLocalHistory(new JSONObject().put("n", i));
        assertEquals(100, repo.loadLocalHistory().length());
        // Newest first and capped at 100: index 0 holds 104, index 99 holds 104 − 99 = 5, and
        // records 0 to 4 are dropped.
        assertEquals(104, repo.loadLocalHistory().getJSONObject(0).getInt("n"));
        assertEquals(5, repo.loadLocalHistory().getJSONObject(99).getInt("n"));
    }

    @Test
    public void queueKeepsEachRecordAndUrlAndConnectionAreSettings() throws Exception {
        repo.enqueuePendingRecord("{\"a\":1}");
        // Puts the two enqueue calls at least one millisecond apart.
        Thread.sleep(2);
        repo.enqueuePendingRecord("{\"a\":2}");
        File[] queued = repo.getPendingRecordFiles();
        assertEquals(2, queued.length);
        assertTrue(new String(LocalRepository.readBytes(queued[0]), StandardCharsets.UTF_8).startsWith("{\"a\":"));

        repo.setServerConnected(true);
        // The connected flag counts only once an address is set.
        assertFalse("no address, not connected", repo.isServerConnected());
        repo.setServerUrl(" http://127.0.0.1:8765// ");
        // Surrounding spaces and trailing slashes are stripped from the stored address.
        assertEquals("http://127.0.0.1:8765", repo.getServerUrl());
        assertTrue(repo.isServerConnected());
    }
}
