package com.pelvevik.dategame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps a fixed aspect ratio once one has been set.
 */
public class AspectFrameLayout extends FrameLayout {
    private static final String TAG = "AFL";

    /**
     * Zero or below means no ratio, and onMeasure then passes the specs to FrameLayout unchanged.
     * setAspectRatio accepts 0, which has the same effect.
     */
    private double mTargetAspect = -1.0;        // no aspect ratio set yet


    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Shrinks the measured size to the target aspect ratio, padding included.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTargetAspect > 0) {
            int initialWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            // Subtract padding from initial size so our final size includes padding.
            int horizPadding = getPaddingLeft() + getPaddingRight();
            int vertPadding = getPaddingTop() + getPaddingBottom();
            initialWidth -= horizPadding;
            initialHeight -= vertPadding;

            // This is the ratio of the content box after padding is removed. For example,
            // 1080x1920 with no padding gives 0.5625.
            double viewAspectRatio = (double)initialWidth / initialHeight;
            // This is positive when the target is wider than the box. For example, a target of
            // 1.778 (16:9) over 0.5625 gives about 2.16, so the height is cut to 1080 / 1.778,
            // about 607.
            double aspectDifference = mTargetAspect / viewAspectRatio - 1;

            // Within 1% the incoming specs are kept as they are, including their original mode.
            if (Math.abs(aspectDifference) < 0.01) {
                // We're very close already.  We don't want to risk switching from e.g. non-square
                // to square because we might be slightly off due to rounding errors.
            } else {
                if (aspectDifference > 0) {
                    // limited by narrow width; restrict height
                    initialHeight = (int) (initialWidth / mTargetAspect);
                } else {
                    // limited by short height; restrict width
                    initialWidth = (int) (initialHeight * mTargetAspect);
                }

                // Padding is added back so that the EXACTLY specs cover the whole view and not
                // only its content.
                initialWidth += horizPadding;
                initialHeight += vertPadding;
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(initialWidth, View.MeasureSpec.EXACTLY);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(initialHeight, View.MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the aspect ratio.  Value is width / height.
     */
    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }
        // Setting the same ratio again does not trigger another layout pass.
        if (mTargetAspect != aspectRatio) {
            mTargetAspect = aspectRatio;
            requestLayout();
        }
    }
}
