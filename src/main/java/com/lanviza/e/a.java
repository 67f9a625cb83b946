package com.lanviza.e;

import java.util.ArrayList;
import java.util.List;

// A session's events, in the order they were added; modules add from their own threads.
public class a {

    private final ArrayList a = new ArrayList();

    synchronized public void a(b event) {
        this.a.add(event);
    }

    synchronized public List a() {
        return new ArrayList(this.a);
    }
}
