package prisato.oss.ant;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import prisato.dev.file.FileSystemDev;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * Include patterns as the directory scanner applies them to paths relative to the base directory.
 */
public class MatcherTest {

	/** A file system whose separator is "/"; the matcher asks it nothing else. */
	private final FileSystemDev slash = (FileSystemDev) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {FileSystemDev.class}, (proxy, method, args) -> "/");

	@Test
	public void starsMatchWithinAndAcrossDirectories() {
		// "**" also matches zero directories, so a file at the base directory matches. "*" never
		// crosses a separator.
		assertTrue(Matcher.matchPath("**/*.txt", "a.txt", true, slash));
		assertTrue(Matcher.matchPath("**/*.txt", "sub/deep/c.txt", true, slash));
		assertFalse(Matcher.matchPath("**/*.txt", "b.log", true, slash));
		assertFalse(Matcher.matchPath("*.txt", "sub/c.txt", true, slash));
		// The third argument is case sensitivity: true tells "TXT" from "txt".
		assertTrue(Matcher.matchPath("sub/?.TXT", "sub/c.txt", false, slash));
		assertFalse(Matcher.matchPath("sub/?.TXT", "sub/c.txt", true, slash));
		assertTrue(Matcher.matchPath("a/**/z/*.txt", "a/b/c/z/f.txt", true, slash));
	}

	@Test
	public void onlyDirectoriesOnAPatternsWayAreEntered() {
		// True when the directory could hold matches, so the scanner enters it. A pattern starting
		// with "/" never starts a relative path such as "abs".
		assertTrue(Matcher.matchPatternStart("sub/**/*.txt", "sub", true, slash));
		assertTrue(Matcher.matchPatternStart("sub/deep/*.txt", "sub/deep", true, slash));
		assertFalse(Matcher.matchPatternStart("sub/deep/*.txt", "other", true, slash));
		assertFalse(Matcher.matchPatternStart("/abs/*.txt", "abs", true, slash));
	}
}
