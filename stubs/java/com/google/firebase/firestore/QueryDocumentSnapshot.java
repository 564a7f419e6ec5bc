// Stand-in for Cloud Firestore (not served): one matched document, copied at query time.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Object get(String field) {
        // This is a plain key lookup; the real get() also follows dotted nested paths.
        return data.get(field);
    }
}
