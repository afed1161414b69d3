/*
 * Serializable factory whose init supplies a new rolling statistic instance each time it is
 * called.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats;

import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.RollingBasedFeature;

import java.io.Serializable;

@FunctionalInterface
public interface StatsFactory extends Serializable {

    /**
     * @return new instance of {@link RollingBasedFeature}
     */
    RollingBasedFeature init();
}
