// Stand-in for Google Play services' PersonBuffer (com.google.android.gms.plus.model.people.PersonBuffer).
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public class PersonBuffer {
    private List<Person> people;

    /**
     * Play services buffers wrap a DataHolder; this one copies a list.
     */
    public PersonBuffer(List<Person> people) {
        this.people = new ArrayList<Person>(people);
    }

    public int getCount() {
        return people.size();
    }

    public Person get(int i) {
        return people.get(i);
    }

    public void release() {
        people = new ArrayList<Person>();
    }
}
