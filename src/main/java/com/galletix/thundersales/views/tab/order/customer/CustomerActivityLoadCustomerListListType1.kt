/*
 * Subclasses TypeToken so that Gson can read the type Array<String> at run time.
 */
package com.galletix.thundersales.views.tab.order.customer

import com.google.gson.reflect.TypeToken

class CustomerActivityLoadCustomerListListType1 :
    TypeToken<Array<String>>()
