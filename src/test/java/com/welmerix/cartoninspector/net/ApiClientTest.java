/*
 * Runs ApiClient against a live InspectionServerStub to show that each failing call (a missing
 * file, a rejected JSON body, a rejected upload, a stopped server) throws IOException. It also
 * checks that a failed download leaves neither the target file nor its .part file. The server is
 * stopped in finally, and the final call is made after that on purpose.
 */
package com.welmerix.cartoninspector.net;

import static org.junit.Assert.*;

import com.welmerix.cartoninspector.stubs.server.InspectionServerStub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/** Failed calls throw, and a failed download leaves no file behind. */
public class ApiClientTest {

    @Test
    public void failuresThrowAndLeaveNoPartialFile() throws Exception {
        File state = Files.createTempDirectory("server").toFile();
        InspectionServerStub server = new InspectionServerStub(0, new File("stubs/server-data"), state);
        server.start();
        try {
            File dest = new File(state, "design.png");
            ApiClient.downloadToFile(server.address() + "/files/designs/CT-1001.png", dest);
            // A complete download has the same length as the file the stub serves.
            assertEquals(new File("stubs/server-data/designs/CT-1001.png").length(), dest.length());

            File missing = new File(state, "missing.png");
            assertThrows(IOException.class, () -> ApiClient.downloadToFile(server.address() + "/files/designs/none.png", missing));
            // A 404 throws, and neither the target nor its .part temp file remains.
            assertFalse(missing.exists());
            assertFalse(new File(state, "missing.png.part").exists());
            // A body that is not JSON is refused by the stub and surfaces as IOException.
            assertThrows(IOException.class, () -> ApiClient.postJson(server.address() + "/api/records", "not json"));
            assertThrows(IOException.class, () -> ApiClient.uploadGoldenPhoto(server.address(), 4242, new byte[]{1}));
        } finally {
            server.stop();
        }
        // After stop() nothing answers on the address, so even a health check throws.
        assertThrows(IOException.class, () -> ApiClient.getText(server.address() + "/api/health"));
    }
}
