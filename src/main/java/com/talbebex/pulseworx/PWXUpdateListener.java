/*
 * Callback that receives a PWXBase object to report an update.
 */
package com.talbebex.pulseworx;

public interface PWXUpdateListener {
    void onPWXUpdate(PWXBase pwxb);
}
