package com.lanviza.f.a;

// Answer of a request: a(String) with the body, or a(Throwable, String) on failure; b() always last.
public interface c {

    void a(String response);

    void a(Throwable throwable, String errorString);

    void b();
}
