/*
 * Stand-in for the Mobclix ad SDK's banner view; no ad service is reached. The banner is a plain
 * placeholder (a blue strip with a word), and every getAd answers with a loaded banner, on the main
 * thread, to each listener.
 */
package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MobclixAdView extends TextView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();

    public MobclixAdView(Context context) {
        super(context);
        setText("Mobclix");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0, 90, 200));
        setGravity(Gravity.CENTER);
        setHeight(50);
    }

    public void addMobclixAdViewListener(MobclixAdViewListener listener) {
        listeners.add(listener);
    }

    public void getAd() {
        mainHandler.post(new Runnable() {
            public void run() {
                for (MobclixAdViewListener listener : listeners) {
                    listener.onSuccessfulLoad(MobclixAdView.this);
                }
            }
        });
    }

    /** The stand-in only loads when asked, so there is no refresh of its own to pause. */
    public void pause() {
    }
}
