/*
 * Declares the Retrofit endpoints for login and signup, push tokens, password reset, notices,
 * boards, grades and game history. Retrofit generates the implementation, and each method returns
 * a Call that the caller must execute or enqueue. Paths without a leading slash resolve against
 * the base URL's path. Paths starting with "/" replace that path, so the two styles reach
 * different URLs whenever the base URL has a path segment.
 */
package com.norvodor.app.manager.rest;

import com.norvodor.app.model.AppNotice;
import com.norvodor.app.model.AppNoticeDevice;
import com.norvodor.app.model.BoardDetailResponse;
import com.norvodor.app.model.BoardResponse;
import com.norvodor.app.model.ChatRecapchaValidation;
import com.norvodor.app.model.DariHistoryItem;
import com.norvodor.app.model.FCMResponse;
import com.norvodor.app.model.FCMTokenRequest;
import com.norvodor.app.model.Grade;
import com.norvodor.app.model.LadderHistoryItem;
import com.norvodor.app.model.LoginRequest;
import com.norvodor.app.model.LoginResponse;
import com.norvodor.app.model.NoticeCategory;
import com.norvodor.app.model.NoticeResponse;
import com.norvodor.app.model.NoticeType;
import com.norvodor.app.model.PasswordResetRequest;
import com.norvodor.app.model.ServerTime;
import com.norvodor.app.model.SnailHistoryItem;
import com.norvodor.app.model.SnailModel;
import com.norvodor.app.model.SnsLoginRequest;
import com.norvodor.app.model.UploadProfileResponse;
import com.norvodor.app.model.User;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CommonRestClientV1 {

  /**
   * The LoginRequest is serialized as the request body by the configured converter.
   */
  @POST("named/v1/users/login")
  Call<LoginResponse> login(@Body LoginRequest request);

  /* 회원정보 조회 */
  @GET("named/v1/users/{userId}")
  Call<User> getTargetUserInfo(@Path("userId") String targetId);

  @GET("named/v1/info/systemTime")
  Call<ServerTime> getSystemTime();

  @POST("named/v1/pushes/device")
  Call<FCMResponse> registerFcmToken(@Body FCMTokenRequest requestBody);

  /**
   * 이메일로 패스워드 초기화시
   */

  /* 이메일찾기 인증번호 발송요청 */
  @POST("named/v1/users/sendAuthNo")
  Call<ResponseBody> setEmailCertiSend(@Body LoginRequest requestBody);

  /* 이메일 검색 */
  @GET("/named/v1/users/findEmail")
  Call<User> getEmailSearch(@Query("certifyType") String certifyType, @Query("encodeData") String encodeData);

  /* 이메일 인증 비밀번호변경 */
  @PUT("/named/v1/users/resetPasswordByEmail")
  Call<ResponseBody> passwordResetEmail(@Body PasswordResetRequest body);

  /**
   * 본인인증 고유번호로 패스워드 초기화시
   */
  /* 본인인증 비밀번호변경 */
  @PUT("/named/v1/users/resetPasswordByCertification")
  Call<ResponseBody> passwordResetCertify(@Body PasswordResetRequest body);

  /* 모든 공지사항 리스트 */
  @GET("/named/v1/appNotice")
  Call<NoticeResponse> getNoticeList(@Query("deviceType") NoticeType deviceType, @Query("category") NoticeCategory category,
                                     @Query("popup") boolean popup, @Query("page") int page, @Query("size") int size);

  /* 팝업 공지사항 리스트 */
  @GET("/named/v1/appNoticeDevice")
  Call<ArrayList<AppNoticeDevice>> getNoticeDeviceList(@Query("deviceType") NoticeType deviceType, @Query("popup") boolean popup);

  /* 공지사항 조회 */
  @GET("/named/v1/appNotice/{id}")
  Call<AppNotice> getNotice(@Path("id") long id);

  /* 공지사항 조회수 증가 */
  @POST("/named/v1/appNotice/{id}/increaseViewCount")
  Call<ResponseBody> putNotice(@Path("id") long id);

  /* 회원가입 */
  @POST("named/v1/users")
  Call<LoginResponse> setSignupUser(@Body LoginRequest requestBody);

  /* 등급 정보 조회 */
  @GET("named/v1/info/grades")
  Call<ArrayList<Grade>> getGradeList();

  /* 스네일 운영 히스토리 조회 */
  @GET("data/json/racing/{date}/{round}.json")
  Call<String[]> getGameSnailRacing(@Path("date") String date, @Path("round") String round);

  /**
   * Fixed relative path with no parameters.
   */
  @GET("data/games/racing/result.json")
  Call<SnailModel> getGameSnailData();

  /* 스네일 경기결과 조회 */
  @POST("named/v1/game/racing/getSnailHistory")
  Call<List<SnailHistoryItem>> getGameSnailHistory();

  /* 다리다리 경기결과 조회 */
  @POST("named/v1/game/dari/getDariHistory")
  Call<List<DariHistoryItem>> getGameDariHistory();

  /* 사다리 경기결과 조회 */
  @POST("named/v1/game/ladder/getLadderHistory")
  Call<List<LadderHistoryItem>> getGameLadderHistory();

  /* 게시판 리스트 */
  @GET("/named/v1/boards/{boardId}/posts")
  Call<BoardResponse> getQnaList(@Path("boardId") String kind, @Query("userId") String userId, @Query("category") String category,
      @Query("pageNo") int pageNo, @Query("pageSize") int pageSize, @Query("titleOrContentContains") String filterText, @Query("userNickEqualsTo") String nick);

  /**
   * Posts the validation body and returns the raw response.
   */
  @POST("/named/v1/chat/validation")
  Call<ResponseBody> checkGuestIdRecapcha(@Body ChatRecapchaValidation requestBody);

  /**
   * The token is URL-encoded into the path.
   */
  @DELETE("named/v1/pushes/user/devices/{token}")
  Call<ResponseBody> deleteUserFcmToken(@Path("token") String token);

  /**
   * The token goes into the path, and the FCMTokenRequest is sent as the body.
   */
  @PUT("named/v1/pushes/device/{token}")
  Call<FCMResponse> updateFcmToken(@Path("token") String token, @Body FCMTokenRequest body);
  /* sns 로그인 */
  @POST("named/v1/users/loginOrSignUpBySns")
  Call<LoginResponse> snsLogin(@Body SnsLoginRequest requestBody);

  /**
   * A multipart POST with a single prebuilt part, whose own headers are sent unchanged.
   */
  @Multipart
  @POST("named/v1/boards/attachments")
  Call<UploadProfileResponse> uploadBoardAttachments(@Part MultipartBody.Part part);

  /* 게시판 상세 */
  @GET("named/v1/boards/{boardId}/posts/{postId}")
  Call<BoardDetailResponse> getBoardDetail(@Path("boardId") String kind, @Path("postId") long postId);
}
