package prisato.oss.ant;

/**
 * Maps file names with glob patterns holding at most one "*": "*.txt" to "*.bak" maps "a.txt" to
 * "a.bak". A from pattern without "*" maps only the name itself; names the from pattern doesn't
 * match map to null.
 */
public class GlobPatternMapper implements FileNameMapper {

    private String fromPrefix;
    private String fromPostfix;
    private boolean fromHasStar;
    private String toPrefix;
    private String toPostfix;
    private boolean toHasStar;

    public void setFrom(String from) {
        // Splits at the last "*", so any earlier stars stay literal in the prefix: "a*b*c" gives
        // prefix "a*b" and postfix "c".
        final int index = from.lastIndexOf('*');
        fromHasStar = index != -1;
        fromPrefix = fromHasStar ? from.substring(0, index) : from;
        fromPostfix = fromHasStar ? from.substring(index + 1) : "";
    }

    public void setTo(String to) {
        final int index = to.lastIndexOf('*');
        toHasStar = index != -1;
        toPrefix = toHasStar ? to.substring(0, index) : to;
        toPostfix = toHasStar ? to.substring(index + 1) : "";
    }

    public String mapFileName(String fileName) {
        // Until both setFrom and setTo have run, every name maps to null.
        if (fromPrefix == null || toPrefix == null) {
            return null;
        }
        if (!fromHasStar) {
            return fileName.equals(fromPrefix) ? toPrefix : null;
        }
        // The length check stops prefix and postfix from overlapping. Without it, "ab*ba" would
        // match "aba".
        if (fileName.length() < fromPrefix.length() + fromPostfix.length()
                || !fileName.startsWith(fromPrefix) || !fileName.endsWith(fromPostfix)) {
            return null;
        }
        // A to pattern without "*" gives the same fixed name for every matching name.
        if (!toHasStar) {
            return toPrefix;
        }
        // With "*.txt", "a.txt" leaves substring(0, 5 - 4), which is "a".
        final String matched = fileName.substring(fromPrefix.length(), fileName.length() - fromPostfix.length());
        return toPrefix + matched + toPostfix;
    }
}
