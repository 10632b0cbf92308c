// Stand-in for the bytedance ad SDK (an ad service, not rebuilt): a load hands back a stand-in ad that shows nothing.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    private final Context context;

    public TTAdNative(Context context) {
        this.context = context;
    }

    public void loadRewardVideoAd(String codeId, boolean vertical, RewardVideoAdListener listener) {
        // Answers at once, within the call and never through onError, unlike the real SDK, which
        // loads over the network.
        listener.onRewardVideoAdLoad(activity -> { });
        listener.onRewardVideoCached();
    }

    public void loadInteractionExpressAd(String codeId, boolean vertical, NativeExpressAdListener listener) {
        List<TTNativeExpressAd> ads = new ArrayList<>();
        ads.add(new TTNativeExpressAd(context));
        listener.onNativeExpressAdLoad(ads);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }
}
