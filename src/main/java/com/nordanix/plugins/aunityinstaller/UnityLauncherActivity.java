package com.nordanix.plugins.aunityinstaller;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game activity that DownloaderActivity starts once the launcher's checks are done. Unity's
 * player runs in it.
 */
public class UnityLauncherActivity extends UnityPlayerActivity {
}
