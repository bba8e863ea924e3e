// Stand-in for Google Play services' Recording API (play-services-fitness): a recorded data type.
package com.google.android.gms.fitness.data;

import java.util.List;

public class LocalDataType {
    public static final LocalDataType TYPE_STEP_COUNT_DELTA =
            new LocalDataType("com.google.step_count.delta", List.of(new LocalField("steps")));

    private final String name;
    private final List<LocalField> fields;

    private LocalDataType(String name, List<LocalField> fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public List<LocalField> getFields() {
        return fields;
    }
}
