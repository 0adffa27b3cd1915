// Stand-in for the Facebook SDK 3.x Graph error (com.facebook.FacebookRequestError).
package com.facebook;

public class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
