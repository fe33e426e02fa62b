// Stand-in for Balloon (com.skydoves.balloon): a rounded text tooltip in a PopupWindow below its anchor, closed after a delay or with its lifecycle owner.
package com.skydoves.balloon;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class Balloon {
    private final PopupWindow popup;
    private final Builder builder;
    private final LifecycleEventObserver closeOnDestroy = (source, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) dismiss();
    };

    private Balloon(Builder b) {
        builder = b;
        float density = b.context.getResources().getDisplayMetrics().density;
        TextView text = new TextView(b.context);
        text.setText(b.text);
        text.setTextColor(b.textColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.textSize);
        text.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(b.backgroundColor);
        background.setCornerRadius(b.cornerRadius * density);
        text.setBackground(background);
        text.setAlpha(b.alpha);
        int width = b.widthRatio > 0
                ? (int) (b.context.getResources().getDisplayMetrics().widthPixels * b.widthRatio)
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = b.height > 0 ? (int) (b.height * density) : ViewGroup.LayoutParams.WRAP_CONTENT;
        popup = new PopupWindow(text, width, height);
        popup.setOutsideTouchable(true);
        if (b.animation == BalloonAnimation.FADE) popup.setAnimationStyle(android.R.style.Animation_Toast);
    }

    /** Shows the balloon centred below the anchor, the arrow side (TOP) facing it. */
    public void show(View anchor) {
        int width = popup.getWidth() > 0 ? popup.getWidth() : 0;
        popup.showAsDropDown(anchor, (anchor.getWidth() - width) / 2, (int) (builder.arrowSize
                * builder.context.getResources().getDisplayMetrics().density));
        if (builder.lifecycleOwner != null) builder.lifecycleOwner.getLifecycle().addObserver(closeOnDestroy);
        if (builder.autoDismissDuration > 0) anchor.postDelayed(this::dismiss, builder.autoDismissDuration);
    }

    public void dismiss() {
        if (builder.lifecycleOwner != null) builder.lifecycleOwner.getLifecycle().removeObserver(closeOnDestroy);
        if (popup.isShowing()) popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        /**
         * 0 by default here, so there is no gap unless it is set, while Balloon's default arrow
         * size is 12 dp.
         */
        private int arrowSize;
        private ArrowOrientation arrowOrientation = ArrowOrientation.TOP;
        private ArrowConstraints arrowConstraints = ArrowConstraints.ALIGN_ANCHOR;
        private float arrowPosition = 0.5f;
        private float widthRatio;
        private int height;
        private float textSize = 12f;
        private float cornerRadius = 5f;
        private float alpha = 1f;
        private CharSequence text = "";
        private int textColor = 0xFFFFFFFF;
        private int backgroundColor = 0xFF000000;
        private BalloonAnimation animation;
        private LifecycleOwner lifecycleOwner;
        private long autoDismissDuration;

        public Builder(Context context) {
            this.context = context;
        }

        /** Arrow size in dp; it becomes the gap between anchor and balloon. */
        public Builder setArrowSize(int size) {
            arrowSize = size;
            return this;
        }

        // Orientation, constraints and position are stored: the stand-in draws no arrow.
        public Builder setArrowOrientation(ArrowOrientation orientation) {
            arrowOrientation = orientation;
            return this;
        }

        public Builder setArrowConstraints(ArrowConstraints constraints) {
            arrowConstraints = constraints;
            return this;
        }

        public Builder setArrowPosition(float position) {
            arrowPosition = position;
            return this;
        }

        /** Width as a share of the screen width. */
        public Builder setWidthRatio(float ratio) {
            widthRatio = ratio;
            return this;
        }

        /** Height in dp. */
        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /** Text size in sp. */
        public Builder setTextSize(float size) {
            textSize = size;
            return this;
        }

        /** Corner radius in dp. */
        public Builder setCornerRadius(float radius) {
            cornerRadius = radius;
            return this;
        }

        public Builder setAlpha(float alpha) {
            this.alpha = alpha;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setBalloonAnimation(BalloonAnimation animation) {
            this.animation = animation;
            return this;
        }

        /** The balloon is dismissed when the owner is destroyed. */
        public Builder setLifecycleOwner(LifecycleOwner owner) {
            lifecycleOwner = owner;
            return this;
        }

        /** Milliseconds after show() until the balloon closes itself. */
        public Builder setAutoDismissDuration(long millis) {
            autoDismissDuration = millis;
            return this;
        }

        public Balloon build() {
            return new Balloon(this);
        }
    }
}
