/*
 * Keeps the local favorites table and the cloud copy in step, as a lazily created singleton. Each
 * local add or delete is mirrored by a call into FirebaseManager, which sets a needs-sync
 * preference whenever it cannot write. The constructor runs on the first getInstance call. It
 * checks that preference and hands the whole local table over for reconciliation. A comic counts
 * as a favorite exactly when a row with its comic id exists, so every lookup goes through
 * queryByComicId.
 */
package com.drateza.comic.manager;

import android.widget.Toast;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.common.StringUtils;
import com.drateza.comic.common.Utils;
import com.drateza.comic.dao.DatabaseMaster;
import com.drateza.comic.dao.Favorite;
import com.drateza.comic.dao.FavoriteDao;
import com.drateza.comic.model.Comic;

import java.util.List;

import rx.Observable;

public class FavoriteManager {

    private static FavoriteManager instance;

    private FavoriteDao favoriteDao;


    private FavoriteManager() {
        favoriteDao = DatabaseMaster.instance().getFavoriteDao();

        // The flag is set when an earlier cloud write failed or no user was signed in.
        // syncFavorites then compares the full table against the cloud documents, adding and
        // deleting until both sides match.
        if (PreferenceManagerWrapper.instance(ComicApplication.sInstance).getNeedsFavoriteSync()) {
            FirebaseManager.getInstance().syncFavorites(favoriteDao.loadAll());
        }
    }

    /**
     * The first call builds the instance, and that also runs the pending-sync check in the
     * constructor.
     */
    public static FavoriteManager getInstance() {
        if (instance == null) {
            instance = new FavoriteManager();
        }

        return instance;
    }

    public Observable<List<Favorite>> loadAllInRx() {
        return favoriteDao.rx().loadAll();
    }

    public List<Favorite> loadAll() {
        return favoriteDao.loadAll();
    }

    /**
     * Deletes every row carrying this comic id in one query, so duplicate rows go too. Entity
     * objects already loaded stay attached to the session.
     */
    public void deleteByComicId(int comicId) {
        favoriteDao.queryBuilder()
                .where(FavoriteDao.Properties.ComicId.eq(comicId))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();

        FirebaseManager.getInstance().removeFavorite(comicId);
    }

    /**
     * unique() returns null when nothing matches, which is what isFavorite tests. limit(1) stops
     * it from failing when duplicate rows exist.
     */
    public Favorite queryByComicId(int comicId) {
        return favoriteDao.queryBuilder()
                .where(FavoriteDao.Properties.ComicId.eq(comicId))
                .limit(1)
                .unique();
    }

    public void update(Favorite favorite) {
        favoriteDao.update(favorite);
    }

    /**
     * The cloud batch is sent at once. The local insert runs only when the returned Observable is
     * subscribed.
     */
    public Observable<Iterable<Favorite>> insertTxInRX(List<Favorite> favorites) {
        FirebaseManager.getInstance().addFavorites(favorites.toArray(new Favorite[0]));
        return favoriteDao.rx().insertInTx(favorites);
    }

    // Fills in tags on an existing favorite that has none stored yet
    public void updateTags(Comic comic) {
        Favorite favorite = queryByComicId(comic.comicId);
        if (favorite != null && StringUtils.isEmpty(favorite.getTags())) {
            // Tags are stored comma-joined, so ["action","drama"] becomes "action,drama".
            favorite.setTags(Utils.join(",", comic.tags));
            favoriteDao.update(favorite);
        }
    }

    public boolean isFavorite(Comic comic) {
        return queryByComicId(comic.comicId) != null;
    }

    public boolean isFavorite(int comicId) {
        return queryByComicId(comicId) != null;
    }

    /**
     * Unlike deleteByComicId, this removes only the single row that the lookup returned.
     */
    public void toggleFavorite(Comic comic) {
        Favorite favorite = queryByComicId(comic.comicId);
        if (favorite == null) {
            addFavorite(comic);
        }
        else {
            favoriteDao.delete(favorite);

            FirebaseManager.getInstance().removeFavorite(favorite.getComicId());

            Toast.makeText(ComicApplication.sInstance, R.string.un_favourite, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when the comic is already a favorite, so repeated taps add no duplicate rows.
     */
    public void addFavorite(Comic comic) {
        if(!isFavorite(comic)) {

            String tags = Utils.join(",", comic.tags);
            Favorite favorite = new Favorite();
            favorite.setComicId(comic.comicId);
            favorite.setCoverUrl(comic.cover);
            favorite.setTitle(comic.name);
            favorite.setAuthor(comic.author);
            favorite.setDesc(comic.description);
            favorite.setGenre(comic.genre);
            favorite.setStatus(comic.status);
            favorite.setTrackUrl(comic.trackUrl);
            favorite.setScore(comic.ratings);
            favorite.setComicUpdateTime(comic.updateAt);
            // Creation time comes from the device clock, in milliseconds.
            favorite.setCreateTime(System.currentTimeMillis());
            favorite.setTags(tags);
            favoriteDao.insert(favorite);

            FirebaseManager.getInstance().addFavorites(favorite);

            Toast.makeText(ComicApplication.sInstance, R.string.favourite_success, Toast.LENGTH_SHORT).show();
        }
    }
}
