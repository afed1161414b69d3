/*
 * Copies an input row into the output, then attaches the naive predictions carried on the input,
 * either as one boost value or as extra feature columns after the copied ones, depending on
 * output_type. readParameters must run first, reading from one stream in fixed order: precision
 * flag, mode strings, baseline info, medians, per-column RDT5 transformers, scales, then the
 * paired field and column name arrays. A non-finite prediction is replaced and written back into
 * the input's map, so later reads see the replacement.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.Transformer;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;

import java.util.HashMap;
import java.util.Map;

public class BaselineExtractor extends BaseTransformer {

    private String output_type;
    private String standardize;

    private boolean has_baseline;
    private String baseline_name;
    private Map<String, Double> medians;
    private Map<String, Transformer> ridit_tasks;
    private Map<String, Double> scales;

    /**
     * naive_fields[i] pairs with naive_cols[i]: the field name keys in.naive_prediction, while the
     * column name keys medians, scales, ridit_tasks and baseline_name.
     */
    private String[] naive_fields;
    private String[] naive_cols;

    private boolean is_single_precision;

    public BaselineExtractor() {
    }

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        super.validatedSerialVersionUID(1L, dis);

        is_single_precision = dis.readBoolean();

        output_type = dis.readString();
        standardize = dis.readString();

        has_baseline = dis.readBoolean();
        baseline_name = dis.readString();

        int size = dis.readInt();

        medians = new HashMap<>();
        for (int i = 0; i < size; i++) {
            medians.put(dis.readString(), dis.readDouble());
        }

        size = dis.readInt();
        ridit_tasks = new HashMap<>();
        for (int i = 0; i < size; i++) {
            String naiveColumn = dis.readString();

            // Each transformer reads its own parameters straight from the same stream, so its
            // bytes sit between the column names.
            RDT5 rdt = new RDT5();
            rdt.readParameters(dis);
            ridit_tasks.put(naiveColumn, rdt);
        }

        size = dis.readInt();
        scales = new HashMap<>();
        for (int i = 0; i < size; i++) {
            scales.put(dis.readString(), dis.readDouble());
        }

        size = dis.readInt();
        naive_fields = new String[size];
        for (int i = 0; i < size; i++) {
            naive_fields[i] = dis.readString();
        }

        size = dis.readInt();
        naive_cols = new String[size];
        for (int i = 0; i < size; i++) {
            naive_cols[i] = dis.readString();
        }

    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {


        int inSize = in.d.size();

        // Sparse input copies only stored columns, leaving other positions of out.d as they were;
        // dense input copies all inSize positions.
        if (in.d instanceof SparseDoubleArray) {
            SparseDoubleArray inAsSparse = (SparseDoubleArray) in.d;

            for (int colIndex : inAsSparse.getColIndices()) {
                out.d.set(colIndex, inAsSparse.get(colIndex));
            }
        } else {
            for (int index = 0; index < inSize; index++) {
                out.d.set(index, in.d.get(index));
            }
        }

        // With no naive fields the output is only the copy.
        if (naive_fields.length == 0) {
            return;
        }

        if ("both".equals(output_type) || "predictions_to_boost".equals(output_type)) {
            // Only the first field present in the map is used, because of the break.
            for (int fieldIndex = 0; fieldIndex < naive_fields.length; fieldIndex++) {
                String naive_field = naive_fields[fieldIndex];
                String naive_colname = naive_cols[fieldIndex];
                if (in.naive_prediction != null && in.naive_prediction.containsKey(naive_field)) {
                    double boost = in.naive_prediction.get(naive_field);
                    if (!Double.isFinite(boost)) {
                        if ("naive_predictions_avg_med_wo_inflated".equals(naive_field)) {
                            boost = 0.0;
                        } else {
                            // medians must hold the column, or unboxing the missing value throws
                            // NullPointerException.
                            boost = medians.get(naive_colname);
                        }
                        in.naive_prediction.put(naive_field, boost);
                    }
                    out.predictions_to_boost = boost;
                    break;
                }
            }
        }

        if ("both".equals(output_type) || "feature".equals(output_type)) {
            // Extra features start right after the copied positions, one or more slots per field
            // that is present.
            int out_idx = inSize;
            for (int fieldIndex = 0; fieldIndex < naive_fields.length; fieldIndex++) {
                String naive_field = naive_fields[fieldIndex];
                String naive_colname = naive_cols[fieldIndex];
                if (in.naive_prediction != null && in.naive_prediction.containsKey(naive_field)) {
                    double naive_pred = in.naive_prediction.get(naive_field);
                    if (!Double.isFinite(naive_pred)) {
                        if ("naive_predictions_avg_med_wo_inflated".equals(naive_field)) {
                            naive_pred = 0.0;
                        } else {
                            naive_pred = medians.get(naive_colname);
                        }
                        in.naive_prediction.put(naive_field, naive_pred);
                    }
                    // With "both", the standardized value and the ridit value are written in that
                    // order, taking two slots per field. Example: median 10, scale 2, prediction
                    // 14 gives 2.0.
                    if ("standardize".equals(standardize) || "both".equals(standardize)) {
                        double st_naive_pred;
                        // The float path rounds each operand to float and widens the result
                        // afterwards.
                        if (is_single_precision) {
                            st_naive_pred = ((float) naive_pred - medians.get(naive_colname).floatValue()) / scales.get(naive_colname).floatValue();
                        } else {
                            st_naive_pred = (naive_pred - medians.get(naive_colname)) / scales.get(naive_colname);
                        }
                        out.d.set(out_idx++, st_naive_pred);
                    }

                    if ("ridit".equals(standardize) || "both".equals(standardize)) {
                        // The scalar is wrapped in one-element arrays so that the ridit
                        // transformer's transform can be called on it.
                        BaseDataStructure rdtInput = new BaseDataStructure();
                        rdtInput.d = new DenseDoubleArray(1);
                        rdtInput.d.set(0, naive_pred);
                        BaseDataStructure rdtOutput = new BaseDataStructure();
                        rdtOutput.d = new DenseDoubleArray(1);

                        ridit_tasks.get(naive_colname).transform(rdtInput, rdtOutput);
                        out.d.set(out_idx++, rdtOutput.d.get(0));
                    }

                    // Only the exact string "None" writes the raw prediction; other modes add
                    // nothing here.
                    if ("None".equals(standardize)) {
                        out.d.set(out_idx++, naive_pred);
                    }

                    // The index comes from the field's position in naive_fields, not from out_idx.
                    if (baseline_name.equals(naive_colname)) {
                        out.baseline_index = inSize + fieldIndex;
                    }

                }
            }
        }
    }
}
