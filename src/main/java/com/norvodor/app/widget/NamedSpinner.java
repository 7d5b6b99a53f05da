package com.norvodor.app.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * Advanced spinner with open close event
 *
 */
public class NamedSpinner extends AppCompatSpinner {

    /**
     * The Interface SpinnerEventsListener.
     */
    public interface SpinnerEventsListener{

        /**
         * On spinner opened.
         */
        void onOpened();

        /**
         * On spinner closed.
         */
        void onClosed();
    }

    /**
     * The spinner events listener.
     */
    private SpinnerEventsListener spinnerEventsListener;

    /**
     * The open initiated.
     */
    private boolean opened = false;

    /**
     * Instantiates a new advanced spinner.
     *
     * @param context the context
     */
    public NamedSpinner(Context context) {
        super(context);
    }

    /**
     * Instantiates a new advanced spinner.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public NamedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new advanced spinner.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public NamedSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Instantiates a new advanced spinner.
     *
     * @param context the context
     * @param mode the mode
     */
    public NamedSpinner(Context context, int mode) {
        super(context, mode);
    }

    /**
     * Instantiates a new advanced spinner.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyleAttr the def style attr
     * @param mode the mode
     */
    public NamedSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    /**
     * Marks the spinner as opened and notifies the listener.
     */
    @Override
    public boolean performClick() {
        // Opening is reported on click before the popup is shown. No close is detected here; the
        // owner must call close, for example when the window regains focus.
        opened = true;
        if(spinnerEventsListener != null) spinnerEventsListener.onOpened();
        return super.performClick();
    }

    public void close(){
        // Reports a close every time it is called, even if the spinner was not marked as opened.
        opened = false;
        if(spinnerEventsListener != null) spinnerEventsListener.onClosed();
    }


    /**
     * Forward events to external view.
     *
     * @param spinnerEventsListener the new spinner events listener
     */
    public void setSpinnerEventsListener(SpinnerEventsListener spinnerEventsListener) {
        this.spinnerEventsListener = spinnerEventsListener;
    }

}
