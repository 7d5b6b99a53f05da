/*
 * Shows a full-width dialog that Back and outside touches cannot close, in one of two states: a
 * rating prompt with Yes and Later buttons, or a login-points notice with a single OK button.
 * showWithState stores the state and shows the dialog. onCreate binds the views and calls
 * updateViews, which fills them for that state. Clicks go to a ReviewCallback. If the caller
 * passes none, a default one records the choice, writes review flags to the default shared
 * preferences and, on Yes, opens the app's store listing.
 */
package com.norvodor.app.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.application.NMApplication;

public class ReviewDialog extends android.support.v7.app.AlertDialog {
    private TextView contentView;
    private TextView titleView;

    private ImageView imageView;

    private TextView noButton, yesButton;

    private View dotView;
    /**
     * Set in the constructor to the caller's callback or to the default below, so it is never null
     * by the time a button is clicked.
     */
    private final ReviewCallback callback;

    private boolean reviewMode = false;
    private int pointsEarned;
    private int pointsMax;

    public ReviewDialog(Context context, ReviewCallback reviewCallback) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        if (reviewCallback != null) {
            callback = reviewCallback;
        } else {
            callback = new ReviewCallback() {
                @Override
                public void onReviewed() {
                    ((NMApplication) ReviewDialog.this.getContext().getApplicationContext()).trackReviewEvent("Y");
                    // On agreeing, isReview is cleared and reviewCount is zeroed. The dialog is
                    // closed before the app leaves for the store.
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ReviewDialog.this.getContext()).edit();
                    edit.putBoolean("isReview", false);
                    edit.putInt("reviewCount", 0);
                    edit.apply();
                    ReviewDialog.this.cancel();

                    String packageName = ReviewDialog.this.getContext().getPackageName();
                    try {
                        // The market URI is tried first. If no activity handles it, the same
                        // package id is opened as a web page instead.
                        ReviewDialog.this.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                        ReviewDialog.this.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }

                @Override
                public void onLater() {
                    ((NMApplication) ReviewDialog.this.getContext().getApplicationContext()).trackReviewEvent("N");
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ReviewDialog.this.getContext()).edit();
                    // Later keeps isReview set, resets reviewCount and stores a time 604800000 ms
                    // (7 days) ahead as reviewLastData.
                    edit.putBoolean("isReview", true);
                    edit.putInt("reviewCount", 0);
                    edit.putLong("reviewLastData", System.currentTimeMillis() + 604800000);
                    edit.apply();
                    ReviewDialog.this.cancel();
                }

                @Override
                public void onDismiss() {
                    ReviewDialog.this.cancel();
                }
            };
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the content view is set, so this call
        // precedes super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_review);
        // The window background is made transparent (color 0). Width MATCH_PARENT (-1) and height
        // WRAP_CONTENT (-2) are then applied over a copy of the current window attributes.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        android.view.WindowManager.LayoutParams layoutParams = new android.view.WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = -1;
        layoutParams.height = -2;
        getWindow().setAttributes(layoutParams);
        contentView = (TextView) findViewById(R.id.review_text);
        titleView = (TextView) findViewById(R.id.review_title);
        imageView = (ImageView) findViewById(R.id.review_img);
        noButton = (TextView) findViewById(R.id.popup_no);
        dotView = (View) findViewById(R.id.dot);

        this.noButton.setOnClickListener(view -> {
            if (callback != null) {
                callback.onLater();
            } else {
                ReviewDialog.this.cancel();
            }
        });

        yesButton = (TextView) findViewById(R.id.popup_yes);
        // In review mode Yes calls onReviewed. In points mode the same button reads OK and calls
        // onDismiss.
        yesButton.setOnClickListener(view -> {
            if (callback != null) {
                if (reviewMode)
                    callback.onReviewed();
                else callback.onDismiss();

            } else {
                ReviewDialog.this.cancel();
            }

        });
        // Applies any state set by showWithState before the views existed.
        updateViews();
    }

    private void updateViews() {
        // Review mode shows the No button and the dot view. Points mode hides both with GONE, so
        // they take no layout space.
        if (reviewMode) {
            titleView.setText(getContext().getResources().getString(R.string.review_title));
            imageView.setImageResource(R.drawable.review_img);

            yesButton.setText(getContext().getResources().getString(R.string.review_yes));
            contentView.setText(getContext().getResources().getString(R.string.review_content));
            noButton.setVisibility(View.VISIBLE);
            dotView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(getContext().getString(R.string.login_point_title));
            yesButton.setText(getContext().getResources().getString(R.string.app_ok));
            // pointsEarned and pointsMax are the two format arguments of first_login_point; for
            // example, 5 and 20.
            contentView.setText(getContext().getString(R.string.first_login_point, pointsEarned, pointsMax));
            imageView.setImageResource(R.drawable.login_img);
            noButton.setVisibility(View.GONE);
            dotView.setVisibility(View.GONE);
        }

    }

    public interface ReviewCallback {
        void onReviewed();

        void onLater();

        void onDismiss();
    }

    /**
     * Does nothing when the activity is null or finishing. contentView stays null until onCreate
     * runs on the first show, so the refresh here only happens on later calls.
     */
    public void showWithState(boolean reviewMode, final int pointsEarned, final int pointsMax, Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            this.pointsEarned = pointsEarned;
            this.pointsMax = pointsMax;
            this.reviewMode = reviewMode;
            if (contentView != null)
                updateViews();
            show();
        }
    }

}
