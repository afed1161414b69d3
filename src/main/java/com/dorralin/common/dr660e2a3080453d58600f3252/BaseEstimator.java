/*
 * Base for estimators. Only the single-row predict must be supplied: the margin, probability and
 * multi variants default to it, and each batch variant maps its single-row form over an
 * IEnumerable. When the serialized header marks a multiclass model, it also reads a fit-skipped
 * flag, class counts and the indices of classes absent from the fit. predict_margin_multi uses
 * these to insert zero scores for those classes, then converts every score with a logit.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;

import java.io.DataInputStream;

public abstract class BaseEstimator extends AbstractDRTask implements Estimator {
    public boolean is_multiclass;

    // multiclass
    public boolean fit_skipped;
    protected int class_count;
    protected int num_fit_classes;
    /**
     * Indices, in the full class list, of the classes that had no fitted scores. They must be
     * ascending for handle_missclass_output.
     */
    protected int[] missing_classes_idx;

    protected BaseEstimator() {

    }

    @Override
    public abstract double predict(BaseDataStructure in) throws Exception;

    @Override
    public double predict_margin(BaseDataStructure in) throws Exception {
        return predict(in);
    }

    @Override
    public double predict_proba(BaseDataStructure in) throws Exception {
        return predict(in);
    }

    @Override
    public void validatedSerialVersionUID(final long expectedSerialVersionUID, final DataInputStream dis) throws Exception {
        // The stream order must match the writer: the version long, then the multiclass flag, then
        // the missing-class block only when the flag is set. The cast requires dis to be a
        // DRDataInputStream.
        super.validatedSerialVersionUID(expectedSerialVersionUID, dis);

        is_multiclass = dis.readBoolean();
        if (is_multiclass) {
            readMissingClasses((DRDataInputStream)dis);
        }
    }

    @Override
    public double[] predict_multi(BaseDataStructure in) throws Exception {
        return new double[]{predict(in)};
    }

    public double[] predict_fit_skipped(BaseDataStructure in) {
        // All weight goes to the first fitted class before padding. With num_fit_classes 2 and
        // missing index 1, [1, 0] becomes [1, 0, 0]. num_fit_classes must be at least 1.
        double[] scores = new double[num_fit_classes];
        scores[0] = 1.0;

        return handle_missclass_output(missing_classes_idx, scores);
    }

    @Override
    public double[] predict_margin_multi(BaseDataStructure in, boolean clipped_logit) throws Exception {
        double[] scores;
        if (fit_skipped) {
            scores = predict_fit_skipped(in);
        } else {
            scores = predict_multi(in);
        }

        // The scores array is overwritten in place, so the array returned by predict_multi is
        // changed.
        for (int i = 0;i < scores.length;i++) {
            if (clipped_logit) {
                scores[i] = VertexHelper.clipped_logit(scores[i]);
            }
            else {
                scores[i] = VertexHelper.logit(scores[i]);
            }
        }

        return scores;
    }

    /*
     * Batching Methods
     *
     * The default implementations apply the corresponding single-row method to each input row.
     */

    @Override
    public IEnumerable<Double> predict(IEnumerable<BaseDataStructure> in) throws Exception {
        // The lambda cannot throw checked exceptions, so each row failure is rethrown as a
        // RuntimeException with a fixed message and without the original cause.
        return in.map(row -> {
            try {
                return predict(row);
            }
            catch (Exception e) {
                throw new RuntimeException("Something went wrong");
            }
        });
    }

    @Override
    public IEnumerable<Double> predict_proba(IEnumerable<BaseDataStructure> in) throws Exception {
        return in.map(row -> {
            try {
                return predict_proba(row);
            }
            catch (Exception e) {
                throw new RuntimeException("Something went wrong");
            }
        });
    }

    @Override
    public IEnumerable<double[]> predict_multi(IEnumerable<BaseDataStructure> in) throws Exception {
        return in.map(row -> {
            try {
                return predict_multi(row);
            }
            catch (Exception e) {
                throw new RuntimeException("Something went wrong");
            }
        });
    }

    @Override
    public IEnumerable<Double> predict_margin(IEnumerable<BaseDataStructure> in) throws Exception {
        return in.map(row -> {
            try {
                return predict_margin(row);
            }
            catch (Exception e) {
                throw new RuntimeException("Something went wrong");
            }
        });
    }

    @Override
    public IEnumerable<double[]> predict_margin_multi(IEnumerable<BaseDataStructure> in, boolean clipped_logit) {
        return in.map(row -> {
            try {
                return predict_margin_multi(row, clipped_logit);
            }
            catch (Exception e) {
                throw new RuntimeException("Something went wrong");
            }
        });
    }

    // Inserts zero scores at the positions of the classes missing from the fit
    protected double[] handle_missclass_output(int[] missclass_idx, double[] proba_out) {
        // A null or empty index list returns the input array itself rather than a copy.
        if (missclass_idx == null || missclass_idx.length == 0) {
            return proba_out;
        }

        double[] proba = new double[proba_out.length + missclass_idx.length];

        int missing_idx = 0;
        int score_idx = 0;
        // One pass fills the longer array, writing zero at each missing index in turn. With
        // indices [1, 3] and scores [0.2, 0.5, 0.3], the result is [0.2, 0, 0.5, 0, 0.3].
        for (int i = 0;i < proba.length;i++) {
            if (missing_idx < missclass_idx.length && missclass_idx[missing_idx] == i) {
                missing_idx += 1;
            }
            else {
                proba[i] = proba_out[score_idx];
                score_idx += 1;
            }
        }

        return proba;
    }

    private void readMissingClasses(final DRDataInputStream dis) throws Exception {
        // The read order is fit_skipped, class_count, num_fit_classes, the missing count, then
        // that many ints.
        fit_skipped = dis.readBoolean();

        class_count = dis.readInt();

        num_fit_classes = dis.readInt();
        int missing_classes_n = dis.readInt();

        missing_classes_idx = VertexHelper.readIntArray(dis, missing_classes_n);
    }
}
