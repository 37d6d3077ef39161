/*
 * Bounded in-memory cache of JSON strings that evicts least recently accessed entries when an
 * estimated byte budget or an entry count would be exceeded. Every method synchronizes on the
 * instance, so bytes always matches the stored entries.
 */
package tv.welrerio.movies;

import java.util.LinkedHashMap;
import java.util.Map;

final class CatalogMemory {
    static final class Entry { final String json; final long time;
        Entry(String json, long time) { this.json=json; this.time=time; } }
    /**
     * Access order (third argument true) makes get move an entry to the tail, so iteration starts
     * at the least recently used one.
     */
    private final LinkedHashMap<String,Entry> entries =
        new LinkedHashMap<>(16, 0.75f, true);
    private final long budget; private final int count;
    private long bytes;
    CatalogMemory(long budget, int count) { this.budget=budget; this.count=count; }
    /**
     * Estimates two bytes per char plus 128 bytes of overhead, e.g. a 10-char key and 90-char json
     * count as 328.
     */
    private static long size(String key, String json) {
        return (long)(key.length()+json.length())*2L+128L;
    }
    synchronized Entry get(String key) { return entries.get(key); }
    synchronized void put(String key, String json, long time) {
        // A replaced key's old size is subtracted first; if the new entry exceeds the whole budget
        // or count is below 1, nothing is stored, so the old value is lost too.
        Entry old=entries.remove(key); if(old!=null) bytes -= size(key,old.json);
        long next=size(key,json); if(next>budget||count<1) return;
        // Evicts from the eldest until the new size fits and there is room for one more entry.
        while(!entries.isEmpty()&&(bytes+next>budget||entries.size()>=count)){
            Map.Entry<String,Entry>eldest=entries.entrySet().iterator().next();
            bytes -= size(eldest.getKey(),eldest.getValue().json);
            entries.remove(eldest.getKey());
        }
        entries.put(key,new Entry(json,time)); bytes += next;
    }
    synchronized void clear() { entries.clear(); bytes=0; }
    synchronized long bytes() { return bytes; }
    synchronized int count() { return entries.size(); }
}
