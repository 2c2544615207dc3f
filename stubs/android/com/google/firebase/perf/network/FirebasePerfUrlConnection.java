// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection: hands the connection back as it is, with no timing trace.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /** Takes a URLConnection (typed Object, as in the library) and returns the connection to use. */
    public static Object instrument(Object connection) {
        return connection;
    }
}
