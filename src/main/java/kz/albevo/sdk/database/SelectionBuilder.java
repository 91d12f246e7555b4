package kz.albevo.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the table, selection and grouping of one provider operation. Each {@link #where} adds a
 * clause joined to the others with AND.
 */
public class SelectionBuilder {

    private String mTable;
    private String mGroupBy;
    private final Map<String, String> mProjectionMap = new HashMap<>();
    private final StringBuilder mSelection = new StringBuilder();
    private final ArrayList<String> mSelectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * An empty selection adds nothing; it must then come without arguments.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            Collections.addAll(mSelectionArgs, selectionArgs);
        }
        return this;
    }

    public SelectionBuilder groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    /**
     * Qualifies the given columns with the table name in queries, for columns that a joined table
     * has too.
     */
    public SelectionBuilder mapToTable(String[] columns, String table) {
        if (columns != null) {
            for (String column : columns) {
                mProjectionMap.put(column, table + "." + column);
            }
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String orderBy, String limit) {
        return db.query(distinct, mTable, mapColumns(columns), getSelection(), getSelectionArgs(), mGroupBy,
                null, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    /**
     * Returns a copy, because callers pass shared projection arrays.
     */
    private String[] mapColumns(String[] columns) {
        if (columns == null) {
            return null;
        }
        final String[] mapped = columns.clone();
        for (int i = 0; i < mapped.length; i++) {
            final String target = mProjectionMap.get(mapped[i]);
            if (target != null) {
                mapped[i] = target;
            }
        }
        return mapped;
    }
}
