// Stand-in for Google Play services' Recording API (play-services-fitness): one span of time.
package com.google.android.gms.fitness.data;

import java.util.List;

public class LocalBucket {
    private final List<LocalDataSet> dataSets;

    public LocalBucket(List<LocalDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<LocalDataSet> getDataSets() {
        return dataSets;
    }
}
