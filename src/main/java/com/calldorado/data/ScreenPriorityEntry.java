package com.calldorado.data;

import java.io.Serializable;

/** The screen priority of one app that carries the SDK. */
public class ScreenPriorityEntry implements Serializable {

	private final String packageName;
	private final int priority;

	/**
	 * Both fields are final, so an entry never changes after it is built.
	 */
	public ScreenPriorityEntry(String packageName, int priority) {
		this.packageName = packageName;
		this.priority = priority;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getPriority() {
		return priority;
	}
}
