/*
 * Builds an endlessly bouncing vertical translation for hint views.
 */
package com.raltara.theme2;

import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import com.raltara.app.MainApplication;

import org.dobest.sysutillib.screen.ScreenUtil;

public class HintAnimations {
    public static TranslateAnimation createShakeAnimation(boolean needsExtraOffset) {
        // The value -50 or -20 goes through ScreenUtil.dpToPx, and being negative it starts the
        // view above its resting place.
        float offset = ScreenUtil.dpToPx(MainApplication.getAppContext(), needsExtraOffset ? -50f : -20f);
        TranslateAnimation shakeAnimation = new TranslateAnimation(0, 0, offset, 0);
        shakeAnimation.setInterpolator(new OvershootInterpolator());
        // Each 500 ms leg overshoots on the way down, then REVERSE runs it back up, repeating
        // until the view's animation is cleared.
        shakeAnimation.setDuration(500);
        shakeAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        shakeAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        return shakeAnimation;
    }
}
