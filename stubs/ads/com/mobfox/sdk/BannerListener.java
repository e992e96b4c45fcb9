/* Stand-in for the MobFox ad SDK: the callbacks meteo writes for a MobFoxView. */
package com.mobfox.sdk;

public interface BannerListener {
    void bannerLoadSucceeded();

    void bannerLoadFailed(RequestException e);

    void adClicked();

    void noAdFound();
}
