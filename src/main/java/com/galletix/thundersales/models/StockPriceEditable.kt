/*
 * Serializable holder of three Boolean flags that all start false.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class StockPriceEditable:Serializable {
      var udfEditable:Boolean = false
      var udfUOMEditable:Boolean = false
      var udfStockBomEditable:Boolean = false
}
