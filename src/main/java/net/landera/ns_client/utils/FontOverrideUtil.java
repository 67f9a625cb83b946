/*
 * Swaps one of the platform's default typefaces for a font loaded from the app's assets, for the
 * whole process, by writing Typeface's private static state through reflection.
 */
package net.landera.ns_client.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class FontOverrideUtil
{

  /**
   * createFromAsset runs outside the try, so an asset that cannot be loaded throws to the caller.
   */
  public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName)
  {
    final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
    replaceFont(staticTypefaceFieldName, regular);
  }

  protected static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface)
  {
    try
    {
      // From Lollipop on, the name becomes the only key of a new map that replaces sSystemFontMap;
      // older versions need it to name a static Typeface field.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

        Field sSystemFonts = Typeface.class.getDeclaredField("sSystemFontMap");
        sSystemFonts.setAccessible(true);
        Map<String, Typeface> systemFonts = new HashMap<>();
        systemFonts.put(staticTypefaceFieldName, newTypeface);
        sSystemFonts.set(null, systemFonts);
      }

      else {

        Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
        staticField.setAccessible(true);
        staticField.set(null, newTypeface);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
