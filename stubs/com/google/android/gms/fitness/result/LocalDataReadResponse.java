// Stand-in for Google Play services' Recording API (play-services-fitness): what a read answers.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.LocalBucket;
import com.google.android.gms.fitness.data.LocalDataSet;

import java.util.List;

public class LocalDataReadResponse {
    private final List<LocalBucket> buckets;
    private final List<LocalDataSet> dataSets;

    public LocalDataReadResponse(List<LocalBucket> buckets, List<LocalDataSet> dataSets) {
        this.buckets = buckets;
        this.dataSets = dataSets;
    }

    public List<LocalBucket> getBuckets() {
        return buckets;
    }

    public List<LocalDataSet> getDataSets() {
        return dataSets;
    }
}
