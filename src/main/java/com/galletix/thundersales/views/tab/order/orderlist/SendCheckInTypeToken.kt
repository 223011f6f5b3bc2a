/*
 * Captures the generic list-of-string-maps type so Gson can deserialize it.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import com.google.gson.reflect.TypeToken

class SendCheckInTypeToken :
    TypeToken<ArrayList<HashMap<String?, String?>?>?>()
