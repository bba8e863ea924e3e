// Stand-in for Google Play services' Recording API (play-services-fitness): one recorded step delta.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class LocalDataPoint {
    private final LocalDataType dataType;
    private final long startMillis;
    private final long endMillis;
    private final int steps;

    public LocalDataPoint(LocalDataType dataType, long startMillis, long endMillis, int steps) {
        this.dataType = dataType;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.steps = steps;
    }

    public LocalDataType getDataType() {
        return dataType;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public int getSteps() {
        return steps;
    }

    /**
     * Any field gives the step delta here, whereas the real class reads the value of the field it
     * is given.
     */
    public LocalValue getValue(LocalField field) {
        return new LocalValue(steps);
    }
}
