package com.norvodor.app.model

import java.util.ArrayList

/**
 * Subclasses supply the ending messages and the ready sub-message; no default values exist here.
 */
abstract class HistoryModel(){
    abstract val endingMessage: ArrayList<String>
    abstract val readySubMessage: String
}
