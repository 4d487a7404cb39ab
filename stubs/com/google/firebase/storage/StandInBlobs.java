// Stand-in for Cloud Storage for Firebase (not served here): the blob store, kept in this
// process by object path. The backend stand-in (Functions) deletes an account's files through
// deleteUnder, as the backend's admin access does; reset is the test seam.
package com.google.firebase.storage;

import java.util.TreeMap;

public final class StandInBlobs {
    private static final TreeMap<String, byte[]> BLOBS = new TreeMap<>();

    private StandInBlobs() {}

    static synchronized void put(String path, byte[] bytes) {
        BLOBS.put(path, bytes);
    }

    static synchronized byte[] get(String path) {
        return BLOBS.get(path);
    }

    // Deletes every object under the folder `path`.
    public static synchronized void deleteUnder(String path) {
        BLOBS.subMap(path + "/", path + "0").clear();
    }

    public static synchronized void reset() {
        BLOBS.clear();
    }
}
