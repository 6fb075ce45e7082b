// Stand-in for the disguised SIP stack's text parser (org.dratevan.tools.Parser), written from its
// callers: a cursor over a string with the word/char helpers RegisterAgent and the stack use.
package org.dratevan.tools;

/** A cursor over a string. */
public class Parser {

    /** CR and LF, the end of a line. */
    public static final char[] CRLF = {'\r', '\n'};
    /** Space and tab. */
    public static final char[] WSP = {' ', '\t'};

    protected String str;
    protected int index;

    public Parser(String s) {
        str = (s == null) ? "" : s;
        index = 0;
    }

    public boolean hasMore() {
        return index < str.length();
    }

    /** Returns the next n characters (fewer at the end) and moves past them. */
    public String getString(int n) {
        int end = Math.min(str.length(), index + n);
        String s = str.substring(index, end);
        index = end;
        return s;
    }

    /** Returns the text up to (not including) the first of the given characters, or the rest. */
    public String getWord(char[] delimiters) {
        int begin = index;
        while (index < str.length() && !isAnyOf(str.charAt(index), delimiters)) {
            index++;
        }
        return str.substring(begin, index);
    }

    /** Skips one character. */
    public Parser skipChar() {
        if (index < str.length()) {
            index++;
        }
        return this;
    }

    /** Skips spaces and tabs. */
    public Parser skipWSP() {
        while (index < str.length() && isAnyOf(str.charAt(index), WSP)) {
            index++;
        }
        return this;
    }

    private static boolean isAnyOf(char c, char[] set) {
        for (char x : set) {
            if (x == c) {
                return true;
            }
        }
        return false;
    }
}
