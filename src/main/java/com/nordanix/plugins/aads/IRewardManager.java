/*
 * Emits rewards as an Observable and takes a reward back through confirmReward.
 */
package com.nordanix.plugins.aads;

import rx.Observable;

public interface IRewardManager {
    void confirmReward(Reward reward);

    Observable<Reward> getRewards();
}
