/*
 * Gives Gson the type Array<String> through a TypeToken subclass for deserializing.
 */
package com.galletix.thundersales.views.tab.order.customer

import com.google.gson.reflect.TypeToken

class CustomerActivitySetFilterTitleListType1 :
    TypeToken<Array<String>>()
