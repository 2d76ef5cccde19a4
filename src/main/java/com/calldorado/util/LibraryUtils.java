package com.calldorado.util;

import java.util.Arrays;
import java.util.List;

/** Checks for the third-party libraries: are they on board, and has the user accepted their terms. */
public final class LibraryUtils {

	private LibraryUtils() {
	}

	/**
	 * True when every condition the library needs (comma separated) is among the accepted ones;
	 * a library with no conditions needs none.
	 */
	public static boolean conditionsAccepted(String accepted, String required) {
		// Null or blank requirements always count as accepted.
		if (required == null || required.trim().isEmpty()) {
			return true;
		}
		// Spaces around commas are dropped, for example "a, b" gives "a" and "b". Null accepted
		// counts as empty, so any real condition fails.
		List<String> have = Arrays.asList((accepted == null ? "" : accepted).split("\\s*,\\s*"));
		for (String need : required.split("\\s*,\\s*")) {
			// Empty parts, as in "a,,b", are ignored.
			if (!need.isEmpty() && !have.contains(need)) {
				return false;
			}
		}
		return true;
	}

	public static boolean classExists(String name) {
		try {
			// Class.forName also initialises the class, so its static initialiser runs.
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static Class<?> loadClass(String name) throws ClassNotFoundException {
		return Class.forName(name);
	}
}
