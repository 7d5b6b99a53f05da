/*
 * Turns one snail round into display text for a history list. The three winner slots hold codes
 * from the companion constants, and both message methods produce output only when mStatus equals
 * STATUS_COMPLETED. Both build the result by joining the per-slot labels in slot order. Format
 * strings come from resources through the application instance.
 */
package com.norvodor.app.model

import com.norvodor.app.R
import com.norvodor.app.application.NMApplication

import java.util.ArrayList

data class SnailHistoryModel(
    var mStatus: Int = STATUS_READY,            //진행중:0 , 종료/완료:1 , 진행 취소:2
    var mIsAD: Boolean = false,
    var mDate: String = "",
    var mRound: String = "",                    //회차
    var mSnail1: Int = SNAIL_NONE,     //당첨
    var mSnail2: Int = SNAIL_NONE,     //당첨
    var mSnail3: Int = SNAIL_NONE,     //당첨
    var mSnail1Record:Float = 0.0f,
    var mSnail2Record:Float = 0.0f,
    var mSnail3Record:Float = 0.0f

) :HistoryModel(){

    /**
     * Status and winner codes are plain ints. A slot left at SNAIL_NONE adds nothing to the result
     * text.
     */
    companion object {

        val STATUS_READY = 0
        var STATUS_COMPLETED = 1
            private set
        var STATUS_CANCELED = 2
            private set

        val SNAIL_NONE = 0
        var SNAIL_RED = 1
            private set
        var SNAIL_BLUE = 2
            private set
        var SNAIL_GREEN = 3
            private set
    }


    override fun getReadySubMessage(): String {
        var snailResultStr :String= ""
        var strRet = ""
        if ( mStatus == STATUS_COMPLETED ) {

            snailResultStr += getSnailString(mSnail1)
            snailResultStr += getSnailString(mSnail2)
            snailResultStr += getSnailString(mSnail3)
            strRet = NMApplication.getInstance().getString(R.string.ladder_game_doing_sub_format,
                mRound,snailResultStr)
        }
        return strRet
    }

    /**
     * Maps a code to a one-character label. Any other code, SNAIL_NONE included, gives an empty
     * string, so RED, GREEN, NONE joins to "네" + "드" + "" = "네드".
     */
    private fun getSnailString(snail: Int): String {
        if ( snail == SNAIL_RED ) {
            return "네"
        } else if ( snail == SNAIL_BLUE ) {
            return "임"
        } else if ( snail == SNAIL_GREEN ) {
            return "드"
        }
        return ""
    }

    override fun getEndingMessage(): ArrayList<String> {

        var str1 = ""
        var str2 = ""
        var str3 = ""

        val tripleList = ArrayList<String>()

        // The list is filled in a fixed order (round heading, result text, closing line), so
        // callers read it by position. A round that is not completed yields an empty list.
        if ( mStatus == STATUS_COMPLETED ) {

            str1 += getSnailString(mSnail1)
            str1 += getSnailString(mSnail2)
            str1 += getSnailString(mSnail3)


            str2 = NMApplication.getInstance().getString(R.string.ladder_game_ending_1_format, mRound)
            str3 = NMApplication.getInstance().getString(R.string.ladder_game_ending_2_format)

            tripleList.add(str2)
            tripleList.add(str1)
            tripleList.add(str3)
        }

        return tripleList
    }

    // 리스트 표시용 회차 문자열
    fun getRoundDisplay(): String {
        var str =""
        // For mRound "12" this gives "12회차". An empty round yields the suffix alone.
        str = mRound + "회차"
        return str
    }
}
