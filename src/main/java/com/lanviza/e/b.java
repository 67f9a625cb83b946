package com.lanviza.e;

import java.util.Map;

// An event of a type with its details.
public class b {

    private final int a;
    private final Map b;

    public b(int type, Map details) {
        this.a = type;
        this.b = details;
    }

    public int a() {
        return a;
    }

    public Map b() {
        return b;
    }

    @Override
    public String toString() {
        return a + " " + b;
    }
}
