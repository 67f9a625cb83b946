package com.lanviza.util;

// Text for logs.
public class s {

    // A name quoted, so an empty or spaced one still shows.
    public static String b(String name) {
        return name == null ? "null" : "\"" + name + "\"";
    }
}
