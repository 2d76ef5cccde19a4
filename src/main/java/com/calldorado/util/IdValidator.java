package com.calldorado.util;

/** Checks ad ids: letters, digits, '-', '_', '/', '~', '.' and ':' only. */
public final class IdValidator {

	private IdValidator() {
	}

	public static boolean isValidId(String id) {
		// Null and empty strings are invalid, and so is any space or '+'. For example "ab-1:x"
		// passes and "ab 1" fails.
		return id != null && !id.isEmpty() && id.matches("[A-Za-z0-9_\\-/~.:]+");
	}
}
