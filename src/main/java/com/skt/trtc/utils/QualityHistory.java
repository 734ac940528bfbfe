/*
 * Keeps two static in-memory histories: stats samples with a nonzero value, kept for 5 seconds and
 * keyed by insertion time, and an unbroken run of BAD quality reports. addSample and both
 * averaging methods prune before use. Pruning scans from the front of the insertion-ordered map
 * and stops at the first entry that is young enough. Any report other than BAD clears the run, and
 * getQualityLevel reports BAD once the earliest BAD in the run is at least 20 s old.
 */
package com.skt.trtc.utils;

import com.skt.trtc.call.CallSession;
import com.skt.trtc.stats.StatsSample;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Keeps a short history of
 * stats samples
 * bad quality events
 *
 */
public class QualityHistory {

  private static final Map<Long, StatsSample> signalSamples =
      new LinkedHashMap<Long, StatsSample>();

  private static final Map<Long, CallSession.Quality> qualityEvents =
      new LinkedHashMap<Long, CallSession.Quality>();

  public static void addSample(StatsSample sample) {
    // Zero-valued samples are not stored, but pruning still runs. A sample arriving in the same
    // millisecond as an earlier one replaces it and keeps the earlier position.
    if (sample.getValue() != 0) {
      signalSamples.put(System.currentTimeMillis(), sample);
    }
    pruneSamples(5000);
  }

  public static void addQualityEvent(CallSession.Quality myQuality) {
    // Only consecutive BAD reports build up; the first key of a run marks its start for
    // getTimeSinceLastBad.
    if (myQuality == CallSession.Quality.BAD) {
      qualityEvents.put(System.currentTimeMillis(), myQuality);
    } else {
      clearQualityEvents();
    }
  }

  /**
   * The early break relies on keys rising in insertion order, which is how addSample's timestamps
   * arrive.
   */
  private static void pruneSamples(long maxAgeMS) {
    long now = System.currentTimeMillis();

    for (Iterator<Long> it = signalSamples.keySet().iterator(); it.hasNext();) {
      Long when = it.next();
      long age = now - when;
      if (age > maxAgeMS) {
        it.remove();
      } else {
        // entries are in insertion order, so no more old samples at the front of the map
        break;
      }
    }
  }

  public static void clearQualityEvents() {
    qualityEvents.clear();
  }

  public static float getAverageSignal() {
    pruneSamples(5000);

    float signalSum = 0;
    for (long t : signalSamples.keySet()) {
      StatsSample bs = signalSamples.get(t);
      float sample_value = bs.getSignal();
      signalSum += sample_value;
    }

    // With no samples the method returns 0 instead of dividing by zero.
    return (signalSamples.size() != 0) ? (signalSum / signalSamples.size())
        : signalSum;
  }

  public static float getAverageSampleValue() {
    pruneSamples(5000);

    float signalSum = 0;
    for (long t : signalSamples.keySet()) {
      StatsSample bs = signalSamples.get(t);
      float sample_value = (float) bs.getValue();
      signalSum += sample_value;
    }

    // Averages getValue() instead of getSignal(), over the same 5 s window.
    return (signalSamples.size() != 0) ? (signalSum / signalSamples.size())
        : signalSum;
  }

  /**
   * Example: a run of BAD reports that starts at time 0 makes this return BAD from 20000 ms
   * onward; a single non-BAD report in between clears the run and restarts the wait.
   */
  public static CallSession.Quality getQualityLevel() {
    CallSession.Quality quality = CallSession.Quality.GOOD;

    long last_bad = getTimeSinceLastBad();
    if (last_bad >= 20000L) {
      quality = CallSession.Quality.BAD;
    }
    return (quality);
  }

  /**
   * Returns the age in milliseconds of the earliest BAD report in the current run, or 0 when there
   * is none; the loop only fetches the first key.
   */
  public static long getTimeSinceLastBad() {
    long r = 0;
    if (!qualityEvents.isEmpty()) {
      for (Iterator<Long> it = qualityEvents.keySet().iterator(); it.hasNext();) {
        r = it.next();
        break;
      }
      long now = System.currentTimeMillis();
      r = now - r;
    }

    return (r);
  }
}
