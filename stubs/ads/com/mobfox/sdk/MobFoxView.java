/*
 * Stand-in for the MobFox ad SDK's banner view; no ad service is reached. The banner is a plain
 * placeholder (an orange strip with a word), and every request answers at once with a loaded banner,
 * on the main thread, through the BannerListener.
 */
package com.mobfox.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class MobFoxView extends TextView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BannerListener listener;

    /** Asks for the first banner at once; its answer comes once the caller has set its listener. */
    public MobFoxView(Context context, String publisherId, Mode mode, boolean portrait, boolean animation) {
        super(context);
        setText("MobFox");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 160, 0));
        setGravity(Gravity.CENTER);
        setHeight(50);
        loadNextAd();
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void loadNextAd() {
        mainHandler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.bannerLoadSucceeded();
                }
            }
        });
    }

    /** The stand-in only loads when asked, so there is no refresh of its own to pause. */
    public void pause() {
    }
}
