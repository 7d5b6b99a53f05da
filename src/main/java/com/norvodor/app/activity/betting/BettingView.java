/*
 * Declares view callbacks for a resource's selected state, messages, and empty and error states.
 * It also covers a confirmation dialog and checking whether an amount is available.
 */
package com.norvodor.app.activity.betting;

import com.norvodor.app.widget.ChatApplyDialog;

public interface BettingView {

    void setSelected(int resId, boolean isSelected);

    void showMessage(int resource, String title);

    void showConfirmDialog(String name, String amount, String title, ChatApplyDialog.OnChatApplyListener listener);

    boolean isAvailable(int amount);

    void showEmpty();

    void showError(int header);
}
