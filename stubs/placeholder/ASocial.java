// Placeholder for the project's own ASocial (src/main/java, left out of the build until issues 9 and 10
// have both landed, since it calls both sides): only the saved-state members FacebookImpl uses, doing what
// ASocial does with them. It sits outside the package's folder so that the pom's ASocial exclude leaves it
// in. Delete this file when ASocial comes into the build.
package com.nordanix.plugins.asocial;

import android.os.Bundle;

public class ASocial {
    public static Bundle mSavedInstanceState = null;

    public static void SetBundleInstance(Bundle savedInstanceState) {
        mSavedInstanceState = savedInstanceState;
    }
}
