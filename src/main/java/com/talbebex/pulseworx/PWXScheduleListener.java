/*
 * Receives a schedule result as a property count, a properties object and an error.
 */
package com.talbebex.pulseworx;

public interface PWXScheduleListener {
    void PWXSchedule(int propCount, Object props, PWXError error);
}
