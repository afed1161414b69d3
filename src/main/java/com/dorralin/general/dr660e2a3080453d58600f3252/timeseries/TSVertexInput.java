/*
 * Turns time-series scoring input into BaseDataStructure rows for a vertex, keeping a template
 * structure, predictor names with name-to-index maps, and column-index settings. Constructors take
 * the names from a parameter stream, from a rating table, or leave them empty. Rows come in either
 * through set, which converts Row objects into copies of the template using two sources of column
 * indexes, or through readFromStream, which decodes them field by field from a data stream.
 * getInputData turns the current sequence into a list once and caches it. The
 * validationInputParams object is shared, unchanged, with every copy made by the private
 * constructors, so changes through one instance are seen by all of them.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252.timeseries;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.IRatingTable;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.Enumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.general.dr660e2a3080453d58600f3252.CheckVertex;
import com.dorralin.general.dr660e2a3080453d58600f3252.ConfigReader;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexInput;
import com.dorralin.prediction.Row;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public class TSVertexInput<T> implements VertexInput<List<Row>>
{
    /**
     * Template for every row built here, through TSVertexOutput's supplier or through the
     * BaseDataStructure copy constructor in set.
     */
    final BaseDataStructure dataStructure;
    /**
     * Maps a double predictor name to its position; convert uses it to turn a name taken from
     * doublePredictors back into an index into Row.d.
     */
    private final Map<String, Integer> mapDoublePredictors;
    private final Map<String, Integer> mapStringPredictors;
    private final int doubleSize;
    private final int stringSize;
    private final String[] doublePredictors;
    private final String[] stringPredictors;

    /**
     * Current row sequence; set, setInputs, mapInputs and zipInputs replace it.
     */
    IEnumerable<BaseDataStructure> inputs;
    /**
     * Filled by the first getInputData call and returned by later calls; replacing inputs
     * afterwards does not refresh it.
     */
    List<BaseDataStructure> inputList;

    final ConfigReader.ConfigColumnIndexes columnIndexes;
    ConfigReader.ValidationInputParams validationInputParams;

    /**
     * Reads, in this fixed order: the double predictor count and names, the string predictor count
     * and names, the model-info entry count and key/value pairs, the offset count and offset
     * indexes, then the exposure, target and series-id indexes, a numeric-series-id flag, the
     * weight and timestamp indexes, and the date format. Reading any field out of order shifts
     * every later one. The caller's validationInputParams object is filled in place.
     */
    public TSVertexInput(
            BaseDataStructure dataStructure,
            DRDataInputStream disParams,
            ConfigReader.ConfigColumnIndexes columnIndexes,
            ConfigReader.ValidationInputParams validationInputParams) throws IOException {
        this.dataStructure = dataStructure;
        this.inputs = Enumerable.from(TSVertexOutput.createBaseDataStructureSupplier(dataStructure));
        this.columnIndexes = columnIndexes;
        this.validationInputParams = validationInputParams;

        // read predictor names
        this.doubleSize = disParams.readInt();
        this.mapDoublePredictors = new HashMap<>(doubleSize);
        this.doublePredictors = new String[doubleSize];

        // If a name repeats, the map keeps its last index while the array keeps both entries.
        for (int i = 0; i < doubleSize; i++) {
            String columnName = disParams.readString();
            this.mapDoublePredictors.put(columnName, i);
            this.doublePredictors[i] = columnName;
        }

        this.stringSize = disParams.readInt();
        this.mapStringPredictors = new HashMap<>(stringSize);
        this.stringPredictors = new String[stringSize];

        for (int i = 0; i < stringSize; i++){
            String columnName = disParams.readString();
            mapStringPredictors.put(columnName, i);
            stringPredictors[i] = columnName;
        }

        // read model info and other params
        Map<String, String> modelInfo = new HashMap<>();
        int numberOfEntries = disParams.readInt();
        for (int entryIndex = 0; entryIndex < numberOfEntries; entryIndex++){
            String key = disParams.readString();
            String value = disParams.readString();
            modelInfo.put(key, value);
        }

        // Stored read-only, so callers of getModelInfo cannot change it.
        validationInputParams.setModelInfo(Collections.unmodifiableMap(modelInfo));

        int size = disParams.readInt();
        // Each offset is a column index into Row.d; convert adds the values at these indexes into
        // the row's offset.
        Integer[] offsets = new Integer[size];
        for (int i = 0; i < size; i++){
            offsets[i] = disParams.readInt();
        }
        validationInputParams.setOffsets(offsets);

        validationInputParams.setExposureIndex(disParams.readInt());
        validationInputParams.setTargetIndex(disParams.readInt());
        validationInputParams.setSeriesIdIndex(disParams.readInt());
        validationInputParams.setSeriesIdNumeric(disParams.readBoolean());
        validationInputParams.setWeightIndex(disParams.readInt());
        validationInputParams.setTimestampIndex(disParams.readInt());
        validationInputParams.setDateFormat(disParams.readString());
    }

    /**
     * Names and maps come from the rating table, but stringSize comes from the template's s
     * length, which sets the size of Row.s in the Row reader.
     */
    public TSVertexInput(BaseDataStructure dataStructure,
                         ConfigReader.ConfigColumnIndexes columnIndexes,
                         ConfigReader.ValidationInputParams validationInputParams, IRatingTable baseTask) {
        this.dataStructure = dataStructure;
        this.inputs = Enumerable.from(TSVertexOutput.createBaseDataStructureSupplier(dataStructure));
        this.doubleSize = baseTask.getDoublePredictors().length;
        this.mapDoublePredictors = baseTask.getDoublePredictorsMap();
        this.doublePredictors = baseTask.getDoublePredictors();
        this.stringSize = dataStructure.s.length;
        this.mapStringPredictors = baseTask.getStringPredictorsMap();
        this.stringPredictors = baseTask.getStringPredictors();
        this.columnIndexes = columnIndexes;
        this.validationInputParams = validationInputParams;
    }

    /**
     * With empty name arrays, convert can only work if columnIndexes names no offset, exposure,
     * predictions-to-boost, series-id or forecast-distance column, because each of those looks up
     * a name by index.
     */
    public TSVertexInput(BaseDataStructure dataStructure,
                         ConfigReader.ConfigColumnIndexes columnIndexes,
                         ConfigReader.ValidationInputParams validationInputParams) {
        this.dataStructure = dataStructure;
        this.inputs = Enumerable.from(TSVertexOutput.createBaseDataStructureSupplier(dataStructure));
        this.doubleSize = dataStructure.d.size();
        this.mapDoublePredictors = Collections.emptyMap();
        this.doublePredictors = new String[0];
        this.stringSize = dataStructure.s.length;
        this.mapStringPredictors = Collections.emptyMap();
        this.stringPredictors = new String[0];
        this.columnIndexes = columnIndexes;
        this.validationInputParams = validationInputParams;
    }

    /**
     * Keeps the configuration but starts from a new sequence over the template supplier, so no
     * rows and no cached list are carried over.
     */
    private TSVertexInput(TSVertexInput from) {
        this.dataStructure = from.dataStructure;
        this.inputs = Enumerable.from(TSVertexOutput.createBaseDataStructureSupplier(dataStructure));
        this.doubleSize = from.doubleSize;
        this.mapDoublePredictors = from.mapDoublePredictors;
        this.doublePredictors = from.doublePredictors;
        this.stringSize = from.stringSize;
        this.mapStringPredictors = from.mapStringPredictors;
        this.stringPredictors = from.stringPredictors;
        this.columnIndexes = from.columnIndexes;
        this.validationInputParams = from.validationInputParams;
    }

    /**
     * Wraps rows that are already decoded; readFromStream uses it so that this instance keeps its
     * own inputs.
     */
    private TSVertexInput(List<BaseDataStructure> rows, TSVertexInput from) {
        this.dataStructure = from.dataStructure;
        this.inputs = Enumerable.from(rows);
        this.doubleSize = from.doubleSize;
        this.mapDoublePredictors = from.mapDoublePredictors;
        this.doublePredictors = from.doublePredictors;
        this.stringSize = from.stringSize;
        this.mapStringPredictors = from.mapStringPredictors;
        this.stringPredictors = from.stringPredictors;
        this.columnIndexes = from.columnIndexes;
        this.validationInputParams = from.validationInputParams;
    }

    VertexInput<List<Row>> copy(){
        return new TSVertexInput(this);
    }

    public Map<String, String> getModelInfo() {
        return this.validationInputParams.getModelInfo();
    }

    /**
     * Each Row becomes a copy of the template filled by convert. A single-forecast-point request
     * sets forecast_point; any other request is marked historical and takes the start and end
     * dates from the time-series options.
     */
    @Override
    public void set(List<Row> from, Map<String, Object> overrideDpFeatures) {
        this.inputs = Enumerable.from(from).map(r -> {
            BaseDataStructure in = new BaseDataStructure(dataStructure);
            convert(r, in);
            in.is_historical_predictions = !validationInputParams.getTsOptions().isSingleForecastPointRequest();
            if (in.is_historical_predictions) {
                in.start = validationInputParams.getTsOptions().getPredictionStartDate();
                in.end = validationInputParams.getTsOptions().getPredictionEndDate();
            } else {
                in.forecast_point = validationInputParams.getTsOptions().getForecastPoint();
            }
            return in;
        });
    }

    /**
     * Goes through getInputData, so it reflects the cached list and not a sequence set after the
     * first call.
     */
    public IEnumerable<BaseDataStructure> getInputs(){
        return Enumerable.from((List) getInputData());
    }

    public void setInputs(BaseDataStructure[] data){
        this.inputs = Enumerable.from(data);
    }

    /**
     * Composes with the current sequence instead of replacing it, so calls stack in order.
     */
    public void mapInputs(Function<BaseDataStructure, BaseDataStructure> select){
        this.inputs = inputs.map(select);
    }

    /**
     * Pairs each current row with the matching row of second and keeps what select returns.
     */
    public void zipInputs(IEnumerable<BaseDataStructure> second, BiFunction<BaseDataStructure, BaseDataStructure, BaseDataStructure> select){
        this.inputs = this.inputs.zip(second, select);
    }
    public ConfigReader.ValidationInputParams getValidationInputParams() {
        return validationInputParams;
    }

    @Override
    public List<Row>[] createInputs(int size) {
        return new List[size];
    }

    @Override
    public Serializable getInputData() {
        // Materialization happens only on the first call; an instance that has already been read
        // keeps returning that list.
        if (inputList == null){
            inputList = inputs.toList();
        }
        return (Serializable) inputList;
    }

    @Override
    public VertexInput<List<Row>> merge(VertexInput<List<Row>> other) {
        // Merging is not supported; every call throws.
        throw new RuntimeException("This functionality is not implemented");
    }

    @Override
    public VertexInput<List<Row>> readFromStream(DRDataInputStream dis, CheckVertex.BaseParam baseParam, int numOffset, boolean hasExposure, boolean hasForecastDistance) throws IOException {
        // initialize consumes the stream header that sets the row count and which optional fields
        // each row carries, so it must come before any row is read.
        validationInputParams.initialize(dis);

        List<BaseDataStructure> rows = new ArrayList<>(validationInputParams.getRowsCount());
        for (int i = 0; i < validationInputParams.getRowsCount(); i++) {
            rows.add(readInputRow(dis, validationInputParams, TSVertexOutput.createBaseDataStructureSupplier(this.dataStructure)));
        }

        // Builds one shared history per series. The first forecast distance seen for a series is
        // kept, and rows of that series with another distance stay out of its history. For
        // example, series A rows with distances 1, 1, 2 give A a history of copies of the first
        // two rows.
        if (validationInputParams.haveForecastDistance()){
            Map<String, Integer> seriesToFd = new HashMap<>();
            Map<String, List<BaseDataStructure>> seriesToHistory = new HashMap<>();

            for (BaseDataStructure bsd : rows) {
                String seriesId = bsd.seriesId;
                int forecast_distance = (int)bsd.forecast_distance;
                if (seriesToFd.containsKey(seriesId) && !seriesToFd.get(seriesId).equals(forecast_distance)) {
                    continue;
                }

                List<BaseDataStructure> history = seriesToHistory.getOrDefault(seriesId, new ArrayList<>());
                // History items are copies made before the second loop clears targets on the
                // scoring rows.
                BaseDataStructure historyItem = new BaseDataStructure();
                historyItem.copy(bsd);
                history.add(historyItem);

                seriesToFd.put(seriesId, forecast_distance);
                seriesToHistory.put(seriesId, history);
            }


            for (BaseDataStructure rowToScore : rows) {
                // Every row of a series points to the same list instance; a row whose series never
                // got a history gets null.
                rowToScore.history = seriesToHistory.get(rowToScore.seriesId);
                rowToScore.target = null;
            }
        }

        // Returns a new instance over the decoded rows and leaves this one's inputs unchanged,
        // though the shared validationInputParams has been re-initialized.
        return new TSVertexInput(rows, this);
    }

    @Override
    public List<Row> readFromStream(DRDataInputStream dis) throws IOException {
        // Reads rows as plain Row objects instead of BaseDataStructure, with the same header step
        // first.
        validationInputParams.initialize(dis);
        ArrayList<Row> rows = new ArrayList<>(validationInputParams.getRowsCount());
        for (int i = 0; i < validationInputParams.getRowsCount(); i++) {
            Row row = readInputRow(dis, validationInputParams);
            rows.add(row);
        }
        return rows;
    }

    @Override
    public String[] getDoublePredictors() {
        return this.doublePredictors;
    }

    @Override
    public String[] getStringPredictors() {
        return this.stringPredictors;
    }

    /**
     * Field order per row: doubles, then strings, then offset, exposure, predictions to boost,
     * forecast distance, target, series id, scale, naive predictions and weight, each present only
     * when its flag is set. Start and end come from the options, not from the stream.
     */
    private static BaseDataStructure readInputRow(DRDataInputStream dis, ConfigReader.ValidationInputParams params, Supplier<BaseDataStructure> inputInitializer) throws IOException {
        BaseDataStructure result = inputInitializer.get();
        if (params.isSparse()) {
            int nnz = dis.readInt();
            for (int i = 0; i < nnz; i++) {
                // Sparse rows send a count and then index/value pairs; entries that are not listed
                // keep the template's values.
                result.d.set(dis.readInt(), dis.readDouble());
            }
        }
        else {
            // Dense rows carry exactly as many doubles as the template's d holds.
            for (int i = 0; i < result.d.size(); i++) {
                result.d.set(i, dis.readDouble());
            }
        }
        if (params.getStringCount() > 0) {
            // When strings are present, the template's s length fixes how many are read, not the
            // string count.
            for (int i = 0; i < result.s.length; i++) {
                result.s[i] = dis.readString();
            }
        }
        if (params.haveOffset()){
            result.offset = dis.readDouble();
        }
        if (params.haveExposure()){
            result.exposure = dis.readDouble();
        }
        if (params.havePredictionToBoost()){
            result.predictions_to_boost = dis.readDouble();
        }
        if (params.haveForecastDistance()) {
            result.forecast_distance = dis.readDouble();
        }
        if (params.haveTarget()){
            result.target = dis.readDouble();
        }
        if (params.haveSeriesId()){
            if (params.isSeriesIdNumeric()){
                // A numeric id is truncated and given a ".0" suffix, so 42.7 becomes "42.0",
                // matching the form convert produces.
                result.seriesId = (long)dis.readDouble() + ".0";
            }
            else{
                result.seriesId = dis.readString();
            }
        }
        if (params.haveScales()){
            result.scale = dis.readDouble();
        }
        if (params.getNaiveCount() > 0){
            result.naive_prediction = new HashMap<>();
            for(int i = 0; i < params.getNaiveCount();i++){
                String naiveField = dis.readString();
                double value = dis.readDouble();

                result.naive_prediction.put(naiveField, value);
            }
        }

        if (params.getTsOptions().getPredictionStartDate() != null) {
            result.start = params.getTsOptions().getPredictionStartDate();
        }

        if (params.getTsOptions().getPredictionEndDate() != null) {
            result.end = params.getTsOptions().getPredictionEndDate();
        }

        if (params.haveWeight()) {
            result.weight = dis.readDouble();
        }

        // Every row read from a stream is treated as a historical prediction row, whatever the
        // options say.
        result.is_historical_predictions = true;
        return result;
    }

    /**
     * Packs all doubles into one array in this order: features, one offset slot, exposure, target,
     * numeric series id, weight. Strings are packed the same way, with a string series id last.
     * doubleSize and stringSize must be large enough for everything the flags enable.
     */
    private Row readInputRow(DRDataInputStream dis, ConfigReader.ValidationInputParams params) throws IOException {
        Row result = new Row();
        result.d = new double[doubleSize];
        result.s = new String[stringSize];
        int d = 0;
        int s = 0;

        if (params.isSparse()){
            throw new IllegalArgumentException("Could not read sparse input as Row data structure.");
        }
        if (params.getFloatCount() > 0) {
            for(int i = 0; i < params.getFloatCount(); i++){
                result.d[i] = dis.readDouble();
            }
            d = params.getFloatCount();
        }
        if (params.getStringCount() > 0) {
            for(int i = 0; i < params.getStringCount(); i++){
                result.s[i] = dis.readString();
                s++;
            }
        }
        int offsetsCount = params.getOffsetsCount();
        if (offsetsCount > 0){
            // Only one offset value is read, yet d moves on by the full offset count. With 3
            // floats and 2 offsets, the offset lands in d[3] and exposure in d[5].
            result.d[d] = dis.readDouble();
        }
        d += offsetsCount;
        if (params.haveExposure()){
            result.d[d] = dis.readDouble();
            d++;
        }
        if (params.haveTarget()){
            result.d[d] = dis.readDouble();
            d++;
        }
        if (params.haveSeriesId()){
            if (params.isSeriesIdNumeric()) {
                result.d[d] = dis.readDouble();
                d++;
            }
            else {
                // s is not advanced here because nothing is stored after the series id.
                result.s[s] = dis.readString();
            }
        }

        if (params.haveWeight()) {
            result.d[d] = dis.readDouble();
        }

        return result;
    }

    /**
     * Fills a template copy from two index sources. validationInputParams indexes point straight
     * into Row arrays, while columnIndexes indexes point into the predictor-name arrays and are
     * mapped back to Row positions by name. Offsets from both sources are added onto the
     * template's offset, not assigned.
     */
    private void convert(Row from, BaseDataStructure to) {
        // copy d
        assert from.d != null;
        // Copies to.d.size() values, so from.d must be at least that long.
        if (from.d.length > 0 && to.d != null && to.d.size() > 0) {
            for (int i = 0; i < to.d.size(); i++) {
                to.d.set(i, from.d[i]);
            }
        }

        // load offests with appropriate offset from config
        if (this.validationInputParams.getOffsets().length > 0){
            Integer[] offsets = this.validationInputParams.getOffsets();
            for (int offsetIndex : offsets) {
                // Example: offsets {2, 5} with d[2]=0.1 and d[5]=0.3 add 0.4 to the offset.
                to.offset += from.d[offsetIndex];
            }
        }

        // load exposure from config
        if (this.validationInputParams.getExposureIndex()>=0){
            to.exposure = from.d[this.validationInputParams.getExposureIndex()];
        }

        // load target from config
        if (from.d != null && this.validationInputParams.getTargetIndex()>=0){
            to.target = from.d[this.validationInputParams.getTargetIndex()];
        }

        // arraycopy for s
        if (from.s.length > 0) {
            // Copies to.s.length entries, so from.s must be at least that long.
            System.arraycopy(from.s, 0, to.s, 0, to.s.length);
        }

        // As with exposure and target, a series id or weight at index 0 is used, because these
        // checks use >= 0.
        if (this.validationInputParams.getSeriesIdIndex() >= 0){
            if (this.validationInputParams.isSeriesIdNumeric()){
                // Same ".0" form as the stream reader, so ids from both paths compare equal.
                to.seriesId = (long)from.d[this.validationInputParams.getSeriesIdIndex()] + ".0";
            }
            else{
                to.seriesId = from.s[this.validationInputParams.getSeriesIdIndex()];
            }
        }

        if (this.validationInputParams.getWeightIndex() >= 0) {
            to.weight = from.d[this.validationInputParams.getWeightIndex()];
        }

        if (this.validationInputParams.getTimestampIndex() >= 0){
            int datetimeIndex = this.validationInputParams.getTimestampIndex();
            String dateFormat = this.validationInputParams.getDateFormat();
            // The timestamp is parsed from a string column, so this index points into from.s, not
            // from.d.
            to.timestamp = TimeUtils.toMilliseconds(from.s[datetimeIndex], dateFormat);
        }

        // The index goes to a name and back to an index; the two agree only when the name array
        // and the map were built in the same order, as the stream constructor does.
        for (int i: columnIndexes.offset) {
            String featureName = doublePredictors[i];
            int index = mapDoublePredictors.get(featureName);
            to.offset += from.d[index];
        }

        if (columnIndexes.hasExposure()) {
            String featureName = doublePredictors[columnIndexes.exposure];
            to.exposure = from.d[mapDoublePredictors.get(featureName)];
        }

        if (columnIndexes.hasPredictionsToBoost()) {
            String featureName = doublePredictors[columnIndexes.predictionsToBoost];
            to.predictions_to_boost = from.d[mapDoublePredictors.get(featureName)];
        }

        if (columnIndexes.seriesId >= 0) {
            if (columnIndexes.isSeriesIdNumeric) {
                String featureName = doublePredictors[columnIndexes.seriesId];
                int index = mapDoublePredictors.get(featureName);
                to.seriesId = (long)from.d[index] + ".0";
            }
            else {
                String featureName = stringPredictors[columnIndexes.seriesId];
                int index = mapStringPredictors.get(featureName);
                to.seriesId = from.s[index];
            }
        }

        // The -1 check means the same as the >= 0 checks used above.
        if (columnIndexes.forecastDistanceDirect > -1) {
            String featureName = doublePredictors[columnIndexes.forecastDistanceDirect];
            int index = mapDoublePredictors.get(featureName);
            to.forecast_distance = from.d[index];
        }
    }

    @Override
    public String toString() {
        // Prints the cached list, which stays null until getInputData has been called.
        return "TSVertexInput{" +
                "dataStructure=" + dataStructure +
                ", mapDoublePredictors=" + mapDoublePredictors +
                ", mapStringPredictors=" + mapStringPredictors +
                ", doubleSize=" + doubleSize +
                ", stringSize=" + stringSize +
                ", doublePredictors=" + Arrays.toString(doublePredictors) +
                ", stringPredictors=" + Arrays.toString(stringPredictors) +
                ", inputs=" + inputList +
                ", validationInputParams=" + validationInputParams +
                '}';
    }
}
