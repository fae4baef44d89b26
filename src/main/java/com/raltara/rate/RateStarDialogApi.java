/*
 * Star dialog controls: light each of the five stars, clear them, show or hide a hint.
 */
package com.raltara.rate;

public interface RateStarDialogApi extends RateDialogHost {
  void showHint(int resId);

  void lightSecondStar();

  void hideHint();

  void lightFirstStar();

  void lightFourthStar();

  void lightThirdStar();

  void lightFifthStar();

  void clearStars();
}
