/*
 * Serializable weighting strategies that map a FeatureSource to a Double weight. DefinedByUser
 * uses the source's own weight, and HourOfWeek looks up a list by the timestamp's hour of week.
 * DefinedByUserAndHourOfWeek multiplies those two weights. NumericExecutionParams holds one of
 * these as its Weights.
 */
package com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.params;

import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.feature.FeatureSource;

import java.io.Serializable;
import java.util.List;

public class WeightsToUse implements Serializable {

  private static final long serialVersionUID = 1L;

  public static abstract class Weights implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Double getWeight(FeatureSource fs);
  }

  public static class DefinedByUser extends Weights {

    private static final long serialVersionUID = 1L;

    @Override
    public Double getWeight(FeatureSource fs) {
      return fs.getWeight().getDoubleValue();
    }
  }

  public static class HourOfWeek extends Weights {

    private static final long serialVersionUID = 1L;
    /**
     * Public, and stored as given, so callers share the list with this object; its index is the
     * hour-of-week value.
     */
    public final List<Double> hourOfWeekWeights;

    public HourOfWeek(List<Double> hourOfWeekWeights) {
      this.hourOfWeekWeights = hourOfWeekWeights;
    }

    @Override
    public Double getWeight(FeatureSource fs) {
      // The hour-of-week value is used directly as a list index, so the list needs an entry for
      // every value it can take, or get throws IndexOutOfBoundsException.
      int hourOfWeek = fs.getTimestamp().getHourOfWeek();
      return hourOfWeekWeights.get(hourOfWeek);
    }
  }

  public static class DefinedByUserAndHourOfWeek extends HourOfWeek {

    private static final long serialVersionUID = 1L;

    public DefinedByUserAndHourOfWeek(List<Double> weights) {
      super(weights);
    }

    public Double getWeight(FeatureSource fs) {
      // The product unboxes both Doubles; for example, an hour weight of 0.5 times a source weight
      // of 2.0 gives 1.0. A null list entry throws NullPointerException here.
      return super.getWeight(fs) * fs.getWeight().getDoubleValue();
    }
  }
}
