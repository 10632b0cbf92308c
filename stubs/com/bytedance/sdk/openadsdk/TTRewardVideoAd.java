// Stand-in for the bytedance ad SDK's reward video: showing it shows nothing.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public interface TTRewardVideoAd {
    void showRewardVideoAd(Activity activity);
}
