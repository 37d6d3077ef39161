/*
 * Tests the static state in NativeExtras: ads and the danmu flag taken from a config object,
 * marking and checking intents as trusted routes, and filtering related titles against a stored
 * home snapshot. The state outlives each test, so the related test resets the home snapshot at its
 * end. Ad schedules are compared in Unix seconds.
 */
package tv.welrerio.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeExtrasTest {
    @Test public void adsShowOnlyWithAnImageInsideTheirSchedule() throws Exception {
        // Ad start and end values are in seconds, so the clock is divided down from milliseconds.
        long now = System.currentTimeMillis() / 1000;
        // There are four slots: one with start and end 0, one whose window holds now, one whose
        // window has passed, and one with an empty image.
        JSONObject ads = new JSONObject()
                .put("home_banner", new JSONObject().put("image", "/a.png").put("start", 0).put("end", 0))
                .put("detail_banner", new JSONObject().put("image", "/b.png").put("start", now - 60).put("end", now + 60))
                .put("player_banner", new JSONObject().put("image", "/c.png").put("start", now - 120).put("end", now - 60))
                .put("pause_overlay", new JSONObject().put("image", "").put("start", 0).put("end", 0));
        NativeExtras.accept(new JSONObject().put("ads", ads).put("danmu_ready", true));
        // Passing null after a valid config keeps the earlier ads and flag.
        NativeExtras.accept(null);
        assertTrue(NativeExtras.danmuReady());
        // Start and end of 0 place no time limit on the ad.
        assertNotNull(NativeExtras.ad("home_banner"));
        assertNotNull(NativeExtras.ad("detail_banner"));
        assertNull(NativeExtras.ad("player_banner"));
        // A slot with an empty image is never shown, even with no time limit.
        assertNull(NativeExtras.ad("pause_overlay"));
        assertNull(NativeExtras.ad("unknown"));
        // The ads object is changed after accept, and the answer changes with it. NativeExtras
        // therefore keeps the passed object and checks the window each time ad() is called.
        ads.getJSONObject("detail_banner").put("start", now + 60).put("end", now + 120);
        assertNull(NativeExtras.ad("detail_banner"));
    }

    @Test public void onlyIntentsMarkedByTheAppAreTrusted() {
        Intent marked = new Intent().putExtra("open_tab", "saved");
        // trustRoute adds extra keys besides open_tab, which the forged intent below copies.
        NativeExtras.trustRoute(marked);
        assertTrue(NativeExtras.trustedRoute(marked));
        // An intent with the same visible extra but no mark is refused.
        assertFalse(NativeExtras.trustedRoute(new Intent().putExtra("open_tab", "saved")));
        Intent forged = new Intent().putExtra("open_tab", "saved");
        // Each mark key is copied with a fixed 16-character value, so having the keys alone is not
        // enough to pass.
        for (String key : marked.getExtras().keySet()) if (!key.equals("open_tab")) forged.putExtra(key, "0000000000000000");
        assertFalse(NativeExtras.trustedRoute(forged));
        // A null intent is refused rather than throwing.
        assertFalse(NativeExtras.trustedRoute(null));
    }

    @Test public void relatedDropsSelfAndBlockedTypesPutsOwnTypeFirstAndCaps() throws Exception {
        // The snapshot lists types 1, 2 and 30. The loop below shows that items of type 30 never
        // appear in related results.
        JSONObject home = new JSONObject().put("types", new JSONArray()
                .put(new JSONObject().put("type_id", 1).put("type_pid", 0).put("type_name", "电影"))
                .put(new JSONObject().put("type_id", 2).put("type_pid", 0).put("type_name", "剧集"))
                .put(new JSONObject().put("type_id", 30).put("type_pid", 0).put("type_name", "福利")));
        NativeExtras.homeSnapshot(home);
        JSONArray list = new JSONArray();
        // For ids 1 to 40, multiples of 4 get type 30 (10 items), other even ids get type 2 (10
        // items), and odd ids get type 1 (20 items).
        for (int i = 1; i <= 40; i++) list.put(new JSONObject().put("vod_id", i).put("type_id", i % 4 == 0 ? 30 : i % 2 == 0 ? 2 : 1));
        // The movie's own type is 2. The list item with id 3 is odd and has type 1, but it is
        // still dropped as the movie itself.
        JSONObject movie = new JSONObject().put("vod_id", 3).put("type_id", 2);
        JSONArray related = NativeExtras.related(movie, new JSONObject().put("list", list));
        // The result is the 10 type-2 items plus 19 type-1 items, since type 30 and id 3 are
        // removed: 29 in total.
        assertEquals(29, related.length());
        for (int i = 0; i < related.length(); i++) {
            JSONObject item = related.getJSONObject(i);
            assertTrue(item.getInt("vod_id") != 3 && item.getInt("type_id") != 30);
            // The movie's own type comes first, so positions 0 to 9 hold type 2 and the rest hold
            // type 1.
            assertEquals(i < 10 ? 2 : 1, item.getInt("type_id"));
        }
        list.put(new JSONObject().put("vod_id", 99).put("type_id", 1));
        // With 21 more type-1 items there are 50 eligible items, and the result is cut to 30.
        for (int i = 0; i < 20; i++) list.put(new JSONObject().put("vod_id", 100 + i).put("type_id", 1));
        assertEquals(30, NativeExtras.related(movie, new JSONObject().put("list", list)).length());
        // cachedRelated returns the last result computed for the same movie id, and an empty array
        // for an id never computed.
        assertEquals(30, NativeExtras.cachedRelated(movie).length());
        assertEquals(0, NativeExtras.cachedRelated(new JSONObject().put("vod_id", 77)).length());
        // The static snapshot is cleared so later tests do not see these types.
        NativeExtras.homeSnapshot(null);
    }
}
