/*
 * Error placeholder view that inflates an image, a message and an action button into itself.
 * Callers set the picture, the text, the button label and the button click handler through the
 * setters.
 */
package com.talrivio.user.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivio.user.R;

public class ErrorLayout extends RelativeLayout {

    private ImageView mErrorImg;
    private TextView mErrorMsg;
    private TextView mErrorBtn;

    public ErrorLayout(Context context) {
        super(context);
        init();
    }

    public ErrorLayout(Context context, AttributeSet attrs){
        super(context,attrs);
        init();
    }

    public ErrorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so the three child references are set before any setter can
     * run. Inflating with attachToRoot true adds the layout's children to this view and returns
     * this view, which is what rootView then searches.
     */
    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.error_layout, this, true);
        mErrorImg = (ImageView) rootView.findViewById(R.id.error_image);
        mErrorMsg = (TextView) rootView.findViewById(R.id.error_message);
        mErrorBtn = (TextView) rootView.findViewById(R.id.error_btn);
    }

    public void setErrorMsg(String message) {
        mErrorMsg.setText(message);
    }

    public void setErrorImg(int iconId) {
        mErrorImg.setImageResource(iconId);
    }

    public void setFixActionLisener(View.OnClickListener lisener) {
        mErrorBtn.setOnClickListener(lisener);
    }

    public void setFixActionTitle(String actionTile) {
        mErrorBtn.setText(actionTile);
    }
}
