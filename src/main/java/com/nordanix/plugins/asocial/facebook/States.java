package com.nordanix.plugins.asocial.facebook;

/** What FacebookImpl is in the middle of. */
enum States
{
    /**
     * Most steps come in pairs of a step and its completion, such as Login and LoginComplete.
     */
    Invalid,
    Login,
    LoginComplete,
    PostFeedRequestPermissions,
    PostFeedRequestPermissionsComplete,
    PostFeedComplete
}
