/*
 * Resolves a light, dark or auto preference. Any other value counts as auto, and auto is dark from
 * 19:00 until just before 07:00.
 */
package com.talbelix.preview;

final class AppearancePolicy {
  static String normalize(String value) {
    return "light".equals(value) || "dark".equals(value) ? value : "auto";
  }

  static boolean dark(String preference, int hour) {
    String value = normalize(preference);
    if ("auto".equals(value)) return hour < 7 || hour >= 19;
    return "dark".equals(value);
  }
}
