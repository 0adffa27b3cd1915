package com.nordanix.plugins.aads.util;

import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.asocial.util.Common;

import java.util.Map;

/** Maps placements through a map; a placement with no value there gets the default. */
public class PlacementMapper implements IPlacementMapper {

    private final Map<String, ?> mPlacementToValue;

    private final Object mDefaultValue;

    /**
     * The map is kept by reference, not copied, so later changes to it show up in mapPlacement.
     */
    public PlacementMapper(final Map<String, ?> placementToValue, final Object defaultValue) {
        mPlacementToValue = placementToValue;
        mDefaultValue = defaultValue;
    }

    @Override
    public Object mapPlacement(final String placement) {
        return Common.or(Common.get(mPlacementToValue, placement, null), mDefaultValue);
    }
}
