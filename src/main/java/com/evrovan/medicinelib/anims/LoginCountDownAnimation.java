/*
 * Counts down on the main thread by posting itself again through a Handler. start saves the first
 * TextView's text, disables the views and runs the first step. Each later run shows the seconds
 * left and schedules the next run after step milliseconds. At zero, run restores the saved text
 * and enables the views again. running is true from start until that last run, which lets
 * AnimationExecutor skip a second start.
 */
package com.evrovan.medicinelib.anims;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Resend countdown on the verification-code button: the container and its button are disabled
 * and the button counts down once per step ("60秒后重发", ...); at zero the text and the button
 * come back.
 */
public class LoginCountDownAnimation implements Runnable {

    private static final int SECONDS = 60;

    private final View container;
    private final int step;
    /**
     * Bound to the main looper, so every step runs on the UI thread whatever thread called start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView button;
    private CharSequence text;
    private int left;
    private boolean running;

    public LoginCountDownAnimation(View container, int step) {
        this.container = container;
        this.step = step;
    }

    boolean isRunning() {
        return running;
    }

    void start() {
        button = findText(container);
        if (button != null) {
            text = button.getText();
        }
        left = SECONDS;
        running = true;
        setEnabled(false);
        // The first label shows at once. With left at 60 the labels run from "60秒后重发" to "1秒后重发",
        // and the 61st run, about 60 × step milliseconds later, restores the button.
        run();
    }

    @Override
    public void run() {
        if (left > 0) {
            if (button != null) {
                button.setText(left + "秒后重发");
            }
            left--;
            handler.postDelayed(this, step);
        } else {
            if (button != null) {
                button.setText(text);
            }
            setEnabled(true);
            running = false;
        }
    }

    private void setEnabled(boolean enabled) {
        container.setEnabled(enabled);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    private static TextView findText(View view) {
        // Searches depth first: the view itself if it is a TextView, else the first TextView among
        // its descendants in child order. With none, the countdown only turns the container off
        // and on.
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
