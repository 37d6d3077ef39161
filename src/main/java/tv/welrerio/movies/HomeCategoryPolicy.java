/*
 * Finds category ids to hide: those whose names contain either of two fixed terms once whitespace,
 * punctuation and symbols are removed, plus every descendant through parent links.
 */
package tv.welrerio.movies;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class HomeCategoryPolicy {
    static final class Category {
        final int id, parent; final String name;
        Category(int id, int parent, String name) { this.id = id; this.parent = parent; this.name = name == null ? "" : name; }
    }

    static boolean excludedName(String value) {
        String normalized = value == null ? "" : value.replaceAll("[\\s\\p{Z}\\p{P}\\p{S}]", "");
        return normalized.contains("午夜") || normalized.contains("福利");
    }

    static Set<Integer> blocked(List<Category> categories) {
        Set<Integer> result = new HashSet<>();
        for (Category category : categories) if (category.id > 0 && excludedName(category.name)) result.add(category.id);
        // Passes repeat until nothing changes, so order does not matter. If A is blocked, B's
        // parent is A and C's parent is B, with C listed before B, pass 1 adds B and pass 2 adds
        // C.
        for (int pass = 0; pass < categories.size(); pass++) {
            boolean changed = false;
            for (Category category : categories) if (category.id > 0 && result.contains(category.parent) && result.add(category.id)) changed = true;
            if (!changed) break;
        }
        return result;
    }
}
