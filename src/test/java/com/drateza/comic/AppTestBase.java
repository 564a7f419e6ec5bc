/*
 * Before each test the server is started once per process and the app's API and video base URLs
 * are pointed at it. After each test, reflection nulls the static fields of the listed managers
 * whose type is their own class, so the next test builds them afresh. waitFor and layout let tests
 * wait for asynchronous work and get rows bound.
 */
package com.drateza.comic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drateza.comic.common.PreferenceManagerWrapper;
import com.drateza.comic.dao.DatabaseMaster;
import com.drateza.comic.manager.DownloadManager;
import com.drateza.comic.manager.FavoriteManager;
import com.drateza.comic.manager.HistoryManager;
import com.drateza.comic.manager.TaskManager;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app against the stand-in server, and clears the app's process-wide singletons after
 * each test, since Robolectric keeps static state between tests.
 */
public abstract class AppTestBase {
    /**
     * Static, so one server serves every test in the process; nothing here stops it.
     */
    protected static StubServer server;

    @Before
    public void pointAtStubServer() throws Exception {
        if (server == null) {
            server = StubServer.start();
        }
        // Reassigned before every test, not only when the server starts.
        Constant.Api.API_BASE_URL = server.baseUrl();
        Constant.YoutubeApi.ROOT_URL = server.baseUrl();
    }

    @After
    public void clearSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{PreferenceManagerWrapper.class, DatabaseMaster.class,
                DownloadManager.class, TaskManager.class, FavoriteManager.class, HistoryManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields whose type is the class itself are cleared; other statics
                // keep their values.
                if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    // setAccessible allows writing private fields; a static final field would
                    // still make set throw.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        // Example: a condition that never holds loops for 60 seconds, idling every 20 ms, then
        // fails the test.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Idling runs every task already queued on the main looper before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws an AssertionError that ends the test.
        fail("condition not met in time");
    }

    /** Lays out a list so that its rows are bound. */
    public static void layout(View view) {
        // An exact 480 by 800 size gives a RecyclerView room to lay out and bind its visible rows
        // without a real window.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    public static int count(RecyclerView recyclerView) {
        // A list without an adapter counts as empty.
        return recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
    }
}
