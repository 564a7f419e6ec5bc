/*
 * Mirrors the device's favorites into a Firestore "favorites" collection, with one document per
 * favorite tagged with the anonymous user's id and the app uid. signIn must have produced a user
 * first: each write or query path checks isReady. When the user is not ready, or a request fails,
 * the path sets the needs-favorite-sync preference instead. That flag is cleared only in
 * applySync, after a full reconciliation. syncFavorites starts that reconciliation by diffing the
 * cloud documents against the local list.
 */
package com.drateza.comic.manager;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.analytics.EventTracker;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.dao.Favorite;
import com.drateza.comic.log.Logger;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseManager {

    private static final String TAG = "FirebaseManager";

    private static final String FAVORITES_COLLECTION = "favorites";

    private static final String MANGA_ID_KEY = "manga_id";
    private static final String MANGA_TITLE_KEY = "manga_title";
    private static final String UID_KEY = "uid";
    private static final String FIREBASE_UID_KEY = "firebase_uid";
    private static final String CREATED_AT_KEY = "created_at";

    /**
     * Eager singleton, so the auth and Firestore handles are fetched once, when the class loads.
     */
    private static final FirebaseManager INSTANCE = new FirebaseManager();

    private FirebaseAuth auth;
    private FirebaseFirestore firestore;

    /**
     * Stops a second anonymous sign-in from starting while one is in flight.
     */
    private boolean signingIn;
    /**
     * Stays null until a sign-in succeeds; isReady tests it before any cloud access.
     */
    private FirebaseUser currentUser;

    
    private FirebaseManager() {
        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
    }

    public static FirebaseManager getInstance() {
        return INSTANCE;
    }

    public synchronized void signIn() {
        // Reading the auth's current user first lets a session persisted from an earlier run make
        // the manager ready without a network sign-in.
        currentUser = auth.getCurrentUser();

        if (currentUser == null && !signingIn) {
            signingIn = true;
            Logger.v(TAG, "login");
            auth.signInAnonymously()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            currentUser = auth.getCurrentUser();

                            Logger.v(TAG, "Sign in success: " + auth.getCurrentUser().getUid());
                        }
                        else {
                            Logger.e(TAG, "Sign in failed: " + task.getException());
                            Crashlytics.logException(new Exception("Firebase sign in failed - " + task.getException()));
                        }

                        // Cleared on success and failure alike, so a later signIn call can retry.
                        signingIn = false;
                    });
        }
    }

    public void syncFavorites(List<Favorite> favorites) {
        if (isReady()) {
            EventTracker.getInstance().trackEvent("Syncing Favorites To Firestore");

            Logger.v(TAG, "syncFavorites - count: " + favorites.size());

            // This is the caller's own list, not a copy. Matched entries are removed from it, so
            // afterwards it holds only favorites with no cloud document.
            final List<Favorite> localUnique = favorites;
            final List<DocumentReference> cloudToRemove = new ArrayList<>();

            // Determine unique items in local DB and unique items in cloud
            firestore.collection(FAVORITES_COLLECTION)
                    .whereEqualTo(FIREBASE_UID_KEY, currentUser.getUid())
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            Logger.d(TAG, document.getId() + " => " + document.getData());

                            boolean found = false;
                            // Firestore returns stored integers as Long. A document of any other
                            // type is logged and left alone, neither matched nor deleted.
                            Object id = document.get(MANGA_ID_KEY);
                            if (id instanceof Long) {
                                Integer comicId = ((Long) id).intValue();

                                // Check if comic id is same as any in local db
                                Iterator<Favorite> iter = localUnique.iterator();
                                // Each cloud document consumes at most one local entry, because of
                                // the break. Example: local [1,2,3] and cloud documents for 2, 2
                                // and 4. The first 2 removes local 2, the second 2 finds no match
                                // and is queued for deletion, and 4 is queued too. applySync then
                                // adds 1 and 3, which collapses the duplicates.
                                while (iter.hasNext()) {
                                    Favorite favorite = iter.next();
                                    if (comicId.equals(favorite.getComicId())) {
                                        // Remove local, it is already in cloud
                                        iter.remove();
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    // Didn't exist locally, delete from cloud
                                    cloudToRemove.add(document.getReference());
                                }
                            }
                            else {
                                Logger.e(TAG, "syncFavorites - Unexpected ID type");
                                Crashlytics.logException(new Exception("syncFavorites - Unexpected ID type"));
                            }
                        }

                        // Runs once, after the loop, so both lists are complete when the batch is
                        // built.
                        applySync(localUnique, cloudToRemove);
                    })
                    .addOnFailureListener(e -> {
                        handleFailure("syncFavorites", e);
                    });
        }
        else {
            // The flag stays set, and the sync is attempted when FavoriteManager is next
            // constructed.
            PreferenceManagerWrapper.instance(ComicApplication.sInstance).setNeedsFavoriteSync(true);
        }
    }

    void addFavorites(Favorite... favorites) {
        Logger.v(TAG, "addFavorites - count: " + favorites.length);

        if (isReady()) {
            WriteBatch batch = firestore.batch();

            for (Favorite favorite : favorites) {
                Logger.v(TAG, "addFavorites - id: " + favorite.getComicId());
                Map<String, Object> favoriteData = new HashMap<>();
                favoriteData.put(MANGA_ID_KEY, favorite.getComicId());
                favoriteData.put(FIREBASE_UID_KEY, currentUser.getUid());
                favoriteData.put(UID_KEY, ComicApplication.getUid());
                // The timestamp is filled in by the server at write time, not taken from the
                // device clock.
                favoriteData.put(CREATED_AT_KEY, FieldValue.serverTimestamp());
                favoriteData.put(MANGA_TITLE_KEY, favorite.getTitle());

                batch.set(firestore.collection(FAVORITES_COLLECTION).document(), favoriteData);
            }

            // The batch is applied all or nothing. A failure re-arms the sync flag through
            // handleFailure.
            batch.commit()
                    .addOnSuccessListener(aVoid -> {
                        Logger.v(TAG, "addFavorite success");
                    })
                    .addOnFailureListener(e -> {
                        handleFailure("addFavorites", e);
                    });
        }
        else {
            PreferenceManagerWrapper.instance(ComicApplication.sInstance).setNeedsFavoriteSync(true);
        }
    }

    void removeFavorite(int comicId) {
        Logger.v(TAG, "removeFavorite");

        if (isReady()) {
            // Matches on both the user id and the comic id, so every duplicate document for that
            // comic is deleted.
            firestore.collection(FAVORITES_COLLECTION)
                    .whereEqualTo(FIREBASE_UID_KEY, currentUser.getUid())
                    .whereEqualTo(MANGA_ID_KEY, comicId)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {

                        final List<DocumentReference> cloudToRemove = new ArrayList<>();

                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            Logger.d(TAG, document.getId() + " => " + document.getData());
                            cloudToRemove.add(document.getReference());
                        }

                        // When no document matched, an empty batch is committed.
                        removeFavorites(cloudToRemove.toArray(new DocumentReference[0]));
                    })
                    .addOnFailureListener(e -> {
                        handleFailure("removeFavorite", e);
                    });
        }
        else {
            PreferenceManagerWrapper.instance(ComicApplication.sInstance).setNeedsFavoriteSync(true);
        }
    }

    private void removeFavorites(DocumentReference... favoriteRefs) {
        Logger.v(TAG, "removeFavorite - count: " + favoriteRefs.length);

        WriteBatch batch = firestore.batch();
        for (DocumentReference ref : favoriteRefs) {
            batch.delete(ref);
        }
        batch.commit()
                .addOnSuccessListener(aVoid -> {
                    Logger.v(TAG, "removeFavorite success");
                })
                .addOnFailureListener(e -> {
                    handleFailure("removeFavorites", e);
                });
    }

    /**
     * Deletes and adds go into one batch, so the cloud never holds a half-applied diff from this
     * call.
     */
    private void applySync(List<Favorite> localUnique, List<DocumentReference> cloudToRemove) {
        Logger.v(TAG, "syncFavorites - adding: " + localUnique.size() + " removing: " + cloudToRemove.size());

        boolean update = false;
        WriteBatch batch = firestore.batch();

        // Remove items in cloud not on device
        for (DocumentReference ref : cloudToRemove) {
            batch.delete(ref);
            update = true;
        }

        // Add items in local not on the cloud
        for (Favorite favorite : localUnique) {
            Map<String, Object> favoriteData = new HashMap<>();
            favoriteData.put(MANGA_ID_KEY, favorite.getComicId());
            favoriteData.put(FIREBASE_UID_KEY, currentUser.getUid());
            favoriteData.put(UID_KEY, ComicApplication.getUid());
            favoriteData.put(CREATED_AT_KEY, FieldValue.serverTimestamp());
            favoriteData.put(MANGA_TITLE_KEY, favorite.getTitle());

            batch.set(firestore.collection(FAVORITES_COLLECTION).document(), favoriteData);
            update = true;
        }

        // An empty diff commits nothing and clears the flag at once, since the two sides already
        // agree.
        if (update) {
            // Batch commit updates to cloud
            batch.commit()
                    .addOnSuccessListener(aVoid -> {
                        Logger.v(TAG, "syncFavorites success");
                        PreferenceManagerWrapper.instance(ComicApplication.sInstance).setNeedsFavoriteSync(false);
                    })
                    .addOnFailureListener(e -> {
                        handleFailure("syncFavorites", e);
                    });
        }
        else {
            PreferenceManagerWrapper.instance(ComicApplication.sInstance).setNeedsFavoriteSync(false);
        }
    }

    /**
     * Every failure path ends here, which re-arms the sync flag so the next FavoriteManager
     * construction reconciles again.
     */
    private void handleFailure(String method, Exception e) {
        Logger.e(TAG, method + " - ex: " + e);
        PreferenceManagerWrapper.instance(ComicApplication.sInstance).setNeedsFavoriteSync(true);
        Crashlytics.logException(new Exception(method + " - ex: " + e));

    }

    /**
     * Ready needs both a signed-in anonymous user and an app uid. Otherwise callers fall back to
     * setting the sync flag.
     */
    private synchronized boolean isReady() {
        boolean ready = currentUser != null && ComicApplication.getUid() != null;
        if (!ready) {

            Logger.e(TAG, "User not ready");
        }
        return ready;
    }
}
