// Stand-in for where GameCircle shows its pop-ups (com.amazon.ags.api.overlay.PopUpLocation).
package com.amazon.ags.api.overlay;

public enum PopUpLocation {
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT, TOP_LEFT, TOP_CENTER, TOP_RIGHT
}
