/*
 * Works out sales against target for one calendar month. getThisMonthSales picks a month relative
 * to today. getSalesAmtByMonth turns month and year into a first-to-last-day range and sums
 * non-cancelled invoice totals for the current company, limited to the agents from getAgentStr
 * when there are any. month and year must be set before getSalesAmtByMonth runs, and the range it
 * builds stays in dateFrom and dateTo.
 */
package com.galletix.thundersales.models

import android.content.Context

import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.extension.jsonToStringList

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class SalesTarget{
    var id: Long = 0
    var company_id = 0
    var sales_amt = 0.0
    var target_amt = 0.0
    var month = 0
    var year = 0
    var pivot_id: Long = 0

    var dateFrom = ""
    var dateTo = ""

    fun getThisMonthSales(ctx: Context,mon: Int){
        val db = DatabaseManager.getInstance(ctx)

        val c = Calendar.getInstance()
        c.add(Calendar.MONTH, mon)
        // Calendar months are zero-based, so one is added; with mon = -1 in January, c moves to
        // December of the previous year and month becomes 12.
        month = c.get(Calendar.MONTH) + 1
        year = c.get(Calendar.YEAR)

        getSalesAmtByMonth(ctx)
        target_amt = db.getDoubleFromTable("target_amt","sales_target", "WHERE month = $month AND year = $year AND company_id = ${db.compID}")
    }

    fun getSalesAmtByMonth(ctx: Context){
        val db = DatabaseManager.getInstance(ctx)

        val dateForrmat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val dateFromCal = Calendar.getInstance()
        val dateToCal = Calendar.getInstance()

        val c = Calendar.getInstance()
        // The day goes to 1 first so that, when today's day number is past the target month's
        // length, the month does not roll into the next one.
        c.set(Calendar.DATE, 1)//set the first date of each month to c
        c.set(Calendar.MONTH, month-1)
        c.set(Calendar.YEAR, year)
        dateFromCal.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)) //set the first date of month in dateFromCal
        val date_from = dateForrmat.format(dateFromCal.time).toString()
        // The last day comes from getActualMaximum, so February gives 28 or 29 depending on the
        // year.
        dateToCal[c[Calendar.YEAR], c[Calendar.MONTH]] = c.getActualMaximum(Calendar.DATE)

        val date_to = dateForrmat.format(dateToCal.time).toString()

        dateFrom = date_from
        dateTo = date_to

        val agent =  getAgentStr(ctx)
        var whereStr = "WHERE Date(created_at) BETWEEN '$date_from' AND '$date_to' AND is_cancelled = 0 AND company_id = ${db.compID} "
        if(agent.first.isNotEmpty()){
            whereStr += "AND agent IN (${agent.first}) "
        }
        sales_amt = db.getDoubleFromTable("SUM(total_amt)","sales_inv_history",
            whereStr,true, agent.second.toTypedArray())
    }

    fun getAgentStr(ctx: Context): Pair<String,ArrayList<String>>{
        val allReportAccSetting = DatabaseManager.getInstance(ctx).getAllAccReportSetting()

        var hasAgentUsed = false
        var listOfAgent = arrayListOf<String>()
        var strs = ""
        var p = 0

        for(acc in allReportAccSetting){
            hasAgentUsed = acc.report_agent_used.isNotEmpty()

            if(hasAgentUsed)
                // hasAgentUsed is reassigned on each pass, so the last setting with a non-empty
                // list supplies the agents.
                listOfAgent = acc.report_agent_used.jsonToStringList()
        }

        // Builds one placeholder per agent, so three agents give "?,?,?". No agents give an empty
        // string, and then no agent filter is added.
        for(s in listOfAgent){
            p += 1
            strs += "?"
            if (p < listOfAgent.size) {
                strs += ","
            }
        }
        return Pair(strs,listOfAgent)
    }

}
