package com.calldorado.data;

import java.util.ArrayList;
import java.util.List;

/** Numbers for which no caller-ID screen is shown. */
public class NoShowNumbers {

	private final List<String> numbers = new ArrayList<>();

	public List<String> getNumbers() {
		return numbers;
	}

	/** Reads a comma separated list. */
	public static NoShowNumbers fromText(String text) {
		// Entries are trimmed and blanks dropped: " 12, ,34" gives 12 and 34. A null text throws.
		NoShowNumbers n = new NoShowNumbers();
		for (String s : text.split(",")) {
			if (!s.trim().isEmpty()) {
				n.numbers.add(s.trim());
			}
		}
		return n;
	}
}
