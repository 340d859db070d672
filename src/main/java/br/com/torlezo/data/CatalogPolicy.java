/*
 * Defines catalog size constants and reorders categories so the highlighted ones come first.
 */
package br.com.torlezo.data;

import br.com.torlezo.model.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CatalogPolicy {
    public static final int PREVIEW_SIZE = 12;
    public static final int CATEGORY_PAGE_SIZE = 8;

    private CatalogPolicy() {}

    /**
     * Categories with a null or blank id are dropped. The rest keep their input order within each
     * group. For example, names "News", "Netflix Films" and "Kids" with term "kids" give "Netflix
     * Films", "Kids", "News".
     */
    public static List<Category> highlightCategories(List<Category> categories, String highlightTerm) {
        List<Category> highlighted = new ArrayList<>();
        List<Category> remaining = new ArrayList<>();
        for (Category category : categories) {
            if (category.id == null || category.id.trim().isEmpty()) {
                continue;
            }
            String name = category.name == null ? "" : category.name.toLowerCase(Locale.ROOT);
            // The name is lowercased but highlightTerm is not, so only a lowercase term can match.
            if (name.contains("netflix") || name.contains(highlightTerm)) {
                highlighted.add(category);
            } else {
                remaining.add(category);
            }
        }
        highlighted.addAll(remaining);
        return highlighted;
    }
}
