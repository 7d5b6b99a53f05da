/*
 * Subclasses must supply an ending message list and a ready sub-message string.
 */
package com.norvodor.app.model

import java.util.ArrayList

abstract class HistoryModel(){
    abstract fun getEndingMessage(): ArrayList<String>
    abstract fun getReadySubMessage(): String
}
