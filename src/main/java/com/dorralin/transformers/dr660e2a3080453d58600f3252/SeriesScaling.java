/*
 * Divides each input value by one scale per series. It uses the row's own scale when set, else the
 * series' stored scale, else a fallback read with the map.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;

import java.util.HashMap;
import java.util.Map;

public class SeriesScaling extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private final Map<String, Double> seriesScaleMap = new HashMap<>();
    private double missingScale;

    public SeriesScaling() {}

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1, dis);

        missingScale = dis.readDouble();
        final int seriesScaleMapSize = dis.readInt();
        for (int i = 0; i < seriesScaleMapSize; i++) {
            seriesScaleMap.put(dis.readString(), dis.readDouble());
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        // A NaN in.scale triggers the lookup by seriesId, and an absent series yields 0.
        double scale = Double.isNaN(in.scale)
                ? seriesScaleMap.getOrDefault(in.seriesId, 0.0)
                : in.scale;

        // A zero from either source, including a missing series, switches to missingScale.
        if (scale == 0) {
            scale = missingScale;
        }

        for (int i = 0; i < in.d.size(); i++) {
            out.d.set(i, in.d.get(i) / scale);
        }
    }
}
