/*
 * Scores a record with a boosted tree ensemble read from a stream, or with a DUMMY model when the
 * stream flags one. readParameters fills either the dummy or the tree fields, and each predict
 * method checks dummyModel first. score sums tree outputs into per-class slots; predict applies
 * the objective's link to the margin plus the record offset, and predict_multi turns per-class
 * sums into probabilities.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseEstimator;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

/**
 * Scores records using the lightgbm trees.
 *
 */
public class LGBM extends BaseEstimator {
	
	private static final long serialVersionUID = 1L;

    // if fabs(x) within this range, x is replaced with 0
    private static final double K_EPSILON = 1.0E-15D;

	private LightGBM_Tree[] trees;
	private DUMMY dummyModel; // used in place of the trees when present
	private int numClass;
	private short objective;
	private double sigmoid;

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		// Reads follow a fixed order: a flag, then either the dummy parameters or the class count,
		// tree count, objective, sigmoid and trees. When fit_skipped is set, nothing more is read
		// and all fields stay unset.
		validatedSerialVersionUID(1l, dis);
		if (fit_skipped)
		    return;

		boolean uses_dummy_model = dis.readBoolean();
		if (uses_dummy_model) {
			dummyModel = new DUMMY();
			dummyModel.readParameters(dis);
		} else {
			dummyModel = null;
			numClass = dis.readInt();
			int numTrees = dis.readInt();
			objective = dis.readShort();
			sigmoid = dis.readDouble();
			trees = new LightGBM_Tree[numTrees];
			for (int i = 0; i < numTrees; ++i) {
				trees[i] = new LightGBM_Tree();
				trees[i].readParameters(dis);
			}
		}
	}

    private double[] score(DoubleArray input, int outputLength) throws Exception {
		
        final double[] scores = new double[outputLength];
		
		// Start by scrubbing out near zeroes from the input.
        final DoubleArray x = input.copy();
        for (int i = 0 ; i < x.numCols(); i ++) {
          // A value such as 1e-16 becomes exactly 0, so it takes the same branch as 0 at every
          // threshold.
          if (Math.abs(x.get(i)) <= K_EPSILON) {
        	  x.set(i, 0.0);
          }
        }
		
        for (int i=0; i<trees.length; ++i) {
            // Trees are interleaved by class: with numClass = 3, trees 0, 3 and 6 add to slot 0,
            // and trees 1, 4 and 7 add to slot 1.
            scores[i % numClass] += trees[i].score(x);
        }

        return scores;
    }
	
	@Override
	public double predict_margin(BaseDataStructure in) throws Exception {
        if (dummyModel != null) {
        	return dummyModel.predict(in);
        }
        
        final double[] scores = score(in.d, 1);
        return scores[0];
	}

    @Override
	public double predict(BaseDataStructure in) throws Exception {
        if (dummyModel != null) {
        	return dummyModel.predict(in);
        }

        final double score = predict_margin(in) + in.offset;
        
		switch (objective) {
			case 9:
			case 0: {
				// Objectives 0 and 9 use a scaled logistic; with sigmoid = 1, a score of 0 gives 0.5.
				return VertexHelper.logistic(sigmoid * score);
			}
            case 7:
			case 6:
			case 5: {
				// Objectives 5, 6 and 7 exponentiate the margin, so 0 gives 1 and ln 2 gives 2.
				return StrictMath.exp(score);
			}
			default: {
				return score;
			}
		}
	}

    @Override
	public double predict_proba(BaseDataStructure in) throws Exception {
        if (dummyModel != null) {
        	return dummyModel.predict_proba(in);
        }
        
        return predict(in);
	}

    @Override
    public double[] predict_multi(BaseDataStructure in) throws Exception {

        double[] scores;

        if (dummyModel != null) {
        	if (dummyModel.is_multiclass) {
        		scores = dummyModel.predict_multi(in);
        	}
        	else {
        		// A binary dummy supplies only the positive probability p, so the pair becomes [1
        		// - p, p].
        		scores = new double[2];
        		scores[1] = dummyModel.predict_proba(in);
        		scores[0] = 1.0 - scores[1];
        	}
        }
        else {
			scores = score(in.d, num_fit_classes);

			switch (objective) {
				case 8: {
					// softmax
					double wmax = scores[0];
					double sum = 0;
					for (int i = 1; i < scores.length; ++i) {
						if (scores[i] > wmax) {
							wmax = scores[i];
						}
					}
					for (int i = 0; i < scores.length; ++i) {
						// Subtracting the largest score before exp prevents overflow and keeps the
						// ratios: [1000, 1001] becomes exp(-1) and exp(0), which normalize to
						// about 0.269 and 0.731.
						scores[i] = StrictMath.exp(scores[i] - wmax);
						sum += scores[i];
					}
					for (int i = 0; i < scores.length; ++i) {
						scores[i] /= sum;
					}
					break;
				}
				case 9: {
					// logistic
					double sum = 0;
					for (int i = 0; i < scores.length; ++i) {
						scores[i] = 1.0 / (1.0 + StrictMath.exp(-sigmoid * scores[i]));
						sum += scores[i];
					}
					if (numClass > 1) {
						for (int i = 0; i < scores.length; ++i) {
							scores[i] /= sum;
						}
					}
					else {
						// With one class, only slot 0 holds a tree sum, so slot 1 is filled with
						// its complement.
						scores[1] = 1 - scores[0];
					}
					break;
				}
			}
			
			if (numClass == 1) {
				// binary. Swap positions so that classification probas are in order
				double pos = scores[0];
				// Example: a logistic 0.8 in slot 0 gives [0.8, 0.2], which the swap turns into
				// [0.2, 0.8].
				scores[0] = scores[1];
				scores[1] = pos;
			}
        }
		
        return handle_missclass_output(missing_classes_idx, scores);
    }
}
