/*
 * Two hooks, pause and resume, that IPlacementManager inherits.
 */
package com.nordanix.plugins.aads;

public interface IPauseResume {
    void pause();

    void resume();
}
