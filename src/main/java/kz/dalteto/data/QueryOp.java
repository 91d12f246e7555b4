/*
 * Immutable description of one change to a query: an operation code from the constants below, the
 * key it targets, a value, a delay and a flag for keys that are not data keys. The shorter
 * constructors chain to the full one. A missing delay becomes -1 and a missing flag becomes false.
 */
package kz.dalteto.data;

/**
 * Query operations helper class
 */
public class QueryOp {
    public static final int ADD = 1;
    public static final int ADD_NON_OR = 2;
    public static final int ADD_RANGE_FROM = 3;
    public static final int ADD_RANGE_TO = 4;
    public static final int SET = 5;
    public static final int SET_NON_OR = 6;
    public static final int SET_RANGE_FROM = 7;
    public static final int SET_RANGE_TO = 8;
    public static final int REMOVE = 9;
    public static final int REMOVE_RANGE_FROM = 10;
    public static final int REMOVE_RANGE_TO = 11;

    public final int cmd;
    public final String key;
    public final Object value;
    public final long delay;
    public final boolean nonDataKey;

    public QueryOp(int cmd, String key, Object value) {
        this(cmd, key, value, -1L);
    }

    public QueryOp(int cmd, String key, Object value, long delay) {
        this(cmd, key, value, delay, false);
    }

    public QueryOp(int cmd, String key, Object value, long delay, boolean nonDataKey) {
        this.cmd = cmd;
        this.key = key;
        this.value = value;
        this.delay = delay;
        this.nonDataKey = nonDataKey;
    }
}
