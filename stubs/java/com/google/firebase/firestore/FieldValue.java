// Stand-in for Cloud Firestore (not served): field sentinels, filled in when a write is applied.
package com.google.firebase.firestore;

public class FieldValue {
    static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    /** Replaced by the write time (a java.util.Date) when the write is applied. */
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
