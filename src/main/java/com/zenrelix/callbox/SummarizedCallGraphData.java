/*
 * Data holder for a date, timestamp, call count and today flag.
 */
package com.zenrelix.callbox;

import java.sql.Date;

public class SummarizedCallGraphData {
	Date date;
	int callNum;
	long timestamp;
	boolean isToday = false;
}
