package jp.alrinor;

import android.database.Cursor;

import java.util.Iterator;

/**
 * Helper class for joining two cursors into a single stream
 * that iterates over a key that is represented as a 64-bit integer
 */
public final class CursorJoinerWithIntKey implements Iterator<CursorJoinerWithIntKey.Result>,
        Iterable<CursorJoinerWithIntKey.Result> {


    /**
     * The result of a call to next().
     */
    public enum Result {
        /** the cursor comparison indicates that the right cursor has the next value */
        RIGHT,
        /** the cursor comparison indicates that the left cursor has the next value */
        LEFT,
        /** the cursor comparison indicates that both cursors have the same value */
        BOTH
    }
    
    /**
     * @param left The left cursor to compare
     * @param leftColumnNames names of the columns in the left cursor that will
     *   be used to compare the rows. There must be the same number of columns as
     *   there are in rightColumnNames. Each column must have an integral type
     * @param right The right cursor to compare
     * @param rightColumnNames names of the columns in the right cursor that will
     *   be used to compare the rows. There must be the same number of columns as
     *   there are in leftColumnNames. Each column must have an integral type
     * @param descending Row values are ascending or descending
     *
     */
    public CursorJoinerWithIntKey(Cursor left, String[] leftColumnNames,
            Cursor right, String[] rightColumnNames, boolean descending) {
        // Key columns are compared by position, left[i] against right[i], so both sides need the
        // same count. This is checked before either cursor is moved.
        if (leftColumnNames.length != rightColumnNames.length) {
            throw new IllegalArgumentException(
                "you must have the same number of columns on the left and right, "
                + leftColumnNames.length + " != " + rightColumnNames.length);
        }
        mCursorLeft = left;
        mCursorRight = right;
        // Both cursors are rewound. An empty cursor is then already after last and only
        // contributes nothing.
        mCursorLeft.moveToFirst();
        mCursorRight.moveToFirst();
        // No comparison yet, so the first next() reads the first rows without advancing.
        mCompareResultIsValid = false;
        mColumnsLeft = buildColumnIndiciesArray(left, leftColumnNames);
        mColumnsRight = buildColumnIndiciesArray(right, rightColumnNames);
        // Keys are interleaved: left key i at 2*i, right key i at 2*i+1. Two key columns give four
        // slots [L0, R0, L1, R1].
        mValues = new long[mColumnsLeft.length * 2];
        descOrder = descending;
    }

    public CursorJoinerWithIntKey(Cursor left, String[] leftColumnNames,
            Cursor right, String[] rightColumnNames) {
        this(left, leftColumnNames, right, rightColumnNames, false);
    }

    /**
     * Given an array that has column names, find the corresponding column indicies
     * and return them as a new array.
     * @param cursor the cursor that determines how to interpret the column
     *   names
     * @param columnNames the column names
     * @return the array of column indicies
     */
    private int[] buildColumnIndiciesArray(Cursor cursor, String[] columnNames) {
        int[] columns = new int[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            columns[i] = cursor.getColumnIndexOrThrow(columnNames[i]);
        }
        return columns;
    }

    /**
     * true if the cursors are not empty and have not reached the end of their cursors
     * @return whether there are more rows to iterate over
     */
    public boolean hasNext() {

        // A valid result names the cursor(s) the next call will advance. Rows remain if, after
        // that advance, at least one cursor still has a row. For LEFT, the left must not be on its
        // last row, or the right must still have one.
        if (mCompareResultIsValid) {
            switch (mCompareResult) {
                case LEFT:
                    return !mCursorLeft.isLast()
                        || !mCursorRight.isAfterLast();
                case RIGHT:
                    return !mCursorLeft.isAfterLast()
                        || !mCursorRight.isLast();
                case BOTH:
                    return !mCursorLeft.isLast()
                        || !mCursorRight.isLast();
                default:
                    throw new IllegalStateException("bad value for mCompareResult, "
                        + mCompareResult);
            }
        } else {
            // Nothing is pending to advance, so any cursor still on a row means more output.
            return !mCursorLeft.isAfterLast()
                || !mCursorRight.isAfterLast();
        }
    }

    /**
     * Returns a Iterator of the type returned by the next method, which
     * is just this object itself.
     *
     * @return this
     */
    public Iterator<Result> iterator() {
        // The joiner is its own iterator. A second for-each continues from the current rows; it
        // does not restart.
        return this;
    }

    /**
     * increment the appropriate cursor(s), compare the sorted order of the
     * current rows and return >1, 0, or -1 depending on the comparison result
     * @return the Result of the comparison of the next row
     */
    public Result next() {
        if (!hasNext()) {
            throw new IllegalStateException("you must only call next() when hasNext() is true");
        }
        incrementCursors();
        // Despite the names, these are true while the cursor still has a current row, i.e. is not
        // after last.
        boolean leftAfterLast = !mCursorLeft.isAfterLast();
        boolean rightAfterLast = !mCursorRight.isAfterLast();
        if (leftAfterLast && rightAfterLast) {
            populateValues(mValues, mCursorLeft,  mColumnsLeft, 0 /* offset for left */);
            populateValues(mValues, mCursorRight, mColumnsRight, 1 /* offset for right */);
            int compareResult = compareLongKeys(mValues);
            // The merge only pairs equal keys when both cursors are sorted on the key columns in
            // the direction given by descending.
            switch (compareResult) {
                // Left key is smaller. Ascending emits the smaller side first; descending emits
                // the larger one, so the right row comes first.
                case -1: {
                    // the right is greater than the left
                    if (descOrder) {
                        mCompareResult = Result.RIGHT;
                    } else {
                        mCompareResult = Result.LEFT;
                    }
                    break;
                }
                case 0: {
                    // both cursors have the same value
                    mCompareResult = Result.BOTH;
                    break;
                }
                case 1: {
                    // the left is greater than the right
                    if (descOrder) {
                        mCompareResult = Result.LEFT;
                    } else {
                        mCompareResult = Result.RIGHT;
                    }
                    break;
                }
            }
        }
        else if (leftAfterLast) {
            mCompareResult = Result.LEFT;
        }
        else {
            mCompareResult = Result.RIGHT;
        }
        // Marks the result as pending so the next call advances exactly the cursor(s) just
        // returned.
        mCompareResultIsValid = true;
        return mCompareResult;
    }

    /**
     * Not implemented. throws UnsupportedOperationException if called
     */
    public void remove() {
        throw new UnsupportedOperationException("not implemented");
    }


    // The value is true if the comparison that has been done of the current records in the
    // two cursors provided to the joiner is valid, i.e. if the cursors have not been moved
    // since the compare was made.
    private boolean mCompareResultIsValid;
    private Cursor mCursorLeft;
    private Cursor mCursorRight;
    private int[] mColumnsLeft;
    private int[] mColumnsRight;
    private Result mCompareResult;
    private long[] mValues;
    private boolean descOrder = false;

    /**
     * Given a cursor and an array of column indicies fill the values array with the
     * values of the current row in that cursor
     * @param values the array to fill
     * @param cursor the cursor to read from
     * @param columnIndicies the columns to read
     * @param valuesIndex the index into the values array to start at
     */
    private static void populateValues(long[] values, Cursor cursor,
            int[] columnIndicies, int valuesIndex) {
        for (int i = 0; i < columnIndicies.length; i++) {
            // Reads each key with getLong, so key columns must hold integral values.
            values[i*2 + valuesIndex] = cursor.getLong(columnIndicies[i]);
        }
    }

    /**
     * increment one or both of the cursors, depending on the current
     * compare result
     */
    private void incrementCursors() {
        // Only advances after a result was returned. After the constructor, the first rows are
        // read as they stand.
        if (mCompareResultIsValid) {
            switch (mCompareResult) {
                case LEFT:
                {
                    mCursorLeft.moveToNext();
                    break;
                }
                case RIGHT:
                {
                    mCursorRight.moveToNext();
                    break;
                }
                case BOTH: {
                    mCursorLeft.moveToNext();
                    mCursorRight.moveToNext();
                    break;
                }
            }
            mCompareResultIsValid = false;
        }
    }

    /**
     * Compares interleaved key values pair by pair.
     * @param values key values; even indices hold the left keys, odd indices the right keys
     * @return 0, -1, 1 depending on whether the left values are equal,
     *  less than or greater than the right values respectively.
     */
    private static int compareLongKeys(long... values) {
        if (values.length % 2 != 0) {
            throw new IllegalArgumentException(
                "you must specify an even number of values");
        }

        // Columns are compared in order and the first difference decides. Left (3,7) against right
        // (3,9) returns -1.
        for (int index = 0; index < values.length; index += 2) {
            long diff = Long.compare(values[index], values[index+1]);
            if (diff != 0) {
                return (diff < 0) ? -1 : 1;
            }
        }
        return 0;
    }
}
