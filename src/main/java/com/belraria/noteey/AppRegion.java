/*
 * Decides whether the app runs in the "cn" or "com" region and passes that choice to web content.
 * The region comes from whether the first system locale is simplified Chinese, is stored in
 * private shared preferences, and is reused on later calls. documentStartScript turns the region
 * and the locale tags into a JavaScript snippet that sets window globals and fills localStorage
 * when it lacks a valid value.
 */
package com.belraria.noteey;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class AppRegion {
  public static final String PREFS = "noteey_app_region_prefs";
  public static final String KEY_REGION = "region";
  public static final String REGION_CN = "cn";
  public static final String REGION_COM = "com";

  private static final Pattern TRADITIONAL = Pattern.compile("(^|-)(hant|tw|hk|mo)(-|$)");
  private static final Pattern SIMPLIFIED_MARK = Pattern.compile("(^|-)(hans|cn|sg)(-|$)");

  private AppRegion() {}

  public static boolean isSimplifiedChinese(String tag) {
    if (tag == null) return false;
    // Normalizing lets "zh_Hant_TW" become "zh-hant-tw", so the patterns need only match
    // lowercase, hyphen-separated subtags.
    String lower = tag.toLowerCase(Locale.US).replace('_', '-');
    if (!lower.startsWith("zh")) return false;
    // The traditional check runs first, so "zh-hans-hk" returns false because "hk" matches.
    if (TRADITIONAL.matcher(lower).find()) return false;
    if ("zh".equals(lower)) return true;
    // Other Chinese tags count as simplified only with a Hans, CN or SG subtag.
    return SIMPLIFIED_MARK.matcher(lower).find();
  }

  public static List<String> systemLocales(Context context) {
    List<String> out = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      LocaleList list = context.getResources().getConfiguration().getLocales();
      for (int i = 0; i < list.size(); i++) {
        out.add(list.get(i).toLanguageTag());
      }
    } else {
      Locale locale = context.getResources().getConfiguration().locale;
      // Before Android N, toString separates parts with underscores, so "zh_CN" becomes "zh-CN".
      if (locale != null) out.add(locale.toString().replace('_', '-'));
    }
    return out;
  }

  public static String detectRegion(Context context) {
    List<String> locales = systemLocales(context);
    // Only the first, preferred locale decides; an empty list yields "com".
    if (!locales.isEmpty() && isSimplifiedChinese(locales.get(0))) {
      return REGION_CN;
    }
    return REGION_COM;
  }

  public static String resolveAndPersist(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String store = prefs.getString(KEY_REGION, null);
    // Any other stored value, including null, triggers detection and is overwritten; once a valid
    // value is stored, later locale changes do not alter it.
    if (REGION_CN.equals(store) || REGION_COM.equals(store)) {
      return store;
    }
    String detected = detectRegion(context);
    prefs.edit().putString(KEY_REGION, detected).apply();
    return detected;
  }

  public static String systemLocalesJson(Context context) {
    JSONArray arr = new JSONArray();
    for (String tag : systemLocales(context)) {
      arr.put(tag);
    }
    return arr.toString();
  }

  public static String documentStartScript(Context context) {
    String region = resolveAndPersist(context);
    return "(function(){"
        + "window.__NOTEEY_APP_REGION__='" + region + "';"
        + "window.__NOTEEY_SYSTEM_LOCALES__=" + systemLocalesJson(context) + ";"
        + "try{var k='noteey_app_region';var s=localStorage.getItem(k);"
        + "if(s!=='cn'&&s!=='com'){localStorage.setItem(k,'" + region + "');}"
        + "}catch(e){}"
        + "})();";
  }
}
