/*
 * Single shared ad helper: isAdOpen reads an on/off flag from a boolean resource, and the two show
 * methods only start an ad load whose result goes to the caller's listener. Callers such as
 * ClipActivity display the reward ad themselves when it arrives in onRewardVideoAdLoad.
 */
package com.jalvozo.mark.ad

import android.app.Activity
import android.content.Context
import com.bytedance.sdk.openadsdk.TTAdNative
import com.jalvozo.mark.R

class AdSdk private constructor() {

    fun isAdOpen(context: Context): Boolean = context.resources.getBoolean(R.bool.ad_open)

    fun showReward(activity: Activity, listener: TTAdNative.RewardVideoAdListener, vertical: Boolean) {
        TTAdNative(activity).loadRewardVideoAd(REWARD_CODE_ID, vertical, listener)
    }

    fun showInterAd(activity: Activity, listener: TTAdNative.NativeExpressAdListener, vertical: Boolean) {
        TTAdNative(activity).loadInteractionExpressAd(INTER_CODE_ID, vertical, listener)
    }

    companion object {
        private const val REWARD_CODE_ID = "946183127"
        private const val INTER_CODE_ID = "946183129"
        /**
         * Created eagerly with the companion; the private constructor makes this the only
         * instance.
         */
        private val instance = AdSdk()

        fun getInstance(): AdSdk = instance
    }
}
