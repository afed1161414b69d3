/*
 * Reads a time-series regularizer's settings from a stream in a fixed order, then maps an
 * irregular series of dates and values onto a regular grid spaced by the configured time step.
 * Each grid date is as-of joined, with direction FORWARD and a tolerance of one time step, to an
 * observed date. Grid dates rejected by the common-event validator are dropped. Gaps left on the
 * grid are filled first from an earlier season when a periodicity is set, otherwise with the last
 * filled value. regularize returns the values and their grid dates as a two-element array.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.AsofJoin;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.Enumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.CommonEvent;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;
import com.dorralin.common.dr660e2a3080453d58600f3252.util.DRArrayList;
import com.dorralin.common.dr660e2a3080453d58600f3252.util.DRList;
import com.dorralin.common.dr660e2a3080453d58600f3252.util.DRLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class StandaloneHistoryRegularizer extends AbstractDRTask {

    private static final long serialVersionUID = 1L;

    private final DRLogger log = DRLogger.getInstance();
    protected String dateFormat;
    protected long startDate;
    protected int ttsPeriod;
    protected Tuple<Integer, DRTimeUnit> timeStep;
    protected Tuple<Integer, DRTimeUnit> periodicity;
    protected CommonEventValidator commonEventValidator;
    protected boolean exponential_trend;

    /**
     * Parameters are read at construction, so the instance is fully configured once built.
     */
    public StandaloneHistoryRegularizer(DRDataInputStream dis) throws Exception {
        readParameters(dis);
    }

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        log.log("HistoryRegularizer.readParameters");
        validatedSerialVersionUID(1L, dis);

        // These reads must follow the writer's order exactly; each value is consumed in sequence,
        // so any mismatch shifts every later field.
        dateFormat = dis.readString();

        // Start date of the series
        startDate = dis.readLong();

        // The step quantity is read before its unit name.
        timeStep = Tuple.create(dis.readInt(), DRTimeUnit.getEnum(dis.readString()));
        
        // periodicity of the dataset; a quantity of -1 means none
        int periodicityQty = dis.readInt();
        // The unit string is read even when the quantity is -1, so later reads stay aligned. In
        // that case periodicity stays null, which turns off seasonal replacement.
        String periodicityUnit = dis.readString();
        if (periodicityQty != -1) {
            periodicity = Tuple.create(
                    periodicityQty,
                    DRTimeUnit.getEnum(periodicityUnit)
            );
        }

        // common events are read from the stream and collected
        List<CommonEvent> commonEvents = new ArrayList<>();
        // The count comes first, then three ints per event.
        int commonEventsSize = dis.readInt();
        for (int i = 0; i < commonEventsSize; i++) {
            // The three ints are consumed in order so the next reads line up, and the event is
            // kept for the validator.
            commonEvents.add(new CommonEvent(dis.readInt(), dis.readInt(), dis.readInt()));
        }
        commonEventValidator = new CommonEventValidator(commonEvents);

        // use exponential detrending
        exponential_trend = dis.readBoolean();

        log.log("dateFormat:" + dateFormat);
        log.log("ttsPeriod:" + ttsPeriod);
        log.log("timeStep:" + timeStep);
        log.log("exponential_trend:" + exponential_trend);
    }

    public DRList<?>[] regularize(DRList<Double> y, DRList<Long> dates) {
        log.log("\tSTART HistoryRegularizer.regularize");
        log.log("y: " + y);
        log.logPythonTimeUnit("dates:", dates);
        log.logDates("dates:(format)", dates);

        // The TreeMap orders values by date; a repeated date keeps its last value. y needs at
        // least as many elements as dates or yIter.next() throws, and an empty dates list makes
        // firstKey() throw.
        SortedMap<Long, Double> dateAndYs = new TreeMap<>();
        Iterator<Double> yIter = y.iterator();
        for (Long date : dates) {
            dateAndYs.put(date, yIter.next());
        }

        long firstDate = dateAndYs.firstKey();
        long lastDate = dateAndYs.lastKey();
        Integer qty = timeStep.getFirstItem();
        DRTimeUnit timeUnit = timeStep.getSecondItem();
        // Both ends are aligned to the time unit, so the grid starts and ends on unit boundaries.
        long start = TimeUtils.align(firstDate, timeUnit);
        long end = TimeUtils.align(lastDate, timeUnit);
        DRList<Double> resultY = new DRArrayList<>();
        DRList<Long> resultDates = new DRArrayList<>();

        List<Long> regular_dates = TimeUtils.dateRange(start, end, qty, timeUnit);

        // Tolerance is the unit's approximate length times the step quantity, e.g. approx() of
        // 86400000 with quantity 7 gives 604800000.
        long tolerance = timeStep.getSecondItem().approx() * timeStep.getFirstItem();
        Iterator<Tuple<Long, Long>> asofJoin = new AsofJoin<Long, Long, Long>(
                regular_dates, l -> l,
                dateAndYs.keySet(), r -> r,
                Comparator.naturalOrder(),
                AsofJoin.JoinDirection.FORWARD,
                (left, right) -> (double) Math.abs(left - right), tolerance
        ).iterator();

        while (asofJoin.hasNext()) {
            Tuple<Long, Long> asofResult = asofJoin.next();
            // A null second item means no observed date matched this grid date, so yValue stays
            // null and marks a gap.
            Double yValue = null;
            Long keyToGetYValue = asofResult.getSecondItem();
            if (keyToGetYValue != null) {
                yValue = dateAndYs.get(keyToGetYValue);
            }
            Long dateValue = asofResult.getFirstItem();
            // Values and dates are added or skipped together, so both lists keep the same length
            // and index alignment.
            if (commonEventValidator.isValid(dateValue)) {
                resultY.add(yValue);
                resultDates.add(dateValue);
            }
        }

        log.log("y fit into regular grid" + resultY);

        // Gaps are filled in index order and written back into resultY, so a later gap's seasonal
        // lookup can see values filled earlier. Leading gaps with no seasonal match stay null
        // because yPreviousValue starts null.
        Double yPreviousValue = null;
        for (int i = 0; i < resultY.size(); i++) {
            Double currentY = resultY.get(i);
            if (currentY == null) {
                Double sesonalY = getSeasonalReplacement(resultDates.get(i), resultY, resultDates);
                if (sesonalY == null) {
                    resultY.set(i, yPreviousValue);
                } else {
                    resultY.set(i, sesonalY);
                    yPreviousValue = sesonalY;
                }
            } else {
                yPreviousValue = currentY;
            }
        }

        log.log("resultY: " + resultY);
        log.logPythonTimeUnit("resultDates: ", resultDates);
        log.logDates("resultDates:(format)", resultDates);

        log.logDiff("diff Y", y, resultY);
        log.logDiff("diff dates", dates, resultDates);

        log.log("\tEND HistoryRegularizer.regularize");
        // Index 0 holds the values and index 1 the grid dates, both of equal length.
        return new DRList<?>[]{resultY, resultDates};
    }

    /**
     * Returns null when no periodicity is set. Otherwise it lazily generates candidate timestamps
     * 1, 2, 3 and more period quantities from timestamp (offsets 7, 14, 21 for a quantity of 7),
     * stopping once one falls before the first grid date, and reverses them. Each candidate is
     * as-of joined to a grid index within one unit's approx() length. The last non-null index, the
     * candidate one period away when it matched, selects the value; that value can itself still be
     * null.
     */
    protected Double getSeasonalReplacement(long timestamp, DRList<Double> y, DRList<Long> dates) {
        if (periodicity == null) {
            return null;
        }

        final AtomicInteger step = new AtomicInteger();
        IEnumerable<Long> seasonalValues = Enumerable.from(
            (Supplier<Long>) () -> TimeUtils.find(timestamp, step.incrementAndGet() * periodicity.getFirstItem(), periodicity.getSecondItem(), false)
        ).takeWhile(e -> e >= dates.get(0)).reverse();

        // Indexes are joined through dates::get, which relies on the grid dates being ascending.
        IEnumerable<Integer> datesIndexes = Enumerable.range(0, dates.size(), 1);

        return (Double) seasonalValues.joinAsof(
                datesIndexes,
                e -> e, dates::get,
                Comparator.naturalOrder(),
                AsofJoin.JoinDirection.FORWARD,
                (a, b) -> (double) Math.abs(a - b),
                periodicity.getSecondItem().approx(),
                (t, i) -> i
        ).last(Objects::nonNull).map(y::get).orElse(null);
    }
}
