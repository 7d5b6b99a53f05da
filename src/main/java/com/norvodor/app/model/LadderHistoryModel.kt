/*
 * Models one ladder round for history display; messages are produced only when mStatus equals
 * STATUS_COMPLETED, combining mRound with a label picked by mIsOdd through localized format
 * strings. setDate keeps the raw date and derives mRound from it.
 */
package com.norvodor.app.model

import com.norvodor.app.R
import com.norvodor.app.application.NMApplication

data class LadderHistoryModel(
    var mStatus : Int = STATUS_READY
    , var mIsAD : Boolean = false
    , var mDate : String = ""
    , var mIsOdd : Boolean = false
    , var mIsLeft : Boolean = false
    , var mIsThree : Boolean = false
    , var mRound : String = ""
) : HistoryModel() {

    companion object {
        val STATUS_READY = 0
        val STATUS_COMPLETED = 1
        val STATUS_CANCELED = 2
    }

    /**
     * Ready and canceled rounds get an empty string.
     */
    override fun getReadySubMessage(): String {
        var message = ""

        if (mStatus == STATUS_COMPLETED) {
            var type = if(mIsOdd) "홀" else "짝"
            message = NMApplication.getInstance().getString(R.string.ladder_game_doing_sub_format, mRound, type)
        }

        return message
    }

    /**
     * Completed rounds give three parts in order: round text, bracketed label, closing text; other
     * statuses give an empty list.
     */
    override fun getEndingMessage(): ArrayList<String> {
        var list = arrayListOf<String>()

        if (mStatus == STATUS_COMPLETED) {
            var type = if(mIsOdd) " [홀] " else " [짝] "
            var name1 = NMApplication.getInstance().getString(R.string.ladder_game_ending_1_format, mRound)
            var name2 = NMApplication.getInstance().getString(R.string.ladder_game_ending_2_format)

            list.add(name1)
            list.add(type)
            list.add(name2)
        }

        return list
    }

    fun setDate(date: String) {
        // Example: "12-345" gives round "345"; "12-" loses its trailing empty part, leaving one
        // item, so the round becomes "-1".
        val dateInfo = date.split("-".toRegex())
        val item = dateInfo.dropLastWhile { it.isEmpty() }.toTypedArray()

        if (item.size > 1) {
            mRound = item[1]
        } else {
            mRound = "-1"
        }

        mDate = date
    }
}
