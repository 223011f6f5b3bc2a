/*
 * Builds the dashboard page from four top-ten rankings of the current company's sales history:
 * customers by amount, then stocks, stock groups and stock categories by quantity. Each block
 * builds a WHERE clause, runs its query, stores the rows in an activity field and turns them into
 * a label, value and color literal plus a list view string. Every block falls back to a pair of
 * empty strings when its query returns no rows. The monthly series, the eight strings and the
 * filter settings go to generateChart, and the page it returns is loaded into the web view.
 */
package com.galletix.thundersales.views.tab.home.dashboard

import com.galletix.thundersales.utils.extension.toStringAsFixed

/**
 * Queries the top customers, stocks, stock groups and stock categories, builds the chart HTML
 * and loads it into the summary web view.
 */
internal fun DashboardActivity.loadChartHtml() {
    // The company name is passed to generateChart as it is.
    val compName = db.getSingleCompany().company_name
    val graphData = monthlySalesData()
    // Default clause: this company's invoices from filteredYear, summed per customer and cut to
    // the ten largest totals. ORDER BY TOTAL matches the alias total because SQLite names ignore
    // case.
    val period = "WHERE iv.company_id = ${db.compID} AND strftime('%Y', iv.created_at) = '${filteredYear}' GROUP BY iv.cust_code ORDER BY TOTAL DESC LIMIT 10"
    val period2 = run {
        // Filter types 1 and 2 swap the year test for an inclusive day range. Date() drops the
        // time part, so an invoice on the last day still matches. Any other type keeps the year
        // clause.
        if (dateFilterType == 1 || dateFilterType == 2) {
            val date = "Date(iv.created_at) BETWEEN '${dateFromStr}' AND '${dateToStr}'"
            "WHERE iv.company_id = ${db.compID} AND $date GROUP BY iv.cust_code ORDER BY TOTAL DESC LIMIT 10"
        } else {
            period
        }
    }
    // The rows are kept in a field, not a local variable, and are replaced on every call.
    this.topCustList = db.getTopCust("SUM(iv.total_amt) as total, iv.cust_code, a.cust_name",
        "sales_inv_history iv INNER JOIN customer a ON iv.cust_code = a.cust_code AND iv.company_id = a.company_id",
        period2)

    // With no rows, both the dataset and the list view are empty strings, and generateChart
    // receives them like that.
    val (topCustDataset, topCustListView) = if (this.topCustList.size > 0) {
            // This is called with this block's row count right before colorList is joined below,
            // and each block repeats it for its own list.
            generateRandomColorList(this.topCustList.size)
            // The number matches the block: 1 here, then 2, 3 and 4 in the stock, group and
            // category blocks.
            val topCustListView: String = this.generateListView(1)
            // A double quote would end the JavaScript string literal early, so each one becomes
            // &ldquo;. For example, A "B" turns into "A &ldquo;B&ldquo;".
            val topCustLabelListStr = this.topCustList.joinToString(", ") { "\"" + it.cust_name.replace("\"", "&ldquo;") + "\"" }
            // Values follow the same row order as the labels, so name, value and color line up by
            // index.
            val topCustAmtListStr: String = topCustList.joinToString(", ") { it.total_amt.toStringAsFixed(2) }
            // Each color is quoted so it becomes a JavaScript string in the array.
            val colorListStr = colorList.joinToString(", ") { "\"$it\"" }
            // The literal holds one labels array and a single dataset whose data and
            // backgroundColor arrays share its length.
            val str = """{
                        labels: [$topCustLabelListStr],
                        datasets: [
                                {
                                    data: [$topCustAmtListStr],
                                    backgroundColor: [$colorListStr],
                                },
                        ]
                }""".trimIndent()
            Pair(str, topCustListView)
        } else {
            Pair("", "")
        }

    // Stocks are ranked by summed quantity, not by amount. The ranking uses the same year or range
    // rule as customers.
    val period3 = "WHERE iv.company_id = ${db.compID} AND strftime('%Y', iv.created_at) = '${filteredYear}' GROUP BY dtl.stock_code ORDER BY TOTAL DESC LIMIT 10"
    val period4 = run {
        if (dateFilterType == 1 || dateFilterType == 2) {
            val date = "Date(iv.created_at) BETWEEN '${dateFromStr}' AND '${dateToStr}'"
            "WHERE iv.company_id = ${db.compID} AND $date GROUP BY dtl.stock_code ORDER BY TOTAL DESC LIMIT 10"
        } else {
            period3
        }
    }
    // Detail lines join on both trans_no and company_id, so a line from another company with the
    // same trans_no is not counted.
    this.topStkList = db.getTopStk("SUM(dtl.quantity) as total, dtl.stock_code, dtl.description",
                                "sales_inv_history iv INNER JOIN sales_inv_history_dtl dtl " +
                                            "ON dtl.trans_no = iv.trans_no AND dtl.company_id = iv.company_id",
                                period4)

    val (topStkDataset, topStkListView) = if (topStkList.size > 0) {
            this.generateRandomColorList(topStkList.size)
            val topStkListView: String = this.generateListView(2)

            // Labels use stock_code, even though the query also selects description.
            val topStkLabelListStr = topStkList.joinToString(", ") { "\"" + it.stock_code.replace("\"", "&ldquo;") + "\"" }
            // For these rows the quantity field carries the summed total.
            val topStkAmtListStr: String = topStkList.joinToString(", ") { it.quantity.toStringAsFixed(2) }

            val colorListStr = colorList.joinToString(", ") { "\"$it\"" }
            val str = """{
                          labels: [$topStkLabelListStr],
                          datasets: [
                                  {
                                    data: [$topStkAmtListStr],
                                    backgroundColor: [$colorListStr],
                                  },
                          ]
                }""".trimIndent()

            Pair(str, topStkListView)
        } else {
            Pair("", "")
        }

    // Groups need the stock table for stock_group. The inner join drops any detail line whose
    // stock_code has no stock row in the same company.
    val period5 = "WHERE iv.company_id = ${db.compID} AND strftime('%Y', iv.created_at) = '${filteredYear}' GROUP BY s.stock_group ORDER BY TOTAL DESC LIMIT 10"
    val period6 = run {
        if (dateFilterType == 1 || dateFilterType == 2) {
            val date = "Date(iv.created_at) BETWEEN '${dateFromStr}' AND '${dateToStr}'"
            "WHERE iv.company_id = ${db.compID} AND $date GROUP BY s.stock_group ORDER BY TOTAL DESC LIMIT 10"
        } else {
            period5
        }
    }
    this.topStkGroupList = db.getTopStkGrp("SUM(dtl.quantity) as total, s.stock_group",
                                "sales_inv_history iv INNER JOIN sales_inv_history_dtl dtl ON iv.trans_no = dtl.trans_no AND iv.company_id = dtl.company_id " +
                                            "INNER JOIN stock s ON dtl.stock_code = s.stock_code AND iv.company_id = s.company_id", period6)

    val (topStkGroupDataset, topStkGroupListView) = if (topStkGroupList.size > 0) {
            this.generateRandomColorList(topStkGroupList.size)
            val topStkGroupListView: String = this.generateListView(3)

            val topStkLabelListStr = topStkGroupList.joinToString(", ") { "\"" + it.stock_group.replace("\"", "&ldquo;") + "\"" }
            // bal_qty carries the summed quantity for each group.
            val topStkAmtListStr: String = topStkGroupList.joinToString(", ") { it.bal_qty.toStringAsFixed(2) }

            val colorListStr = colorList.joinToString(", ") { "\"$it\"" }
            val str = """{
                          labels: [$topStkLabelListStr],
                          datasets: [
                                  {
                                    data: [$topStkAmtListStr],
                                    backgroundColor: [$colorListStr],
                                  },
                          ]
                }""".trimIndent()

            Pair(str, topStkGroupListView)
        } else {
            Pair("", "")
        }

    // Categories use the same joins as groups but group by s.stock_category.
    val period7 = "WHERE iv.company_id = ${db.compID}  AND strftime('%Y', iv.created_at) = '${filteredYear}' GROUP BY s.stock_category ORDER BY TOTAL DESC LIMIT 10"
    val period8 = run {
        if (dateFilterType == 1 || dateFilterType == 2) {
            val date = "Date(iv.created_at) BETWEEN '${dateFromStr}' AND '${dateToStr}'"
            "WHERE iv.company_id =  ${db.compID} AND $date GROUP BY s.stock_category ORDER BY TOTAL DESC LIMIT 10"
        } else {
            period7
        }
    }
    this.topStkCatList = db.getTopStkCat("SUM(dtl.quantity) as total, s.stock_category",
                                "sales_inv_history iv INNER JOIN sales_inv_history_dtl dtl ON iv.trans_no = dtl.trans_no AND iv.company_id = dtl.company_id " +
                                            "INNER JOIN stock s ON dtl.stock_code = s.stock_code AND iv.company_id = s.company_id", period8)

    val (topStkCatDataset, topStkCatListView) = if (topStkCatList.size > 0) {
            this.generateRandomColorList(topStkCatList.size)
            val topStkCatListView: String = this.generateListView(4)

            // The same quote replacement keeps category names from closing the JavaScript string
            // early.
            val topStkCatLabelListStr = this.topStkCatList.joinToString(", ") { "\"" + it.stock_category.replace("\"", "&ldquo;") + "\"" }
            val topStkCatAmtListStr: String = topStkCatList.joinToString(", ") { it.bal_qty.toStringAsFixed(2) }

            val colorListStr = colorList.joinToString(", ") { "\"$it\"" }
            val str = """{
                          labels: [$topStkCatLabelListStr],
                          datasets: [
                                  {
                                    data: [$topStkCatAmtListStr],
                                    backgroundColor: [$colorListStr],
                                  },
                          ]
                }""".trimIndent()

            Pair(str, topStkCatListView)
        } else {
            Pair("", "")
        }

    // The filter type and range are passed along with filteredYear, so the page receives every
    // filter setting as well as the data. The result is kept in htmlStr.
    htmlStr = pdfM.generateChart(
        this,
        compName,
        filteredYear,
        graphData,
        topCustDataset,
        topCustListView,
        topStkDataset,
        topStkListView,
        topStkGroupDataset,
        topStkGroupListView,
        topStkCatDataset,
        topStkCatListView,
        dateFilterType,
        dateFromStr,
        dateToStr
    )

    // A WebView has to be driven from the main thread, so the load is posted there and the
    // database work above can run elsewhere.
    runOnUiThread {
        summaryWebView.loadDataWithBaseURL("file:///android_asset/html/AdminLTE/pages/charts/", htmlStr, "text/html", "utf-8", null)
        summaryWebView.loadDataWithBaseURL("file:///android_asset/html/AdminLTE/pages/charts/", htmlStr, "text/html", "utf-8", null)
    }
}
