// Stand-in for the Facebook SDK 3.x Graph request methods (com.facebook.HttpMethod).
package com.facebook;

public enum HttpMethod {
    GET, POST
}
