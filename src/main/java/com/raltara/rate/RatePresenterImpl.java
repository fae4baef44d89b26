/*
 * Runs the rating flow that starts from a first prompt dialog: onLoveIt replaces that prompt with
 * the star dialog, and onNoWay replaces it with the feedback dialog. On the star path the
 * presenter lights the stars and loops a 30-frame hint animation. When the user picks a rating, it
 * replays the stars in order, then opens the store for 5 stars or just closes. On the feedback
 * path it collects checked reasons by position, logs one event per reason and hands an email body
 * to RateManager. onLater and onSubmitDone depend on onNoWay having created the feedback dialog
 * first.
 */
package com.raltara.rate;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.raltara.R;
import com.raltara.app.MainApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class RatePresenterImpl implements RateFeedbackListener {
    /**
     * Created in the constructor with this presenter, and receives the sendFeedback, disableRate
     * and openStore calls.
     */
    private RateActionListener actionListener;
    private RateStarDialogApi rateView;
    /**
     * The first prompt dialog, which also builds the two follow-up dialogs; it is set to null once
     * onLoveIt has replaced it.
     */
    private RateDialogFactory host;
    private RateFeedbackDialogApi dialog;
    /**
     * One slot per feedback choice, indexed by position minus one, where a null slot means
     * unchecked; the six slots match the six labels in onSubmitDone.
     */
    private String[] feedbackReasons;

    /**
     * Frames of the star hint, which the animator in onStarDialogShown plays in array order.
     */
    public static final int[] RATE_HINT_IMAGES = {
            R.drawable.ratehint1,
            R.drawable.ratehint2,
            R.drawable.ratehint3,
            R.drawable.ratehint4,
            R.drawable.ratehint5,
            R.drawable.ratehint6,
            R.drawable.ratehint7,
            R.drawable.ratehint8,
            R.drawable.ratehint9,
            R.drawable.ratehint10,
            R.drawable.ratehint11,
            R.drawable.ratehint12,
            R.drawable.ratehint13,
            R.drawable.ratehint14,
            R.drawable.ratehint15,
            R.drawable.ratehint16,
            R.drawable.ratehint17,
            R.drawable.ratehint18,
            R.drawable.ratehint19,
            R.drawable.ratehint20,
            R.drawable.ratehint21,
            R.drawable.ratehint22,
            R.drawable.ratehint23,
            R.drawable.ratehint24,
            R.drawable.ratehint25,
            R.drawable.ratehint26,
            R.drawable.ratehint27,
            R.drawable.ratehint28,
            R.drawable.ratehint29,
            R.drawable.ratehint30,
    };

    /**
     * Kept so that closing, picking a star or reopening can cancel the running hint loop.
     */
    private ValueAnimator hintAnimator;

    public RatePresenterImpl(RateDialogFactory host) {
        this.host = host;
        this.actionListener = new RateManager(this);
        feedbackReasons = new String[6];
    }

    /**
     * Returns this so the caller can pass the presenter on as the star dialog's listener in one
     * expression.
     */
    public RateFeedbackListener attachView(RateStarDialogApi rateView) {
        this.rateView = rateView;
        return this;
    }

    @Override
    public void onRateClosed() {
        // Cancelling before hiding matters, because a pending update would otherwise call showHint
        // and make the hint visible again.
        if(hintAnimator != null)
        hintAnimator.cancel();
        rateView.hideHint();
        rateView.dismiss();
    }

    @Override
    public void onFeedbackUnselected(int pos, String reason) {
        // pos is 1-based, so only 1 to 6 are valid; any other value throws
        // ArrayIndexOutOfBoundsException.
        feedbackReasons[pos - 1] = null;
    }

    @Override
    public void onFeedbackSelected(int pos, String reason) {
        feedbackReasons[pos - 1] = reason;
    }

    @Override
    public void onNoWay() {
        // The feedback dialog is kept in the dialog field so onLater and onSubmitDone can dismiss
        // it, and the prompt is dismissed only after the new dialog is shown.
        dialog = host.createFeedbackDialog(this);
        dialog.show(host.getFragmentManager());
        host.dismiss();
    }

    @Override
    public void onLoveIt() {
        // Replaces any view set through attachView, so later star callbacks reach the newly
        // created dialog.
        rateView = host.createStarDialog(this);
        rateView.show(host.getFragmentManager());
        host.dismiss();
        host = null;
    }

    @Override
    public void onLater() {
        dialog.dismiss();
    }

    @Override
    public void onSubmitDone() {
        StringBuilder sb = new StringBuilder();
        // Slots are walked in index order, so reasons appear in position order rather than the
        // order they were checked. Example: checking 6 then 2 gives "<br>" + reason 2 + "<br>" +
        // reason 6 and two events labelled "Too much ads" and "Other".
        for (int i = 0; i < feedbackReasons.length; i++) {
            String reason = feedbackReasons[i];
            if (reason != null) {
                sb.append("<br>").append(reason);
                Map<String, String> eventParam = new HashMap<>();
                switch (i) {
                    case 0:
                        eventParam.put("child", "Crash unexpected");
                        break;

                    case 1:
                        eventParam.put("child", "Too much ads");
                        break;

                    case 2:
                        eventParam.put("child", "Don't like call theme style");
                        break;

                    case 3:
                        eventParam.put("child", "Poor design experience");
                        break;

                    case 4:
                        eventParam.put("child", "Need more functions");
                        break;

                    case 5:
                        eventParam.put("child", "Other");
                        break;
                }
                // Each event carries the label chosen by slot index, not the reason text shown to
                // the user.
                EventLogger.logEvent(MainApplication.getAppContext(), "rate_sumbit" + RateTimeUtils.versionSuffix(),eventParam,0);
            }
        }
        // When nothing is checked, a toast asks for a choice and the dialog stays open so the user
        // can try again.
        if (sb.toString().length() == 0) {
            dialog.showToast("Please select the question you want to feedback", Toast.LENGTH_SHORT);
        } else {
            String emailBody = "What issues,If any,are you having with " + "Color Phone Flash" + "?" + "<br>"
                    + sb.toString();
            emailBody = emailBody
                    + "<br>"
                    + "App Version: "
                    + Build.VERSION.SDK_INT
                    + "<br>" + "Phone: "
                    + Build.MODEL
                    + "<br>"
                    + "System Version: "
                    + Build.VERSION.RELEASE
                    + "<br>";
            // The body is handed off and disableRate is called before the feedback dialog closes.
            actionListener.sendFeedback(emailBody);
            actionListener.disableRate();
            dialog.dismiss();
        }
    }

    @Override
    public void onStarDialogShown() {
        // Lights all five stars as the dialog opens. clearStars clears them once a real
        // choice is made.
        rateView.lightFirstStar();
        rateView.lightSecondStar();
        rateView.lightThirdStar();
        rateView.lightFourthStar();
        rateView.lightFifthStar();
        // Cancelling an earlier animator stops two animators from driving hintView if this
        // callback runs again.
        if(hintAnimator != null) {
            hintAnimator.cancel();
        }
        // The int values are never read; only the animated fraction chooses a frame in the
        // listener.
        hintAnimator = ValueAnimator.ofInt(RATE_HINT_IMAGES);
        // Each cycle shows all 30 frames in 1500 ms, about 50 ms per frame, after a 500 ms start
        // delay, and repeats until cancelled.
        hintAnimator.setDuration(1500);
        hintAnimator.setStartDelay(500);
        hintAnimator.setInterpolator(new LinearInterpolator());
        hintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // Example: fraction 0.5 gives round(15.0) = 15, which shows ratehint16. From
                // fraction 29.5/30 upward the index rounds to 30, which the check skips, so the
                // last frame stays on screen until the cycle restarts.
                int index = Math.round(fraction * RATE_HINT_IMAGES.length);
                if(index < RATE_HINT_IMAGES.length) {
                    rateView.showHint(RATE_HINT_IMAGES[index]);
                }
            }
        });
        hintAnimator.setRepeatCount(ValueAnimator.INFINITE);
        hintAnimator.setRepeatMode(ValueAnimator.RESTART);
        hintAnimator.start();
    }

    @Override
    public void onStarSelected(final int stars) {
        // Stops the hint loop so it cannot redraw over the star replay.
        if(hintAnimator != null)
        hintAnimator.cancel();
        rateView.hideHint();

        // Unselects every star so the replay below starts from an empty row.
        rateView.clearStars();
        // Emits 1..stars so the stars light up one after another
        io.reactivex.Observable<Integer> observable = io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<Integer> e) throws InterruptedException {
                // Emits 1 through stars on an io thread, then waits 1000 ms before completing so
                // the lit stars stay on screen. Example: stars 3 emits 1, 2, 3 and lights three
                // stars, and completion then dismisses without opening the store.
                int i = 1;
                while (i <= stars) {
                    e.onNext(Integer.valueOf(i));
                    i++;
                }
                Thread.sleep(1000);
                e.onComplete();
            }
        });
        // The toast is chosen and shown at once, before the replay, because the observable is only
        // subscribed further down.
        if (stars == 5) {
            // A 5-star pick calls disableRate right away, but the store opens only when the replay
            // completes.
            actionListener.disableRate();
            if (RateManager.shouldShowStarToast(MainApplication.getAppContext())) {
                rateView.showToast("Please give us 5 stars in Google Play", Toast.LENGTH_LONG);
                FirebaseAnalytics.getInstance(MainApplication.getAppContext()).logEvent("rate_5star_toast" + RateTimeUtils.versionSuffix(), null);
            }
        } else {
            rateView.showToast("Thanks for your rate", Toast.LENGTH_SHORT);
        }
        // Emissions are moved to the main thread because the lightXStar calls start view
        // animations.
        observable.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<Integer>() {
            @Override
            public void accept(Integer integer) {
                switch (integer) {
                    case 1:
                        rateView.lightFirstStar();
                        return;
                    case 2:
                        rateView.lightSecondStar();
                        return;
                    case 3:
                        rateView.lightThirdStar();
                        return;
                    case 4:
                        rateView.lightFourthStar();
                        return;
                    case 5:
                        rateView.lightFifthStar();
                        return;
                    default:
                        return;
                }
            }
        }, new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // On any error the dialog closes without opening the store.
                rateView.dismiss();
            }
        }, new io.reactivex.functions.Action() {
            @Override
            public void run() {
                // Only a 5-star pick opens the store; the dialog is dismissed either way.
                if (stars == 5) {
                    actionListener.openStore();
                }
                rateView.dismiss();
            }
        });
    }
}
