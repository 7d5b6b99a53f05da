/*
 * Holds one message item as a set of mutable fields, and its packageItemList can nest further
 * items of the same type.
 */
package com.norvodor.app.model

/**
 * Every property has a default, so an instance can be built with no arguments and filled in later;
 * generated equals and hashCode compare all properties, isDetailOpen included.
 */
data class MessageItem(
    var no: Long=0,
    var userId: String? = null,
    var itemId:String="",
    var itemDesc:String="",
    var itemName:String="",
    var itemCode:String="",
    var itemType1:String? = null,
    var itemType2:String? = null,
    var itemType3:String? = null,
    var itemType5:String? = null,
    var itemPackageYn:String? =null,
    var itemUseYn:String? =null,
    var itemGetType:String? = null,
    var itemSendId:String? = null,
    var itemSendNickName:String? = null,
    var itemGiftNickName:String? = null,
    var itemGetDesc:String? = null,
    var createDatetime:String? = null,
    var isValid:String? = null,
    var validDatetime:String? = null,
    var leftGiftCount:Int = 0,
    var packageItemList:ArrayList<MessageItem>?=null,
    var expFromRandomItem:Int=0,
    var orderBy:String? =null,
    var caId:String? = null,
    var count:Int =0,
    var isDetailOpen:Boolean =false,
    var itemAmount:Int =0
)
