package com.lanviza.f.a;

import java.util.LinkedHashMap;
import java.util.Map;

// Request parameters in the order they were put; a File value is sent as a file.
public class f {

    private final LinkedHashMap a = new LinkedHashMap();

    public void a(String name, Object value) {
        this.a.put(name, value);
    }

    public Map a() {
        return a;
    }
}
