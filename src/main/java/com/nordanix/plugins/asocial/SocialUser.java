package com.nordanix.plugins.asocial;

/** A player of a social service, as the plug-ins hand it to the game. */
public class SocialUser {
    /**
     * The fields are final and the constructor checks none of them for null.
     */
    public final String id;
    public final String name;
    public final String imageUrl;

    public SocialUser(String id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }
}
