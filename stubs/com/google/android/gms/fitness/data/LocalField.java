// Stand-in for Google Play services' Recording API (play-services-fitness): a field of a data type.
package com.google.android.gms.fitness.data;

public class LocalField {
    private final String name;

    LocalField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
