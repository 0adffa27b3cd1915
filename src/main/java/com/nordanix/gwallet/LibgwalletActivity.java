package com.nordanix.gwallet;

import android.app.Activity;
import android.os.Bundle;

public class LibgwalletActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the main layout as this activity's whole UI, and needs the super call first to
        // have run.
        setContentView(R.layout.main);
    }
}
