/*
 * Makes colored text. a(String, String) gives the whole text a gray span. It then reads a
 * semicolon-separated list of hex colors and applies the last one it can parse as a second span.
 * It stops early at the first entry that a(String) recognises as one of eleven color names,
 * compared without regard to case.
 */
package com.unionpay.mobile.android.data;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.unionpay.mobile.android.utils.f;

import java.util.HashMap;

public final class a {

  public static final HashMap<String, Integer> a;

  static {
    a = new HashMap<String, Integer>();
  }

  public static SpannableString a(String text, String colors) {

    SpannableString pText = new SpannableString(text);
    int color = Color.rgb(102, 102, 102);

    // Gray, rgb(102, 102, 102), is applied first so the result has a color even when colors is
    // null or no entry parses.
    pText.setSpan(new ForegroundColorSpan(color), 0, text.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    if (colors == null) {

      return pText;
    }

    // For "ff0000;00ff00", both entries parse and 00ff00 is used; for "ff0000;red;00ff00", the
    // loop stops at "red" and ff0000 is used.
    String[] list = colors.split(";");

    for (int i = 0; i < list.length; i++) {

      String colstr = list[i];

      if (a(colstr)) {

        break;
      }

      try {
        // An entry that fails to parse is ignored, so color keeps its previous value.
        color = Color.parseColor("#" + colstr);
      } catch (Exception expe) {
      }
    }

    pText.setSpan(new ForegroundColorSpan(color), 0, text.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    return pText;
  }

  public static final boolean a(String colorName) {

    // Returns false whenever f.b(colorName) is true, before the name list is checked.
    if (f.b(colorName)) {
      return false;
    }

    String[] names =
        { "black", "darkgray", "gray", "lightgray", "white", "red", "green", "blue", "yellow",
            "cyan", "magenta" };

    for (String name : names) {
      if (name.equalsIgnoreCase(colorName)) {
        return true;
      }
    }

    return false;
  }
}
