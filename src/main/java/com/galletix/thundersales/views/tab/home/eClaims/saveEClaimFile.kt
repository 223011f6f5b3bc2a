package com.galletix.thundersales.views.tab.home.eClaims

import android.content.Intent
import android.view.View
import com.galletix.thundersales.utils.provider.URIPathHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

fun EClaimDtlActivity.saveEClaimFile(intent: Intent?) {
    val uriPathHelper = URIPathHelper()
    val fPath = uriPathHelper.getPath(this, intent?.data!!)
    val myFile = File(fPath)
    val startDate = Date()
    val dateFormat = SimpleDateFormat("yyMMddHHmmss")
    val formattedDate = dateFormat.format(startDate)
    // A null result means the save failed; both lists are then left untouched, keeping them the
    // same length.
    val res= im.saveEClaimsImg(fPath.toString(), formattedDate,"/E-Claims")
    //Chi ghi lai file khi da luu thanh cong
    if(res != null){
            oriFileNameList.add(myFile.name)
            fileNameList.add(res)
    }
    // Reloads even after a failed save; the button hides only when exactly five names are listed.
    this.runOnUiThread {
        uploadAdapter.reloadRecData()
        //Kiem tra xem so luong File dang co bao nhieu neu du 5 hinh anh thi an no di
        if(fileNameList.size == 5){
            uploadFileBtn.visibility=View.GONE
        }
    }
}
