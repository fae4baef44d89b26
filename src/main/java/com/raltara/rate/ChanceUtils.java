/*
 * Checks for digit-only strings and runs the percentage rolls behind the rating dialog's
 * remote-configured show chances.
 */
package com.raltara.rate;

import java.util.Random;

public class ChanceUtils {
  public static boolean isNumeric(String str) {
    return str != null && str.matches("^\\d+$");
  }

  public static Boolean rollChance(int base, String chance) {
    if (ChanceUtils.isNumeric(chance)) {
      // Draws a number from 1 to base; with base 100 and chance "30", draws 1 to 30 pass, about
      // 30% of calls.
      int random = new Random().nextInt(base) + 1;
      if (random <= Integer.parseInt(chance)) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

}
