/*
 * Plays a short flicker of noise images over an ImageView. startNoises runs a CountDownTimer that,
 * on each tick, switches to the next of five preloaded drawables and randomly either shows it with
 * random transparency or hides it. When the timer finishes, the view is hidden and the
 * NoiseFactory listener is notified through resetNoises. stopNoises cancels a running burst early
 * and hides the view without notifying the listener.
 */
package pl.com.valrerio.ashley.noise;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;

import pl.com.valrerio.ashley.AppUtils;
import pl.com.valrerio.ashley.R;

public class NoiseHelper {

    private static final int NOISES_SHOWN = 1;
    private static final int NOISES_HIDDEN = 2;
    /**
     * 1200 ms at 100 ms intervals gives roughly twelve ticks per burst.
     */
    private static final long NOISES_DURATION = 1200;
    private static final long NOISES_INTERVAL = 100;
    private static final int NOISE_RANDOM_MIN_VALUE = 1;
    /**
     * Values 1 and 2 map to NOISES_SHOWN and NOISES_HIDDEN; any value the switch does not match
     * leaves visibility as it was.
     */
    private static final int NOISE_RANDOM_MAX_VALUE = 3;
    private static final int ALPHA_RANDOM_MIN_VALUE = 50;
    private static final int ALPHA_RANDOM_MAX_VALUE = 90;
    /**
     * The random alpha from 50 to 90 is divided by this, giving about 0.5 to 0.9 opacity, e.g. 70
     * becomes 0.7f.
     */
    private static final int ALPHA_DIVIDER = 100;

    private final Context context;
    private final NoiseFactory noiseListener;
    private final ImageView noisesContainer;
    private CountDownTimer countDownTimer;
    private Drawable[] drawables;
    private int globalTicks;
    private Random random;

    public NoiseHelper(ImageView noisesContainer, Context context, NoiseFactory noiseListener) {
        this.context = context;
        this.noiseListener = noiseListener;
        this.noisesContainer = noisesContainer;
        random = new Random();
        drawables = loadDrawables(context);
    }

    public void startNoises() {
        // Reset so every burst cycles the images from the same starting point.
        globalTicks = 0;
        countDownTimer = new CountDownTimer(NOISES_DURATION, NOISES_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                globalTicks++;
                int visibilityRandom = AppUtils.getRandom(random, NOISE_RANDOM_MIN_VALUE,
                        NOISE_RANDOM_MAX_VALUE);
                int alphaRandom = AppUtils.getRandom(random, ALPHA_RANDOM_MIN_VALUE,
                        ALPHA_RANDOM_MAX_VALUE);
                // The increment comes first, so ticks 1 to 5 show indices 1, 2, 3, 4, 0 and then
                // the cycle repeats.
                noisesContainer.setImageDrawable(drawables[globalTicks %
                        drawables.length]);
                switch (visibilityRandom) {
                    case NOISES_SHOWN:
                        noisesContainer.setVisibility(View.VISIBLE);
                        noisesContainer.setAlpha(alphaRandom / (float) ALPHA_DIVIDER);
                        break;
                    case NOISES_HIDDEN:
                        noisesContainer.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onFinish() {
                noisesContainer.setVisibility(View.GONE);
                // The listener may be null, in which case the burst simply ends hidden.
                if (noiseListener != null) {
                    noiseListener.resetNoises();
                }

            }
        };
        countDownTimer.start();
    }

    public void stopNoises() {
        // Does nothing before any start or after a previous stop; onFinish does not clear the
        // field, so stopping after a natural finish still hides the view and cancels the finished
        // timer.
        if (countDownTimer != null) {
            noisesContainer.setVisibility(View.GONE);
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private Drawable[] loadDrawables(Context context) {
        //load drawables
        drawables = new Drawable[5];
        drawables[0] = ContextCompat.getDrawable(context, R.drawable.noise_1);
        drawables[1] = ContextCompat.getDrawable(context, R.drawable.noise_2);
        drawables[2] = ContextCompat.getDrawable(context, R.drawable.noise_3);
        drawables[3] = ContextCompat.getDrawable(context, R.drawable.noise_4);
        drawables[4] = ContextCompat.getDrawable(context, R.drawable.noise_5);
        return drawables;
    }
}
