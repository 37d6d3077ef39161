/*
 * Remembers up to 500 positive ids in insertion order, evicting the oldest; acknowledge returns
 * true only for a new id.
 */
package tv.welrerio.movies;

import java.util.LinkedHashSet;

final class DanmuReceipts {
    private final LinkedHashSet<Long> ids = new LinkedHashSet<>();
    boolean acknowledge(long id) { if (id <= 0 || !ids.add(id)) return false; while (ids.size() > 500) { ids.remove(ids.iterator().next()); } return true; }
    boolean seen(long id) { return id > 0 && ids.contains(id); }
    void clear() { ids.clear(); }
}
