/*
 * Caches the history of three games (Dari, Ladder, Snail) fetched over REST, derives a single
 * scoreboard from each history, and writes each game's option window into AppConfig. load() clears
 * every cache and enqueues three history requests. Each callback writes its list back into the
 * shared private fields, bumps the shared loadedCount, reports to the one registered
 * LoadFinishListener and posts a number on EventHub. Scoreboards are built lazily from the cached
 * list on the first get call after a response and kept until the next clear. loadGameOptions runs
 * separately and only touches AppConfig.
 */
package com.norvodor.app.manager.connection

import android.app.Activity
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.RoomModifyClient
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.DariHistoryItem
import com.norvodor.app.model.DariHistoryModel
import com.norvodor.app.model.GameOptionModel
import com.norvodor.app.model.GameScoreBoardModel
import com.norvodor.app.model.LadderHistoryItem
import com.norvodor.app.model.LadderHistoryModel
import com.norvodor.app.model.SnailHistoryItem
import com.norvodor.app.model.SnailModel
import com.norvodor.app.util.EventHub
import java.text.SimpleDateFormat
import java.util.Locale
import retrofit2.Response

/**
 * A Kotlin object, so every cache and the listener below are process-wide and shared by all
 * callers.
 */
object GameManager {

    /**
     * Receives the progress of load(): onLoaded gets the running count of successful history
     * responses, and onLoadFailed gets 2, 1 or 3 for Dari, Ladder or Snail.
     */
    interface LoadFinishListener {
        fun onLoaded(loadedCount: Int)
        fun onLoadFailed(type: Int)
    }

    // Loader
    private var loadedCount = 0
    /**
     * Only one listener is held. A later load() replaces it, and responses to earlier requests
     * then report to the new one.
     */
    private var loadFinishListener: LoadFinishListener? = null
    /**
     * The counter restarts before enqueueing, so the first response of this round reports 1.
     * Responses arrive asynchronously in no fixed order.
     */
    fun load(gameManagerLoadFinishListener: LoadFinishListener){
        // assign new listener
        loadFinishListener = gameManagerLoadFinishListener
        // initialize count
        loadedCount = 0

        // clear previous data and Load new data
        requestDariHistory()
        // Passing true makes the Snail callback report to the listener and EventHub, unlike the
        // refresh started by setSnailGameData.
        requestSnailHistory(true)
        requestLadderHistory()
    }

    // DariGame
    private var dariHistory: ArrayList<DariHistoryItem>? = null
    /**
     * Derived from dariHistory. It is null when not yet computed or after a clear.
     */
    private var dariScoreBoard: GameScoreBoardModel? = null
    /**
     * Drops both the list and its scoreboard, so getDariScoreBoard recomputes from the next
     * response.
     */
    private fun clearDariHistory() {
        if (dariHistory != null) {
            dariHistory!!.clear()
            dariHistory = null
        }

        dariScoreBoard = null
    }
    /**
     * Because it clears first, getDariHistory returns an empty list and getDariScoreBoard returns
     * null until the response arrives.
     */
    private fun requestDariHistory() {
        clearDariHistory()

        // getCurrentActivity is typed as nullable by the callback constructor, so the request
        // still goes out with no Activity.
        NMApplication.getInstance().commonRestClient.gameDariHistory
            .enqueue(
                DariHistoryCallback(
                    activity = NMApplication.getInstance().getCurrentActivity()
                ))
    }
    /**
     * With loadDataIfNone true this refetches and returns null, because the clear resets
     * dariScoreBoard. Otherwise it returns the cached board, or builds one from a list of at least
     * two items.
     */
    fun getDariScoreBoard(loadDataIfNone: Boolean, show: Boolean): GameScoreBoardModel? {
        if (loadDataIfNone) {
            requestDariHistory()
        } else if (dariScoreBoard != null) {
            // nothing
        } else if (dariHistory != null && dariHistory!!.size > 1) {
            val listener = GameScoreBoardModel()
            // Walks items in list order. READY entries set round and date, the first COMPLETE
            // supplies line, start and preRank and stops, and any other status turns the board
            // into CANCEL and stops. Example: [READY round "8", COMPLETE line "L2"] gives round
            // "8", line "L2" and status COMPLETE.
            for ((itemDate, itemRound, itemStart, itemLine, itemPreRank, itemStatus) in dariHistory!!) {
                // After the loop, status holds the status of the last item visited, except where
                // the else branch overrides it.
                listener.status = itemStatus
                when (itemStatus) {
                    "READY" -> // get current item
                    {
                        listener.round = itemRound
                        listener.date = itemDate
                    }
                    "COMPLETE" -> // get previous item
                    {
                        listener.line = itemLine
                        listener.start = itemStart
                        listener.preRank = itemPreRank
                        break
                    }
                    else -> {
                        listener.status = "CANCEL"
                        listener.line = ""
                        listener.start = ""
                        listener.preRank = ""
                        break
                    }
                }
            }
            // The board is kept only if a READY item came before the stop. A list that starts with
            // COMPLETE leaves round null, so nothing is cached and null is returned.
            if (listener.round != null && listener.line != null) {
                dariScoreBoard = listener
            }
        }

        return dariScoreBoard
    }
    fun replaceDariHistory(dariList: List<DariHistoryItem>): GameScoreBoardModel? {
        clearDariHistory()
        // The cast throws unless the caller passes an ArrayList. The same list object is stored
        // and cleared by the next clearDariHistory.
        dariHistory = dariList as ArrayList<DariHistoryItem>

        // Recomputes at once, because the clear above removed the cached board.
        return getDariScoreBoard(false, false)
    }
    fun getDariHistory(): ArrayList<DariHistoryItem> {
        // Returns a new empty list when nothing is cached, so callers never get null. Adding to it
        // does not fill the cache.
        return dariHistory ?: ArrayList()
    }

    // LadderGame
    private var ladderHistory: ArrayList<LadderHistoryItem>? = null
    private var ladderScoreBoard: GameScoreBoardModel? = null
    private fun clearLadderHistory() {
        if (ladderHistory != null) {
            ladderHistory!!.clear()
            ladderHistory = null
        }

        ladderScoreBoard = null
    }
    private fun requestLadderHistory() {
        clearLadderHistory()

        NMApplication.getInstance().commonRestClient.gameLadderHistory
            .enqueue(
                LadderHistoryCallback(
                    activity = NMApplication.getInstance().getCurrentActivity()
                ))
    }
    fun getLadderScoreBoard(loadDataIfNone: Boolean, show: Boolean): GameScoreBoardModel? {
        if (loadDataIfNone) {
            requestLadderHistory()
        } else if (ladderScoreBoard != null) {
            // nothing
        } else if (ladderHistory != null && ladderHistory!!.size > 1) {
            val listener = GameScoreBoardModel()
            // Only the first, second, third and fifth components are used: date, start, line and
            // status.
            for ((itemDate, itemStart, itemLine, _, itemStatus) in ladderHistory!!) {
                // This is set before the null check, so if the loop ends on an item with a null
                // status, the board's status is null.
                listener.status = itemStatus
                // entries without a status are skipped
                if (itemStatus != null) {
                    when (itemStatus) {
                        "무효" -> {
                            listener.status = "CANCEL"
                            listener.line = ""
                            listener.start = ""
                            listener.preRank = ""
                            break
                        }
                        "대기중" -> {
                            // the round number is the second part of the "-" separated value
                            val bracelet =
                                itemDate!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                            // Example: an itemDate of "A-12" splits into ["A", "12"], so round
                            // becomes "12".
                            listener.round = bracelet[1]
                            listener.date = itemDate
                        }
                        else -> {
                            listener.line = itemLine
                            listener.start = itemStart
                            // Any other non-null status counts as a finished result. The status
                            // text itself becomes preRank, and the loop stops.
                            listener.preRank = itemStatus
                            break
                        }
                    }
                }
            }
            // Ladder checks preRank instead of line. CANCEL sets preRank to "", which still
            // passes.
            if (listener.round != null && listener.preRank != null) {
                ladderScoreBoard = listener
            }
        }

        return ladderScoreBoard
    }
    fun replaceLadderHistory(ladderList: List<LadderHistoryItem>): GameScoreBoardModel? {
        clearLadderHistory()
        ladderHistory = ladderList as ArrayList<LadderHistoryItem>

        return getLadderScoreBoard(false, false)
    }
    fun getLadderHistory(): ArrayList<LadderHistoryItem> {
        return ladderHistory ?: ArrayList()
    }

    // SnailGame
    private var snailHistory: ArrayList<SnailHistoryItem>? = null
    private var snailScoreBoard: GameScoreBoardModel? = null
    private fun clearSnailHistory() {
        if (snailHistory != null) {
            snailHistory!!.clear()
            snailHistory = null
        }

        snailScoreBoard = null
    }
    private fun requestSnailHistory(load: Boolean) {
        clearSnailHistory()

        NMApplication.getInstance().commonRestClient.gameSnailHistory
            .enqueue(
                SnailHistoryCallback(
                    load,
                    activity = NMApplication.getInstance().getCurrentActivity()
                ))
    }
    /**
     * Follows the same caching rule as the other boards but has no refetch option.
     */
    fun getSnailScoreBoard(): GameScoreBoardModel? {
        if (snailScoreBoard != null) {
            // nothing
        } else if (snailHistory != null && snailHistory!!.size > 1) {
            val listener = GameScoreBoardModel()
            // Uses components one, two, three and six: date, round, status and a URL.
            for ((itemDate, itemRound, itemStatus, _, _, itemUrl) in snailHistory!!) {
                listener.status = itemStatus
                when (itemStatus) {
                    "READY" -> {
                        listener.round = itemRound
                        listener.date = itemDate
                    }
                    "COMPLETE" -> {
                        // preRank keeps only the digits of the URL. For example, "rank_3.png"
                        // gives "3".
                        listener.preRank = itemUrl!!.replace("[^0-9]".toRegex(), "")
                        break
                    }
                    else -> {
                        listener.status = "CANCEL"
                        // Snail has no line or start, so CANCEL is recorded in preRank, which also
                        // lets the check below accept the board.
                        listener.preRank = "CANCEL"
                        break
                    }
                }
            }
            if (listener.round != null && listener.preRank != null) {
                snailScoreBoard = listener
            }
        }

        return snailScoreBoard
    }
    /**
     * Stores the model and refetches the snail history without notifying the load listener or
     * EventHub.
     */
    fun setSnailGameData(m: SnailModel) {
        snailGameData = m

        // Refresh snail game history
        requestSnailHistory(false)
    }
    fun getSnailHistory(): ArrayList<SnailHistoryItem> {
        return snailHistory ?: ArrayList()
    }

    // GameData
    private var dariGameData: DariHistoryModel? = null
    /**
     * These models are only stored and returned here. Of the setters, only setSnailGameData also
     * starts a request.
     */
    private var ladderGameData: LadderHistoryModel? = null
    private var snailGameData: SnailModel? = null
    fun setDariGameData(item: DariHistoryModel) {
        dariGameData = item
    }
    fun getDariGameData(): DariHistoryModel? {
        return dariGameData
    }
    fun setLadderGameData(ladderGameData: LadderHistoryModel) {
        this.ladderGameData = ladderGameData
    }
    fun getLadderGameData(): LadderHistoryModel? {
        return ladderGameData
    }
    fun getSnailGameData(): SnailModel? {
        return snailGameData
    }

    /**
     * All three option callbacks share this one SimpleDateFormat. Results land in AppConfig, and
     * failures are ignored.
     */
    fun loadGameOptions(gameApi: RoomModifyClient){
        val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA)
        //Dari
        gameApi.getDariGameOption()
            .enqueue(DariOptionCallback(format, NMApplication.getInstance().getCurrentActivity()))
        //Snail
        gameApi.getSnailGameOption()
            .enqueue(SnailOptionCallback(format, NMApplication.getInstance().getCurrentActivity()))
        //Ladder
        gameApi.getLadderGameOption()
            .enqueue(LadderOptionCallback(format, NMApplication.getInstance().getCurrentActivity()))
    }

    /**
     * Handles the response to requestDariHistory and writes straight into GameManager's private
     * fields.
     */
    class DariHistoryCallback(activity: Activity?) : NMCallBack<List<DariHistoryItem>>(activity, false, false) {

        override fun onSuccess(response: Response<List<DariHistoryItem>>) {
            // The history is stored before the listener is told, as in the other two callbacks.
            // A null body makes this cast throw before onLoaded is reported.
            dariHistory = response.body() as ArrayList<DariHistoryItem>

            // The count is shared with the other two callbacks, so its value depends on arrival
            // order. For example, it reports 2 if Dari arrives second.
            loadedCount++
            loadFinishListener?.onLoaded(loadedCount)

            // Notify changed data
            EventHub.getInstance().sendNumber(2)
        }

        override fun onFailure(error: APIError) {
            // The number passed matches the EventHub number sent on success: 2 for Dari, 1 for Ladder,
            // 3 for Snail.
            loadFinishListener?.onLoadFailed(2)
        }

    }

    class LadderHistoryCallback(activity: Activity?) :
        NMCallBack<List<LadderHistoryItem>>(activity, false, false) {

        override fun onSuccess(response: Response<List<LadderHistoryItem>>) {
            // The same cast applies as in the Dari callback: the body must be an ArrayList.
            ladderHistory = response.body() as ArrayList<LadderHistoryItem>

            loadedCount++
            loadFinishListener?.onLoaded(loadedCount)

            // Notify changed data
            EventHub.getInstance().sendNumber(1)
        }

        /**
         * The cache stays cleared from requestLadderHistory, so getLadderHistory keeps returning
         * an empty list after a failure.
         */
        override fun onFailure(error: APIError) {
            loadFinishListener?.onLoadFailed(1)
        }
    }

    class SnailHistoryCallback(private val load: Boolean, activity: Activity?) :
        NMCallBack<List<SnailHistoryItem>>(activity, false, false) {

        override fun onSuccess(response: Response<List<SnailHistoryItem>>) {
            snailHistory = response.body() as ArrayList<SnailHistoryItem>

            // Incremented even when load is false, so a refresh from setSnailGameData raises the
            // count seen by the next reported response unless load() has reset it.
            loadedCount++
            if (load) {
                loadFinishListener?.onLoaded(loadedCount)

                // Notify changed data
                EventHub.getInstance().sendNumber(3)
            }
        }

        /**
         * Reported even for a refresh started with load false.
         */
        override fun onFailure(error: APIError) {
            loadFinishListener?.onLoadFailed(3)
        }

    }

    class DariOptionCallback(
        private val format: SimpleDateFormat,
        activity: Activity?
    ) : NMCallBack<GameOptionModel>(activity, false, false) {

        override fun onSuccess(response: Response<GameOptionModel>) {
            val option = response.body()
            // Only the start time is checked for null or empty. The end time is parsed below
            // without that check.
            if (option == null || option.CHK_START_TIME == null || option.CHK_START_TIME == "") return

            // Both times are parsed before any AppConfig write, so a bad or null value sends
            // control to the catch and keeps the previous window intact.
            try {
                val startTime = format.parse(option.CHK_START_TIME)
                val endTime = format.parse(option.CHK_END_TIME)
                // Only the locale is set on the format, so the text is read in the device's
                // default time zone. Calling .time gives epoch milliseconds.
                AppConfig.dariCheckStartTime = startTime.time
                AppConfig.dariCheckEndTime = endTime.time
                AppConfig.dariCheckStartRound = option.CHK_START_NO
                AppConfig.dariCheckEndRound = option.CHK_END_NO
            } catch (e: Exception) {
            }
        }

        /**
         * A failed request leaves the Dari values in AppConfig unchanged.
         */
        override fun onFailure(error: APIError) {

        }
    }

    class SnailOptionCallback(
        private val format: SimpleDateFormat,
        activity: Activity?
    ) : NMCallBack<GameOptionModel>(activity, false, false) {

        /**
         * Works like the Dari callback but writes the snail fields of AppConfig.
         */
        override fun onSuccess(response: Response<GameOptionModel>) {
            val option = response.body()
            if (option == null || option.CHK_START_TIME == null || option.CHK_START_TIME == "") return

            try {
                val startTime = format.parse(option.CHK_START_TIME)
                val endTime = format.parse(option.CHK_END_TIME)
                AppConfig.snailCheckStartTime = startTime.time
                AppConfig.snailCheckEndTime = endTime.time
                AppConfig.snailCheckStartRound = option.CHK_START_NO
                AppConfig.snailCheckEndRound = option.CHK_END_NO
            } catch (e: Exception) {
            }
        }

        override fun onFailure(error: APIError) {

        }
    }

    class LadderOptionCallback(
        private val format: SimpleDateFormat,
        activity: Activity?
    ) : NMCallBack<GameOptionModel>(activity, false, false) {

        /**
         * Works like the Dari callback but writes the ladder fields of AppConfig.
         */
        override fun onSuccess(response: Response<GameOptionModel>) {
            val option = response.body()
            if (option == null || option.CHK_START_TIME == null || option.CHK_START_TIME == "") return

            try {
                val startTime = format.parse(option.CHK_START_TIME)
                val endTime = format.parse(option.CHK_END_TIME)
                AppConfig.ladderCheckStartTime = startTime.time
                AppConfig.ladderCheckEndTime = endTime.time
                AppConfig.ladderCheckStartRound = option.CHK_START_NO
                AppConfig.ladderCheckEndRound = option.CHK_END_NO
            } catch (e: Exception) {
            }
        }

        override fun onFailure(error: APIError) {

        }
    }

}
