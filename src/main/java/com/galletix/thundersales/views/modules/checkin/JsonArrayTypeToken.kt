/*
 * Gson type token for a JSON array of nullable string-to-string maps.
 */
package com.galletix.thundersales.views.modules.checkin

import com.google.gson.reflect.TypeToken

internal object JsonArrayTypeToken :
    TypeToken<ArrayList<HashMap<String?, String?>?>?>()
