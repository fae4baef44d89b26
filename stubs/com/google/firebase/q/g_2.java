/* Stand-in for Firebase's library version record, whose served type is not public: a library's name and version. */
package com.google.firebase.q;

public final class g_2 {
    private final String name;
    private final String version;

    public g_2(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String b() {
        return name;
    }

    public String c() {
        return version;
    }
}
