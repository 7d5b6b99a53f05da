/*
 * Declares view callbacks for a loading flag, clearing data, data changes, and showing the three
 * history displays.
 */
package com.norvodor.app.activity.main;

public interface MainView {

    void setLoading(boolean loading);

    void clearData();

    void showHistory();

    void onDataChanged();

    void showGameHistory();

    void showBettingUsers();
}
