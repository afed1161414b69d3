/*
 * Pins the number conversions behind preprocessing. Dates become day ordinals, seconds or epoch
 * milliseconds depending on the call and the format. Percentage, length and currency features are
 * parsed into plain numbers. Missing-value tokens become NaN, both directly and through
 * BaseDataStructure.set.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.CurrencyFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DataStructureMetaInfo;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.LengthFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.PercentageFeature;
import org.junit.jupiter.api.Test;

class DataConversionTest {

    @Test
    void datesComeInTheUnitsTheirFormatImplies() {
        // Day ordinal for dates (0001-01-01 is day 1), seconds with minutes, milliseconds with ".S".
        assertEquals(737426.0, DataConversion.convertDate("2020-01-02", "yyyy-MM-dd"));
        // Epoch milliseconds at UTC midnight: 2020-01-02 is 18263 days after 1970-01-01, and 18263
        // * 86400000 = 1577923200000.
        assertEquals(1577923200000L, TimeUtils.toMilliseconds("2020-01-02", "yyyy-MM-dd"));
        // Adding 3:04:05, that is 11045 seconds, gives 1577934245000.
        assertEquals(1577934245000L, TimeUtils.toMilliseconds("2020-01-02 03:04:05", "yyyy-MM-dd HH:mm:ss"));
        assertEquals(1577934245123L, TimeUtils.toMilliseconds("2020-01-02 03:04:05.123", "yyyy-MM-dd HH:mm:ss.SSS"));
        // A time-only format gives seconds since midnight: 3 * 3600 + 4 * 60 + 5 = 11045.
        assertEquals(11045.0, DataConversion.convertDate("03:04:05", "HH:mm:ss"));
        // TIME_ONLY_PATTERN matches "HH" alone but not a format that also has date parts.
        assertTrue(DataConversion.TIME_ONLY_PATTERN.matcher("HH").find());
        assertFalse(DataConversion.TIME_ONLY_PATTERN.matcher("MM/dd/yy HH").find());
        // The two-digit year 68 is read as 2068.
        assertEquals(TimeUtils.toMilliseconds("2068-12-31", "yyyy-MM-dd"), TimeUtils.toMilliseconds("12/31/68", "MM/dd/yy"));
        // Empty and unparseable input give NaN instead of throwing.
        assertTrue(Double.isNaN(DataConversion.convertDate("", "yyyy-MM-dd")));
        assertTrue(Double.isNaN(DataConversion.convertDate("soon", "yyyy-MM-dd")));
    }

    @Test
    void typedColumnsConvertToNumbers() {
        // The percentage is kept in percent units, 45.5, not 0.455.
        assertEquals(45.5, new PercentageFeature("p", "45.5%").getDoubleValue());
        // 5 feet 10 inches gives 70 inches.
        assertEquals(70.0, new LengthFeature("l", "5' 10\"").getDoubleValue());
        // With "$__." the dot is the decimal mark and the comma groups thousands; the minus sign
        // is kept.
        assertEquals(-1234.56, new CurrencyFeature("c", "-$1,234.56", "$__.").getDoubleValue());
        // With "$__," the roles swap, and a trailing currency symbol is accepted.
        assertEquals(1234.56, new CurrencyFeature("c", "1.234,56 €", "$__,").getDoubleValue());
        // With no separator in the format, "1.234" is read as 1234, so the dot acts as a thousands
        // separator.
        assertEquals(1234.0, new CurrencyFeature("c", "¥1.234", "$__").getDoubleValue());
        assertTrue(new CurrencyFeature("c", "N/A", "$").isMissingValue());
        assertTrue(new PercentageFeature("p", "").isMissingValue());
    }

    @Test
    void nonStandardMissingValuesBecomeNaN() {
        // A row with one double feature, x, and no string features; set finds x by name.
        BaseDataStructure row = new BaseDataStructure();
        row.metaInfo = new DataStructureMetaInfo();
        row.metaInfo.doubleFeatureNames = new String[]{"x"};
        row.metaInfo.stringFeatureNames = new String[0];
        row.d = new DenseDoubleArray(1);
        row.s = new String[0];

        row.set("x", "2.5");
        assertEquals(2.5, row.d.get(0));
        // "#N/A" is stored as NaN, replacing the earlier 2.5.
        row.set("x", "#N/A");
        assertTrue(Double.isNaN(row.d.get(0)));
        // "inf" counts as missing rather than infinity, and so does any other unparseable text.
        assertTrue(Double.isNaN(DataConversion.convertNonstandardNa("inf")));
        assertTrue(Double.isNaN(DataConversion.convertNonstandardNa("abc")));
    }
}
