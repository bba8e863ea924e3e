// Stand-in for Google Play services' Recording API (play-services-fitness): the points of one type.
package com.google.android.gms.fitness.data;

import java.util.List;

public class LocalDataSet {
    private final LocalDataType dataType;
    private final List<LocalDataPoint> dataPoints;

    public LocalDataSet(LocalDataType dataType, List<LocalDataPoint> dataPoints) {
        this.dataType = dataType;
        this.dataPoints = dataPoints;
    }

    public LocalDataType getDataType() {
        return dataType;
    }

    public List<LocalDataPoint> getDataPoints() {
        return dataPoints;
    }

    public boolean isEmpty() {
        return dataPoints.isEmpty();
    }
}
