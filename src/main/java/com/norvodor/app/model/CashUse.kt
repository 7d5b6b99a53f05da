/*
 * Holds one cash-use entry; as a data class, its equality and copy come from all thirteen
 * constructor fields.
 */
package com.norvodor.app.model

/**
 * Every parameter has a default, so the class can be built empty, and unset numbers read as zero.
 */
data class CashUse(var createDateTime : String? = null
                   , var id : String? = null
                   , var type :String? = null
                   , var name :String? = null
                   , var giftUserId:String? = null
                   , var itemId:Long =0
                   , var itemPrice:Long = 0
                   , var itemPoint:Long = 0
                   , var itemGp:Long = 0
                   , var count:Int = 0
                   , var memo:String?= null
                   , var amount:Long = 0
                   , var status:String? =null)
