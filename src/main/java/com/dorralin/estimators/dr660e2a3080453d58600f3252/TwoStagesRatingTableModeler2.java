/*
 * Scores a rating-table model by building a sparse feature vector and dotting it with the
 * coefficients. The vector holds binned and indicator columns, a one-hot encoding of rounded
 * ordinal categorical columns, and pairwise interaction cells. readParameters must run first; the
 * encoder is created only when its output size is positive. Each prediction copies the input and
 * adjusts its offset and columns, then applyBinning writes the leading slots and stores their end
 * in last_out_idx, where applyInteractions starts. Categorical interaction members read the partly
 * built feature vector itself, so binning must come before interactions.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;
import com.dorralin.transformers.dr660e2a3080453d58600f3252.OOH;

public class TwoStagesRatingTableModeler2 extends BaseModeler {
  private static final long serialVersionUID = 1L;

  private boolean     add_exposure;
  private boolean     clip_offset;
  private boolean     predictions_to_boost;
  private int[]       use_cols;
  /**
   * Positions, after use_cols selection, of the columns that are rounded and one-hot encoded.
   */
  private int[]       ordcat_cols;
  private int[]       col_idx;
  /**
   * Type code for each entry of col_idx: 2 bins by boundaries, 0 makes a >0 indicator, and any
   * other code adds no slots.
   */
  private short[]     type_idx; 
  private double[][]  bin_boundaries;
  
  private int         numberOfTopPairs;
  /**
   * Two rows of length numberOfTopPairs; column i holds the per-unique indexes of the two members
   * of pair i.
   */
  private int[][]     topPair;
  private int[]       topPairIndex;
  private int[]       topPairType;
  private int[]       topPairBinType;
  private int[][]     topPairCatMap;
  private double[][]  bin_pair_boundaries; 
  private double      intercept;
  private DoubleArray coefficients;

  /**
   * onehot parameters
   * 
   * OneHot             - one-hot encoder applied to the ordinal categorical columns
   * OneHot_output_size - number of columns produced by the encoder; 0 disables it.
   */
  private OOH OneHot;
  private int OneHot_output_size;
   
  /**
   * Shared between applyBinning, which sets it, and applyInteractions, which starts its blocks
   * there.
   */
  private int         last_out_idx;
 
  public TwoStagesRatingTableModeler2() {
  }

  @Override
  public void readParameters(final DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(1L, dis);
    
    this.add_exposure                = dis.readBoolean();
    this.clip_offset                 = dis.readBoolean();   
    this.use_cols                    = VertexHelper.readIntArray(dis, -1);
    this.predictions_to_boost        = dis.readBoolean();
    this.ordcat_cols                 = VertexHelper.readIntArray(dis, -1);
    this.col_idx                     = VertexHelper.readIntArray(dis, -1);
    this.type_idx                    = VertexHelper.readShortArray(dis, -1);
    this.bin_boundaries              = new double[dis.readInt()][];
    for (int i = 0; i < this.bin_boundaries.length; i++) {
        bin_boundaries[i] = VertexHelper.readDoubleArray(dis, -1);
    }   

    this.numberOfTopPairs            = dis.readInt();
    this.topPair                     = new int[2][];
    this.topPair[0]                  = VertexHelper.readIntArray(dis, this.numberOfTopPairs);
    this.topPair[1]                  = VertexHelper.readIntArray(dis, this.numberOfTopPairs);
    int numberOfUniques              = dis.readInt();
    this.topPairIndex                = VertexHelper.readIntArray(dis, numberOfUniques);
    this.topPairType                 = VertexHelper.readIntArray(dis, numberOfUniques);

    this.topPairBinType              = VertexHelper.readIntArray(dis, numberOfUniques);
    this.topPairCatMap               = new int[numberOfUniques][];
    this.bin_pair_boundaries         = new double[numberOfUniques][];
    for (int i = 0; i < numberOfUniques; i++) {
      this.topPairCatMap[i]          = VertexHelper.readIntArray(dis, -1);
    }
    for (int i = 0; i < numberOfUniques; i++) {
      this.bin_pair_boundaries[i]  = VertexHelper.readDoubleArray(dis, -1);  
    }

    this.intercept           = dis.readDouble();
    int numCoeffs            = dis.readInt();

    this.coefficients        = new DenseDoubleArray(numCoeffs);
    for (int i = 0; i < numCoeffs; i++) {
      double v = dis.readDouble();
      // Only nonzero values are set; the size stays numCoeffs and fixes the feature vector length.
      if (v != 0) {
        coefficients.set(i, v);
      }
    }

    // Encoder parameters follow only when the size is positive; at 0, OneHot stays null and
    // applyBinning skips encoding.
    this.OneHot_output_size = dis.readInt();
    if (this.OneHot_output_size > 0) {
      this.OneHot = new OOH();
      this.OneHot.readParameters(dis);
    }
  }

  private void applyBinning(final BaseDataStructure in, final BaseDataStructure out) {
    int out_idx = 0;
    int bin_idx = 0;
    for (int i = 0; i < this.type_idx.length; i++) {
      switch (this.type_idx[i]) {
      case 2:
        int idx = 0;
        double v = in.d.get(this.col_idx[i]);
        double[] boundaries = this.bin_boundaries[bin_idx++];
        // Stops at the first boundary that is >= v, or at boundaries.length when none is. Example:
        // boundaries {1, 5} and v = 7 give idx 2, the last of three bins.
        for (; idx < boundaries.length && !(v <= boundaries[idx]); idx++) {
        }
        out.d.set(out_idx + idx, 1);
        // The full bin range is reserved even though only one slot is set.
        out_idx += (boundaries.length + 1);
        break;
      case 0:
        out.d.set(out_idx++, (in.d.get(this.col_idx[i]) > 0.0) ? 1.0 : 0.0);
        break;
      default:
        break;
      }
    }

    // onehot transformation - rounded ordinal categorical values as strings
    if (this.OneHot_output_size > 0) {
      BaseDataStructure xOrdcat = new BaseDataStructure();
      xOrdcat.s = new String[this.ordcat_cols.length];
      int ordcat_idx = 0;
      for (int i = 0; i < this.ordcat_cols.length; i++) {
        // Math.round turns 2.6 into 3 and -0.5 into 0 before the value becomes a string for the
        // encoder.
        xOrdcat.s[ordcat_idx++] = String.valueOf(Math.round(in.d.get(this.ordcat_cols[i])));
      }
      
      BaseDataStructure xOnehotMatrix = new BaseDataStructure();
      xOnehotMatrix.d = new SparseDoubleArray(this.OneHot_output_size);
      this.OneHot.transform(xOrdcat, xOnehotMatrix);
      // All encoder outputs are copied, zeros included, so they take exactly OneHot_output_size
      // slots after the binned ones.
      for (int i = 0; i < this.OneHot_output_size; i++) {
        out.d.set(out_idx++, xOnehotMatrix.d.get(i));
      }    
    }    
      
    this.last_out_idx = out_idx;
  }

  /**
   * x is the feature vector built so far; categorical members read their one-hot slots from x by
   * position, while binned members read the raw input in.
   */
  private void applyInteractions(final BaseDataStructure in, final BaseDataStructure x, final BaseDataStructure out) {
    int    current_idx  = this.last_out_idx;
    double[] value      = new double[2];
    int[]    b          = new int[2];
    int[]    out_idx    = new int[2];

    for (int i = 0; i < this.numberOfTopPairs; i++) {
      for (int l = 0; l < 2; l++) {
        int k = this.topPair[l][i];
        // Every type other than 2 is handled as binned; this variant has no numeric case.
        if (this.topPairType[k] == 2) {
          // categorical
          int[] c_cols = this.topPairCatMap[k];
          int idx = 0;
          // The first mapped column equal to 1 gives the level. If none is 1, the value stays 0
          // and nothing is written, though b still reserves the block.
          if (c_cols.length != 1) {
            b[l] = c_cols.length;
            value[l] = 0.0;
            for (; idx < c_cols.length; idx++) {
              if (x.d.get(c_cols[idx]) == 1) {
                value[l] = 1.0;
                break;
              }
            }
          } else {
            // A single mapped column yields two levels: 0 when it equals 1, otherwise 1.
            b[l] = 2;
            value[l] = 1.0;
            idx = (x.d.get(c_cols[0]) == 1) ? 0 : 1;
          }
          out_idx[l] = idx;
        } else {
          // binned
          double v = in.d.get(this.topPairIndex[k]);
          int idx = 0;
          switch (this.topPairBinType[k]) {
          case 2:
            double[] boundaries = this.bin_pair_boundaries[k];
            b[l] = boundaries.length + 1;
            for (; idx < boundaries.length && !(v <= boundaries[idx]); idx++) {
            }
            out_idx[l] = idx;
            value[l]   = 1.0;
            break;
          case 0:
            value[l]   = 1.0;
            b[l]       = 2;
            out_idx[l] = (v > 0) ? 1 : 0;
            break;
          default:
            // An unknown bin type gives b = 0, so the pair reserves no slots.
            b[l]       = 0;
            value[l]   = 0.0;
            out_idx[l] = 0;
            break;
          }
        }
      }
      // Example: b = {4, 2} and out_idx = {3, 0} give 3 * 2 + 0 = 6 within an 8-slot block.
      int out_x = b[1] * out_idx[0] + out_idx[1];
      if ((value[0] * value[1] != 0) &&  (b[0] * b[1] != 0)) {
          out.d.set(out_x + current_idx, value[0] * value[1]);
      }      
      current_idx += (b[0] * b[1]); 
    }
  }

  public int get_input_size() {
    return this.coefficients.size();
  }

  @Override
  public void initialize_input(final BaseDataStructure in) {
    if (this.add_exposure) {
      // Exposure 0 makes the offset negative infinity; clip_offset, when set, raises it to -19.
      in.offset += Math.log(in.exposure); // if add_exposure -> offset += log(model$exposure);
    } 
    if (this.clip_offset) { 
      in.offset = Math.max(Math.min(in.offset, 19.0), -19.0); 
    }
    // Selection renumbers the columns, so ordcat_cols, col_idx and topPairIndex address the
    // selected positions.
    if (this.use_cols.length > 0) {
      DoubleArray selected_input;
      if (in.d instanceof SparseDoubleArray) {
          selected_input = new SparseDoubleArray(this.use_cols.length);
      } else {
          selected_input = new DenseDoubleArray(this.use_cols.length);
      }
      for (int i = 0; i < this.use_cols.length; i++) {
        selected_input.set(i, in.d.get(this.use_cols[i]));
      }
      in.d = selected_input;
    }
    
  } 
  
  @Override
  public BaseDataStructure prep_apply(final BaseDataStructure in) {
    // Working on a copy keeps the changes made by initialize_input away from the caller's record.
    BaseDataStructure copy = new BaseDataStructure();
    copy.copy(in);
    return copy;
  }

  @Override
  public void predict(BaseDataStructure in, BaseDataStructure out) {
    in = prep_apply(in);
    initialize_input(in);
    BaseDataStructure xPredict = new BaseDataStructure();
    xPredict.d = new SparseDoubleArray(get_input_size());
    applyBinning(in, xPredict);
    
    if (this.numberOfTopPairs > 0) {
      // The same vector is passed twice: as the source of the categorical levels and as the target
      // for the interaction cells.
      applyInteractions(in, xPredict, xPredict);
    }
     
    double s = this.intercept + xPredict.d.dot(this.coefficients);
    
    s += in.offset;
    
    // Capped so exp stays finite; a double overflows just above exp(709).
    if (s > 700.0) {
      s = 700.0;
    }
    
    s = StrictMath.exp(s);

    out.d.set(0, s);
  }

  @Override
  public void predict_margin(BaseDataStructure in, BaseDataStructure out) {
    in = prep_apply(in);
    initialize_input(in);
    BaseDataStructure xPredict = new BaseDataStructure();
    xPredict.d = new SparseDoubleArray(get_input_size());    
    applyBinning(in, xPredict);

    if (this.numberOfTopPairs > 0) {
      applyInteractions(in, xPredict, xPredict);
    }

    // The offset is not added here, and no cap or exp is applied.
    double s = this.intercept + xPredict.d.dot(this.coefficients);

    // When boosting, the margin moves to predictions_to_boost and slot 0 is set to 0.
    if (predictions_to_boost) {
      out.d.set(0, 0.0);
      out.predictions_to_boost = s;
    } else {
      out.d.set(0, s);
    }
  }
}
