/*
 * Declares one no-argument callback, onRefresh, that implementers supply.
 */
package com.norvodor.app.activity.betting;

public interface RefreshableView {
    void onRefresh();
}
