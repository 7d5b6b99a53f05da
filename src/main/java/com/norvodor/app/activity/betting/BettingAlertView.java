/*
 * Declares callbacks to show or hide a progress indicator and show a titled alert.
 */
package com.norvodor.app.activity.betting;

public interface BettingAlertView {
    void showProgress();

    void showAlert(String title, String subTitle);

    void hideProgress();
}
