/*
 * Hands files to com.lanviza.modules.f.a and checks two things: what reaches the local upload
 * server in Servers, keyed by session token and file name, and which events appear in
 * session.v().a(). The cases are files given before the session starts, same-named files, files
 * that are missing or too large, a sixth file, offline mode after b(), and a name already taken on
 * the server. Shared lists are read under the servers lock, and waits run the main looper through
 * Given.waitFor.
 */
package com.lanviza.modules.f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanviza.a.b;
import com.lanviza.e.a;
import com.lanviza.f.c.d;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.landera.host.Servers;
import net.landera.ns_client.Given;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UploadModuleTest {
    private Servers servers;
    private File dir;
    private b tokenAndApi;
    private com.lanviza.a.a session;

    @Before
    public void setUp() throws Exception {
        servers = Servers.start();
        dir = Files.createTempDirectory("upload").toFile();
        // Built on the local upload port. The event URL asserted in the first test must begin with
        // this same address.
        tokenAndApi = new b(new d("http://127.0.0.1:" + Servers.UPLOAD_PORT));
        session = new com.lanviza.a.a(tokenAndApi);
    }

    /**
     * Writes text to a file under the temp directory, creating parent folders, so two files can
     * share a name in different folders.
     */
    private File file(String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /**
     * A fresh random token per call keeps uploads from different tests apart, since
     * servers.uploads is keyed by token. The token is set on tokenAndApi before module.a receives
     * the app and an empty JSON object.
     */
    private String start(com.lanviza.modules.f.a module) {
        String token = "s-" + UUID.randomUUID();
        tokenAndApi.a(token);
        module.a(Given.app(), new JSONObject());
        return token;
    }

    /**
     * Polls until the server holds at least count files for the token, then returns its
     * name-to-bytes map. Both reads synchronize on servers.
     */
    private Map<String, byte[]> uploaded(String token, int count) {
        Given.waitFor(() -> {
            synchronized (servers) {
                return servers.uploads.containsKey(token) && servers.uploads.get(token).size() >= count;
            }
        });
        synchronized (servers) {
            return servers.uploads.get(token);
        }
    }

    @Test
    public void filesAreHeldUntilTheSessionStartsThenUploadedUnderFreeNames() throws Exception {
        com.lanviza.modules.f.a module = new com.lanviza.modules.f.a(session);
        module.a(file("one/photo.jpg", "first"));
        module.a(file("two/photo.jpg", "second"));
        // Gives the module time to act too early; the next check expects no event before the
        // session starts.
        Thread.sleep(200);
        assertTrue(session.v().a().isEmpty());
        String token = start(module);

        Map<String, byte[]> files = uploaded(token, 2);
        assertEquals("first", new String(files.get("photo.jpg")));
        // The second photo.jpg comes from another folder. The test expects it stored with -0 added
        // before the extension.
        assertEquals("second", new String(files.get("photo-0.jpg")));
        Given.waitFor(() -> session.v().a().size() == 2);
        com.lanviza.e.b event = (com.lanviza.e.b) session.v().a().get(0);
        assertEquals(16, event.a());
        assertEquals(23, event.b().get("type"));
        // The expected URL is the server address, then /files/, then the token, then the first
        // file's name.
        assertEquals("http://127.0.0.1:" + Servers.UPLOAD_PORT + "/files/" + token + "/photo.jpg", event.b().get("url"));
    }

    @Test
    public void missingTooLargeAndSixthFilesAreSkipped() throws Exception {
        com.lanviza.modules.f.a module = new com.lanviza.modules.f.a(session);
        String token = start(module);
        module.a(new File(dir, "missing.txt"));
        File big = new File(dir, "big.bin");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            // One byte over 15 MiB: 15 × 1024 × 1024 + 1 = 15728641 bytes. The size is set by
            // length alone, with no content written.
            out.setLength(15L * 1024 * 1024 + 1);
        }
        module.a(big);
        for (int i = 1; i <= 6; i++) {
            module.a(file("f" + i + ".txt", "file " + i));
        }
        // Waits for five files, then 200 ms more, so a sixth upload, if one were sent, would have
        // time to arrive before the names are compared.
        Map<String, byte[]> files = uploaded(token, 5);
        Thread.sleep(200);
        big.delete();
        Set<String> names = new HashSet<>(files.keySet());
        assertEquals(Set.of("f1.txt", "f2.txt", "f3.txt", "f4.txt", "f5.txt"), names);
    }

    @Test
    public void offlineModeRefusesEveryFile() throws Exception {
        com.lanviza.modules.f.a module = new com.lanviza.modules.f.a(session);
        module.a(file("held.txt", "held"));
        // b() is called after one file is given and before the session starts. The test expects no
        // event for that file or for the one given later.
        module.b();
        start(module);
        module.a(file("later.txt", "later"));
        // There is no event to wait for, so the test sleeps 300 ms before checking that none came.
        Thread.sleep(300);
        assertTrue(session.v().a().isEmpty());
    }

    @Test
    public void aRefusedUploadAddsNoEvent() throws Exception {
        ShadowLog.clear();
        com.lanviza.modules.f.a first = new com.lanviza.modules.f.a(session);
        // Both modules share one session and one token, and each gets a file named report.txt.
        com.lanviza.modules.f.a second = new com.lanviza.modules.f.a(session);
        String token = start(first);
        first.a(file("one/report.txt", "from the first"));
        // Waits for the first upload's event before giving the second file, which fixes the order
        // of the two uploads.
        Given.waitFor(() -> session.v().a().size() == 1);
        second.a(file("two/report.txt", "from the second"));
        // The refusal is seen only through a log line under the tag LanviZa. Afterwards the test
        // expects one event and the first file's content on the server.
        Given.waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LanviZa")) {
                if (item.msg.startsWith("Failed to upload file \"report.txt\" because")) return true;
            }
            return false;
        });
        assertEquals(1, session.v().a().size());
        assertEquals("from the first", new String(servers.uploads.get(token).get("report.txt")));
    }
}
