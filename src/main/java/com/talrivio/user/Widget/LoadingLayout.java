/*
 * Loading indicator view with a rotating image and a message. startLoading shows the view and
 * starts the spin, and stopLoading hides the whole view and cancels the spin. The text and its
 * visibility can be set separately.
 */
package com.talrivio.user.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivio.user.R;

public class LoadingLayout extends RelativeLayout {

    private ImageView mLoadingProgressView = null;
    private TextView mLoadingTextView = null;
    private Animation mLoadingAnimation;

    public LoadingLayout(Context context) {
        super(context);
        init();
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from every constructor. The rotation animation is loaded once and attached to the
     * image here, and a linear interpolator keeps the spin at a constant speed instead of easing
     * on each turn.
     */
    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.loading_layout, this, true);
        mLoadingProgressView = (ImageView) rootView.findViewById(R.id.loading_image);
        mLoadingTextView = (TextView) rootView.findViewById(R.id.loading_msg);
        mLoadingAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.loading_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        mLoadingAnimation.setInterpolator(lin);
        mLoadingProgressView.setAnimation(mLoadingAnimation);
    }

    public void setLoadingText(String text) {
        mLoadingTextView.setText(text);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setLoadingTextVisable(int visable) {
        mLoadingTextView.setVisibility(visable);
    }

    public void startLoading() {
        this.setVisibility(View.VISIBLE);
        if (mLoadingProgressView.getVisibility() != View.VISIBLE) {
            mLoadingProgressView.setVisibility(View.VISIBLE);
        }
        // Posted to the image's queue, so the animation starts on the UI thread after the work
        // already queued, such as a pending layout pass, rather than during this call.
        mLoadingProgressView.post(new Runnable() {
            @Override
            public void run() {
                mLoadingAnimation.start();
            }
        });
    }

    public void stopLoading(){
        // Hides the whole layout, not only the image, so startLoading must set this view visible
        // again.
        this.setVisibility(View.GONE);
        mLoadingProgressView.post(new Runnable() {
            @Override
            public void run() {
                mLoadingAnimation.cancel();
            }
        });
    }
}
