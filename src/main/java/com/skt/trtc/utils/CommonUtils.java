/*
 * Static helpers for debug-only collection size checks, masking of emails and digit strings, an
 * anonymous-id prefix test and two rate limiters. throttle shares one timestamp across all
 * callers, while throttleKey keeps one timestamp per key. Both return true when a call falls
 * inside the window, and they record the current time only when they return false.
 */
package com.skt.trtc.utils;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.EngineFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils 
{

  /**
   * Holds the time of the last call that each key was allowed through; entries are never removed,
   * so the map grows by one entry per distinct key.
   */
  private static Map<String, Long> lastKeyTimes = new HashMap<String, Long>();

  private static long lastThrottleTime;

  public static void assertCondition(boolean condition) 
  {
    if(!condition) {
      TrtcLog.error("TUtils", "Assertion failed");
    }
  }

  public static <E> void checkListLeak(List<E> list) 
  {
    // Runs only in debug mode: a list of 11 or more elements throws, and exactly 10 passes.
    if (EngineFactory.debugMode) {
      final int LEAK_THRESHOLD = 10;
      if (list.size() > LEAK_THRESHOLD) {
        throw new RuntimeException("Memory Leak");
      }
    }
  }

  public static <E, F> void checkMapLeak(Map<E, F> map) 
  {
    if (EngineFactory.debugMode) {
      final int LEAK_THRESHOLD = 10;
      if (map.size() > LEAK_THRESHOLD) {
        throw new RuntimeException("Memory Leak");
      }
    }
  }

  public static String maskEmail(String email) 
  {
    Matcher m = Pattern.compile("\\b(\\S+)@(\\S+.\\S+)").matcher(email);
    if (m.find()) {
      int prefixlen = 2;

      String user_part = m.group(1);
      if (user_part == null) {
        return email;
      }
      if (user_part.length() <= prefixlen) {
        char[] rep = new char[user_part.length()];
        Arrays.fill(rep, '*');
        return email.substring(0, m.start(1)) + String.valueOf(rep) + email.substring(m.end(1));
      }

      char[] rep = new char[user_part.length() - prefixlen];
      Arrays.fill(rep, '*');

      email = email.substring(0, m.start(1) + prefixlen) + String.valueOf(rep) + email.substring(m.end(1));
    }

    return email;
  }

  public static String maskDigits(String digits) 
  {
    StringBuilder full = new StringBuilder();
    // Empty or all-whitespace input comes back unchanged.
    if (digits.trim().isEmpty()) {
      return digits;
    }

    char[] charlist = digits.toCharArray();
    // Keeps the first four digits and stars every later digit, leaving non-digits in place, so
    // "010-1234-5678" becomes "010-1***-****".
    int x_count = 4;
    for (char c : charlist) {
      if (!Character.isDigit(c)) {
        full.append(c);
        continue;
      }

      if (x_count > 0) {
        full.append(c);
        x_count--;
        continue;
      }

      full.append("*");
    }

    return full.toString();
  }

  public static boolean isAnonymousId(String identity) 
  {
    return identity.startsWith("anonymous_");
  }

  public static boolean throttle(long throttleMs) 
  {
    boolean result = false;

    long now = System.currentTimeMillis();
    // lastThrottleTime starts at 0, so the first call is normally allowed. Example: with a window
    // of 1000 ms, a last allowed call at 4500 and a call at 5000, elapsed is 500, so the call is
    // throttled and the stored time stays at 4500.
    long elapsed = now - lastThrottleTime;
    if (elapsed < throttleMs) {
      result = true;
    } else {
      lastThrottleTime = now;
    }

    return result;
  }

  public static boolean throttleKey(String key, long throttleMs) 
  {
    boolean result = false;

    long now = System.currentTimeMillis();

    Long last = lastKeyTimes.get(key);
    // A key seen for the first time is always allowed.
    if (last != null) {
      long elapsed = now - last;
      if (elapsed < throttleMs) {
        result = true;
      }
    }

    if (!result) {
      lastKeyTimes.put(key, now);
    }

    return result;
  }

}
