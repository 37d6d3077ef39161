/*
 * Checks LocalStore on the Robolectric application context across three areas: the per-movie
 * history, favorite and like lists, the static revision counter, and the login session kept in the
 * "native-store" shared preferences. Each test builds its own store, but the revision is static,
 * so every check compares against a value read earlier in the same test. The session test also
 * uses a second instance to show what survives construction and what the instances share.
 */
package tv.welrerio.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    /**
     * The vod_blurb field is extra data that the store should not keep, which lets the history
     * test check that only chosen fields are saved.
     */
    private static JSONObject movie(int id) throws Exception {
        return new JSONObject().put("vod_id", id).put("type_id", 6).put("vod_name", "影片" + id).put("vod_blurb", "不保存");
    }

    @Test public void listsKeepNewestFirstOneEntryPerMovie() throws Exception {
        LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
        // The arguments after the movie are source index, episode index and position in
        // milliseconds. Movie 1 is written, then 2, then 1 again, so the list must hold one entry
        // for movie 1 and put it first.
        store.history(movie(1), 0, 2, 5000);
        store.history(movie(2), 1, 0, 0);
        store.history(movie(1), 1, 3, 9000);
        JSONArray history = store.list("history");
        assertEquals(2, history.length());
        assertEquals(1, history.getJSONObject(0).getInt("vod_id"));
        assertEquals(6, history.getJSONObject(0).getInt("type_id"));
        // The saved list entry keeps vod_id and type_id but drops vod_blurb.
        assertFalse(history.getJSONObject(0).has("vod_blurb"));
        // history(id) returns the latest write for that movie: source 1, episode 3, 9000 ms, not
        // the first write's 0, 2, 5000.
        JSONObject saved = store.history(1);
        assertEquals(1, saved.getInt("source_index"));
        assertEquals(3, saved.getInt("episode_index"));
        assertEquals(9000, saved.getLong("position_ms"));
        // An id that was never written gives null, not an empty object.
        assertNull(store.history(3));
        // Writing 400 more distinct movies must not grow the list past 300 entries.
        for (int i = 0; i < 400; i++) store.history(movie(100 + i), 0, 0, 0);
        assertTrue(store.list("history").length() <= 300);
    }

    @Test public void togglingTwiceRestoresAndLeavesTheRevision() throws Exception {
        LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
        // The revision is read first because earlier tests in the same JVM may already have moved
        // it.
        int revision = LocalStore.revision();
        store.toggleFavorite(movie(5));
        store.toggleLike(movie(5));
        assertTrue(store.favorite(5));
        assertTrue(store.liked(5));
        assertFalse(store.favorite(6));
        store.toggleFavorite(movie(5));
        assertFalse(store.favorite(5));
        // The second toggle removes the favorite entry entirely, while the like list keeps its own
        // entry for the same movie.
        assertEquals(0, store.list("favorites").length());
        assertEquals(1, store.list("local_likes").length());
        store.history(movie(5), 0, 0, 0);
        // Favorite, like and history writes all leave the revision where it was.
        assertEquals(revision, LocalStore.revision());
    }

    @Test public void sessionSurvivesANewInstanceUntilCleared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore first = new LocalStore(context);
        assertNull(first.peekSession());
        // A new store with nothing written reports no session and not loaded.
        assertFalse(first.sessionLoaded());
        int revision = LocalStore.revision();
        first.session(new JSONObject().put("userid", 7).put("username", "viewer").put("token", "abc"));
        // Writing a session raises the revision by exactly one.
        assertEquals(revision + 1, LocalStore.revision());
        LocalStore second = new LocalStore(context);
        // A fresh instance on the same context reads the session written by the first.
        assertTrue(second.sessionLoaded());
        assertEquals(7, second.peekSession().getInt("userid"));
        // The preference is overwritten directly, yet session() still answers 7, so the second
        // instance serves the session it already loaded rather than re-reading the preference.
        context.getSharedPreferences("native-store", Context.MODE_PRIVATE).edit().putString("session", "{\"userid\":8}").commit();
        assertEquals(7, second.session().getInt("userid"));
        second.clearSession();
        // Clearing through the second instance also empties what the first one sees.
        assertNull(first.peekSession());
        assertNull(new LocalStore(context).session());
        // After the clear, the first instance still reports loaded, now with no session.
        assertTrue(first.sessionLoaded());
        // The clear is the second revision bump, after the write.
        assertEquals(revision + 2, LocalStore.revision());
    }
}
