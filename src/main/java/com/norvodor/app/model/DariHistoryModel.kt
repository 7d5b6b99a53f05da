/*
 * Holds one game history entry and turns its flags into display text. Both messages are produced
 * only when mStatus equals STATUS_COMPLETED; other statuses yield empty results.
 */
package com.norvodor.app.model

import com.norvodor.app.R
import com.norvodor.app.application.NMApplication

data class DariHistoryModel(
    var mStatus: Int = STATUS_READY,
    var mIsAD: Boolean = false,
    var mDate: String = "",
    var mRound: String = "",
    var mIsOdd: Boolean = false,
    var mIsLeft: Boolean = false,
    var mIsThree: Boolean = false
) : HistoryModel() {
    /**
     * Codes stored in mStatus. Only STATUS_COMPLETED produces message text below.
     */
    companion object {
        val STATUS_READY = 0
        val STATUS_COMPLETED = 1
        val STATUS_CANCELED = 2
    }

    override fun getReadySubMessage(): String {
        // Condition is three parts chosen by mIsLeft, mIsThree (3 or 4) and mIsOdd; e.g. true,
        // false, true gives "좌4홀", inserted with mRound into the format.
        val format = if (mStatus == STATUS_COMPLETED) {
            var condition = ""
            condition += if (mIsLeft) "좌"
            else "우"

            condition += if (mIsThree) "3"
            else "4"

            condition += if (mIsOdd) "홀"
            else "짝"

            NMApplication.getInstance().getString(R.string.dari_game_doing_sub_format, mRound, condition)

        } else {
            ""
        }
        return format
    }

    override fun getEndingMessage(): ArrayList<String> {

        // Same condition, bracketed, e.g. "[우3짝]", returned between the round line and the second
        // ending line.
        if (mStatus == STATUS_COMPLETED) {
            var condition = ""
            condition += if (mIsLeft) "["+"좌"
            else "["+"우"

            condition += if (mIsThree) "3"
            else "4"

            condition += if (mIsOdd) "홀]"
            else "짝]"

            val format = NMApplication.getInstance().getString(R.string.dari_game_ending_1_format, mRound)
            val format2 = NMApplication.getInstance().getString(R.string.dari_game_ending_2_format)

            return arrayListOf(format, condition, format2)
        }

        // Non-completed entries give an empty list, never null.
        return arrayListOf()
    }

    /**
     * Appends the suffix to mRound unchecked; an empty round yields the suffix alone.
     */
    fun getRoundDisplay(): String {
        return "$mRound" + "회차"
    }
}
