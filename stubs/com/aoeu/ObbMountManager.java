// Stand-in for the expansion-file downloader library (com.aoeu): the OBB mount the launcher opens while it
// fetches its properties and closes before it checks the expansion file. Nothing reads a result from it, and
// the launcher always closes it before the OBB is looked at, so it holds no mount here.
package com.aoeu;

import android.content.Context;

public class ObbMountManager {
    public ObbMountManager(Context ctx) {
    }

    public void mount() {
    }

    /** Safe at any time, mounted or not. */
    public void unmount() {
    }
}
