package com.drateza.comic.ui.activity;

import com.drateza.comic.AppTestBase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J15 favourites, J16 history, J18 backup. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest extends AppTestBase {

    /** The comic ids in this user's documents of the cloud store's favourites collection. */
    static List<Long> cloudIds() {
        List<Long> ids = new ArrayList<>();
        for (QueryDocumentSnapshot document : FirebaseFirestore.getInstance().collection("favorites")
                .whereEqualTo("firebase_uid", FirebaseAuth.getInstance().getCurrentUser().getUid()).get().getResult()) {
            ids.add((Long) document.get("manga_id"));
        }
        return ids;
    }
}
