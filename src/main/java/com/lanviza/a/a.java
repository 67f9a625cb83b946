package com.lanviza.a;

// A session: its token and API, and the events it collected.
public class a {

    private final b c;
    private final com.lanviza.e.a v = new com.lanviza.e.a();

    public a(b tokenAndApi) {
        this.c = tokenAndApi;
    }

    public b c() {
        return c;
    }

    public com.lanviza.e.a v() {
        return v;
    }
}
