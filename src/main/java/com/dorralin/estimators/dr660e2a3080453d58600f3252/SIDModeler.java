package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;

import java.util.HashSet;
import java.util.Set;

/**
 * SIDModeler is similar to XLModeler providing code-generation for multiseries time series models.
 * In contrast to XL models it handles unseen time series (time series not present in the training data) separately:
 *  for these time series it returns predictions produced by featurized model without any additional adjustments.
 *
 */
public class SIDModeler extends XLModeler {


    private static final long serialVersionUID = 1L;
    Set<String> series_id_in_training;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {

        // The parent's parameters come first in the stream, and the training series IDs follow
        // them.
        super.readParameters(dis);

        int size_series_id_in_training = dis.readInt();
        series_id_in_training = new HashSet<>(size_series_id_in_training);
        for (int i = 0; i < size_series_id_in_training; i++){
            series_id_in_training.add(dis.readString());
        }
    }
    @Override
    public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception
    {
        // The XL prediction is computed first. It is replaced only for series not seen in
        // training, so those get the featurized model's output without series-level adjustment.
        super.predict(in, out);
        if (!empty_X && !series_id_in_training.contains(in.seriesId)) {
            in = prep_apply(in);
            initialize_input(in);
            if (this.link_transform)
                out.d.set(0, in.predictions_to_boost);
            else {
                // Without link_transform, the raw offset is mapped through the inverse link.
                out.d.set(0, inv_transform_link(in.offset));
            }
            // The right bound is applied before the left. A NaN bound means no censoring.
            if (!Double.isNaN(this.rightCens))
                out.d.set(0, Math.min(this.rightCens, out.d.get(0)));
            if (!Double.isNaN(this.leftCens))
                out.d.set(0, Math.max(this.leftCens, out.d.get(0)));
        }
    }

    @Override
    public void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception {
        // This modeler does not offer margin output.
        throw new UnsupportedOperationException("predict_margin is not implemented for SIDModeler");
    }

}
