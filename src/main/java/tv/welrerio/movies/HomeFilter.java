/*
 * Filters home-page JSON by category id. The blocked set is the policy's name-based set plus
 * explicit home_excluded_type_ids. The known set is every positive type_id in types. An item
 * survives only if its type_id is known and not blocked. clean applies this to hero, latest and
 * each section's list; rows and homeTypes apply it to a given array and to types.
 */
package tv.welrerio.movies;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeFilter {
    /**
     * A shallow copy: nested values are shared with the source. clean replaces hero, latest,
     * sections and list with new arrays, so the source's arrays are not edited.
     */
    private static JSONObject copy(JSONObject source) throws JSONException {
        JSONObject result = new JSONObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, source.opt(key));
        }
        return result;
    }

    private static Set<Integer> blocked(JSONObject data) {
        List<HomeCategoryPolicy.Category> categories = new ArrayList<>();
        JSONArray types = data == null ? null : data.optJSONArray("types");
        for (int index = 0; types != null && index < types.length(); index++) {
            JSONObject value = types.optJSONObject(index);
            // A missing type_id or type_pid reads as 0, and id 0 is never blocked.
            if (value != null) categories.add(new HomeCategoryPolicy.Category(value.optInt("type_id"), value.optInt("type_pid"), value.optString("type_name")));
        }
        Set<Integer> result = HomeCategoryPolicy.blocked(categories);
        JSONArray explicit = data == null ? null : data.optJSONArray("home_excluded_type_ids");
        // Explicit ids are added after propagation, so their child categories are not blocked
        // through them.
        for (int index = 0; explicit != null && index < explicit.length(); index++) if (explicit.optInt(index) > 0) result.add(explicit.optInt(index));
        return result;
    }

    private static Set<Integer> known(JSONObject data) {
        Set<Integer> result = new HashSet<>(); JSONArray types = data == null ? null : data.optJSONArray("types");
        for (int index = 0; types != null && index < types.length(); index++) { JSONObject type = types.optJSONObject(index); if (type != null && type.optInt("type_id") > 0) result.add(type.optInt("type_id")); }
        return result;
    }

    static JSONArray rows(JSONObject data, JSONArray source) {
        // Null data gives an empty array; items without a positive known type_id are always
        // dropped.
        if (data == null) return new JSONArray(); return filter(source, blocked(data), known(data));
    }

    private static JSONArray filter(JSONArray source, Set<Integer> blocked, Set<Integer> known) {
        JSONArray result = new JSONArray();
        for (int index = 0; source != null && index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            // Entries that are not JSON objects are dropped as well.
            if (item != null && known.contains(item.optInt("type_id")) && !blocked.contains(item.optInt("type_id"))) result.put(item);
        }
        return result;
    }

    static JSONArray homeTypes(JSONObject data) {
        if (data == null) return new JSONArray();
        // Each category is kept unless it or an ancestor is blocked by name or it is listed
        // explicitly.
        return filter(data.optJSONArray("types"), blocked(data), known(data));
    }

    static JSONObject clean(JSONObject data) throws JSONException {
        JSONObject result = copy(data); Set<Integer> blocked = blocked(data); Set<Integer> known = known(data);
        result.put("hero", filter(data.optJSONArray("hero"), blocked, known));
        result.put("latest", filter(data.optJSONArray("latest"), blocked, known));
        JSONArray sections = data.optJSONArray("sections"); JSONArray kept = new JSONArray();
        for (int index = 0; sections != null && index < sections.length(); index++) {
            JSONObject section = sections.optJSONObject(index);
            // A section is dropped for a blocked type_id or for its own name. A kept section is
            // copied so its filtered list does not replace the source's.
            if (section != null && !blocked.contains(section.optInt("type_id")) && !HomeCategoryPolicy.excludedName(section.optString("name"))) {
                JSONObject copiedSection = copy(section); copiedSection.put("list", filter(section.optJSONArray("list"), blocked, known)); kept.put(copiedSection);
            }
        }
        result.put("sections", kept);
        return result;
    }
}
