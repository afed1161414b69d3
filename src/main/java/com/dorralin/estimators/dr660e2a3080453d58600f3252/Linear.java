/*
 * Scores rows with a linear model. Each class score is the dot product of the features with that
 * class's coefficients plus the class intercept times intercept_scaling, and a link function
 * chosen by the loss code is then applied. readParameters reads the loss, the tweedie power and
 * the intercepts. It then reads a class-by-coefficient matrix, keeping only nonzero entries in
 * sparse arrays, followed by intercept scaling and two flags. When fit_skipped is set, nothing
 * past the version check is read.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseEstimator;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;

public class Linear extends BaseEstimator {
    private static final long serialVersionUID = 1L;
    private short loss;
    private double[] intercept;
    private double intercept_scaling;
    private DoubleArray[] coefficients;
    private double tweedie_p;
    private boolean is_adagrad;
    private boolean ova;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception{
        validatedSerialVersionUID(1L, dis);

        if(fit_skipped) return;

        loss = dis.readShort();
        tweedie_p = dis.readDouble();
        intercept = VertexHelper.readDoubleArray(dis, -1);

        int numClass = dis.readInt();
        int numCoeffs = dis.readInt();
        coefficients = new DoubleArray[numClass];
        for(int i=0; i<numClass; i++){
            coefficients[i] = new SparseDoubleArray(numCoeffs);
            for(int j=0; j<numCoeffs; j++){
                double v = dis.readDouble();
                // Only nonzero coefficients are set, so each sparse row stores just the entries
                // that affect the dot product.
                if( v != 0.0){
                    coefficients[i].set(j, v);
                }
            }
        }
        
        intercept_scaling = dis.readDouble();
        is_adagrad = dis.readBoolean();
        ova = dis.readBoolean();
    }

    public int get_input_size() {
        return coefficients[0].size();
    }

    public double[] score(DoubleArray in_d, int output_len) throws Exception{
        // The array is sized to the larger of the intercept count and the requested length, and
        // slots past the intercept count stay 0.0. With one intercept and output_len 2 the result
        // is [s0, 0.0], and predict_multi then fills slot 1.
        final double[] scores = new double[Math.max(intercept.length, output_len)];
        for(int i=0; i<intercept.length; i++){
            scores[i] = in_d.dot(coefficients[i]) + intercept[i]*intercept_scaling;
        }
        return scores;
    }

    @Override
    public double predict_margin(BaseDataStructure in) throws Exception{
        // Returns the raw class-0 score, with no offset and no link applied.
        return score(in.d, 1)[0];
    }

    @Override
    public double predict(BaseDataStructure in) throws Exception{
        double s = score(in.d, 1)[0];
        s += in.offset;
        switch(loss){
            case 1: // logistic
                s = VertexHelper.logistic(s);
                break;
            case 2: // hinge
                // Clamps to [-1, 1] and then maps linearly onto [0, 1], so s = 0.4 gives 0.7 and s
                // = 3 gives 1.0.
                s = ( Math.min(1.0, Math.max(-1.0, s)) + 1.0 )/2.0; // clip between 0 and 1
                break;
            case 4: // gamma
            case 5: // tweedie
                if (s > 700.0) // cap to keep exp finite
                    s = 700.0;
                s = StrictMath.exp(s);
                break;
            // Any other loss code returns the score plus the offset, unchanged.
            default:
                break;
        }
        return s;
    }

    @Override
    public double[] predict_multi(BaseDataStructure in) throws Exception{
        // Unlike predict, this path does not add the offset to the scores.
        double[] scores = score(in.d, num_fit_classes);

        switch(loss){
            case 1: // logistic
                if (num_fit_classes <= 2){
                    // The binary probability is built from the single score in slot 0, so
                    // scores[0] = 0 gives [0.5, 0.5].
                    scores[1] = VertexHelper.logistic(scores[0]);
                    scores[0] = 1.0 - scores[1];
                } else {
                    // One-vs-all or non-adagrad models apply a logistic to each class and then
                    // normalize; otherwise softmax is applied to the raw scores.
                    if (ova || !is_adagrad) {
                        for (int i = 0; i < scores.length; i++)
                            scores[i] = VertexHelper.logistic(scores[i]);
                        scores = VertexHelper.normalize(scores);
                    } else {
                        scores = VertexHelper.softmax(scores);
                    }
                }
                break;
            default:
                break;
        }
        // The final scores go through handle_missclass_output with the inherited
        // missing_classes_idx.
        return handle_missclass_output(missing_classes_idx, scores);
    }

}
