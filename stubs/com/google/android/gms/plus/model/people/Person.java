// Stand-in for Google Play services' Person (com.google.android.gms.plus.model.people.Person).
package com.google.android.gms.plus.model.people;

public class Person {
    private final String id, displayName;
    private final Image image;

    /**
     * Built directly here; in Play services Person is an interface that is never constructed.
     */
    public Person(String id, String displayName, String imageUrl) {
        this.id = id;
        this.displayName = displayName;
        image = new Image(imageUrl);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Image getImage() {
        return image;
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
