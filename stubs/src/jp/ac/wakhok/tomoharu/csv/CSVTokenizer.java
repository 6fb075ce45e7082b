/*
 * Stand-in for the CSV tokenizer library jp.ac.wakhok.tomoharu.csv.CSVTokenizer (not served by
 * any registry). Splits one CSV row into fields: fields separated by commas, a field may be
 * enclosed in double quotes (then it may hold commas, and "" stands for one quote), empty
 * fields are returned as empty strings.
 */
package jp.ac.wakhok.tomoharu.csv;

public class CSVTokenizer {

    private final String line;
    private int pos;
    private boolean more;

    public CSVTokenizer(String line) {
        this.line = line == null ? "" : line;
        this.pos = 0;
        this.more = true;
    }

    public boolean hasMoreTokens() {
        return more;
    }

    public String nextToken() {
        if (!more) {
            throw new java.util.NoSuchElementException();
        }
        StringBuilder sb = new StringBuilder();
        int n = line.length();
        boolean quoted = false;
        int i = pos;
        while (i < n) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < n && line.charAt(i + 1) == '"') {
                        sb.append('"');
                        i += 2;
                        continue;
                    }
                    quoted = false;
                } else {
                    sb.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                break;
            } else {
                sb.append(c);
            }
            i++;
        }
        if (i < n) {
            // stopped at a comma: another field follows (possibly empty)
            pos = i + 1;
        } else {
            pos = n;
            more = false;
        }
        return sb.toString();
    }
}
