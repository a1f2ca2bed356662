/*
 * Wraps the parsed category list; the list is kept as given, without copying.
 */
package com.quadarix.mapssdk;

import java.util.List;

public class CategoryCollection {
    final List<Category> categories;

    CategoryCollection(List<Category> categories) {
        this.categories = categories;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
