/*
 * Holds a date and its timestamp string as plain package-visible fields.
 */
package com.zenrelix.callbox;

import java.sql.Date;

public class CallGraphData {
       Date date;
       String timestamp;
    }
