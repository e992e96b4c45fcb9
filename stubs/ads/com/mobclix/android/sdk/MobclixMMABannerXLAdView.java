/* Stand-in for the Mobclix ad SDK: the extra-large banner meteo shows. */
package com.mobclix.android.sdk;

import android.content.Context;

public class MobclixMMABannerXLAdView extends MobclixAdView {
    public MobclixMMABannerXLAdView(Context context) {
        super(context);
    }
}
