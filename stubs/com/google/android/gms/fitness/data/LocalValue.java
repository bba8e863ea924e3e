// Stand-in for Google Play services' Recording API (play-services-fitness): a field's value.
package com.google.android.gms.fitness.data;

public class LocalValue {
    private final int value;

    LocalValue(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
