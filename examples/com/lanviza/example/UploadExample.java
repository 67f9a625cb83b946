package com.lanviza.example;

import com.lanviza.a.a;
import com.lanviza.a.b;
import com.lanviza.f.c.d;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import net.landera.host.Servers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The caller's part of the per-session upload module: a session against the upload server, the
 * module started, and files handed to it. Runs under Robolectric, since the module logs through
 * android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(UploadExample.class).wasSuccessful() ? 0 : 1);
    }

    private static File write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Servers servers = Servers.start();
        File dir = Files.createTempDirectory("upload-example").toFile();

        b tokenAndApi = new b(new d("http://127.0.0.1:" + Servers.UPLOAD_PORT + "/"));
        a session = new a(tokenAndApi);
        com.lanviza.modules.f.a module = new com.lanviza.modules.f.a(session);

        System.out.println("-- a file before the session has its token: held");
        module.a(write(dir, "early.txt", "written before the session started"));

        String token = "session-" + UUID.randomUUID();
        tokenAndApi.a(token);
        module.a(RuntimeEnvironment.getApplication(), new JSONObject());
        System.out.println("-- session started as " + token);

        System.out.println("-- a missing file, a file over 15 MB, two files of the same name");
        module.a(new File(dir, "missing.txt"));
        File big = new File(dir, "big.bin");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            out.setLength(16L * 1024 * 1024);
        }
        module.a(big);
        module.a(write(new File(dir, "one"), "photo.jpg", "first photo"));
        module.a(write(new File(dir, "two"), "photo.jpg", "second photo"));

        for (long deadline = System.currentTimeMillis() + 10000; session.v().a().size() < 3 && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(50);
        }
        System.out.println("-- the upload server took:");
        synchronized (servers) {
            for (Map.Entry<String, byte[]> file : servers.uploads.get(token).entrySet()) {
                System.out.println("   " + file.getKey() + ": \"" + new String(file.getValue()) + "\"");
            }
        }
        big.delete();
        System.out.println("-- the session's events:");
        for (Object event : session.v().a()) {
            System.out.println("   " + event);
        }
    }
}
