package com.evrovan.medicinelib.anims;

/**
 * Starts an animation; a new execute() while it still runs is ignored.
 */
public class AnimationExecutor {

    private final LoginCountDownAnimation animation;

    public AnimationExecutor(LoginCountDownAnimation animation) {
        this.animation = animation;
    }

    public void execute() {
        if (!animation.isRunning()) {
            animation.start();
        }
    }
}
