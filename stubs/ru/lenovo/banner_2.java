// Stand-in for an unknown outside class that the launcher calls before it starts; it does nothing.
package ru.lenovo;

import android.app.Activity;

public class banner_2 {
    public static void lenovo(Activity activity) {
    }
}
