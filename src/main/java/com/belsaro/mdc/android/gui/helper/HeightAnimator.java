/*
 * Animation that grows or shrinks a view's layout height between 0 and its measured height. On
 * each frame it sets that height and requests a new layout.
 */
package com.belsaro.mdc.android.gui.helper;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.belsaro.mdc.android.log.Logger;

public class HeightAnimator extends Animation {
    public enum Direction { EXPAND, COLLAPSE}
    private View view;
    private int originalHeight = 0;
    private Direction mDirection = Direction.COLLAPSE ;

    public HeightAnimator(View view) {
        this.view = view;
        // The height is read at construction; if the view isn't measured yet it is 0.
        this.originalHeight = view.getHeight();
        Logger.d("HeightAnimator init height : " + originalHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Serve se viene creato quando lo stato è hide ed il height è a 0
        if (this.originalHeight <= 0) {
            // The height is read again on the first frame, so a view built while hidden still gets
            // a full height to animate.
            this.originalHeight = view.getHeight();
            Logger.d("HeightAnimator init height : " + originalHeight);
        }

        // Example: with originalHeight 200 and interpolatedTime 0.25, EXPAND gives 50 and COLLAPSE
        // gives 150.
        float height = mDirection == Direction.EXPAND ? originalHeight * interpolatedTime : originalHeight - (originalHeight * interpolatedTime);
        view.getLayoutParams().height = (int) height;
        view.requestLayout();
    }

    public void setDirection(Direction direction) {
        mDirection = direction;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
