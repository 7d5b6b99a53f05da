/*
 * Declares the app's HTTP calls as a Retrofit interface, covering login status, user verification,
 * chat rooms, push tokens, profile images, notifications, board posts, messages, items, points,
 * cash and medals. Each method only describes a request, and each returns a Call that must be
 * executed or enqueued to reach the server. Most paths are relative, but readNotifications,
 * getItemUsage and setGamePointCharge start with "/", so they resolve from the host root rather
 * than under the base URL's path. Paging uses pageNo/pageSize on most endpoints but page/size on
 * the cash and medal ones. Bodies sent with DELETE go through @HTTP with hasBody set.
 */
package com.norvodor.app.manager.rest;

import com.norvodor.app.model.AlramResponse;
import com.norvodor.app.model.BlackListResponse;
import com.norvodor.app.model.CashChargeResponse;
import com.norvodor.app.model.CashUseResponse;
import com.norvodor.app.model.CertifyRequest;
import com.norvodor.app.model.ChangePasswordRequest;
import com.norvodor.app.model.ChatRoom;
import com.norvodor.app.model.ChatRoomJoinCheck;
import com.norvodor.app.model.ChatRoomJoinUser;
import com.norvodor.app.model.CommentResponse;
import com.norvodor.app.model.ExpResponse;
import com.norvodor.app.model.FCMResponse;
import com.norvodor.app.model.FCMTokenRequest;
import com.norvodor.app.model.GPResponse;
import com.norvodor.app.model.GamePointChargeResponse;
import com.norvodor.app.model.ItemGiftRequest;
import com.norvodor.app.model.ItemGiftResponse;
import com.norvodor.app.model.ItemInfo;
import com.norvodor.app.model.ItemMyItemCategory;
import com.norvodor.app.model.ItemRequest;
import com.norvodor.app.model.ItemUsageResponse;
import com.norvodor.app.model.ItemUseNickRequest;
import com.norvodor.app.model.ItemUseProfileRequest;
import com.norvodor.app.model.ItemUseTodayWordRequest;
import com.norvodor.app.model.LoginRequest;
import com.norvodor.app.model.MedalExchangeResponse;
import com.norvodor.app.model.MedalListExchangeResponse;
import com.norvodor.app.model.MedalResponse;
import com.norvodor.app.model.Message;
import com.norvodor.app.model.MessageItem;
import com.norvodor.app.model.MessageResponse;
import com.norvodor.app.model.MessageSettingRequest;
import com.norvodor.app.model.NMLoginStatus;
import com.norvodor.app.model.PointResponse;
import com.norvodor.app.model.Post;
import com.norvodor.app.model.RandomBoxItemRequest;
import com.norvodor.app.model.ReportsRequest;
import com.norvodor.app.model.RoomChatRequest;
import com.norvodor.app.model.RoomLike;
import com.norvodor.app.model.RoomUserSettingModel;
import com.norvodor.app.model.SaveDeleteMessageRequest;
import com.norvodor.app.model.SecondPasswordRequest;
import com.norvodor.app.model.SendMessageRequest;
import com.norvodor.app.model.UploadProfileResponse;
import com.norvodor.app.model.User;
import com.norvodor.app.model.UserCheck;
import com.norvodor.app.model.ValidSecondPasswordRequest;
import com.norvodor.app.model.ValidSecondPasswordResponse;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * WEB API Calling
 */
public interface RestClientV1 {

    // 자동로그인
    @GET("named/v1/users/loginStatus")
    Call<NMLoginStatus> autoLogin();

    // 회원 기본정보 조회
    @GET("named/v1/users/loggedIn")
    Call<User> getMe();

    // 닉네임중복체크
    @GET("named/v1/users/isExists")
    Call<UserCheck> userExistenceCheck(@Query("nick") String nick);

    // 회원 핸드폰번호 인증
    @POST("named/v1/users/certifyByPhone")
    Call<User> certifyByPhone(@Body CertifyRequest requestBody);

    // 회원 인증번호 확인
    @POST("named/v1/users/verifyAuthNo")
    Call<ResponseBody> checkEmailCerti(@Body LoginRequest requestBody);

    // 회원 아이핀 인증
    @POST("named/v1/users/certifyByIpin")
    Call<User> certifyByIpin(@Body CertifyRequest requestBody);

    // 채팅방 리스트
    @GET("named/v1/chat/rooms")
    Call<List<ChatRoom>> getChatRoomList();

    // 채팅방 상세 정보 조회
    @GET("named/v1/chat/room/{chatRoomId}/info")
    Call<ChatRoom> getRoomInfo(@Path("chatRoomId") String roomId);

    // 채팅방 입장을 위한 정보 조회
    @POST("named/v1/chat/room/{chatRoomId}/checkJoin")
    Call<ChatRoomJoinCheck> getRoomJoinCheck(@Header("oki-guest-id") String header, @Path("chatRoomId") String roomId, @Body RoomChatRequest requestBody);

    // 채팅방 입장
    @POST("named/v1/chat/room/{chatRoomId}")
    Call<ChatRoomJoinCheck> setRoomJoin(@Header("oki-guest-id") String header, @Path("chatRoomId") String roomId, @Body RoomChatRequest requestBody);

    // 채팅방 추천하기
    @POST("named/v1/chat/room/{chatRoomId}/recommend")
    Call<RoomLike> setRoomLike(@Path("chatRoomId") String roomId);

    // 채팅방 사용자 설정 읽기
    @GET("named/v1/chat/room/{chatRoomId}/userConfig")
    Call<RoomUserSettingModel> getMeSetting(@Path("chatRoomId") String roomId);

    // 채팅방 인원 리스트 조회
    @GET("named/v1/chat/room/{chatRoomId}/users")
    Call<ChatRoomJoinUser> getRoomJoinUserList(@Path("chatRoomId") String roomId, @Query("pageNo") int pageNo, @Query("pageSize") int pageSize);

    // 파이어베이스 토큰 추가
    @POST("named/v1/pushes/user/devices")
    Call<FCMResponse> registerUserFcmToken(@Body FCMTokenRequest tokenRequest);

    // 파이어베이스 토큰 업데이트
    @PUT("named/v1/pushes/user/devices")
    Call<FCMResponse> updateUserFcmToken(@Body FCMTokenRequest tokenRequest);

    // 비밀번호 변경
    @PUT("named/v1/users/changePassword")
    Call<ResponseBody> changePassword(@Body ChangePasswordRequest requestBody);

    // 프로필 이미지 업로드
    @Multipart
    @POST("named/v1/users/uploadProfile")
    Call<UploadProfileResponse> uploadProfile(@Part MultipartBody.Part file);

    // 프로필 삭제
    @DELETE("named/v1/users/profile")
    Call<ResponseBody> deleteProfile();

    // 프로필 백그라운드 업로드
    @Multipart
    @POST("named/v1/users/uploadBackground")
    Call<UploadProfileResponse> uploadProfileBackground(@Part MultipartBody.Part file);

    // 프로필 백그라운드 삭제
    @DELETE("named/v1/users/background")
    Call<ResponseBody> deleteProfileBackground();

    // 알람 조회
    @GET("named/v1/notifications")
    Call<AlramResponse> getAlramList(@Query(value="visiblePostRelatedOnly") boolean visiblePostRelatedOnly,
                                     @Query(value="visibleMessageRelatedOnly") boolean visibleMessageRelatedOnl,
                                     @Query(value="lastNotificationId") String lastNotificationId,
                                     @Query(value="pageNo") int pageNo,
                                     @Query(value="pageSize") int pageSize);

    // 읽음 처리 상태 수정
    @PUT("/named/v1/notifications/{id}")
    Call<ResponseBody> readNotifications(@Path(value="id") long id);

    // 알람 전체 삭제
    @DELETE("named/v1/notifications")
    Call<ResponseBody> deleteAlramList();

    // 게시물 쓰기
    @POST("named/v1/boards/{boardId}/posts")
    Call<ResponseBody> qnaWrite(@Path("boardId") String url, @Body Post postRequest);

    // 게시물의 댓글 리스트
    @GET("named/v1/boards/{boardId}/posts/{postId}/comments")
    Call<CommentResponse> getDetailComments(@Path("boardId") String type, @Path("postId") long postId, @Query(value="pageNo") int page, @Query(value="pageSize") int size);

    // 게시물 삭제
    @DELETE("named/v1/boards/{boardId}/posts/{postId}")
    Call<ResponseBody> deleteBoardDetail(@Path("boardId") String type, @Path("postId") long postId);

    // 댓글 삭제
    @DELETE("named/v1/boards/{boardId}/posts/{postId}/comments/{commentId}")
    Call<ResponseBody> deleteDetailComment(@Path("boardId") String type, @Path("postId") long postId, @Path("commentId") long commentId);


    // 신고하기
    @POST("named/v1/reports")
    Call<ResponseBody> reports(@Body ReportsRequest reportsRequest);

    // 오늘 말한 단어 삭제
    @DELETE("named/v1/users/todayWord")
    Call<ResponseBody> deleteTodayWord();

    // 메세지 전송
    @POST("named/v1/messages")
    Call<ResponseBody> sendMessage(@Body SendMessageRequest messageRequest);

    // 2차 비밀번호 확인
    @POST("named/v1/users/isValidSecondPassword")
    Call<ResponseBody> isValidSecondPassword(@Body SendMessageRequest messageRequest);

    /**
     * Overloads the isValidSecondPassword call above on the same endpoint, and the compiler picks
     * by argument type. Passing a ValidSecondPasswordRequest selects this one, whose reply is
     * converted into a ValidSecondPasswordResponse. Passing a SendMessageRequest selects the
     * other, which returns the raw ResponseBody.
     */
    @POST("named/v1/users/isValidSecondPassword")
    Call<ValidSecondPasswordResponse> isValidSecondPassword(@Body ValidSecondPasswordRequest passwordRequest);

    // 받은 메세지 리스트 조회
    @GET("named/v1/messages/received")
    Call<MessageResponse> getMessageReceiveList(@Query(value="pageNo") int pageNo, @Query(value="pageSize") int pageSize);

    // 보낸 메세지 리스트 조회
    @GET("named/v1/messages/sent")
    Call<MessageResponse> getMessageSendList(@Query(value="pageNo") int pageNo, @Query(value="pageSize") int pageSize);

    // 보관 메세지 리스트 조회
    @GET("named/v1/messages/saved")
    Call<MessageResponse> getMessageSaveList(@Query(value="pageNo") int pageNo, @Query(value="pageSize") int pageSize);

    // 메세지 디테일 조회 - 받은메세지함
    @GET("named/v1/messages/received/{messageId}")
    Call<Message> getMessageReceiveDetail(@Path(value="messageId") long messageId); // 경로 변수입니다.

    // 메세지 디테일 조회 - 보낸메세지함
    @GET("named/v1/messages/sent/{messageId}")
    Call<Message> getMessageSendDetail(@Path(value="messageId") long messageId); // 경로 변수입니다.

    // 메세지 디테일 조회 - 보관메세지함
    @GET("named/v1/messages/saved/{messageId}")
    Call<Message> getMessageSaveDetail(@Path(value="messageId") long messageId); // 경로 변수입니다.

    // 선물 메시지의 선물 아이템 받기
    @POST("named/v1/messages/received/{messageId}/receiveAttachedItem")
    Call<List<MessageItem>> receiveGiftItem(@Path(value = "messageId") long messageId);

    // 선물 메시지의 선물 포인트 받기
    @POST("named/v1/messages/received/{messageId}/receiveGiftPoint")
    Call<ResponseBody> receiveGiftPoint(@Path(value = "messageId") long messageId);

    // 내 아이템 조회
    @GET("named/v1/users/items")
    Call<ItemGiftResponse> getItemGiftList(@Query("pageNo") int pageNo, @Query("pageSize") int pageSize, @Query("type") String type);

    // 내 아이템의 이용 내역 조회
    @GET("/named/v1/users/itemUsage")
    Call<ItemUsageResponse> getItemUsage();

    // 등장 아이템 적용
    @POST("named/v1/myItems/{myItemId}/use")
    Call<MessageItem> myItemUse(@Path("myItemId") long itemId, @Body ItemRequest request);

    // 아이템 사용
    @POST("named/v1/myItems/{myItemId}/use")
    Call<MessageItem> myItemUse(@Body ItemRequest request, @Path("myItemId") long itemId);

    // 닉변아이템
    @POST("named/v1/myItems/{myItemId}/useNick")
    Call<MessageItem> myItemUseNick(@Path("myItemId") long Id, @Body ItemUseNickRequest request);

    // 프로필 대여권 적용
    @POST("named/v1/myItems/{myItemId}/useProfile")
    Call<String> myItemUseProfile(@Path("myItemId") long myItemId, @Body ItemUseProfileRequest request);

    // 프로필 백그라운드
    @POST("named/v1/myItems/{myItemId}/useBackground")
    Call<String> myItemUseProfileBackground(@Path("myItemId") long myItemId, @Body ItemUseProfileRequest request);

    // 아이템 선물
    @POST("named/v1/myItems/{myItemId}/gift")
    Call<ResponseBody> giftItem(@Path("myItemId") long itemId, @Body ItemGiftRequest request);

    // 오늘 말한 단어 적용
    @POST("named/v1/myItems/{myItemId}/useTodayWord")
    Call<MessageItem> myItemUseTodayWord(@Path("myItemId") long myItemId, @Body ItemUseTodayWordRequest request);

    // 랜덤박스 아이템 열기
    @Headers("Content-Type: application/json")
    @POST("named/v1/myItems/{myItemId}/openRandomBoxItem")
    Call<ItemInfo> randomBoxItemUse(@Path("myItemId") long myItemId, @Body RandomBoxItemRequest request);

    // 아이템 코드로 내 아이템 조회
    @GET("named/v1/myItems")
    Call<ArrayList<MessageItem>> getMyItemCodeCheck(@Query("itemCode") String itemCode);

    // 내 아이템 리스트 조회
    @GET("named/v1/myItems")
    Call<List<MessageItem>> getMyItemList(@Query(value="pageNo") int pageNo, @Query(value="pageSize") int pageSize);

    // 내 아이템 상세 조회
    @GET("named/v1/myItems/{myItemId}")
    Call<MessageItem> getMyItemDetail(@Path(value="myItemId") long itemId);// 경로 변수입니다.

    // 정렬 및 아이템 ID로 내 아이템 리스트 조회
    @GET("named/v1/myItems")
    Call<ArrayList<MessageItem>> getMyHomeItemList(@Query(value = "pageNo") int pageNo, @Query(value = "pageSize") int pageSize, @Query(value = "orderBy") String orderBy, @Query(value = "itemId") String itemId);

    // 내가 가진 카테고리별 아이템 갯수 조회 함...
    @GET("named/v1/myItems/category")
    Call<ArrayList<ItemMyItemCategory>> getMyItemCategory();

    // 카테고리별 내 아이템 그룹 조회
    @GET("named/v1/myItems/group")
    Call<ArrayList<MessageItem>> getMyHomeMyItemGroup(@Query(value="pageNo") int pageNo, @Query(value="pageSize") int pageSize, @Query("category") String category);

    // 메세지 설정 변경
    @PUT("named/v1/messages/changeSettings")
    Call<ResponseBody> changeMessageSettings(@Body MessageSettingRequest settingRequest);

    // 보관 메세지 삭제
    @HTTP(method = "DELETE", path = "named/v1/messages/saved", hasBody = true)
    Call<ResponseBody> deleteSaveMessage(@Body SaveDeleteMessageRequest viewPager2Request);

    // 받은 메세지 삭제
    @HTTP(method = "DELETE", path = "named/v1/messages/received", hasBody = true)
    Call<ResponseBody> deleteReceiveMessage(@Body SaveDeleteMessageRequest saveDeleteMessageRequest);

    // 보낸 메세지 삭제
    @HTTP(method = "DELETE", path = "named/v1/messages/sent", hasBody = true)
    Call<ResponseBody> deleteSendMessage(@Body SaveDeleteMessageRequest saveDeleteMessageRequest);

    // 메세지 보관함에 추가하는 함수
    @POST("named/v1/messages/saved")
    Call<ResponseBody> saveMessage(@Body SaveDeleteMessageRequest viewPager2Request);

    // 2차 비밀번호 변경
    @PUT("named/v1/users/resetSecondPassword")
    Call<ResponseBody> resetSecondPassword(@Body SecondPasswordRequest secondPasswordRequest);

    // 블랙리스트 받기
    @GET("named/v1/contacts/blacks")
    Call<BlackListResponse> getBlackList();

    // 포인트 적립 내역 받기
    @GET("named/v1/users/points")
    Call<PointResponse> getPointList(@Query(value="pageNo") int pageNo, @Query(value="pageSize") int pageSize, @Query(value="dateFilter") String dateFilter);

    // 경험치 내역 받기
    @GET("named/v1/users/exps")
    Call<ExpResponse> getExpList(@Query(value="pageNo") int pageNo, @Query(value="pageSize") int pageSize, @Query(value="dateFilter") String dateFilter);

    // GP 내역 받기
    @GET("named/v1/users/GPs")
    Call<GPResponse> getGPList(@Query(value="pageNo") int pageNo, @Query(value="pageSize") int pageSize, @Query(value="dateFilter") String dateFilter);

    // 마이머니 충전 내역 조회 API
    @GET("named/v1/cash/charges")
    Call<CashChargeResponse> getCashChargeList(@Query(value="page") int page, @Query(value="size") int size);

    // 마이머니 사용 내역 조회 API
    @GET("named/v1/cash/uses")
    Call<CashUseResponse> getCashUseList(@Query(value="page") int page, @Query(value="size") int size);

    // 게임 포인트 충전
    @POST("/named/v1/gamePoint/charge")
    Call<GamePointChargeResponse> setGamePointCharge();

    // 메달 환전내역
    @GET("named/v1/medal/exchanges")
    Call<MedalListExchangeResponse> getMedalExchange(@Query(value="page") int page, @Query(value="size") int size);

    // 메달 지급내역
    @GET("named/v1/medal/payments")
    Call<MedalResponse> getMedalPayments(@Query(value="page") int page, @Query(value="size") int size);


    // 메달 수익내역
    @GET("named/v1/medal/profits")
    Call<MedalResponse> getMedalProfits(@Query(value="page") int page, @Query(value="size") int size);

    // 메달 환전하기
    @Multipart
    @POST("named/v1/medal/exchange")
    Call<MedalExchangeResponse> exchangeMedal(@Part MultipartBody.Part file1,
                                              @Part MultipartBody.Part file2,
                                              @Query(value="amount") int amount,
                                              @Query(value="price") long price,
                                              @Query(value="name") String name,
                                              @Query(value="bankName") String bankName,
                                              @Query(value="bankAccount") String bankAccount);

}
