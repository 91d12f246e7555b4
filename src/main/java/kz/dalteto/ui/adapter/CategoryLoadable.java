/*
 * Host callbacks the category adapter uses to load sections, parents or category lists, report
 * picks, and scroll.
 */
package kz.dalteto.ui.adapter;

import kz.albevo.sdk.api.models.Category;

public interface CategoryLoadable {

    void requestSectionById(long sectionId);

    void requestParentSectionById(long sectionId);

    void requestCategoryList(long sectionId);

    void onCategorySelected(Category category);

    void onSectionSelected(Category category);

    void requestScroll();
}
