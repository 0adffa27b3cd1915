// Stand-in for the Facebook SDK 3.x token sources (com.facebook.AccessTokenSource); the code passes none.
package com.facebook;

public enum AccessTokenSource {
}
