/*
 * Describes the comic backend's HTTP endpoints for Retrofit, each returning an RxJava Observable
 * of the parsed response. With Retrofit's Observable adapter, a request is made only when the
 * Observable is subscribed.
 */
package com.drateza.comic.api;

import com.drateza.comic.model.Category;
import com.drateza.comic.model.Chapter;
import com.drateza.comic.model.Comic;
import com.drateza.comic.model.ComicPage;
import com.drateza.comic.model.FeaturePage;
import com.drateza.comic.model.Tag;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface IApiService {

    @GET("comics/")
    Observable<ComicPage> batchFetch(@Query("q[id_in][]") int[] ids);

    @GET("comics/{comicId}/{chapterId}")
    Observable<Chapter> getChapter(@Path("comicId") int comicId, @Path("chapterId") int chapterId);

    @GET("comics/")
    Observable<ComicPage> getComicPage(@Query("page") int page);

    @GET("comics/categories")
    Observable<List<Tag>> getTags();

    @GET("comics/features")
    Observable<FeaturePage> getFeaturePage();

    @GET("comics/{comicId}")
    Observable<Comic> getComic(@Path("comicId") int comicId);

    /**
     * The caller supplies the full URL, and page is appended as a query parameter.
     */
    @GET
    Observable<ComicPage> search(@Url String url, @Query("page") int page);

    @GET
    Observable<ComicPage> updateList(@Url String url, @Query("page") int page);

    /**
     * Same path as getTags, but the response is parsed into Category objects instead.
     */
    @GET("comics/categories")
    Observable<List<Category>> getCategory();

    /**
     * The leading slash makes Retrofit resolve this path from the host root rather than under the
     * base URL's path.
     */
    @PUT("/comics/{id}/flag")
    Observable<ResponseBody> reportManga(@Path("id") int id, @Query("reason") String reason);
}
