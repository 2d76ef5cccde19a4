package app.callerid;

/** Small text checks. */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	/** True for text that holds something besides white space. */
	public static boolean isValid(String s) {
		// Unlike isNotEmpty, "  " is false here.
		return s != null && !s.trim().isEmpty();
	}

	/** True when the named feature value is switched on ("1" or "true"). */
	public static boolean isCiaEnabled(String value) {
		// " TRUE " and "1" are on; "yes", "0" and null are off.
		return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
	}
}
