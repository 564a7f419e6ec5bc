// Stand-in for Cloud Firestore (not served): the address of one document.
package com.google.firebase.firestore;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
