// Stand-in for Google Play services' Recording API (play-services-fitness, which no registry serves).
package com.google.android.gms.fitness;

import android.content.Context;

public class FitnessLocal {
    public static LocalRecordingClient getLocalRecordingClient(Context context) {
        return new LocalRecordingClient(context.getApplicationContext());
    }
}
