package prisato.oss.ant;

import prisato.dev.file.FileSystemDev;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Matches paths against include patterns: "*" stands for any characters within one path element,
 * "?" for one character and "**" for any number of directories. Path elements are split at the
 * separator of the file system the paths belong to.
 */
public class Matcher {

    /**
     * @return whether the whole path matches the pattern
     */
    public static boolean matchPath(String pattern, String str, boolean isCaseSensitive, FileSystemDev fileSystem) {
        final String separator = fileSystem.getSeparator();
        // A pattern and a path must both be absolute or both be relative.
        if (str.startsWith(separator) != pattern.startsWith(separator)) {
            return false;
        }
        // Because elements are split on the separator, a leading separator leaves no trace in
        // them, which is why absolute and relative are checked first.
        final String[] patDirs = tokenize(pattern, separator);
        final String[] strDirs = tokenize(str, separator);
        int patStart = 0;
        int patEnd = patDirs.length - 1;
        int strStart = 0;
        int strEnd = strDirs.length - 1;

        // up to the first "**"
        while (patStart <= patEnd && strStart <= strEnd) {
            if (patDirs[patStart].equals("**")) {
                break;
            }
            if (!match(patDirs[patStart], strDirs[strStart], isCaseSensitive)) {
                return false;
            }
            patStart++;
            strStart++;
        }
        if (strStart > strEnd) {
            // the path is used up: only "**" may be left in the pattern
            return onlyStarStar(patDirs, patStart, patEnd);
        }
        // The pattern is used up, but path elements remain and no "**" is left to absorb them.
        if (patStart > patEnd) {
            return false;
        }

        // back from the end up to the last "**"
        while (patStart <= patEnd && strStart <= strEnd) {
            if (patDirs[patEnd].equals("**")) {
                break;
            }
            if (!match(patDirs[patEnd], strDirs[strEnd], isCaseSensitive)) {
                return false;
            }
            patEnd--;
            strEnd--;
        }
        // The path is used up between the head and the tail. Whatever is left of the pattern must
        // be "**" alone.
        if (strStart > strEnd) {
            return onlyStarStar(patDirs, patStart, patEnd);
        }

        // the parts between the "**"s must be found in order
        while (patStart != patEnd && strStart <= strEnd) {
            int patIdxTmp = -1;
            for (int i = patStart + 1; i <= patEnd; i++) {
                if (patDirs[i].equals("**")) {
                    patIdxTmp = i;
                    break;
                }
            }
            if (patIdxTmp == patStart + 1) {
                // "**/**"
                patStart++;
                continue;
            }
            final int patLength = patIdxTmp - patStart - 1;
            final int strLength = strEnd - strStart + 1;
            int foundIdx = -1;
            strLoop:
            for (int i = 0; i <= strLength - patLength; i++) {
                for (int j = 0; j < patLength; j++) {
                    if (!match(patDirs[patStart + j + 1], strDirs[strStart + i + j], isCaseSensitive)) {
                        continue strLoop;
                    }
                }
                foundIdx = strStart + i;
                break;
            }
            if (foundIdx == -1) {
                return false;
            }
            patStart = patIdxTmp;
            // The next segment is searched only after this run, so segments match in pattern
            // order.
            strStart = foundIdx + patLength;
        }
        // Any element other than "**" still left means a segment found no room in the path.
        return onlyStarStar(patDirs, patStart, patEnd);
    }

    /**
     * @return whether the path could be the start of a path the pattern matches, that is whether
     *         a directory of that path may hold matching entries
     */
    public static boolean matchPatternStart(String pattern, String str, boolean isCaseSensitive, FileSystemDev fileSystem) {
        final String separator = fileSystem.getSeparator();
        if (str.startsWith(separator) != pattern.startsWith(separator)) {
            return false;
        }
        final String[] patDirs = tokenize(pattern, separator);
        final String[] strDirs = tokenize(str, separator);
        int patIdx = 0;
        int strIdx = 0;
        while (patIdx < patDirs.length && strIdx < strDirs.length) {
            // "**" may stand for any depth, so every deeper path can still match.
            if (patDirs[patIdx].equals("**")) {
                return true;
            }
            if (!match(patDirs[patIdx], strDirs[strIdx], isCaseSensitive)) {
                return false;
            }
            patIdx++;
            strIdx++;
        }
        // the path is used up: it is a start of the pattern; a pattern used up first matches no
        // deeper entry
        return strIdx >= strDirs.length;
    }

    /**
     * Matches one path element against one pattern element with "*" and "?".
     */
    public static boolean match(String pattern, String str, boolean isCaseSensitive) {
        return match(pattern, 0, str, 0, isCaseSensitive);
    }

    /**
     * Backtracking match: each star tries every split of the rest of str.
     */
    private static boolean match(String pattern, int p, String str, int s, boolean isCaseSensitive) {
        while (p < pattern.length()) {
            final char pc = pattern.charAt(p);
            if (pc == '*') {
                // a run of stars is one star
                while (p < pattern.length() && pattern.charAt(p) == '*') {
                    p++;
                }
                if (p == pattern.length()) {
                    return true;
                }
                // The bound includes str.length(), so a star may match nothing: "a*" matches "a".
                for (int i = s; i <= str.length(); i++) {
                    if (match(pattern, p, str, i, isCaseSensitive)) {
                        return true;
                    }
                }
                return false;
            }
            // A literal or "?" needs a character, so "?" never matches past the end.
            if (s >= str.length()) {
                return false;
            }
            if (pc != '?' && !sameChar(pc, str.charAt(s), isCaseSensitive)) {
                return false;
            }
            p++;
            s++;
        }
        // The pattern is used up. This matches only if str is used up too, so "ab" doesn't match
        // "abc".
        return s == str.length();
    }

    private static boolean sameChar(char a, char b, boolean isCaseSensitive) {
        if (isCaseSensitive) {
            return a == b;
        }
        // Both the upper- and lower-case forms are compared, as String.equalsIgnoreCase does,
        // because some characters are equal in only one of them.
        return Character.toUpperCase(a) == Character.toUpperCase(b)
                || Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    /**
     * An empty range, from > to, gives true.
     */
    private static boolean onlyStarStar(String[] patDirs, int from, int to) {
        for (int i = from; i <= to; i++) {
            if (!patDirs[i].equals("**")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every character of separator is a delimiter. StringTokenizer yields no empty elements, so
     * "a//b/" tokenizes like "a/b".
     */
    private static String[] tokenize(String path, String separator) {
        final List elements = new ArrayList();
        final StringTokenizer tokenizer = new StringTokenizer(path, separator);
        while (tokenizer.hasMoreTokens()) {
            elements.add(tokenizer.nextToken());
        }
        return (String[]) elements.toArray(new String[elements.size()]);
    }
}
