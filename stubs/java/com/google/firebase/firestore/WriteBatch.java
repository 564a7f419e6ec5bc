// Stand-in for Cloud Firestore (not served): writes applied together on commit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore firestore;
    // each write is a reference and its new data, or null data for a delete
    private final List<DocumentReference> refs = new ArrayList<>();
    private final List<Map<String, Object>> datas = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /** Replaces the whole document. */
    public WriteBatch set(DocumentReference ref, Map<String, Object> data) {
        refs.add(ref);
        datas.add(new HashMap<>(data));
        return this;
    }

    public WriteBatch delete(DocumentReference ref) {
        refs.add(ref);
        datas.add(null);
        return this;
    }

    /** Applies every write at once; the task's listeners run on the main thread. */
    public Task<Void> commit() {
        synchronized (firestore) {
            for (int i = 0; i < refs.size(); i++) {
                DocumentReference ref = refs.get(i);
                Map<String, Object> data = datas.get(i);
                if (data == null) {
                    firestore.documents(ref.collectionPath).remove(ref.getId());
                } else {
                    Map<String, Object> stored = new HashMap<>();
                    for (Map.Entry<String, Object> field : data.entrySet()) {
                        stored.put(field.getKey(), FirebaseFirestore.storedValue(field.getValue()));
                    }
                    firestore.documents(ref.collectionPath).put(ref.getId(), stored);
                }
            }
        }
        return Tasks.forResult(null);
    }
}
