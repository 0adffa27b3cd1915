package com.nordanix.plugins.aads;

/**
 * PlacementMapper implements this with a map and a default value.
 */
public interface IPlacementMapper {
    /** The network's value for the placement, or null when there is none. */
    Object mapPlacement(String placement);
}
