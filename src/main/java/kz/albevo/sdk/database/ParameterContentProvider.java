/*
 * Serves parameter, category, sort, section, section-category, dependent and phone-rule tables
 * from the SQLite helper supplied by AssetDatabase. buildMatcher turns each URI path into an
 * integer code. getProviderType, insert and the two selection builders then switch on that code to
 * pick a MIME type, a target table for inserts, or a SelectionBuilder holding the table, joins,
 * filters and grouping. buildSimpleSelection names only a single table, while
 * buildExpandedSelection adds the joins and section filters. The class is abstract and relies on
 * getCredentials, mAuthority and mUriMatcher from CoreContentProvider.
 */
package kz.albevo.sdk.database;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class ParameterContentProvider extends CoreContentProvider {

    /**
     * Match codes are grouped by hundreds per table family; the values only need to differ from
     * each other and from UriMatcher.NO_MATCH.
     */
    private static final int PARAMETER = 100;
    private static final int PARAMETER_ID = 101;
    private static final int PARAMETER_DEPENDENT = 102;
    private static final int PARAMETER_DEPENDENT_ID = 103;
    private static final int PARAMETER_CATEGORY = 104;
    private static final int PARAMETER_CATEGORY_SORT = 105;
    private static final int PARAMETER_CATEGORY_SORT_ID = 106;

    private static final int CATEGORY = 200;
    private static final int CATEGORY_ID = 201;

    private static final int SORT = 300;
    private static final int SORT_ID = 301;

    private static final int SECTION = 400;
    private static final int SECTION_ID = 401;
    /**
     * SECTION_SECTION is 405 and SECTION_SECTION_ID is 404, out of numeric order; the switches
     * only need the values to be distinct.
     */
    private static final int SECTION_SECTION = 405;
    private static final int SECTION_SECTION_ID = 404;
    private static final int SECTION_CATEGORY = 402;
    private static final int SECTION_CATEGORY_ID = 403;

    private static final int PHONE_RULE = 500;
    private static final int PHONE_RULE_ID = 501;

    /**
     * Set in onCreate and used by getWritableDatabase, so no database access works before onCreate
     * has run.
     */
    protected SQLiteOpenHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        // The helper comes from AssetDatabase.getInstance with this provider's credentials and is
        // assigned before the base onCreate runs.
        mDatabaseHelper = AssetDatabase.getInstance(getContext(), getCredentials());
        return super.onCreate();
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return mDatabaseHelper.getWritableDatabase();
    }

    @Override
    protected UriMatcher buildMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(mAuthority, "parameter", PARAMETER);
        matcher.addURI(mAuthority, "parameter/category/*", PARAMETER_CATEGORY);
        // UriMatcher splits the path with String.split, which drops the trailing empty segment, so
        // this pattern matches parameter/category/X/sort.
        matcher.addURI(mAuthority, "parameter/category/*/sort/", PARAMETER_CATEGORY_SORT);
        matcher.addURI(mAuthority, "parameter/category/*/sort/*", PARAMETER_CATEGORY_SORT_ID);
        matcher.addURI(mAuthority, "parameter/dependent", PARAMETER_DEPENDENT);
        matcher.addURI(mAuthority, "parameter/dependent/*", PARAMETER_DEPENDENT_ID);
        matcher.addURI(mAuthority, "parameter/*", PARAMETER_ID);
        matcher.addURI(mAuthority, "category", CATEGORY);
        matcher.addURI(mAuthority, "category/*", CATEGORY_ID);
        matcher.addURI(mAuthority, "sort", SORT);
        matcher.addURI(mAuthority, "sort/*", SORT_ID);
        matcher.addURI(mAuthority, "section", SECTION);
        matcher.addURI(mAuthority, "section/category", SECTION_CATEGORY);
        matcher.addURI(mAuthority, "section/category/*", SECTION_CATEGORY_ID);
        matcher.addURI(mAuthority, "section/section", SECTION_SECTION);
        matcher.addURI(mAuthority, "section/section/*", SECTION_SECTION_ID);
        matcher.addURI(mAuthority, "section/*", SECTION_ID);
        matcher.addURI(mAuthority, "phone_rule", PHONE_RULE);
        matcher.addURI(mAuthority, "phone_rule/*", PHONE_RULE_ID);

        return matcher;
    }

    @Override
    protected String getProviderType(Uri uri, int uriMatchCode) {
        // Each code maps to a dir or item MIME type for its table; a code with no case, including
        // NO_MATCH, throws UnsupportedOperationException naming the URI.
        String contentType;
        switch (uriMatchCode) {
            case PARAMETER:
            case PARAMETER_CATEGORY:
            case PARAMETER_CATEGORY_SORT:
            case PARAMETER_CATEGORY_SORT_ID:
                contentType = "vnd.android.cursor.dir/vnd.torvilio_sdk.parameter";
                break;
            case PARAMETER_ID:
            case PARAMETER_DEPENDENT:
            case PARAMETER_DEPENDENT_ID:
                contentType = "vnd.android.cursor.item/vnd.torvilio_sdk.parameter";
                break;
            case CATEGORY:
            case SECTION_CATEGORY:
                contentType = "vnd.android.cursor.dir/vnd.torvilio_sdk.category";
                break;
            case CATEGORY_ID:
            case SECTION_CATEGORY_ID:
                contentType = "vnd.android.cursor.item/vnd.torvilio_sdk.category";
                break;
            case SORT:
                contentType = "vnd.android.cursor.dir/vnd.torvilio_sdk.sort";
                break;
            case SORT_ID:
                contentType = "vnd.android.cursor.item/vnd.torvilio_sdk.sort";
                break;
            case SECTION:
            case SECTION_SECTION_ID:
                contentType = "vnd.android.cursor.dir/vnd.torvilio_sdk.section";
                break;
            case SECTION_ID:
            case SECTION_SECTION:
                contentType = "vnd.android.cursor.item/vnd.torvilio_sdk.section";
                break;
            case PHONE_RULE:
                contentType = "vnd.android.cursor.dir/vnd.torvilio_sdk.phone_rule";
                break;
            case PHONE_RULE_ID:
                contentType = "vnd.android.cursor.item/vnd.torvilio_sdk.phone_rule";
                break;
            default:
                throw new UnsupportedOperationException(String.format("URI %s is not supported",
                    uri));
        }
        return contentType;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        final SQLiteDatabase database = getWritableDatabase();
        // Inserts are accepted only for the codes listed below; every other path, including all id
        // paths, reaches the default and throws.
        final int matchCode = mUriMatcher.match(uri);
        long _id;

        Uri insertedUri;
        switch (matchCode) {
            case PHONE_RULE:
                // insertOrThrow raises SQLException on failure, so notifyChange runs only after a
                // successful insert, and it notifies observers of the incoming URI.
                _id = database.insertOrThrow("phone_rule", null, values);
                notifyChange(uri);
                insertedUri = Contractor.PhoneRuleTable.buildContentUri(mAuthority, _id);
                break;
            case PARAMETER:
                // For parameter and category rows the returned URI uses the id column from the
                // values instead of the SQLite row id. For example, parameter_id "p7" gives
                // buildParameterUri(authority, "p7"), and a missing key passes null to the
                // builder.
                database.insertOrThrow("parameter", null, values);
                notifyChange(uri);
                String parameter = values.getAsString("parameter_id");
                insertedUri = Contractor.ParameterTable.buildParameterUri(mAuthority, parameter);
                break;
            case PARAMETER_DEPENDENT:
                // Dependent, sort, section and section-category rows are addressed by the SQLite
                // row id, turned into text by concatenation.
                _id = database.insertOrThrow("dependent", null, values);
                notifyChange(uri);
                insertedUri = Contractor.DependentTable.buildDependentParameterUri(mAuthority, "" + _id);
                break;
            case CATEGORY:
                database.insertOrThrow("category", null, values);
                notifyChange(uri);
                String category = values.getAsString("category_id");
                insertedUri = Contractor.CategoryTable.buildCategoryUri(mAuthority, category);
                break;
            case SORT:
                _id = database.insertOrThrow("sort", null, values);
                notifyChange(uri);
                insertedUri = Contractor.SortTable.buildSortUri(mAuthority, "" + _id);
                break;
            case SECTION:
                _id = database.insertOrThrow("section", null, values);
                notifyChange(uri);
                insertedUri = Contractor.SectionTable.buildSectionUri(mAuthority, "" + _id);
                break;
            case SECTION_CATEGORY:
                _id = database.insertOrThrow("section_category", null, values);
                notifyChange(uri);
                insertedUri = Contractor.SectionCategoryTable.buildSectionCategoryUri(mAuthority, "" + _id);
                break;
            default:
                throw new UnsupportedOperationException(String.format("URI %s is not supported",
                    uri));
        }
        return insertedUri;
    }

    @Override
    protected SelectionBuilder buildSimpleSelection(Uri uri) {
        // Only the table is chosen. An id code selects the same table as its collection code, and
        // no id condition is added here. Codes with no case, such as the joined parameter paths,
        // the section/section paths and NO_MATCH, return the builder without a table.
        SelectionBuilder builder = new SelectionBuilder();
        // The match code is computed here from the URI, whereas buildExpandedSelection receives it
        // from its caller.
        final int matchCode = mUriMatcher.match(uri);
        switch (matchCode) {
            case PHONE_RULE:
            case PHONE_RULE_ID:
                builder = builder.table("phone_rule");
                break;
            case PARAMETER_ID:
            case PARAMETER:
                builder = builder.table("parameter");
                break;
            case PARAMETER_DEPENDENT_ID:
            case PARAMETER_DEPENDENT:
                builder = builder.table("dependent");
                break;
            case CATEGORY_ID:
            case CATEGORY:
                builder = builder.table("category");
                break;
            case SORT_ID:
            case SORT:
                builder = builder.table("sort");
                break;
            case SECTION_ID:
            case SECTION:
                builder = builder.table("section");
                break;
            case SECTION_CATEGORY_ID:
            case SECTION_CATEGORY:
                builder = builder.table("section_category");
                break;
        }
        return builder;
    }

    @Override
    protected SelectionBuilder buildExpandedSelection(Uri uri, int uriMatchCode,
        String[] projection) {
        // Codes with no case below return the builder with no table set.
        SelectionBuilder builder = new SelectionBuilder();
        switch (uriMatchCode) {
            case PHONE_RULE:
            case PHONE_RULE_ID:
                builder = builder.table("phone_rule");
                break;
            case PARAMETER_ID:
            case PARAMETER:
                builder = builder.table("parameter");
                break;
            case PARAMETER_DEPENDENT:
            case PARAMETER_DEPENDENT_ID:
                // The left join keeps every parameter row even when there is no dependent row;
                // dependent rows attach where dependent_id equals parameter_id.
                builder = builder
                    .table(
                        "parameter LEFT JOIN dependent"
                            + " ON parameter.parameter_id="
                            + "dependent.dependent_id");
                // The projection is passed through mapToTable with parameter as the table, so
                // columns are taken from the parameter side of the join.
                builder = builder.mapToTable(projection, "parameter");
                break;
            case PARAMETER_CATEGORY:
            case PARAMETER_CATEGORY_SORT:
            case PARAMETER_CATEGORY_SORT_ID:
                // All three category paths share one join to sort; no category or sort value from
                // the URI is added as a filter here.
                builder = builder
                    .table(
                        "parameter LEFT JOIN sort"
                            + " ON parameter.parameter_id="
                            + "sort.parameter_id");
                // parameter_id exists in both parameter and sort, so the projection is mapped to
                // the parameter table.
                builder = builder.mapToTable(projection, "parameter");
                break;
            case CATEGORY_ID:
            case CATEGORY:
                builder = builder.table("category");
                break;
            case SORT_ID:
            case SORT:
                builder = builder.table("sort");
                break;
            case SECTION_ID:
            case SECTION:
                // Grouping by section_id returns one row per section id even when several rows
                // share it.
                builder = builder.table("section").groupBy(
                    "section_id");
                break;
            case SECTION_CATEGORY:
                // Categories are joined to their section links and grouped by the link's
                // section_id, giving one row per parent section plus one group with a null
                // section_id for categories that have no link.
                builder = builder
                    .table("category LEFT JOIN "
                        + "section_category ON "
                        + "category.category_id="
                        + "section_category.category_id")
                    .mapToTable(projection, "category")
                    .groupBy("section_category.section_id");
                break;
            case SECTION_CATEGORY_ID:
                // The parent section id is read from the URI. Both where calls apply, keeping only
                // links of type CATEGORY under that parent, so categories without a link do not
                // appear.
                String parentSectionId = Contractor.SectionCategoryTable.getSectionId(uri);
                builder = builder
                    .table("category LEFT JOIN "
                        + "section_category ON "
                        + "category.category_id="
                        + "section_category.category_id")
                    .mapToTable(projection, "category")
                    .where("section_category.category_type=?",
                        "CATEGORY")
                    .where("section_category.section_id=?", parentSectionId);
                break;
            case SECTION_SECTION_ID:
                // Here section.section_id is matched against the link's category_id, so the rows
                // are the child sections listed with link type SECTION under the parent id read
                // from the URI by the same getSectionId helper.
                String sectionId = Contractor.SectionCategoryTable.getSectionId(uri);
                builder = builder
                    .table("section LEFT JOIN "
                        + "section_category ON "
                        + "section.section_id="
                        + "section_category.category_id")
                    .mapToTable(projection, "section")
                    .where("section_category.category_type=?",
                        "SECTION")
                    .where("section_category.section_id=?", sectionId);
                break;
            case SECTION_SECTION:
                // This join uses section_category.section_id, so a section appears once for each
                // link where it is the parent, and a section with no links appears once with null
                // link columns; no grouping or filter is applied.
                builder = builder
                    .table("section LEFT JOIN "
                        + "section_category ON "
                        + "section.section_id="
                        + "section_category.section_id")
                    .mapToTable(projection, "section");
                break;
        }
        return builder;
    }
}
