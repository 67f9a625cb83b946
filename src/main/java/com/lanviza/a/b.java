package com.lanviza.a;

import com.lanviza.f.c.d;

// A session's token, null until the session starts, and the API it talks to.
public class b {

    private volatile String a;
    private final d b;

    public b(d api) {
        this.b = api;
    }

    public String a() {
        return a;
    }

    public void a(String token) {
        this.a = token;
    }

    public d b() {
        return b;
    }
}
