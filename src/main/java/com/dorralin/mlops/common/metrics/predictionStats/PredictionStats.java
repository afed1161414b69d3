package com.dorralin.mlops.common.metrics.predictionStats;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Serialization rules shared by everything that turns metrics into JSON.
 */
public class PredictionStats {
    /**
     * Registers adapters that write NaN and infinite numbers as JSON null. Plain Gson throws
     * IllegalArgumentException on them, and a missing prediction or feature value is often NaN.
     */
    public static void registerSerializationAdapters(GsonBuilder gsonBuilder) {
        // Only writing is supported. A null, NaN or infinite value becomes JSON null, e.g. [1.5,
        // NaN] is written as [1.5,null].
        TypeAdapter<Number> finiteOrNull = new TypeAdapter<Number>() {
            @Override
            public void write(JsonWriter out, Number value) throws IOException {
                if (value == null || Double.isNaN(value.doubleValue()) || Double.isInfinite(value.doubleValue())) {
                    out.nullValue();
                } else {
                    out.value(value);
                }
            }

            @Override
            public Number read(JsonReader in) {
                // Parsing these number types with a Gson built from this builder fails.
                throw new UnsupportedOperationException("metrics are only written");
            }
        };
        // Gson picks adapters by exact type, so boxed and primitive forms each need one. Integer
        // and Long keep the default handling.
        gsonBuilder.registerTypeAdapter(Double.class, finiteOrNull);
        gsonBuilder.registerTypeAdapter(double.class, finiteOrNull);
        gsonBuilder.registerTypeAdapter(Float.class, finiteOrNull);
        gsonBuilder.registerTypeAdapter(float.class, finiteOrNull);
    }
}
