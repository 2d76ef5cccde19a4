/*
 * Contract for a switchable scheduler: enable, start, stop, reset, and query state.
 */
package com.pritavex.sdk.framework;

import java.util.Date;

interface TestScheduler2 {

    void setEnabled(boolean enabled);

    void start();

    void stop();

    boolean isActive();

    Date getLastRunTime();

    void reset();

}
