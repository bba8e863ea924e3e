// Stand-in for Google Play services' Recording API (play-services-fitness): a read of recorded data,
// whole (read) or summed in spans of time (aggregate with bucketByTime).
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.LocalDataType;

import java.util.concurrent.TimeUnit;

public class LocalDataReadRequest {
    private final LocalDataType dataType;
    private final long startMillis;
    private final long endMillis;
    private final long bucketMillis;

    private LocalDataReadRequest(Builder builder) {
        dataType = builder.dataType;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        bucketMillis = builder.bucketMillis;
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

    public long getBucketMillis() {
        return bucketMillis;
    }

    public static class Builder {
        private LocalDataType dataType;
        private long startMillis;
        private long endMillis;
        private long bucketMillis;

        public Builder read(LocalDataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder aggregate(LocalDataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        /**
         * Nothing is checked here, whereas the real builder throws IllegalStateException when no
         * data type is set or the time range is not valid; a range that was never set reads as 0
         * to 0 and returns no data.
         */
        public LocalDataReadRequest build() {
            return new LocalDataReadRequest(this);
        }
    }
}
