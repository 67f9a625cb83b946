package com.lanviza.a;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

// A module of a session: started with the session, stopped, handed files, cleared.
public abstract class c {

    // The session started; config is the session's configuration.
    public abstract void a(Context context, JSONObject config);

    // The module goes offline.
    public abstract void b();

    public abstract void a(File file);

    // Drops the work not yet started.
    public abstract void c();
}
