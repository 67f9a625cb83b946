package com.lanviza.modules.f;

import android.content.Context;
import android.util.Log;

import com.lanviza.a.c;
import com.lanviza.e.b;
import com.lanviza.f.a.f;
import com.lanviza.f.c.d;
import com.lanviza.util.s;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Uploads files for a session one at a time: skips missing files, files over 15 MB and more than
 * five names, and gives each file a unique name.
 */
public class a extends c {
    private final com.lanviza.a.a c;
    private final ArrayList a_3 = new ArrayList();
    private boolean e;
    private final HashSet d;
    private final com.lanviza.h.c b;

    public a(com.lanviza.a.a session) {
        this.c = session;
        this.e = false;
        // Concurrency of one, so uploads never overlap.
        this.b = new com.lanviza.h.c(1);
        this.d = new HashSet();
    }

    @Override
    public void a(Context context, JSONObject config) {
        d();
    }

    @Override
    public void b() {
        e();
    }

    @Override
    public void a(File file) {
        b(file);
    }

    @Override
    public void c() {
        f();
    }

    private void b(File file) {
        if (file == null) return;
        if (e) {
            Log.v("LanviZa", "Operating in offline mode. " +  s.b(file.getName()) + " will not be uploaded");
            return;
        }

        if (!file.exists()) {
            Log.v("LanviZa", "Will not upload file " +  s.b(file.getName())
                    + ": file does not exist.");
            return;
        }

        // Size in MiB; a file of exactly 15 MiB still passes.
        if (file.length() / (1024.0 * 1024.0) > 15.0) {
            Log.v("LanviZa", "Will not upload file " +  s.b(file.getName())
                    + ": file exceeds maximum size of 15MB");
            return;
        }

        // d only grows, holding every accepted name even if its upload failed or was cleared, so
        // this caps attempts, not successes.
        if (d.size() == 5) {
            Log.v("LanviZa", "Will not upload file "
                    +  s.b(file.getName())
                    +  ": There is a maximum of 5 files that can be uploaded per session.");
            return;
        }

        String name = this.c(file);

        a_2 task = new a_2(name, file, c);

        // Without a session token the upload waits until the session starts
        if (c.c().a() == null) {
            // Parked tasks run only when d() is called on session start; e() discards them.
            a_3.add(task);
        } else {
            b.a(task);
        }
    }

    private void d() {
        Iterator it = this.a_3.iterator();
        while(it.hasNext()) {
            Runnable r = (Runnable) it.next();
            b.a(r);
        }
        this.a_3.clear();
    }

    private void e()
    {
        // From here on b(File) refuses every file; tasks already queued on the executor still run.
        this.e = true;
        this.a_3.clear();
    }

    private void f() {
        b.a();
    }

    /**
     * If "log.txt" is taken, tries "log-0.txt", "log-1.txt" and so on, and keeps the first free
     * one.
     */
    private String c(File file) {
        String name = b(file.getName());
        if (d.contains(name)) {
            String base = c(name);
            String ext = d(name);
            for(int i =0; i<100000; i++) {
                name = String.format(Locale.US, "%s-%d%s", base, i, ext);
                if (!d.contains(name)) {
                    break;
                }
            }
        }
        d.add(name);
        return name;
    }


    private static String b(String name) {
        String base = c(name);
        String ext = d(name);
        // Only the base loses the characters \ / : * ? " < > |; the extension is kept as is.
        base = base.replaceAll("[\\\\/:*?\"<>|]", "");
        return String.format(Locale.US, "%s%s", base, ext);
    }

    private static String c(String name) {
        // 46, 47 and 92 are '.', '/' and '\'. A dot before the last separator is not an extension:
        // "a.b/c" has empty base and extension.
        int indexOfDot = name.lastIndexOf(46);
        int indexOfSlash = Math.max(name.lastIndexOf(47), name.lastIndexOf(92));
        return indexOfDot > indexOfSlash ? name.substring(0, indexOfDot) : "";
    }

    private static String d(String name) {
        int indexOfDot = name.lastIndexOf(46);
        int indexOfSlash = Math.max(name.lastIndexOf(47), name.lastIndexOf(92));
        return indexOfDot > indexOfSlash ? name.substring(indexOfDot) : "";
    }

    private static class a_2 implements Runnable {

        private final String a_3;
        private final File b;
        private final com.lanviza.a.a c;
        private int d;

        a_2(String fileName, File file, com.lanviza.a.a session) {
            this.a_3 = fileName;
            this.b = file;
            this.c = session;
            this.d = 0;
        }

        @Override
        public void run() {
            try {
                final d api = c.c().b();
                Log.v("LanviZa", "Uploading file " +  s.b(b.getAbsolutePath())+ " with name " + a_3);
                f params = new f();
                params.a("file", this.b);
                params.a("name", this.a_3);
                params.a("sessionToken", c.c().a());

                // Holds this executor thread until the callback's b() fires, so the next upload
                // starts only after this one completes.
                final CountDownLatch latch = new CountDownLatch(1);
                api.g(params, new com.lanviza.f.a.c() {
                    @Override
                    public void a(String response) {

                        try {
                            JSONObject data = new JSONObject(response);
                            String status = data.getString("status");
                            // getString throws when a key is missing; the catch below counts that
                            // as a failure. Any status other than "fail" or "ok" is ignored.
                            if (status != null && status.equals("fail")) {
                                String message = data.getString("message");
                                Log.v("LanviZa", "Failed to upload file " +  s.b(a_2.this.a_3)
                                        + " because " + s.b(message));
                                a_2.this.a();
                            }
                            if (status != null && status.equals("ok")) {
                                String url = data.getString("url");
                                Log.v("LanviZa", "File uploaded successfully " +  s.b(a_2.this.a_3));
                                Map meta = new HashMap(4);
                                meta.put("type", 23);
                                meta.put("name", a_2.this.a_3);
                                meta.put("url", url);
                                meta.put("size", String.valueOf(a_2.this.b.length()));
                                b e = new b(16, meta);
                                a_2.this.c.v().a(e);
                            }

                        } catch (Exception e) {
                            Log.e("LanviZa", "Failed to upload meta event with url for file " +  s.b(a_2.this.a_3), e);
                            a_2.this.a();
                        }
                    }

                    @Override
                    public void a(Throwable throwable, String errorString) {
                        Log.e("LanviZa", "Failed to upload file " + s.b(a_2.this.a_3), throwable);
                        a_2.this.a();
                    }

                    @Override
                    public void b() {
                        latch.countDown();
                    }
                });

                latch.await();
            } catch (Exception ex) {
                Log.e("LanviZa", "Failed to upload file " +  s.b(a_3), ex);
                a();
            }
        }

        private void a() {
            d++;
        }
    }

}
