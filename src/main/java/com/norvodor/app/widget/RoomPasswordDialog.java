/*
 * Alert dialog with a custom layout for entering a room password, whose own positive and negative
 * buttons decide how it closes. The confirm button refuses empty input with a toast and keeps the
 * dialog open. Otherwise it hands the text to the listener set by showWithListener and closes. The
 * cancel button closes without calling the listener.
 */
package com.norvodor.app.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v7.app.AlertDialog;

import com.norvodor.app.R;

public class RoomPasswordDialog extends AlertDialog {

    private final TextView messageView;
    private final EditText passwordInput;
    private final Button positiveButton;
    private final Button negativeButton;

    private PasswordListener passwordListener;

    public RoomPasswordDialog(final Context context) {
        super(context);
        final View view = View.inflate(context, R.layout.dialog_room_password, null);
        messageView = (TextView) view.findViewById(R.id.dialog_content_message_view);

        passwordInput = (EditText) view.findViewById(R.id.edittext);

        positiveButton = (Button) view.findViewById(R.id.dialog_button_positive);
        positiveButton.setOnClickListener((v) -> {
            String text = passwordInput.getText().toString();
            // Only an exactly empty string is refused; input made only of whitespace is passed on
            // as entered.
            if (text.equals("")) {
                showPasswordRequiredToast();
            } else {
                if (passwordListener != null) {
                    passwordListener.onPasswordEntered(text);
                }
                // cancel() also fires any cancel listener before dismiss closes the dialog.
                cancel();
                dismiss();
            }
        });

        negativeButton = (Button) view.findViewById(R.id.dialog_button_negative);

        negativeButton.setOnClickListener((v) -> {
            cancel();
            dismiss();
        });

        setView(view);
    }

    public interface PasswordListener {
        void onPasswordEntered(String password);
    }

    /**
     * Each call replaces the previous listener, so only the latest one receives the password.
     */
    public void showWithListener(PasswordListener listener) {
        this.passwordListener = listener;
        show();
    }

    private void showPasswordRequiredToast() {
        Toast.makeText(getContext(), getContext().getString(R.string.room_paid_alert_password_input), Toast.LENGTH_SHORT).show();
    }
}
