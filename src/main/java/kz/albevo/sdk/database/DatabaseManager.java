package kz.albevo.sdk.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.HtmlValuesDescriptor;
import kz.albevo.sdk.api.models.Mask;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.api.models.jsonparsing.JsonAPIParser;
import kz.albevo.sdk.api.models.validators.Validator;
import kz.albevo.sdk.auth.DatabaseCredentials;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

/**
 * Представляет собой модель данных
 *
 */

public class DatabaseManager {
    private static final String TAG = Logger.makeLogTag("DatabaseManager", "kt-sdk_");

    /**
     * getInstance returns null until initialize has been called. A later initialize replaces the
     * instance.
     */
    protected static DatabaseManager sManager;

    protected ContentResolver mContentResolver;
    protected String mAuthority;

    /**
     * Инициализирует модель данных
     *
     * @param context         application context
     * @param dbCredentials   реквизиты
     */
    public static void initialize(Context context, DatabaseCredentials dbCredentials) {
        sManager = new DatabaseManager(context, dbCredentials);
    }

    /**
     * Возвращает экземпляр модели данных
     *
     * @return текущий экземпляр модели данных
     */
    public static DatabaseManager getInstance() {
        return sManager;
    }

    /**
     * Every table URI is built from this authority, so all calls go to the same provider.
     */
    protected DatabaseManager(Context context, DatabaseCredentials credentials) {
        this.mContentResolver = context.getContentResolver();
        mAuthority = credentials.getAuthority();
    }

    /**
     * Сохраняет категорию в базу данных
     *
     * @param category - категория
     * @return uri сохраненной категории
     */
    public Uri setCategory(Category category) {
        ContentValues values = getContentValues(category);
        return mContentResolver.insert(Contractor.CategoryTable.buildContentUri(mAuthority), values);
    }

    /**
     * Сохраняет параметр в базу данных
     *
     * @param parameter - параметр
     * @return uri сохраненного параметра
     */
    public Uri setParameter(Parameter parameter) {
        ContentValues values = new ContentValues();
        values.put("parameter_id", parameter.getId());
        values.put("parameter_version", parameter.getVersion());
        values.put("parameter_name", parameter.getName());
        values.put("parameter_label", parameter.getLabel());
        values.put("parameter_label_eng", parameter.getLabelEng());
        values.put("parameter_label_kaz", parameter.getLabelKaz());
        values.put("parameter_form_label", parameter.getFormLabel());
        values.put("parameter_updated_at", parameter.getUpdatedAt());

        // Booleans are stored so that getParameter(Cursor) reads them back as int 1 for true.
        values.put("parameter_required", parameter.isRequired());
        values.put("parameter_is_moderated", parameter.isModerated());
        values.put("parameter_has_dependents", parameter.hasDependents());
        values.put("parameter_parent_id", parameter.getParentId());

        String validators = serializeArray(parameter.getValidators());
        values.put("parameter_validator", validators);
        // getType(), getHtmlValuesDescriptor() and the descriptor's element and type must be
        // non-null, because name() is called on them.
        values.put("parameter_type", parameter.getType().name());

        HtmlValuesDescriptor presenter = parameter.getHtmlValuesDescriptor();
        values.put("html_value_element", presenter.getElement().name());
        values.put("html_value_type", presenter.getType().name());
        values.put("element_search", presenter.getElementSearch());

        String htmlValues = serializeArray(presenter.getHtmlValues());
        values.put("html_value_values", htmlValues);

        return mContentResolver.insert(Contractor.ParameterTable.buildContentUri(mAuthority), values);

    }

    /**
     * A fresh ObjectMapper is created on every call. The method returns null for a null input and
     * when Jackson fails, after logging the error.
     */
    private static String serializeObject(Object obj) {
        if (obj != null) {
            ObjectMapper mapper = new ObjectMapper();
            ObjectWriter writer = mapper.writer();
            try {
                return writer.writeValueAsString(obj);
            } catch (JsonProcessingException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        return null;
    }

    @NonNull
    public static String serializeArray(@Nullable List<? extends Object> obj) {
        // A null or empty list yields "" rather than "[]". getParameter(Cursor) and getHtmlValues
        // treat an empty column as "no values", so the two sides must keep agreeing on this.
        String value = "";
        if (obj != null && !obj.isEmpty()) {
            // On API 22 and below the list is written in chunks of 50 items, and each chunk
            // becomes its own JSON array. For example, 120 items give the slices 0..49, 50..99 and
            // 100..119, which produce "[..][..][..]". Every "][" seam is then replaced with a
            // comma, so the result is one array "[..,..,..]".
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // на старых версиях список сериализуется частями, которые затем склеиваются в один массив
                final int objSize = obj.size();
                final int window = 50;
                for (int i = 0; i < objSize; i += window) {
                    int end = Math.min(i + window, objSize);
                    List<? extends Object> partList = obj.subList(i, end);
                    value += serializeObject(partList);
                }
                // This replacement runs over the whole concatenated string, not only over the
                // seams between chunks.
                value = value.replaceAll("\\]\\[", ",");
            } else {
                value = serializeObject(obj);
            }
        }
        return value;
    }

    /**
     * Задает сортировку в базе данных
     *
     * @param sortTypeId   идентификатор вида сортировки
     * @param categoryId   идентифкатор категории
     * @param parameterIds список идентификаторов параметров
     */
    public void setSortTypes(long sortTypeId, long categoryId, List<Long> parameterIds) {
        // Old rows for this (sortTypeId, categoryId) pair are removed first, so the pair always
        // has at most one row. getParameterIds reads only the first row.
        deleteSortType(sortTypeId, categoryId);
        // The ids are stored as one comma-joined string, for example [5, 7, 9] becomes "5,7,9",
        // and split() parses it back. An empty list stores "", which reads back as an empty list.
        String parameters = TextUtils.join(",", parameterIds);
        ContentValues values = new ContentValues();
        values.put("sort_type_id", sortTypeId);
        values.put("category_id", categoryId);
        values.put("parameter_id", parameters);

        mContentResolver.insert(Contractor.SortTable.buildContentUri(mAuthority), values);
    }

    /**
     * Задает сортировку в базе данных
     *
     * @param sortTypeId   идентификатор вида сортировки
     * @param categoryId   идентифкатор категории
     * @param parameterIds список идентификаторов параметров
     */
    public void setSortTypes(long sortTypeId, long categoryId, Long... parameterIds) {
        setSortTypes(sortTypeId, categoryId, Arrays.asList(parameterIds));
    }

    /**
     * Задает параметр-зависимость в базу данных
     *
     * @param parameterId идентификатор параметра
     * @param dependentId идентификатор параметра-зависимости
     * @param key         ключ зависимости
     * @return uri сохраненного параметра-зависимости
     */
    public Uri setDependent(long parameterId, long dependentId, String key) {
        ContentValues values = new ContentValues();
        values.put("parameter_id", parameterId);
        values.put("dependent_id", dependentId);
        values.put("dependent_key", key);

        return mContentResolver.insert(Contractor.DependentTable.buildContentUri(mAuthority), values);
    }

    /**
     * Задает секцию в базу данных
     *
     * @param section секция
     */
    public void setSection(Section section) {
        ContentValues values = new ContentValues();
        values.put("section_id", section.getId());
        values.put("section_version", section.getVersion());
        values.put("section_name", section.getName());
        values.put("section_label", section.getLabel());
        values.put("section_label_eng", section.getLabelEng());
        values.put("section_label_kaz", section.getLabelKaz());
        values.put("section_updated_at", section.getUpdatedAt());

        mContentResolver.insert(Contractor.SectionTable.buildContentUri(mAuthority), values);
    }

    /**
     * Задает принадлежность категории секции в базу данных
     *
     * @param sectionId     идентификатор секции
     * @param categoryId    идентификатор категории
     * @param position      позиция категории в секции
     */
    private void setSectionCategory(long sectionId, long categoryId, long position){
        setSectionCategory(sectionId, categoryId, position, true);
    }

    /**
     * Задает принадлежность категории или секции секции в базу данных
     *
     * @param sectionId     идентификатор секции
     * @param categoryId    идентификатор категории
     * @param position      позиция категории в секции
     * @param isCategory    признак, относится ли к секции категория или секция
     */
    private void setSectionCategory(long sectionId, long categoryId, long position, boolean isCategory){
        ContentValues values = new ContentValues();
        values.put("section_id", sectionId);
        values.put("category_id", categoryId);
        values.put("section_position", position);
        values.put("category_type", isCategory ? "CATEGORY" : "SECTION");

        Uri SectionCategoryUri = Contractor.SectionCategoryTable.buildSectionCategoryUri(mAuthority);
        mContentResolver.insert(SectionCategoryUri, values);
    }

    /**
     * Задает правила номеров телефонов в базу данных
     *
     * @param phoneRules соответсвующие правила
     */
    public void setPhoneRules(@NonNull List<Mask> phoneRules) {
        // Each rule id is its list position plus one, so the first rule gets 1. Existing rows are
        // not removed here; deletePhoneRules clears the table.
        for (int i = 0; i < phoneRules.size(); i++) {
            Mask rule = phoneRules.get(i);
            ContentValues values = new ContentValues();
            values.put("phone_rule_id", i + 1);
            values.put("phone_rule_format", rule.getMask());

            Uri ruleUri = Contractor.PhoneRuleTable.buildContentUri(mAuthority);
            mContentResolver.insert(ruleUri, values);
        }
    }

    /**
     * Обновляет категорию в базе данных
     *
     * @param category категория
     * @return true, если категория была успешно обновлена, в противном случае false
     */
    public boolean updateCategory(Category category) {
        Uri updateUri = Contractor.CategoryTable.buildContentUri(mAuthority);
        ContentValues values = getContentValues(category);
        String where = "category_id=?";
        String[] whereArgs = {
                String.valueOf(category.getId())
        };
        // Only existing rows are changed, and nothing is inserted. The method returns false when
        // no row has this category id.
        int rowsUpdated = mContentResolver.update(updateUri, values, where, whereArgs);
        return rowsUpdated > 0;
    }

    /**
     * Обновляет принадлежность категории к секции в базе данных или задает ее
     *
     * @param sectionId     идентификатор секции
     * @param categoryId    идентификатор категории
     * @param position      позиция категории в секции
     * @param isCategory    признак, относится ли к секции категория или секция
     * @return true, если категория была успешно обновлена, в противном случае false
     */
    public boolean updateOrInsertSectionCategory(long sectionId, long categoryId, long position, boolean isCategory) {
        Uri updateUri = Contractor.SectionCategoryTable.buildSectionCategoryUri(mAuthority);
        ContentValues values = new ContentValues();
        values.put("section_position", position);

        String where = "section_id=? AND category_id=? AND category_type=?";
        String[] whereArgs = {
                String.valueOf(sectionId),
                String.valueOf(categoryId),
                isCategory ? "CATEGORY" : "SECTION"
        };
        // The return value means "exactly one link row existed and was updated". False does not
        // mean failure. With 0 matches a new row is inserted. With more than one match every
        // duplicate is deleted and a single row is inserted, so afterwards exactly one row exists
        // for the (section, child, type) triple.
        int rowsUpdated = mContentResolver.update(updateUri, values, where, whereArgs);
        boolean isSuccess = true;
        if(rowsUpdated == 0){
            setSectionCategory(sectionId, categoryId, position, isCategory);
            isSuccess = false;
        }else if(rowsUpdated > 1){
            deleteSectionCategory(sectionId, categoryId, isCategory);
            setSectionCategory(sectionId, categoryId, position, isCategory);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Удаляет сортировку из базы данных
     *
     * @param sortType   идентификатор вида сортировки
     * @param categoryId идентификатор категории
     * @return количество удаленных записей
     */
    public int deleteSortType(long sortType, long categoryId) {
        String where = "sort_type_id=? AND category_id=?";
        String[] whereArgs = {
                String.valueOf(sortType),
                String.valueOf(categoryId)
        };

        return mContentResolver.delete(Contractor.SortTable.buildContentUri(mAuthority), where, whereArgs);
    }

    /**
     * Удаляет параметр из базы данных
     *
     * @param parameterId идентификатор параметра
     * @return количество удаленных записей
     */
    public int deleteParameter(long parameterId) {
        String where = "parameter_id=?";
        String[] whereArgs = {
                String.valueOf(parameterId)
        };

        return mContentResolver.delete(Contractor.ParameterTable.buildContentUri(mAuthority), where, whereArgs);
    }

    /**
     * Удаляет параметр-зависимость из базы данных
     *
     * @param dependentParameterId идентификатор параметра-зависимости
     * @return количество удаленных записей
     */
    public int deleteDependent(long dependentParameterId) {
        String where = "dependent_id=?";
        String[] whereArgs = {
                String.valueOf(dependentParameterId)
        };

        return mContentResolver.delete(Contractor.DependentTable.buildContentUri(mAuthority), where, whereArgs);
    }

    /**
     * Удаляет секцию из базы данных
     *
     * @param sectionId идентикфикатор секции
     * @return количество удаленных записей
     */
    public int deleteSection(long sectionId) {
        String where = "section_id=?";
        String[] whereArgs = {
                String.valueOf(sectionId)
        };
        Uri uri = Contractor.SectionTable.buildContentUri(mAuthority);

        // Link rows are removed only when the section row itself was deleted. Only rows where this
        // section is the parent are removed.
        int count = mContentResolver.delete(uri, where, whereArgs);
        if (count > 0) {
            deleteSectionCategorySectionId(sectionId);
        }
        return count;
    }

    /**
     * Удаляет категорию или секцию секции из базы данных
     *
     * @param sectionId идентикфикатор секции
     * @param categoryId    идентификатор категории
     * @param isCategory признак, относится ли к секции категория или секция
     * @return количество удаленных записей
     */
    public int deleteSectionCategory(long sectionId, long categoryId, boolean isCategory){
        Uri updateUri = Contractor.SectionCategoryTable.buildSectionCategoryUri(mAuthority);
        String where = "section_id=? AND category_id=? AND category_type=?";
        String[] whereArgs = {
                String.valueOf(sectionId),
                String.valueOf(categoryId),
                isCategory ? "CATEGORY" : "SECTION"
        };
        return mContentResolver.delete(updateUri, where, whereArgs);
    }

    /**
     * Удаляет все маски номера телефонов из базы данных
     *
     * @return количество удаленных записей
     */
    public int deletePhoneRules() {
        Uri uri = Contractor.PhoneRuleTable.buildContentUri(mAuthority);
        return mContentResolver.delete(uri, null, null);
    }

    /**
     * Удаляет все принадлежности к секции
     *
     * @param sectionId идентикфикатор секции
     */
    private void deleteSectionCategorySectionId(long sectionId) {
        String where = "section_id=?";
        String[] whereArgs = {
                String.valueOf(sectionId)
        };
        Uri uri = Contractor.SectionCategoryTable.buildSectionCategoryUri(mAuthority);

        mContentResolver.delete(uri, where, whereArgs);
    }

    /**
     * Удаляет категорию из принадлежности к секции
     *
     * @param categoryId    идентификатор категории
     * @return количество удаленных записей
     */
    public int deleteSectionCategory(long categoryId) {
        String where = "category_id=?";
        String[] whereArgs = {
                String.valueOf(categoryId)
        };
        Uri uri = Contractor.SectionCategoryTable.buildSectionCategoryUri(mAuthority);

        return mContentResolver.delete(uri, where, whereArgs);
    }

    /**
     * Возвращает категорию
     *
     * @param categoryId идентификатор категории
     * @return категория
     */
    public Category getCategory(long categoryId) {
        Uri categoryUri = Contractor.CategoryTable.buildContentUri(mAuthority);
        String[] proj = Query.CategoryQuery.PROJECTION;
        String where = "category_id=?";
        String[] whereArgs = {
                String.valueOf(categoryId)
        };

        Category category = null;
        Cursor cursor = mContentResolver.query(categoryUri, proj, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                category = getCategory(cursor);
            }
            cursor.close();
        }
        return category;
    }

    /**
     * Возвращает категорию
     *
     * @param name имя категории
     * @return категория
     */
    public Category getCategory(String name) {
        Uri categoryUri = Contractor.CategoryTable.buildContentUri(mAuthority);
        String[] proj = Query.CategoryQuery.PROJECTION;
        String where = "category_name=?";
        String[] whereArgs = {
                name
        };

        Category category = null;
        Cursor cursor = mContentResolver.query(categoryUri, proj, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                category = getCategory(cursor);
            }
            cursor.close();
        }
        return category;
    }

    /**
     * Возвращает коллекцию категорий в соответствии с переданными идентификаторами
     *
     * @param categoryIds идентификаторы категорий
     * @return список категорий
     */
    public List<Category> getCategories(List<Long> categoryIds) {
        Uri categoryUri = Contractor.CategoryTable.buildContentUri(mAuthority);

        List<Category> categories = new ArrayList<>();
        String[] proj = Query.CategoryQuery.PROJECTION;

        if (categoryIds.isEmpty()) {
            return categories;
        }

        // This builds "category_id=? OR category_id=? ..." with one bound argument per id. For
        // example, ids [3, 8] give two placeholders and the args {"3", "8"}.
        StringBuilder whereIds = new StringBuilder();
        String[] whereIdsArgs = new String[categoryIds.size()];
        for (int i = 0; i < categoryIds.size(); i++) {
            whereIdsArgs[i] = categoryIds.get(i) + "";
            if (whereIds.length() > 0) {
                whereIds.append(" OR ");
            }
            whereIds.append("category_id").append("=?");
        }

        Cursor cursor = mContentResolver.query(categoryUri, proj, whereIds.toString(), whereIdsArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Category category = getCategory(cursor);
                    categories.add(category);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return categories;
    }

    /**
     * Возвращает map (идентификатор категории -> текущая версия категории) для всех категорий
     *
     * @return map (идентификатор категории -> текущая версия категории)
     */
    public Map<Long, Long> getCategoryVersions() {
        // If the provider returns the same id twice, the later row's version overwrites the
        // earlier one.
        HashMap<Long, Long> categoryVersions = new HashMap<>();
        Uri categoryUri = Contractor.CategoryTable.buildContentUri(mAuthority);
        String[] proj = {
                "category_id",
                "category_version"
        };
        Cursor cursor = mContentResolver.query(categoryUri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    long version = cursor.getLong(1);
                    categoryVersions.put(id, version);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return categoryVersions;
    }

    /**
     * Возвращает map (идентификатор секции -> текущая версия секции) для всех секций
     *
     * @return map (идентификатор секции -> текущая версия секции)
     */
    public Map<Long, Long> getSectionVersions() {
        HashMap<Long, Long> sectionVersions = new HashMap<>();
        Uri sectionUri = Contractor.SectionTable.buildContentUri(mAuthority);
        String[] proj = {
                "section_id",
                "section_version"
        };
        Cursor cursor = mContentResolver.query(sectionUri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    long version = cursor.getLong(1);
                    sectionVersions.put(id, version);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return sectionVersions;
    }

    /**
     * Возвращает коллекцию категорий в соответствии с переданными идентификаторами
     *
     * @param ids идентификаторы категорий
     * @return список категорий
     */
    public List<Category> getCategories(Long... ids) {
        return getCategories(Arrays.asList(ids));
    }

    /**
     * Возвращает все категории/секции секции
     *
     * @param sectionId идентификатор секции
     * @return список категорий/секций секции
     */
    @NonNull
    public List<Category> getSubcategories(long sectionId) {
        // Child sections come first, ordered by section_position. The category list is appended
        // after them, with its own ordering, so positions are not merged across the two groups.
        List<Category> sectionCategories = new ArrayList<>();

        Uri categoryUri = Contractor.SectionCategoryTable.buildSectionSectionUri(mAuthority, sectionId + "");
        String[] proj = Query.SectionQuery.PROJECTION;
        String orderBy = "section_position ASC";
        Cursor cursor = mContentResolver.query(categoryUri, proj, null, null, orderBy);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Section category = getSection(cursor);
                    sectionCategories.add(category);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        sectionCategories.addAll(getSectionCategories(sectionId));

        return sectionCategories;
    }

    /**
     * Возвращает все категории секции
     *
     * @param sectionId идентификатор секции
     * @return список категорий секции
     */
    @NonNull
    public List<Category> getSectionCategories(long sectionId) {
        List<Category> sectionCategories = new ArrayList<>();

        Uri categoryUri = Contractor.SectionCategoryTable.buildSectionCategoryUri(mAuthority, sectionId + "");
        String[] proj = Query.CategoryQuery.PROJECTION;
        String orderBy = "section_position ASC";
        Cursor cursor = mContentResolver.query(categoryUri, proj, null, null, orderBy);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Category category = getCategory(cursor);
                    sectionCategories.add(category);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return sectionCategories;
    }

    /**
     * Возвращает родительскую секцию для категории по ее идентификатору
     *
     * @param categoryId идентификатор категории
     * @return родительская секция
     */
    @Nullable
    public Section getParentSection(long categoryId) {
        return getParentSection(categoryId, false);
    }

    /**
     * Возвращает родительскую секцию для категории/секции в соответствии с переданным идентификатором
     *
     * @param categoryId идентификатор категории/секции
     * @param isSection признак, является ли переданный идентификатор идентификатором секции
     * @return родительская секция
     */
    @Nullable
    public Section getParentSection(long categoryId, boolean isSection) {
        // Only the first matching link row is used. isSection selects whether categoryId is looked
        // up as a child section or as a child category.
        Section parentSection = null;
        Uri categoryUri = Contractor.SectionCategoryTable.buildSectionSectionUri(mAuthority);
        String[] proj = Query.SectionQuery.PROJECTION;
        String where = "category_id=? AND category_type=?";
        String[] whereArgs = {
                categoryId + "",
                isSection ? "SECTION" : "CATEGORY"
        };
        Cursor cursor = mContentResolver.query(categoryUri, proj, where, whereArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                parentSection = getSection(cursor);
            }
            cursor.close();
        }
        return parentSection;
    }

    /**
     * Возвращает все секции
     *
     * @return список всех секций
     */
    public List<Section> getAllSections() {
        Uri sectionsUri = Contractor.SectionTable.buildContentUri(mAuthority);
        List<Section> sections = new ArrayList<>();
        String[] proj = Query.SectionQuery.PROJECTION;
        Cursor cursor = mContentResolver.query(sectionsUri, proj, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Section section = getSection(cursor);
                    // This runs one additional query per section while the outer cursor is still
                    // open.
                    List<Category> sectionCategories = getSectionCategories(section.getId());
                    section.setCategories(sectionCategories);
                    sections.add(section);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return sections;
    }

    /**
     * Возвращает секцию в соответствии с переданным идентификатором
     *
     * @param sectionId идентификатор секции
     * @return секция
     */
    @Nullable
    public Section getSectionById(long sectionId) {
        Uri sectionsUri = Contractor.SectionTable.buildContentUri(mAuthority);
        Section section = null;
        String[] proj = Query.SectionQuery.PROJECTION;
        String where = "section_id=?";
        String[] whereArgs = {
                String.valueOf(sectionId)
        };
        Cursor cursor = mContentResolver.query(sectionsUri, proj, where, whereArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                section = getSection(cursor);
            }
            cursor.close();
        }
        return section;
    }

    /**
     * Возвращает секцию в соответствии с переданными именем
     *
     * @param name имя секции
     * @return секция
     */
    @Nullable
    public Section getSectionByName(String name) {
        Uri sectionsUri = Contractor.SectionTable.buildContentUri(mAuthority);
        Section section = null;
        String[] proj = Query.SectionQuery.PROJECTION;
        String where = "section_name=?";
        String[] whereArgs = {
                name
        };
        Cursor cursor = mContentResolver.query(sectionsUri, proj, where, whereArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                section = getSection(cursor);
            }
            cursor.close();
        }
        return section;
    }

    /**
     * Проверяет, является ли ресурс секцией
     *
     * @param resourceName Имя ресурса
     * @return true, если ресурс секция, в противном случае false
     */
    public boolean isSection(String resourceName) {
        Uri sectionsUri = Contractor.SectionTable.buildContentUri(mAuthority);

        String where = "section_name=? ";
        String[] whereArgs = {
                resourceName
        };
        String[] proj = { "count(*)" };
        Cursor cursor = mContentResolver.query(sectionsUri, proj, where, whereArgs, null);
        int count = 0;

        if (cursor != null) {
            // count(*) всегда возвращает одну строку, поэтому читается ее значение
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count > 0;
    }

    /**
     * Возвращает все категории
     *
     * @return список всех категорий
     */
    public List<Category> getAllCategories() {
        Uri categoryUri = Contractor.CategoryTable.buildContentUri(mAuthority);

        List<Category> categories = new ArrayList<>();
        String[] proj = Query.CategoryQuery.PROJECTION;

        Cursor cursor = mContentResolver.query(categoryUri, proj, /*where*/null, /*whereArgs*/null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Category category = getCategory(cursor);
                    categories.add(category);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return categories;
    }

    /**
     * Возвращает параметр в соответствии с переданным идентификатором
     *
     * @param parameterId идентификатор параметра
     * @return параметр
     */
    @Nullable
    public Parameter getParameter(long parameterId) {
        Uri parameterUri = Contractor.ParameterTable.buildContentUri(mAuthority);
        Parameter parameter = null;
        String[] proj = Query.ParameterQuery.PROJECTION;
        String where = "parameter_id=?";
        String[] whereArgs = {
                String.valueOf(parameterId)
        };

        // A row that fails to parse is logged, and the method returns null just as when no row
        // matches.
        Cursor cursor = mContentResolver.query(parameterUri, proj, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    parameter = getParameter(cursor);
                } catch (IOException e) {
                    Logger.e(TAG, e.getLocalizedMessage(), e);
                }
            }
            cursor.close();
        }
        return parameter;
    }

    /**
     * Возвращает имя параметра по его идентификатору
     *
     * @param parameterId идентификатор параметра
     * @return имя параметра
     */
    @Nullable
    public String getParameterName(long parameterId) {
        Uri parameterUri = Contractor.ParameterTable.buildContentUri(mAuthority);
        String name = null;
        String[] proj = {
                "parameter_name"
        };
        String where = "parameter_id=?";
        String[] whereArgs = {
                String.valueOf(parameterId)
        };

        Cursor cursor = mContentResolver.query(parameterUri, proj, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Возвращает параметр в соответствии с переданным именем
     *
     * @param name имя параметра
     * @return параметр
     */
    @Nullable
    public Parameter getParameter(String name) {
        Uri parameterUri = Contractor.ParameterTable.buildContentUri(mAuthority);
        Parameter parameter = null;
        String[] proj = Query.ParameterQuery.PROJECTION;
        String where = "parameter_name=?";
        String[] whereArgs = {
                name
        };

        Cursor cursor = mContentResolver.query(parameterUri, proj, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    parameter = getParameter(cursor);
                } catch (IOException e) {
                    Logger.e(TAG, e.getLocalizedMessage(), e);
                }
            }
            cursor.close();
        }
        return parameter;
    }

    /**
     * Возвращает параметры в соответствии с переданным именем
     *
     * @param name имя параметра
     * @return параметры
     */
    public List<Parameter> getParameters(String name) {
        Uri parameterUri = Contractor.ParameterTable.buildContentUri(mAuthority);
        String[] proj = Query.ParameterQuery.PROJECTION;
        String where = "parameter_name=?";
        String[] whereArgs = {
                name
        };
        List<Parameter> parameter = new ArrayList<>();

        // Rows whose parameter fails to parse are logged and skipped, so the list can be shorter
        // than the number of matching rows.
        Cursor cursor = mContentResolver.query(parameterUri, proj, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        parameter.add(getParameter(cursor));
                    } catch (IOException e) {
                        Logger.e(TAG, e.getLocalizedMessage(), e);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return parameter;
    }

    /**
     * Возвращает параметр-зависимость в соответствии с переданным идентификатором и ключом
     *
     * @param parameterId идентификатор параметра
     * @param key         ключ зависимости
     * @return параметр
     */
    public Parameter getDependentParameter(long parameterId, String key) {
        Uri parameterUri = Contractor.DependentTable.buildDependentParameterUri(mAuthority, key);
        Parameter dependent = null;
        String[] proj = Query.ParameterQuery.PROJECTION;
        // The columns are qualified with the dependent table name because both dependent rows and
        // parameter rows carry a parameter_id column.
        String where = "dependent.parameter_id=? AND dependent.dependent_key=?";
        String[] whereArgs = {
                String.valueOf(parameterId),
                key
        };

        Cursor cursor = mContentResolver.query(parameterUri, proj, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    dependent = getParameter(cursor);
                } catch (IOException e) {
                    Logger.e(TAG, e.getLocalizedMessage(), e);
                }
            }
            cursor.close();
        }
        return dependent;
    }

    /**
     * Возвращает коллекцию параметров, относящихся к переданной категории
     *
     * @param categoryId идентификатор категории
     * @return список параметров
     */
    public List<Parameter> getParameterList(long categoryId) {
        List<Parameter> parameters = new ArrayList<>();

        // The ids from sort types 0, 1 and 2 are merged in a HashSet. A parameter listed under
        // several of them is loaded once, and the sort order of the stored lists is not kept.
        Set<Long> parameterIds = new HashSet<>();
        parameterIds.addAll(getParameterIds(categoryId, 0));
        parameterIds.addAll(getParameterIds(categoryId, 1));
        parameterIds.addAll(getParameterIds(categoryId, 2));

        // Ids with no stored parameter, or whose row fails to parse, are left out of the result.
        for (Long parameterId : parameterIds) {
            Parameter parameter = getParameter(parameterId);
            if (parameter != null) {
                parameters.add(parameter);
            }
        }
        return parameters;
    }

    /**
     * Возвращает map (идентификатор параметра -> текущая версия параметра) для диапазона параметров
     *
     * @param offset   сколько параметров пропустить от начала
     * @param limit    сколько параметров вернуть
     * @return parameterId -> parameterVersion map
     */
    public Map<Long, Long> getParameterVersions(int offset, int limit) {
        // Offset and limit are encoded into the URI, not passed as a selection.
        Uri uri = Contractor.ParameterTable.buildParameterUri(mAuthority, offset, limit);

        Map<Long, Long> parameterVersions = new HashMap<>();

        String[] proj = {
                "parameter_id",
                "parameter_version"
        };

        Cursor cursor = mContentResolver.query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    parameterVersions.put(cursor.getLong(0), cursor.getLong(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return parameterVersions;
    }

    /**
     * Возвращает коллекцию параметров, относящихся к переданной категории и имеющих переданный вид сортировки
     *
     * @param categoryId   идентификатор категории
     * @param sortTypeId   идентификатор вида сортировки
     * @return список параметров
     */
    public List<Parameter> getParameterList(long categoryId, int sortTypeId) {
        List<Parameter> parameters = new ArrayList<>();
        List<Long> parameterIds = getParameterIds(categoryId, sortTypeId);
        for (Long parameterId : parameterIds) {
            Parameter parameter = getParameter(parameterId);
            if (parameter != null) {
                parameters.add(parameter);
            }
        }
        return parameters;
    }

    /**
     * Возвращает коллекцию масок для переданного номера телефона
     *
     * @param phone номер телефона
     * @return коллекция масок
     */
    @NonNull
    public List<Mask> getMasks(@NonNull String phone) {
        return getMasks(phone, false);
    }

    /**
     * Возвращает коллекцию масок для переданного номера телефона
     *
     * @param phone        номер телефона
     * @param shouldSearch искать ли маски по коду и префиксу, если точных совпадений нет
     * @return коллекция масок
     */
    @NonNull
    public List<Mask> getMasks(@NonNull String phone, boolean shouldSearch) {
        // The phone is split on the first '(' and the first ')'. For example, "+7(701)123" gives
        // prefix "+7", code "701" and number "123". A bracket at index 0 is not treated as an
        // opening bracket, because the check is "> 0". Without brackets the whole trimmed phone
        // becomes the prefix, code stays "" and number stays null. Any spaces after ')' stay in
        // the number.
        String prefix;
        String code = "";
        String number = null;
        List<Mask> rules;

        int openBracket = phone.indexOf('(');
        int closeBracket = phone.indexOf(')');

        if (openBracket > 0) {
            prefix = phone.substring(0, openBracket).trim();
        } else {
            prefix = phone.trim();
        }

        if (openBracket > 0 && closeBracket > 0) {
            code = phone.substring(openBracket + 1, closeBracket);
        } else if (openBracket > 0) {
            code = phone.substring(openBracket + 1, phone.length());
        }

        if (closeBracket > 0) {
            number = phone.substring(closeBracket + 1, phone.length());
        }

        rules = getMatchingMasks(prefix, code, number);

        // The fallback widens the match step by step: first the exact number, then prefix plus
        // code, then prefix alone. It stops at the first step that finds anything.
        if (shouldSearch) {
            if (rules.size() == 0) {
                rules = getMatchingMasks(prefix, code, null);
                if (rules.size() == 0) {
                    rules = getMatchingMasks(prefix, "", null);
                }
            }
        }
        return rules;
    }

    /**
     * Возвращает маски, соответствующие префиксу, коду и номеру
     *
     * @param prefix number starting, basically country identifier, string
     * @param code   operator's code parameter
     * @param number number
     * @return Список соответсвующих правил
     */
    public List<Mask> getMatchingMasks(String prefix, String code, String number) {
        return getMatchingMasks(prefix, code, number, -1, -1);
    }

    /**
     * Возвращает маски, соответствующие префиксу, коду и номеру
     *
     * @param prefix number starting, basically country identifier, string
     * @param code   operator's code parameter
     * @param number number
     * @param limit  ограничение количества записей, отрицательное - без ограничения
     * @param offset смещение, отрицательное - без смещения
     * @return Список соответсвующих правил
     */
    public List<Mask> getMatchingMasks(String prefix, String code, String number, int limit, int offset) {
        Uri uri;
        // The paged URI is used when either limit or offset is non-negative. Only when both are
        // negative is the plain table URI used.
        if (limit < 0 && offset < 0) {
            uri = Contractor.PhoneRuleTable.buildContentUri(mAuthority);
        } else {
            // The argument order here is limit, then offset.
            uri = Contractor.PhoneRuleTable.buildContentUri(mAuthority, limit, offset);
        }

        String[] PROJECTION = new String[]{
                "phone_rule_format",
        };

        // GLOB is case-sensitive and uses '*' for any run of characters. With prefix "+7" and code
        // "701", an empty number gives the pattern "+7* (701*)*", while number "123" gives "+7
        // (701) 123*". Stored formats must therefore keep the single spaces around the brackets
        // for the exact form to match.
        String where = "phone_rule_format GLOB ?";
        String pattern;
        if (Utils.isEmpty(number)) {
            pattern = prefix + "* (" + code + "*)*";
        } else {
            pattern = prefix + " (" + code + ") " + number + "*";
        }
        String[] whereArgs = new String[]{pattern};
        Cursor cursor;
        List<Mask> masks;
        masks = new ArrayList<>();
        cursor = mContentResolver.query(uri, PROJECTION, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Mask mask = new Mask(cursor.getString(0));
                    masks.add(mask);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return masks;
    }

    /**
     * Returns null when the provider gives no cursor, and an empty list when no row matches. Only
     * the first matching row is used.
     */
    private List<Long> getParameterIds(long categoryId, int sortTypeId) {
        Uri uri = Contractor.SortTable.buildSortUri(mAuthority, sortTypeId + "");
        List<Long> parameterIds = null;
        String[] proj = {
                "parameter_id"
        };
        String where = "category_id=? AND sort_type_id=?";
        String[] whereArgs = {
                String.valueOf(categoryId),
                String.valueOf(sortTypeId)
        };

        Cursor cursor = mContentResolver.query(uri, proj, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                parameterIds = split(cursor.getString(0), ',');
            } else {
                parameterIds = new ArrayList<>();
            }
            cursor.close();
        }

        return parameterIds;
    }

    /**
     * Pieces that are not numbers are logged and skipped, so "5,x,7" gives [5, 7]. An empty string
     * splits into a single "" piece, fails to parse and yields an empty list.
     */
    private static List<Long> split(String data, char delimiter) {
        String[] stringValues = data.split(String.valueOf(delimiter));
        List<Long> values = new ArrayList<>(stringValues.length);
        for (String stringValue : stringValues) {
            try {
                values.add(Long.valueOf(stringValue));
            } catch (NumberFormatException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        return values;
    }

    /**
     * Конструирует параметр в соответствии с переданным курсором.
     * Курсор должен передвигаться нужным методом.
     * Обязанность закрыть курсор после завершения операции ложится на вызываемый метод.
     *
     * @param cursor курсор на результат запроса
     * @return параметр
     */
    public static Parameter getParameter(Cursor cursor) throws IOException {
        // Column indexes are positions in Query.ParameterQuery.PROJECTION. Any cursor passed here
        // must use that projection in that exact order, including the joined cursor in
        // getDependentParameter. Reordering the projection silently shifts every field.
        String rawValues = cursor.getString(15);
        List<HtmlValue> values = null;
        // An empty html_value_values column leaves values as null, not an empty list, before it is
        // handed to HtmlValuesDescriptor.
        if (!TextUtils.isEmpty(rawValues)) {
            values = getHtmlValues(rawValues);
        }
        String elementSearch = cursor.getString(17);
        // The enum columns hold name() strings written by setParameter, so valueOf round-trips
        // them. A name that no constant matches throws IllegalArgumentException. That exception is
        // not the IOException callers catch.
        HtmlValuesDescriptor presenterModel = new HtmlValuesDescriptor(HtmlValuesDescriptor.ElementType.valueOf(cursor.getString(13)),
                HtmlValuesDescriptor.ValueType.valueOf(cursor.getString(14)), values, elementSearch);

        String rawValidators = cursor.getString(8);
        String name = cursor.getString(2);
        List<Validator> validators = JsonAPIParser.parseValidatorsList(JsonAPIParser.composeValidatorList(rawValidators));
        // Boolean columns are read back as true only when the stored int is exactly 1.
        return new Parameter(cursor.getLong(0), cursor.getLong(16), cursor.getLong(1), name, cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(12),
                cursor.getInt(9) == 1, cursor.getInt(10) == 1, cursor.getInt(11) == 1, Parameter.getParameterTypeByName(cursor.getString(7)), validators, presenterModel);
    }

    /**
     * An empty or null raw value gives an empty list without invoking the parser.
     */
    public static List<HtmlValue> getHtmlValues(String rawValue) throws IOException {
        List<HtmlValue> htmlValues;
        if (!Utils.isEmpty(rawValue)) {
            htmlValues = JsonAPIParser.parseHtmlValues(rawValue);
        } else {
            htmlValues = new ArrayList<>();
        }
        return htmlValues;
    }

    /**
     * The positions follow Query.CategoryQuery.PROJECTION and must stay in that order.
     */
    private static Category getCategory(Cursor cursor) {
        return new Category(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6));
    }

    /**
     * The positions follow Query.SectionQuery.PROJECTION and must stay in that order.
     */
    private static Section getSection(Cursor cursor) {
        return new Section(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6));
    }

    private ContentValues getContentValues(Category category) {
        ContentValues values = new ContentValues();
        values.put("category_id", category.getId());
        values.put("category_version", category.getVersion());
        values.put("category_name", category.getName());
        values.put("category_label", category.getLabel());
        values.put("category_label_eng", category.getLabelEng());
        values.put("category_label_kaz", category.getLabelKaz());
        values.put("category_updated_at", category.getUpdatedAt());

        return values;
    }
}
