// Stand-in for Google Play services' Plus (com.google.android.gms.plus.Plus): the Google+ API.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public class Plus {
    public static final Api<Object> API = new Api<Object>("Plus.API", false);
    public static final People PeopleApi = new People();
}
