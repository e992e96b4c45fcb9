/* Stand-in for the MobFox ad SDK: only what meteo uses. */
package com.mobfox.sdk;

public enum Mode {
    LIVE
}
