// Stand-in for com.google.android.gms.ads.OnUserEarnedRewardListener: called when a rewarded ad was watched to the end.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
