// Stand-in for the expansion-file downloader library (com.aoeu): mounts the main OBB.
package com.aoeu;

import android.content.Context;

public class ObbMountManager {
    public ObbMountManager(Context ctx) {
    }

    public void mount() {
    }

    public void unmount() {
    }
}
