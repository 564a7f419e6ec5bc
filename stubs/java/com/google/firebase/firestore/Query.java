// Stand-in for Cloud Firestore (not served): a query over one in-memory collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final Map<String, Object> equalFilters;

    Query(FirebaseFirestore firestore, String collectionPath, Map<String, Object> equalFilters) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.equalFilters = equalFilters;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> filters = new HashMap<>(equalFilters);
        filters.put(field, FirebaseFirestore.storedValue(value));
        return new Query(firestore, collectionPath, filters);
    }

    /** Takes a snapshot now; the task's listeners run on the main thread. */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        synchronized (firestore) {
            for (Map.Entry<String, Map<String, Object>> doc : firestore.documents(collectionPath).entrySet()) {
                if (matches(doc.getValue())) {
                    matches.add(new QueryDocumentSnapshot(
                            new DocumentReference(firestore, collectionPath, doc.getKey()),
                            new HashMap<>(doc.getValue())));
                }
            }
        }
        // The task is already complete, unlike the real get(), which waits on the server or cache.
        return Tasks.forResult(new QuerySnapshot(matches));
    }

    private boolean matches(Map<String, Object> data) {
        for (Map.Entry<String, Object> filter : equalFilters.entrySet()) {
            // Objects.equals tells Long 1 from Double 1.0, while real Firestore equality matches
            // them.
            if (!data.containsKey(filter.getKey()) || !Objects.equals(data.get(filter.getKey()), filter.getValue())) {
                return false;
            }
        }
        return true;
    }
}
