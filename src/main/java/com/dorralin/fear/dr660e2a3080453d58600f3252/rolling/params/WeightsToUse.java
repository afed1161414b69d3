/*
 * Groups the ways to weight a row: the row's own weight feature, a lookup by hour of week, or the
 * product of the two. All of them are Serializable, so parameter objects that hold them can be
 * serialized.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;

import java.io.Serializable;
import java.util.List;

public class WeightsToUse implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Source of the weight of a row. */
  public abstract static class Weights implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Get weights
     *
     * @param data row to weight
     * @return weight of the row
     */
    public abstract Double getWeight(FeatureSource data);
  }

  public static class DefinedByUser extends Weights {
    private static final long serialVersionUID = 1L;

    @Override
    public Double getWeight(FeatureSource data) {
      // Reads the row's weight feature as a double.
      return data.getWeight().getDoubleValue();
    }
  }

  /**
   * The list is indexed by the timestamp's hour of week, so it needs an entry for every index
   * getHourOfWeek can return; otherwise get throws IndexOutOfBoundsException.
   */
  public static class HourOfWeek extends Weights {
    private static final long serialVersionUID = 1L;
    public final List<Double> hourOfWeekWeights;

    public HourOfWeek(List<Double> hourOfWeekWeights) {
      this.hourOfWeekWeights = hourOfWeekWeights;
    }

    @Override
    public Double getWeight(FeatureSource data) {
      int hourOfWeek = data.getTimestamp().getHourOfWeek();

      return this.hourOfWeekWeights.get(hourOfWeek);
    }
  }

  public static class DefinedByUserAndHourOfWeek extends HourOfWeek {
    private static final long serialVersionUID = 1L;

    public DefinedByUserAndHourOfWeek(List<Double> hourOfWeekWeights) {
      super(hourOfWeekWeights);
    }

    @Override
    public Double getWeight(FeatureSource data) {
      // Example: an hour-of-week weight of 0.5 and a row weight of 2.0 give 1.0.
      Double weight = super.getWeight(data);

      // Multiply by user defined weight
      return weight * data.getWeight().getDoubleValue();
    }
  }
}
