// Stand-in for com.google.android.gms.ads.rewarded.RewardItem: what watching a rewarded ad earned.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
