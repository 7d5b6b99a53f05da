/*
 * Declares calls for hiding a loading state, clearing a list, appending a socket message, and
 * showing a user. It also opens a confirmation dialog whose answer comes back through a
 * ChatApplyDialog listener.
 */
package com.norvodor.app.activity.betting;

import com.norvodor.app.model.SocketMessageModel;
import com.norvodor.app.model.User;
import com.norvodor.app.widget.ChatApplyDialog;

public interface BettingPresenter {
    void hideLoading();

    void clearList();

    void addMessage(SocketMessageModel socketMessageModel);

    void showUser(User user);

    void showConfirmDialog(String name, String amount, String title, ChatApplyDialog.OnChatApplyListener listener);
}
