/*
 * Star rating dialog that forwards taps to the presenter and exposes view operations the presenter
 * calls back: light a star, clear all stars, and show or hide a hint frame. Each star tap and
 * button logs an analytics event before its callback. onCreateView binds the views first and then
 * asks the presenter to start its opening sequence, so the star and hint fields are set before any
 * presenter call reaches them.
 */
package com.raltara.rate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.raltara.R;
import com.raltara.app.MainApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RateStarDialog extends RateBaseDialog implements RateStarDialogApi {

    /**
     * Bound in onCreateView; every view method below dereferences these fields, so none of them
     * may run before the view exists.
     */
    public ImageView star1, star2, star3, star4, starFive, hintView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(
                R.layout.layout_rate_star_dialog, container);
        star1 = rootView.findViewById(R.id.star_dialog_star1);
        star2 = rootView.findViewById(R.id.star_dialog_star2);
        star3 = rootView.findViewById(R.id.star_dialog_star3);
        star4 = rootView.findViewById(R.id.star_dialog_star4);
        starFive = rootView.findViewById(R.id.star_dialog_star5);
        hintView = rootView.findViewById(R.id.star_dialog_hint);
        // One shared listener serves all five stars, and onStarClicked tells them apart by the
        // view's tag, not its id.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStarClicked(v);
            }
        };
        star1.setOnClickListener(l);
        star2.setOnClickListener(l);
        star3.setOnClickListener(l);
        star4.setOnClickListener(l);
        starFive.setOnClickListener(l);

        rootView.findViewById(R.id.five_star).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFiveStarClicked();
            }
        });


        rootView.findViewById(R.id.nothanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNoThanksClicked();
            }
        });
        // Called last so that the presenter's star and hint calls find every field bound.
        rateListener.onStarDialogShown();

        return rootView;
    }

    public void onStarClicked(View v) {
        // The tag must be the star's number as a string, such as "3", giving the event
        // "rate_star_3star" and onStarSelected(3); a non-numeric tag throws NumberFormatException.
        logRateEvent("rate_star_" + v.getTag() + "star");
        rateListener.onStarSelected(Integer.parseInt(v.getTag().toString()));
    }

    /**
     * Reports the same rating as tapping the fifth star, but logs its own event name.
     */
    public void onFiveStarClicked() {
        logRateEvent("rate_star_5star_button");
        rateListener.onStarSelected(5);
    }

    public void onNoThanksClicked() {
        logRateEvent("rate_star_onthanks");
        rateListener.onRateClosed();
    }

    private void animateStar(View view) {
        // The selected state is what clearStars undoes; the animation itself scales down from 110%
        // and fades in from 20% opacity over 500 ms.
        view.setSelected(true);
        AnimationSet animationSet = new AnimationSet(false);
        ScaleAnimation sa = new ScaleAnimation(
                1.1f, 1.0f, 1.1f, 1.0f);
        sa.setDuration(500);
        animationSet.addAnimation(sa);
        AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
        aa.setDuration(500);
        animationSet.addAnimation(aa);
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        view.startAnimation(animationSet);

    }

    /**
     * lightFirstStar to lightFifthStar light stars 1 to 5.
     */
    @Override
    public void lightFourthStar() {
        animateStar(star4);
    }

    @Override
    public void lightThirdStar() {
        animateStar(star3);
    }

    @Override
    public void lightSecondStar() {
        animateStar(star2);
    }

    @Override
    public void lightFirstStar() {
        animateStar(star1);
    }

    @Override
    public void lightFifthStar() {
        animateStar(starFive);
    }

    @Override
    protected boolean onBackKey() {
        // Logs the back press, then passes the base class result through unchanged.
        FirebaseAnalytics.getInstance(MainApplication.getAppContext()).logEvent("rate_star_back" + RateTimeUtils.versionSuffix(), null);
        return super.onBackKey();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing after super.dismiss stops any star animation still running from the replay.
        star1.clearAnimation();
        star2.clearAnimation();
        star3.clearAnimation();
        star4.clearAnimation();
        starFive.clearAnimation();
    }

    @Override
    public void clearStars() {
        star1.setSelected(false);
        star2.setSelected(false);
        star3.setSelected(false);
        star4.setSelected(false);
        starFive.setSelected(false);
    }

    @Override
    public void hideHint() {
        hintView.setVisibility(View.GONE);
    }

    @Override
    public void showHint(int resId) {
        // Visibility is set on every frame, so the hint shows again after a hideHint.
        hintView.setVisibility(View.VISIBLE);
        hintView.setImageResource(resId);
    }
}
