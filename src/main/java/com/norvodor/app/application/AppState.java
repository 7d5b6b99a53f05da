/*
 * Holds process-wide static state: the signed-in user, known user ids, item usage data and refresh
 * times. It also defines enums whose toString returns the code each one carries. AppConfig fills
 * userIdSet through setUserIds and addUserId, and uses ImageSize.toString() as the size segment of
 * thumbnail URLs.
 */
package com.norvodor.app.application;

import com.norvodor.app.model.ItemUsageResponse;
import com.norvodor.app.model.User;

import java.util.Set;

public class AppState {
    public static long lastRefreshTime = 0;
    public static long lastSyncTime = 0;

    public static User currentUser = null;
    /**
     * Null until AppConfig.setUserIds or addUserId assigns it; containsUserId answers false while
     * it is null.
     */
    public static Set<String> userIdSet = null;
    public static ItemUsageResponse itemUsageResponse = null;

    public static String defaultName = "오락실";


    public enum PushType {
        PUSH("PUSH");

        private String value;

        PushType(String val) {
            this.value = val;
        }

        /**
         * toString returns this same string, so PUSH prints as its code.
         */
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return this.getValue();
        }
    }

    public enum PopupType {
        ItemUse("ItemUse"),
        qna("문의하기"),
        noticePopup("공지 팝업");


        /**
         * toString returns this text, so qna and noticePopup print as their Korean labels rather
         * than their constant names.
         */
        private final String value;

        PopupType(String val) {
            this.value = val;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * toString gives the size segment of thumbnail URLs, so MIDDLE yields 300x300 and ORIGIN
     * yields origin.
     */
    public enum ImageSize {
        SMALL("100x100"),
        MIDDLE("300x300"),
        LARGE("500x500"),
        TEAMICON("150x150"),
        ORIGIN("origin");


        @Override
        public String toString() {
            return value;
        }

        private final String value;

        ImageSize(String val) {
            this.value = val;
        }
    }

    public enum CertifyType {
        Phone("Phone"),
        Ipin("Ipin"),
        Email("Email");

        @Override
        public String toString() {
            return value;
        }

        private final String value;

        CertifyType(String val) {
            this.value = val;
        }
    }

    public enum EmptyType {
        no_item("no_item"),
        no_profile("no_profile"),
        no_today_word("no_today_word");

        @Override
        public String toString() {
            return value;
        }

        private final String value;

        EmptyType(String val) {
            this.value = val;
        }
    }

    /**
     * Each code joins a count to a unit letter, so today prints as 1D and month_3 as 3M.
     */
    public enum PeriodType {
        today("1D"),
        week("1W"),
        month("1M"),
        month_3("3M");

        @Override
        public String toString() {
            return value;
        }

        private final String value;

        PeriodType(String val) {
            this.value = val;
        }
    }

    public enum ActivityType {
        post("post"),
        comment("comment"),
        message("message"),
        singlechat("singlechat"),
        cheer("cheer");

        @Override
        public String toString() {
            return value;
        }

        private final String value;

        ActivityType(String val) {
            this.value = val;
        }
    }

    /**
     * Has no custom string, so toString is the constant name: exp, point or gp.
     */
    public enum RewardType{
        exp,
        point,
        gp
    }

    public enum RequestState {
        NONE, READY, REQUEST, SUCCESS
    }

    public enum StartState {
        NONE, READY, READY_COUNT, START , FAILD
    }

    public enum QnaEvent{
        qna_list_click,
        qna_search,
        report,
        qna_comment,
        qna_delete
    }
}
