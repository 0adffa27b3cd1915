package com.nordanix.plugins.aads;

import rx.Observable;

/**
 * Preloads and shows ads by placement. preload emits a handle for show and completes, or fails;
 * show emits status codes and completes when the ad closes.
 */
public interface IPlacementManager extends IPauseResume {
    Observable<?> preload(String placement);

    Observable<Integer> show(Object placement);
}
