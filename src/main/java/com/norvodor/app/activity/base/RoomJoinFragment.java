/*
 * Runs the chat-room entry flow for fragments. joinChatRoom builds a RoomChatRequest, with guest
 * fields when there is no auth token, and checkRoomJoin asks the server for entry conditions.
 * handleJoinCheck then joins directly or asks for point consent; requestRoomJoin performs the join
 * and openChatRoom starts NMRoomChatActivity. Guests may first be sent to ReCaptchaActivity;
 * pendingRequest and pendingCheck hold the interrupted step until onActivityResult verifies the
 * token and resumes it. Every server error goes through showJoinError, which prompts for a
 * password, stays silent or shows a dialog.
 */
package com.norvodor.app.activity.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.norvodor.app.LoginActivity;
import com.norvodor.app.R;
import com.norvodor.app.ReCaptchaActivity;
import com.norvodor.app.activity.betting.RefreshableView;
import com.norvodor.app.activity.main.NMRoomChatActivity;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.manager.rest.RestClientV1;
import com.norvodor.app.manager.rest.callback.NMCallBack;
import com.norvodor.app.model.APIError;
import com.norvodor.app.model.ChatRecapchaValidation;
import com.norvodor.app.model.ChatRoom;
import com.norvodor.app.model.ChatRoomJoinCheck;
import com.norvodor.app.model.NMRoomNotifyRequest;
import com.norvodor.app.model.RoomChatRequest;
import com.norvodor.app.model.RoomModify;
import com.norvodor.app.model.RoomNotifyModel;
import com.norvodor.app.model.User;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.SystemUtil;
import com.norvodor.app.widget.RoomPasswordDialog;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class RoomJoinFragment extends Fragment implements RefreshableView {

    /**
     * Used by checkRoomJoin and requestRoomJoin but never assigned in this class, so a subclass
     * has to set it before joinChatRoom runs.
     */
    protected RestClientV1 restClient;
    private ProgressDialog progressDialog = null;
    /**
     * Both pending fields are set only when a captcha is required. They are cleared on captcha
     * cancel, on verification failure and on generic join errors; joinChatRoom clears this one and
     * checkRoomJoin clears pendingCheck.
     */
    private RoomChatRequest pendingRequest;//구글 캡차용
    private ChatRoomJoinCheck pendingCheck;//구글 캡차용

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built in onViewCreated, so the progress helpers do nothing until the view exists.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.app_loading_message_default));
    }

    public void setLoading(boolean flag) {

    }

    @Override
    public void onRefresh() {

    }

    protected boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    protected void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void hideProgress() {
        if (isProgressShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed before the view is torn down so its window does not outlive the
        // view.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            // 20001 is the request code checkRoomJoin uses to start ReCaptchaActivity from this
            // fragment.
            case 20001:
                if (resultCode == Activity.RESULT_OK) {
                    verifyGuestRecaptcha(resultData);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    //사용자가 캡차를 취소했음
                    pendingRequest = null;
                    pendingCheck = null;
                    // A cancelled captcha clears the stored guest pass to 0 and hides the progress
                    // dialog.
                    updateGuestEntryTime(false);
                }
                break;
        }
    }

    private void verifyGuestRecaptcha(Intent intent) {
        // Reads pendingCheck, so it depends on checkRoomJoin having stored a check before starting
        // the captcha.
        showProgress();
        String reCaptchaToken = intent.getStringExtra("reCaptchaToken");
        // The id sent is "GUEST_" plus the guest id, e.g. guest id 42 gives "GUEST_42".
        ChatRecapchaValidation request = new ChatRecapchaValidation("GUEST_" + pendingCheck.getGuestId(), reCaptchaToken);
        NMApplication.getInstance().getCommonRestClient().checkGuestIdRecapcha(request).enqueue(new NMCallBack<ResponseBody>(getActivity(), true, true) {
            @Override
            protected void onSuccess(Response<ResponseBody> response) {
                // On success the stored check resumes the normal flow, and the entry time is
                // recorded so hasRecentGuestEntry skips the captcha for the next hour.
                handleJoinCheck(pendingCheck, pendingRequest);
                updateGuestEntryTime(true);
            }

            @Override
            protected void onFailure(APIError e) {
                pendingRequest = null;
                pendingCheck = null;
                updateGuestEntryTime(false);
            }
        });
    }

    /**
     * Success stores the current server time; failure writes 0, which hasRecentGuestEntry treats
     * as no pass. Both paths hide progress.
     */
    private void updateGuestEntryTime(boolean isSuccess) {
        if (isSuccess) {
            AppConfig.guestEntryTime = SystemUtil.currentServerTime();
        } else {
            AppConfig.guestEntryTime = 0;
        }
        hideProgress();
    }

    /**
     * Example: guestEntryTime 10,000,000 allows a captcha-free entry while server time is below
     * 13,600,000.
     */
    private boolean hasRecentGuestEntry() {
        // The window is one hour: 1000 * 60 * 60 = 3,600,000 ms after guestEntryTime. A value of 0
        // means no recent pass.
        return AppConfig.guestEntryTime > 0 && SystemUtil.currentServerTime() < AppConfig.guestEntryTime + 1000 * 60 * 60;
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    /**
     * 채팅방 입장을 체크후 가능시 채팅방으로 진행합니다.
     */
    protected void joinChatRoom(ChatRoom chatroom) {
        // Guests start with guestIdAdd true and an empty guestId; handleJoinCheck later replaces
        // the id with the one the server returns.
        RoomChatRequest request = new RoomChatRequest();
        boolean hasToken = !FormatUtil.isBlank(AppSettings.getAuthToken());
        if (!hasToken) {
            request.setGuestIdAdd(true);
            request.setGuestId("");
        }
        request.setChatRoomId(chatroom.getId());
        // Clearing pendingRequest means a stale captcha step cannot be resumed for the new room.
        pendingRequest = null;
        checkRoomJoin(request);
    }

    /**
     * 채팅방 입장 조건을 가져온다.
     */
    private void checkRoomJoin(RoomChatRequest request) {
        // Also re-entered from the password prompt with the same request, which by then carries
        // the password.
        showProgress();
        pendingCheck = null;
        restClient.getRoomJoinCheck(request.getGuestId(), request.getChatRoomId(), request).enqueue(new NMCallBack<ChatRoomJoinCheck>(getActivity(), false, false) {

            @Override
            protected void onSuccess(Response<ChatRoomJoinCheck> response) {

                ChatRoomJoinCheck check = response.body();
                boolean hasToken = !FormatUtil.isBlank(AppSettings.getAuthToken());
                //게스트에 대한 구글 캡차
                if (!hasToken && check.getGuestReCaptcha() && !hasRecentGuestEntry() && check.getGuestId() != null) {
                    pendingRequest = request;
                    pendingCheck = check;

                    try {
                        Activity activity = getActivityOrContext();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        Intent intent = new Intent(activity, ReCaptchaActivity.class);
                        // Started from the fragment, so the result comes back to this fragment's
                        // onActivityResult under 20001.
                        startActivityForResult(intent, 20001);
                    } catch (Exception ex) {
                        ThrowableExtension.printStackTrace(ex);
                    }
                    hideProgress();
                    return;
                }
                handleJoinCheck(check, request);
            }

            @Override
            protected void onFailure(APIError e) {

                // Check failures use the requested room id as roomUid.
                showJoinError(request, e.getCode(), e.getMessage(), request.getChatRoomId());
            }
        });
    }

    private void handleJoinCheck(ChatRoomJoinCheck check, RoomChatRequest request) {
        if (check != null) {
            // Zero or negative joinPoint joins at once with the server's guest id and key. A
            // positive value becomes the synthetic code ROOM_CHAT_POINT_DEDUCTION with the points
            // in the message, e.g. 50 gives a prompt naming "50".
            if (check.getJoinPoint() <= 0) {
                //포인트 체크 없음
                request.setGuestId(check.getGuestId());
                request.setGuestKey(check.getGuestKey());
                // Only a request that began without a guest id saves the returned id as the guest
                // token.
                if (request.isGuestIdAdd()) {
                    AppSettings.setGuestToken(check.getGuestId());
                }
                requestRoomJoin(request);
            } else {
                //포인트 차감 진행
                showJoinError(request, "ROOM_CHAT_POINT_DEDUCTION", getString(R.string.room_paid_alert_message, String.valueOf(check.getJoinPoint())), check.getId());
            }
        }
    }

    private void showJoinError(final RoomChatRequest request, String code, String message, String roomUid) {
        // Nothing happens once detached. A null code becomes "", so the equals calls and the
        // switch below work and "" selects the onEmptyError path.
        if (getActivity() == null) return;
        try {
            if (code == null) {
                code = "";
            }
            hideProgress();
            // Only logged-in users get the password prompt. Guests with NeedInputPassword fall to
            // the generic dialog and see the private-room message. The four auth-related codes
            // show no dialog and only hide progress.
            if (code.equals("NeedInputPassword") && !FormatUtil.isBlank(AppSettings.getAuthToken())) {
                //패스워드 메시지
                //패스워드는 로그인한 경우만 체크한다.
                promptRoomPassword(request);
            } else if (code.equals("NeedToLoginError") || code.equals("InvalidTokenError")
                    || code.equals("UserAccessTokenParameterMissingError") || code.equals("BannedUserError")
            ) {

            } else {
                // Every dialog here uses the paid-room title; the message starts as the given text
                // and some codes replace it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                //자제적으로 메시지를 구성한다.
                builder.setMessage(message);
                builder.setTitle(R.string.room_paid_alert_title);

                // Logged-in users confirm the point deduction, and OK reuses the same request for
                // the join. Guests with this code reach the generic branch and get the guest
                // payment message instead.
                if (code.equals("ROOM_CHAT_POINT_DEDUCTION") && !FormatUtil.isBlank(AppSettings.getAuthToken())) {
                    //유료방처리
                    builder.setPositiveButton(getContext().getString(R.string.room_paid_alert_button_ok), (dialog, which) -> {
                        requestRoomJoin(request);
                        dialog.dismiss();
                    });
                    //유료방 구매를 거절했을 때의 처리 여기서는 에러는 없으니 roomUid  사용하지 않음

                    builder.setNegativeButton(getContext().getString(R.string.app_no), (dialog, which) -> {
                        dialog.dismiss();
                    });


                } else if (code.equals("NotRoomPaidError") || code.equals("InvalidNickNameChangeError")) {
                    //회원만
                    builder.setPositiveButton(getContext().getString(R.string.app_login), (dialog, which) -> {
                        // Login-required errors clear stored auth before opening the login screen.
                        AppSettings.clearAuth();
                        LoginActivity.Launcher.start(getActivity(), null);
                        dialog.dismiss();
                    });
                    builder.setNegativeButton(getContext().getString(R.string.app_cancel), (dialog, which) -> {
                        dialog.dismiss();
                    });
                } else if (code.equals("ReCaptchaAuthenticationMismatchError")) {
                    //구글 캡차에러
                    updateGuestEntryTime(false);
                    // A captcha mismatch drops the guest pass to 0, so the next entry asks for the
                    // captcha again.
                    builder.setNegativeButton(getContext().getString(R.string.app_ok), (dialog, which) -> {
                        dialog.dismiss();
                    });
                } else {
                    // Generic errors abandon any pending captcha step.
                    pendingRequest = null;
                    pendingCheck = null;
                    builder.setNegativeButton(getContext().getString(R.string.app_ok), (dialog, which) -> {
                        dialog.dismiss();
                    });

                    // Two-step mapping: code to a case number, then the case picks the message.
                    // For example, MaxUserError gives 4 and the room-full text. An unlisted code
                    // stays at -1 and keeps the server message.
                    int what = -1;
                    switch (code) {
                        case "NotRoomPointAllowedError":
                            what = 2;
                            break;
                        case "MaxUserError":
                            what = 4;
                            break;
                        case "":
                            what = 3;
                            break;
                        case "ROOM_CHAT_POINT_DEDUCTION":
                            what = 1;
                            break;
                        case "NeedInputPassword":
                            what = 0;
                            break;
                    }
                    switch (what) {

                        case 0:
                            builder.setMessage(getString(R.string.chatting_message_private_room));
                            break;
                        case 1:
                            builder.setMessage(getString(R.string.chatting_message_payment_room_guest));
                            break;
                        case 2:
                            // Insufficient points keep the server message and also send a
                            // SHORT_POINT notification for the room.
                            notifyShortPoint(roomUid);
                            break;
                        case 3:
                            // An empty code keeps the given message and calls the onEmptyError
                            // hook, whose default does nothing.
                            onEmptyError();
                            break;
                        case 4:
                            //정원초과
                            builder.setMessage(getString(R.string.room_chat_full));
                            break;
                        default:

                            break;
                    }
                }
                // Non-cancelable, so the dialog closes only through its buttons.
                builder.setCancelable(false);
                builder.show();
            }
        } catch (Exception ex) {

        }

    }

    /**
     * 에러처리
     */
    protected void onEmptyError() {

    }

    /**
     * 채팅방 입장곘다고 진행합니다.
     */
    private void requestRoomJoin(RoomChatRequest request) {
        // For guests, guestId was filled in by handleJoinCheck from the check response.
        showProgress();
        String guestId = request.getGuestId();
        restClient.setRoomJoin(guestId, request.getChatRoomId(), request).enqueue(new NMCallBack<ChatRoomJoinCheck>(getActivity(), false, false) {
            @Override
            protected void onSuccess(Response<ChatRoomJoinCheck> response) {

                ChatRoomJoinCheck check = response.body();
                // The room id comes from the join response. Payment logging runs afterwards, and
                // its failures are swallowed so they cannot block entry.
                openChatRoom(check.getId(), request);
                try {
                    logPointPayment(check.getJoinPoint());
                } catch (Exception ex) {

                }
            }

            @Override
            protected void onFailure(APIError e) {

                //진입을 실패했을 경우
                showJoinError(request, e.getCode(), e.getMessage(), request.getChatRoomId());
            }
        });
    }

    /**
     * Event category by point value: 0 gives "N", negative gives "A", positive gives "M"; e.g. 30
     * is logged as "M" with label "30".
     */
    private void logPointPayment(int point) {
        String category = "M";
        if (point == 0) {
            category = "N";
        } else if (point < 0) {
            category = "A";
        }
        NMApplication app = (NMApplication) getActivity().getApplication();
        app.trackEvent("RoomPointPayment", category, String.valueOf(point));

    }


    /**
     * Progress is hidden first, so the dialog is closed even if the activity is gone.
     */
    private void openChatRoom(String id, RoomChatRequest request) {
        hideProgress();

        try {
            Activity activity = getActivityOrContext();
            if (activity != null && !activity.isFinishing()) {
                Intent intent = new Intent(activity, NMRoomChatActivity.class);
                intent.putExtra("ID", id);
                // Guest id and key extras are added only when a guest id exists.
                if (request.getGuestId() != null) {
                    intent.putExtra("GUEST_ID", request.getGuestId());
                    intent.putExtra("GUEST_KEY", request.getGuestKey());
                }
                // Started from the activity with code 1001, so the result goes to the activity,
                // not this fragment.
                activity.startActivityForResult(intent, 1001);
            }

        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

    }

    protected Activity getActivityOrContext() {
        Activity activity = getActivity();
        if (activity == null) {
            activity = (Activity) getContext();
        }
        return activity;
    }

    /**
     * 유저의 포인트가 모자라서 입장할 수 없을 경우 방에 SHORT_POINT 알림을 보낸다.
     */
    private void notifyShortPoint(String roomId) {
        // Guests send SHORT_POINT with a fixed literal target name. Members first load the
        // logged-in user and use the nickname. Both ignore the response.
        if (FormatUtil.isBlank(AppSettings.getAuthToken())) {
            //게스트
            NMRoomNotifyRequest request = new NMRoomNotifyRequest();
            request.setType("SHORT_POINT");
            RoomNotifyModel extra = new RoomNotifyModel();
            extra.setRoom_uid(roomId);
            extra.setTarget_username("손");
            request.setExtra(extra);
            NMApplication app = (NMApplication) getActivity().getApplication();

            app.getRoomModifyClient().setNotify(request).enqueue(
                    new NMCallBack<RoomModify>(getActivity(), false, false) {
                        @Override
                        protected void onSuccess(Response<RoomModify> response) {

                        }

                        @Override
                        protected void onFailure(APIError e) {

                        }
                    }
            );
        } else {
            //멤버
            CommonApiManager.INSTANCE.loadLoggedIn(getActivity(), false, false, (User user) -> {
                // Errors while building or sending the member notification are swallowed.
                try {
                    NMRoomNotifyRequest request = new NMRoomNotifyRequest();
                    request.setType("SHORT_POINT");
                    RoomNotifyModel extra = new RoomNotifyModel();
                    extra.setRoom_uid(roomId);
                    extra.setTarget_username(user.getNick());
                    request.setExtra(extra);
                    NMApplication app = (NMApplication) getActivity().getApplication();

                    app.getRoomModifyClient().setNotify(request).enqueue(
                            new NMCallBack<RoomModify>(getActivity(), false, false) {
                                @Override
                                protected void onSuccess(Response<RoomModify> response) {

                                }

                                @Override
                                protected void onFailure(APIError e) {

                                }
                            }
                    );
                } catch (Exception ex) {

                }
            });
        }
    }

    /**
     * 비밀번호 입력창 띄우기.
     */
    private void promptRoomPassword(RoomChatRequest request) {
        final FragmentActivity activity = getActivity();
        // The entered password is stored on the same request and the check reruns, so another
        // NeedInputPassword response opens the prompt again.
        new RoomPasswordDialog(activity).showWithListener(password -> {

            request.setChatRoomPass(password);
            checkRoomJoin(request);
        });
    }
}
