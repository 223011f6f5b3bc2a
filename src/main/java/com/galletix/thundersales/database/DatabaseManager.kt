package com.galletix.thundersales.database

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.util.Log
import com.galletix.thundersales.models.AccCreditTerm
import com.galletix.thundersales.models.AccReportSetting
import com.galletix.thundersales.models.AccSalesAgent
import com.galletix.thundersales.models.AccShipper
import com.galletix.thundersales.models.AppLabel
import com.galletix.thundersales.models.AppNotification
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.models.CoinHistory
import com.galletix.thundersales.models.CoinStock
import com.galletix.thundersales.models.Company
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.CustPaymentKnockOff
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.CustomerAddTInfo
import com.galletix.thundersales.models.CustomerAging
import com.galletix.thundersales.models.CustomerInfo
import com.galletix.thundersales.models.CustomerPromotion
import com.galletix.thundersales.models.DefaultTransUDF
import com.galletix.thundersales.models.DefaultTransUDFDtl
import com.galletix.thundersales.models.Driver
import com.galletix.thundersales.models.EClaims
import com.galletix.thundersales.models.MobileAppLength
import com.galletix.thundersales.models.MobileSyncLog
import com.galletix.thundersales.models.Module
import com.galletix.thundersales.models.NewCustomer
import com.galletix.thundersales.models.NewCustomerInfo
import com.galletix.thundersales.models.OutletStockTake
import com.galletix.thundersales.models.OutletStockTakeDtl
import com.galletix.thundersales.models.ParentInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PaymentDtl
import com.galletix.thundersales.models.PaymentMethod
import com.galletix.thundersales.models.PriceEncoding
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.Project
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.PromotionGroupPriceTag
import com.galletix.thundersales.models.PromotionItem
import com.galletix.thundersales.models.PromotionPriceTag
import com.galletix.thundersales.models.ReportHasModule
import com.galletix.thundersales.models.ReportSection
import com.galletix.thundersales.models.RouteCustomer
import com.galletix.thundersales.models.SalesCnHist
import com.galletix.thundersales.models.SalesCnHistDtl
import com.galletix.thundersales.models.SalesDoHist
import com.galletix.thundersales.models.SalesDoHistDtl
import com.galletix.thundersales.models.SalesInvHist
import com.galletix.thundersales.models.SalesInvHistDtl
import com.galletix.thundersales.models.SalesOutstandingSO
import com.galletix.thundersales.models.SalesTarget
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockAddtInfo
import com.galletix.thundersales.models.StockBatch
import com.galletix.thundersales.models.StockBrand
import com.galletix.thundersales.models.StockCategory
import com.galletix.thundersales.models.StockGroup
import com.galletix.thundersales.models.StockImage
import com.galletix.thundersales.models.StockLocation
import com.galletix.thundersales.models.StockLocationQty
import com.galletix.thundersales.models.StockPackage
import com.galletix.thundersales.models.StockPackageAddTInfo
import com.galletix.thundersales.models.StockPackageDtl
import com.galletix.thundersales.models.StockPage
import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.models.StockPageItem
import com.galletix.thundersales.models.StockPriceTag
import com.galletix.thundersales.models.StockUOM
import com.galletix.thundersales.models.SyncLog
import com.galletix.thundersales.models.SyncLogDtl
import com.galletix.thundersales.models.TempCustomerAddTInfo
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.TransNumber
import com.galletix.thundersales.models.TransType
import com.galletix.thundersales.models.UserHasCompany
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.models.UserInfo
import com.galletix.thundersales.models.UserSetting
import com.galletix.thundersales.views.tab.setting.configuration.myPrefKey
import com.galletix.thundersales.views.tab.setting.configuration.showSoldQtyKey
import com.galletix.thundersales.views.tab.setting.configuration.soldQtyFilter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

class DatabaseManager(private var myContext: Context) :
    SQLiteOpenHelper(myContext, DB_NAME, null, DB_VERSION) {

        /**
         * Starts at 0 from init. It is public and mutable, so any caller can change it.
         */
        var compID: Int
        var catalogID : Int
        private var userSqlite: String
        /**
         * Null until openDatabase runs, and again after closeEntireDb.
         */
        private var myDataBase: SQLiteDatabase? = null
        private var dbPath : String

        companion object {
            private const val DATABASE_NAME: String = "master.sqlite"
            /**
             * DB_NAME is the helper's own file name. DATABASE_NAME is the suffix joined to the
             * username to name each user's copy.
             */
            private const val DB_NAME: String = "master"
            private const val DB_VERSION: Int = 1

            private const val TRANS_TBL = "trans"
            private const val COIN_HISTORY_TBL = "coin_history"
            private const val COIN_STOCK_TBL = "coin_stock"
            private const val TRANS_DTL_TBL = "trans_dtl"
            private const val TEMP_TRANS_DTL_TBL = "temp_trans_dtl"
            private const val TEMP_TRANS_TBL = "temp_trans"
            private const val TRANS_TYPE_TBL = "trans_type"
            private const val TRANS_NUMBER_TBL = "trans_number"
            private const val VERSION_TBL = "version"
            private const val APP_LABEL_TBL = "app_label"
            private const val OUTLET_STOCK_TAKE_TBL = "outlet_stock_take"
            private const val OUTLET_STOCK_TAKE_DTL_TBL = "outlet_stock_take_dtl"
            private const val TEMP_OUTLET_STOCK_TAKE_TBL = "temp_outlet_stock_take"
            private const val TEMP_OUTLET_STOCK_TAKE_DTL_TBL = "temp_outlet_stock_take_dtl"

            private const val CUSTOMER_TBL = "customer"
            private const val CUSTOMER_ADDT_INFO_TBL = "customer_addt_info"
            private const val TEMP_CUSTOMER_ADDT_INFO_TBL = "temp_customer_addt_info"
            private const val CUSTOMER_AGING_TBL = "customer_aging"
            private const val CUST_PAY_KNOCKOFF_TBL = "customer_payment_knockoff"

            private const val ROUTE_CUST_TBL = "route_cust"
            private const val CUSTOMER_INFO_TBL = "customer_info"
            private const val NEW_CUSTOMER_INFO_TBL = "new_customer_info"
            private const val NEW_CUSTOMER_TBL = "new_customer"
            private const val PAYMENT_METHOD_TBL = "payment_method"

            private const val CUSTOMER_PROMOTION_TBL = "customer_promotion"
            private const val ACC_CREDIT_TERM_TBL = "acc_credit_term"
            private const val ACC_PROJECT_TBL = "acc_project"
            private const val ACC_REPORT_SETTING_TBL = "acc_report_setting"
            private const val ACC_SHIPPER_TBL = "acc_shipper"
            private const val ACC_SALES_AGENT_TBL = "acc_sales_agent"

            private const val COMPANY_TBL = "company"
            private const val COMPANY_INFO_TBL = "company_info"

            private const val PARENT_INFO_TBL = "parent_info"
            private const val PARENTS_TBL = "parents"
            private const val MOBILE_APP_LENGTH = "mobile_app_length"
            private const val DEFAULT_TRANS_UDF = "default_trans_udf"
            private const val DEFAULT_TRANS_UDF_DTL = "default_trans_udf_dtl"
            private const val DRIVER_TBL = "driver"
            private const val MOBILE_SYNC_LOG = "mobile_sync_log"
            private const val MOBILE_SYNC_LOG_DTL = "mobile_sync_log_dtl"
            private const val MODULE_TBL = "module"
            private const val NOTIFICATION_TBL = "notifications"
            private const val APP_NOTIFICATION_TBL = "app_notification"
            private const val PRICE_ENCODING_TBL = "price_encoding"
            private const val PROMOTION_ITEM_TBL = "promotion_item"
            private const val PROMOTION_GROUP_PRICE_TAG_TBL = "promotion_group_price_tag"
            private const val PROMOTION_TBL = "promotion"
            private const val PROMOTION_PRICE_TAG_TBL = "promotion_price_tag"
            private const val REPORT_HAS_MODULE = "report_has_module"
            private const val REPORT_SECTION = "report_section"
            private const val SALES_CN_DTL_TBL = "sales_cn_history_detail"
            private const val SALES_CN_TBL = "sales_cn_history"
            private const val SALES_TARGET_TBL = "sales_target"
            private const val STK_ADDT_INFO_TBL = "stock_addt_info"
            private const val TEMP_STOCK_UOM_TBL = "temp_stock_uom"
            private const val STOCK_BATCH_TBL = "stock_batch"
            private const val STOCK_BRAND_TBL = "stock_brand"
            private const val STOCK_CATEGORY_TBL = "stock_category"
            private const val STOCK_GROUP_TBL = "stock_group"
            private const val STOCK_IMAGE_TBL = "stock_img"
            private const val STOCK_LOCATION_TBL = "stock_location"
            private const val STOCK_LOCATION_QTY_TBL = "stock_location_qty"
            private const val STOCK_PACKAGE_ADD_INFO_TBL = "stock_package_addt_info"
            private const val STOCK_PACKAGE_DTL_TBL = "stock_package_detail"
            private const val STOCK_PACKAGE_TBL = "stock_package"
            private const val STOCK_PAGE_TBL = "stock_page"
            private const val STOCK_PAGE_GROUP_TBL = "stock_page_group"
            private const val STOCK_PAGE_ITEM_TBL = "stock_page_item"
            private const val STOCK_PRICE_TAG_TBL = "stock_price_tag"
            private const val STOCK_TBL = "stock"
            private const val TEMP_STOCK_TBL = "temp_stock"
            private const val STOCK_UOM_TBL = "stock_uom"
            private const val SYNC_LOG_TBL = "sync_log"
            private const val USER_INFO_TBL = "user_info"
            private const val USER_HAS_COMPANY_TBL = "user_has_company"
            private const val USER_HAS_SETTING_TBL = "user_has_setting"

            private const val CHECKIN = "checkin"
            private const val TEMP_CHECKIN = "temp_checkin"

            private const val SALES_DO_TBL = "sales_do_history"
            private const val TEMP_SALES_DO_TBL = "temp_sales_do_history"
            private const val SALES_DO_DTL_TBL = "sales_do_history_dtl"
            private const val TEMP_SALES_DO_DTL_TBL = "temp_sales_do_history_dtl"
            private const val SALES_INV_TBL = "sales_inv_history"
            private const val TEMP_SALES_INV_TBL = "temp_sales_inv_history"
            private const val SALES_INV_DTL_TBL = "sales_inv_history_dtl"
            private const val TEMP_SALES_INV_DTL_TBL = "temp_sales_inv_history_dtl"
            private const val SALES_OUTSTANDING_SO_TBL = "sales_outstanding_so"

            private const val E_CLAIMS_TBL = "e_claims"
            private const val TEMP_PAYMENT_TBL = "temp_payment"
            private const val TEMP_PAYMENT_DTL_TBL = "temp_payment_dtl"

            //customer table
            const val TABLE_CUSTOMER = "customer"
            //temp table for customer info
            const val TABLE_TEMP_CUSTOMER_ADDT_INFO = "temp_customer_addt_info"
            //customer address table
            const val TABLE_CUSTOMER_INFO = "customer_info"
            //customer to routes
            const val TABLE_ROUTE_CUSTOMER = "route_cust"
            //New customer info table
            private const val TABLE_NEW_CUSTOMER_INFO = "new_customer_info"

            private const val TABLE_COIN_HISTORY = "coin_history"
            private const val TABLE_COIN_STOCK = "coin_stock"

            private const val TABLE_SALES_TARGET = "sales_target"

            //Credit Term
            private const val TABLE_CREDIT_TERM = "acc_credit_term"

            //Sales Agent
            private const val TABLE_SALES_AGENT = "acc_sales_agent"

            /**
             * Lives for the whole process once created.
             */
            private var instance: DatabaseManager? = null

            @Synchronized
            fun getInstance(ctx: Context): DatabaseManager {
                if (instance == null) {
                    // The application context is kept so the process-wide instance never holds an
                    // Activity. Later calls with other contexts return this first instance.
                    var dbMgr: DatabaseManager = DatabaseManager(ctx.applicationContext)
                    instance = dbMgr
                }
                // Not null here, because the check and the assignment run under the same lock.
                return instance!!
            }

            /* Rebuilds temp_trans_dtl with an auto-increment primary key on id */
            private val kTempTransDtlMigV1 = arrayOf<String>(
                "CREATE TABLE IF NOT EXISTS new_temp_trans_dtl (id INTEGER " +
                        "NOT NULL PRIMARY KEY AUTOINCREMENT, trans_id INTEGER, " +
                        "stock_id INTEGER, stock_code TEXT, description TEXT, description2 TEXT, " +
                        "description3 TEXT, uom TEXT, rate REAL, unit_price REAL, quantity REAL, " +
                        "disc_pattern TEXT, disc_amt REAL, disc_total_amt REAL, sub_total REAL, " +
                        "tax_amt REAL, tax_inc_amt REAL, tax_code TEXT, tax_rate TEXT, " +
                        "is_tax_inclusive INTEGER, project TEXT, location TEXT, seq INTEGER, " +
                        "delivery_date TEXT, printable INTEGER, barcode TEXT, stock_group TEXT, " +
                        "stock_category TEXT, type INTEGER, img_path TEXT, remark_dtl1 TEXT, " +
                        "remark_dtl2 TEXT, remark_dtl3 TEXT, remark_dtl4 TEXT, remark_dtl5 TEXT, " +
                        "remark_dtl6 TEXT, remark_dtl7 TEXT, remark_dtl8 TEXT, remark_dtl9 TEXT," +
                        " remark_dtl10 TEXT, is_parent TEXT, package_code TEXT, package_line" +
                        " INTEGER, package_id INTEGER );",
                "INSERT INTO new_temp_trans_dtl SELECT * FROM temp_trans_dtl;",
                "DROP TABLE IF EXISTS temp_trans_dtl;",
                "ALTER TABLE new_temp_trans_dtl RENAME TO temp_trans_dtl;",
            )

            /* Rebuilds trans_dtl with the same column layout */
            private val kTransDtlMigV1 = arrayOf<String>(
                "CREATE TABLE IF NOT EXISTS new_trans_dtl (" +
                        "id INTEGER, trans_id INTEGER, stock_id INTEGER, stock_code TEXT, " +
                        "description TEXT, description2 TEXT, description3 TEXT, uom TEXT, " +
                        "rate REAL, unit_price REAL, quantity REAL, disc_pattern TEXT, " +
                        "disc_amt REAL, disc_total_amt REAL, sub_total REAL, tax_amt REAL, " +
                        "tax_inc_amt REAL, tax_code TEXT, tax_rate TEXT, is_tax_inclusive INTEGER, " +
                        "project TEXT, location TEXT, seq INTEGER, delivery_date TEXT, " +
                        "printable INTEGER, barcode TEXT, stock_group TEXT, stock_category TEXT, " +
                        "type INTEGER, img_path TEXT, remark_dtl1 TEXT, remark_dtl2 TEXT, " +
                        "remark_dtl3 TEXT, remark_dtl4 TEXT, remark_dtl5 TEXT, remark_dtl6 TEXT, " +
                        "remark_dtl7 TEXT, remark_dtl8 TEXT, remark_dtl9 TEXT, remark_dtl10 TEXT," +
                        " is_parent TEXT, package_code TEXT, package_line INTEGER, " +
                        "package_id INTEGER );",
                "INSERT INTO new_trans_dtl SELECT * FROM trans_dtl;",
                "DROP TABLE IF EXISTS trans_dtl;",
                "ALTER TABLE new_trans_dtl RENAME TO trans_dtl;",
            )
        }



        /**
         * Defaults until createDatabase runs. userSqlite stays "" until then, so createDatabase
         * must run before anything uses the per-user file name.
         */
        init {
            compID = 0
            catalogID = 0
            userSqlite = ""
            dbPath = ""
        }


        /**
         * This only logs. No table is created or altered here, so schema changes for DB_VERSION
         * are applied by checkDbVersion instead.
         */
        override fun onUpgrade(db: SQLiteDatabase, newVersion: Int, oldVersion: Int) {
            if (newVersion > oldVersion) Log.v("Database Upgrade", "Database version higher than old.")
        }

        @Throws(IOException::class)
        fun createDatabase() {
            // The username comes from the "MyPref" preferences file, so the database chosen
            // depends on what was last stored there.
            var sharedPref: SharedPreferences = myContext.getSharedPreferences(
                "MyPref",
                Context.MODE_PRIVATE
            )!!
            // Each user gets a separate database file named after the stored username. For
            // example, "user1" gives "user1-master.sqlite". With no stored username, the name is
            // "default-master.sqlite".
            userSqlite = sharedPref.getString("username", "default") + "-" + DATABASE_NAME
            // Another user's file still open is closed, so that openDatabase opens this user's.
            if (dbPath != myContext.getDatabasePath(userSqlite).toString()) { closeEntireDb(); dbPath = "" }
            var dbExist: Boolean = checkDataBase(userSqlite)
            if(dbExist) {
                Log.v("DB Exists", "db exists")

                dbPath =
                    myContext.getDatabasePath(userSqlite).toString()
                // dbPath is set only on this branch. After a first-time copy it stays "" until
                // createDatabase runs again and finds the file.
                checkDbVersion()

            } else {

                // Opening the helper creates its own "master" database file, and with it the app's
                // databases directory, before copyDatabase runs. It is closed first so no open
                // handle is left on that directory while the copy and rename happen.
                this.getReadableDatabase()
                try {
                    this.close()
                    copyDatabase()
                    // The rename must run after the copy, because it acts on the copied file under
                    // its shared name.
                    checkAndRenameDatabase(DATABASE_NAME, userSqlite)
                } catch (ex: IOException) {
                    // The IOException becomes java.lang.Error, which is unchecked. Callers that
                    // catch IOException or Exception will not see it, despite the @Throws
                    // declaration.
                    throw java.lang.Error("Error copying database")
                }
                // The copy stands at the asset's version (4), so it climbs through the blocks now.
                checkDbVersion()

            }
        }

        /**
         * Only the file's existence is tested. An empty or unreadable file still counts as present
         * and skips the copy.
         */
        private fun checkDataBase(dbName: String): Boolean {
            var checkDB: Boolean
            try {
                val myPath: String = myContext.getDatabasePath(dbName).toString()

                checkDB = File(myPath).exists()
                if (checkDB) {
                    return true
                }
                return false
            } catch (e: SQLiteException) {
                println("delete database file.")
                return false
            }
        }
        private fun checkDbVersion() {


            // The schema version is read from the version table inside the user's database, not
            // from DB_VERSION.
            var dbver: Int = getIntFromTable("version", "version", "")

            // Applies the table alterations for the stored schema version
            alterTableInDb(dbver)
        }



    // Brings an older schema up to date one version at a time, recording each reached
    // version in the version table.
    private fun alterTableInDb(ver: Int) {

        // Each block runs when the stored version is below its number, and the blocks are checked
        // in ascending order, so an old database climbs through every later step in one call. For
        // example, ver = 4 runs blocks 5 through 61, ver = 60 runs only block 61, and ver = 61 or
        // more runs nothing. A new step belongs at the end with the next number, because later
        // blocks assume the tables and columns that earlier ones create.
        if (5 > ver) {
            // payment has a plain id column with no key, so an inserted row carries whatever id it
            // is given and duplicates are accepted. An insert that leaves out doc_trans_no stores
            // an empty string rather than NULL.
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS payment (id INTEGER, company_name TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT, description TEXT, area TEXT, agent TEXT, trans_no TEXT, trans_type INTEGER, trans_status_id INTEGER, payment_method TEXT, cheque_number TEXT, cheque_date TEXT, journal TEXT, currency_code TEXT, currency_rate TEXT, remark1 TEXT, remark2 TEXT, project TEXT, location TEXT, total_amt REAL, unapplied_amt REAL, latitude TEXT, longitude TEXT, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, sent_at TEXT, is_cancelled INTEGER, is_deleted INTEGER, deleted_at TEXT, app_version TEXT, print_count INTEGER, doc_trans_no TEXT DEFAULT '')")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS payment_dtl (id INTEGER, trans_id INTEGER, ko_trans_id INTEGER, ko_trans_no TEXT, ko_created_at TEXT, ko_trans_type INTEGER, ko_total_amt REAL, ko_pay_amt REAL, ko_outstanding_amt REAL, doc_trans_date TEXT DEFAULT '', doc_term TEXT DEFAULT '')")
            // With INTEGER PRIMARY KEY AUTOINCREMENT, an insert that omits id gets a value above
            // every id the table has used, and ids of deleted rows are not handed out again.
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS temp_payment (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, company_name TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT, description TEXT, area TEXT, agent TEXT, trans_no TEXT, trans_type INTEGER, trans_status_id INTEGER, payment_method TEXT, cheque_number TEXT, cheque_date TEXT, journal TEXT, currency_code TEXT, currency_rate TEXT, remark1 TEXT, remark2 TEXT, project TEXT, location TEXT, total_amt REAL, unapplied_amt REAL, latitude TEXT, longitude TEXT, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, sent_at TEXT, is_cancelled INTEGER, is_deleted INTEGER, deleted_at TEXT, app_version TEXT, print_count INTEGER, doc_trans_no TEXT DEFAULT '')")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS temp_payment_dtl (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, trans_id INTEGER, ko_trans_id INTEGER, ko_trans_no TEXT, ko_created_at TEXT, ko_trans_type INTEGER, ko_total_amt REAL, ko_pay_amt REAL, ko_outstanding_amt REAL, doc_trans_date TEXT DEFAULT '', doc_term TEXT DEFAULT '')")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS customer_payment_knockoff (company_id INTEGER, trans_no TEXT, created_at TEXT, trans_type INTEGER, cust_code TEXT, cust_name TEXT, agent TEXT, total_amt REAL, outstanding_amt REAL, due_date TEXT,term TEXT)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS payment_method (id INTEGER, company_id INTEGER, payment_method TEXT, bank_account TEXT, journal_type TEXT, is_active TEXT)")

            // The ContentValues holds only the version column, so that is the only column the
            // update touches.
            val newValues = ContentValues()
            newValues.put("version", 5)
            // The where clause matches every row whose version is not already 5, so the value is
            // set whether the table holds one row or several, and a row already at 5 is left
            // alone. The version is written at the end of each block, after its statements, so it
            // never names a step whose statements were not reached.
            updateTableRow("version", newValues, "version <> ?", "5")
        }
        if (6 > ver) {
            // CREATE INDEX without IF NOT EXISTS fails on a name already in use. Each old index is
            // therefore dropped before an index of the same name is built with the new column
            // list.
            runAnySQLQuery("DROP INDEX inv_history_index")
            runAnySQLQuery("DROP INDEX inv_history_dtl_index")
            // A composite index helps lookups that filter on a leading prefix of its columns, so
            // the order (trans_no, company_id, created_at) decides which queries it can serve.
            runAnySQLQuery("CREATE INDEX inv_history_index ON sales_inv_history ( trans_no, company_id, created_at )")
            runAnySQLQuery("CREATE INDEX inv_history_dtl_index ON sales_inv_history_dtl ( id, trans_no, stock_code, uom )")
            // SQLite fills an added column with its DEFAULT for every existing row, so older
            // payments read doc_trans_id as 0 rather than NULL. SQLite also rejects ADD COLUMN for
            // a column that already exists, so these statements depend on the version gate to run
            // once. Each column added to temp_payment in this step is also added to payment,
            // keeping the two column lists matched. Both tables come from step 5.
            runAnySQLQuery("ALTER TABLE temp_payment ADD COLUMN doc_trans_id INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE payment ADD COLUMN doc_trans_id INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE temp_payment ADD COLUMN coordinate_x TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_payment ADD COLUMN coordinate_y TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_payment ADD COLUMN checkin_address TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_payment ADD COLUMN type TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE payment ADD COLUMN coordinate_x TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE payment ADD COLUMN coordinate_y TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE payment ADD COLUMN checkin_address TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE payment ADD COLUMN type TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_payment ADD COLUMN is_confirm INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE payment ADD COLUMN is_confirm INTEGER DEFAULT 0")
            // Existing company_info rows take price_decimal 2 and stock_decimal 0 from these
            // defaults.
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN price_decimal INTEGER DEFAULT 2")
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN stock_decimal INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE temp_payment ADD COLUMN payment_img TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE payment ADD COLUMN payment_img TEXT DEFAULT ''")
            // stock_price_tag is created with IF NOT EXISTS, so an existing table of that name is
            // left unchanged, rows included.
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS stock_price_tag (id INTEGER, company_id INTEGER, stock_code TEXT, cust_code TEXT, seq INTEGER, price_tag TEXT, uom TEXT, quantity REAL, ref_price REAL, discount TEXT, valid_from TEXT, valid_to TEXT, sync_count INTEGER, created_type TEXT)")

            val newValues = ContentValues()
            newValues.put("version", 6)
            updateTableRow("version", newValues, "version <> ?", "6")
        }
        if (7 > ver) {
            // As with payment, the temp_ table assigns its own ids through AUTOINCREMENT, while
            // checkin below stores the id it is given.
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS temp_checkin (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, trans_no TEXT, trans_status_id INTEGER, coordinate_x TEXT, coordinate_y TEXT, checkin_address TEXT, thoroughfare TEXT, type TEXT, checkin_date TEXT, agent TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT,trans_type INTEGER, image TEXT, remark1 TEXT, remark2 TEXT, remark3 TEXT, app_version TEXT)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS checkin (id INTEGER, trans_no TEXT, trans_status_id INTEGER, coordinate_x TEXT, coordinate_y TEXT, checkin_address TEXT, thoroughfare TEXT, type TEXT, checkin_date TEXT, agent TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT, trans_type INTEGER, image TEXT, remark1 TEXT, remark2 TEXT, remark3 TEXT, app_version TEXT)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS sales_outstanding_so (company_id INTEGER, cust_code TEXT, cust_name TEXT, cust_name2 TEXT, trans_no TEXT, created_at TEXT, agent TEXT, term TEXT, total_amt REAL, stock_id INTEGER, stock_code TEXT, description TEXT, description2 TEXT, description3 TEXT, uom TEXT, unit_price REAL, order_qty REAL, transfer_qty REAL, outstanding_qty REAL, outstanding_amount REAL, sync_count INTEGER)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS report_section (id INTEGER, name TEXT)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS report_has_module (section TEXT, sub_module TEXT, udf TEXT, company_id INTEGER)")
            val newValues = ContentValues()
            newValues.put("version", 7)
            updateTableRow("version", newValues, "version <> ?", "7")
        }
        if (8 > ver) {
            // Dropping and recreating discards every existing stock_brand row. The table comes
            // back empty, with the column list below.
            runAnySQLQuery("DROP TABLE stock_brand")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS stock_brand ( id INTEGER, company_id INTEGER, stock_brand TEXT, description TEXT, desc2 TEXT, created_type TEXT, sales_code TEXT, cash_sales_code TEXT, sales_return_code TEXT, img_file_name TEXT, sync_count INTEGER)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS app_label ( id INTEGER, label TEXT, caption TEXT )")
            val newValues = ContentValues()
            newValues.put("version", 8)
            updateTableRow("version", newValues, "version <> ?", "8")
        }
        if (9 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS sales_cn_history (id INTEGER, trans_id INTEGER, company_name TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT, cust_name2 TEXT, cust_tax_code TEXT, cust_tax_rate TEXT, cust_price_tag TEXT, currency_code TEXT, currency_rate TEXT, area TEXT, country TEXT, agent TEXT, term TEXT, bef_tax_amt REAL, tax_amt REAL, total_amt REAL, one_cent_adj REAL, five_cent_adj REAL, is_one_cent INTEGER, is_five_cent INTEGER, trans_no TEXT, trans_type INTEGER, trans_status TEXT, trans_item_count INTEGER, is_cancelled INTEGER, is_tax_inclusive INTEGER, is_confirm INTEGER, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, sent_at TEXT, app_version TEXT, print_count INTEGER, project TEXT, latitude TEXT, longitude TEXT, address1 TEXT, address2 TEXT, address3 TEXT, address4 TEXT, phone TEXT, fax TEXT, email TEXT, attention TEXT, branch_type TEXT, branch_name TEXT, d_address1 TEXT, d_address2 TEXT, d_address3 TEXT, d_address4 TEXT, d_phone TEXT, d_fax TEXT, d_email TEXT, d_attention TEXT, credit_limit_ctrl INTEGER, overdue_ctrl INTEGER, remark1 TEXT, remark2 TEXT, remark3 TEXT, remark4 TEXT, remark5 TEXT, user_type INTEGER, sync_count INTEGER)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS sales_cn_history_detail (id INTEGER, trans_id INTEGER, company_id INTEGER, stock_id INTEGER, stock_code TEXT, description TEXT, description2 TEXT, description3 TEXT, uom TEXT, rate REAL, unit_price REAL, quantity REAL, disc_pattern TEXT, disc_total_amt REAL, sub_total REAL, tax_amt REAL, tax_inc_amt REAL, tax_code TEXT, tax_rate TEXT, is_tax_inclusive INTEGER, project TEXT, location TEXT, seq INTEGER, delivery_date TEXT, printable INTEGER, barcode TEXT, type INTEGER, img_path TEXT, remark_dtl1 TEXT, remark_dtl2 TEXT, remark_dtl3 TEXT, remark_dtl4 TEXT, remark_dtl5 TEXT, remark_dtl6 TEXT, remark_dtl7 TEXT, remark_dtl8 TEXT, remark_dtl9 TEXT, remark_dtl10 TEXT, receive_qty TEXT, return_qty TEXT, sync_count INTEGER, agent TEXT, cust_code TEXT, trans_no TEXT)")
            val newValues = ContentValues()
            newValues.put("version", 9)
            updateTableRow("version", newValues, "version <> ?", "9")
        }
        if (10 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS promotion ( id INTEGER, name TEXT, company_id INTEGER )")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS promotion_item ( id INTEGER, stock_code TEXT, promotion_id INTEGER, company_id INTEGER, uom TEXT )")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS promotion_group_price_tag (id INTEGER, name TEXT, company_id INTEGER, promotion_id INTEGER, cust_group_id INTEGER )")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS promotion_price_tag ( id INTEGER, promotion_id INTEGER, group_price_tag_id INTEGER, company_id INTEGER, start_date TEXT, end_date TEXT, from_qty REAL, end_qty REAL, price REAL )")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS customer_promotion ( id INTEGER, cust_group_id INTEGER, cust_code TEXT, created_at TEXT, company_id INTEGER )")
            // The same four columns go onto temp_trans_dtl and trans_dtl. Each has a default, so
            // existing detail lines get 0, or an empty package_code.
            runAnySQLQuery("ALTER TABLE temp_trans_dtl ADD COLUMN is_parent INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE temp_trans_dtl ADD COLUMN package_code TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_trans_dtl ADD COLUMN package_line INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE temp_trans_dtl ADD COLUMN package_id INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE trans_dtl ADD COLUMN is_parent INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE trans_dtl ADD COLUMN package_code TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans_dtl ADD COLUMN package_line INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE trans_dtl ADD COLUMN package_id INTEGER DEFAULT 0")
            // This copies each existing row's id into seq. The condition id = id holds for every
            // row with a non-null id. A row whose id is NULL is skipped, because NULL = NULL is
            // not true in SQL.
            runAnySQLQuery("UPDATE temp_trans_dtl SET seq = id WHERE id = id")
            runAnySQLQuery("UPDATE trans_dtl SET seq = id WHERE id = id")
            // sales_cn_history and sales_cn_history_detail are created in step 9. These two
            // indexes rely on that step having run, which the ascending order ensures.
            runAnySQLQuery("CREATE INDEX sales_do_history_index ON sales_do_history (company_id, trans_no)")
            runAnySQLQuery("CREATE INDEX sales_do_history_dtl_index ON sales_do_history_dtl (company_id, trans_no)")
            runAnySQLQuery("CREATE INDEX sales_cn_history_index ON sales_cn_history (company_id, trans_no)")
            runAnySQLQuery("CREATE INDEX sales_cn_history_detail_index ON sales_cn_history_detail (company_id, trans_no)")
            val newValues = ContentValues()
            newValues.put("version", 10)
            updateTableRow("version", newValues, "version <> ?", "10")
        }
        if (11 > ver) {
            // IF EXISTS lets these drops pass whether or not the indexes are present.
            // inv_history_dtl_index is then rebuilt on (trans_no, stock_code, uom, company_id) in
            // place of step 6's (id, trans_no, stock_code, uom).
            runAnySQLQuery("DROP INDEX IF EXISTS inv_history_dtl_index")
            runAnySQLQuery("DROP INDEX IF EXISTS sales_inv_history_dtl_index")
            runAnySQLQuery("DROP INDEX IF EXISTS sales_inv_history_index")
            runAnySQLQuery("CREATE INDEX inv_history_dtl_index ON sales_inv_history_dtl (trans_no, stock_code, uom, company_id)")
            runAnySQLQuery("CREATE INDEX stock_img_index ON stock_img (company_id, stock_code, uom)")
            val newValues = ContentValues()
            newValues.put("version", 11)
            updateTableRow("version", newValues, "version <> ?", "11")
        }
        if (12 > ver) {
            // is_tax is added to both temp_trans and trans so the two stay matched, and existing
            // rows read 0.
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN is_tax INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN is_tax INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN is_tax INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN tax_starting_date TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN is_tax_inclusive INTEGER DEFAULT 0")

            val newValues = ContentValues()
            newValues.put("version", 12)
            updateTableRow("version", newValues, "version <> ?", "12")
        }
        if (13 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS stock_package (id INTEGER, company_id INTEGER, package_code TEXT, description TEXT, description2 TEXT, description3 TEXT, net_total REAL, is_active INTEGER, barcode TEXT, valid_from TEXT, valid_to TEXT, from_accounting INTEGER, udf1 TEXT, udf2 TEXT, udf3 TEXT, remark1 TEXT, remark2 TEXT, remark3 TEXT, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT, sync_count INTEGER, action_status INTEGER)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS stock_package_detail (id INTEGER, company_id INTEGER, package_code TEXT, seq INTEGER, stock_code TEXT, description TEXT, description2 TEXT, description3 TEXT, uom TEXT, qty REAL, ref_price REAL, ref_cost REAL, disc_pattern TEXT, amount REAL, stock_location TEXT, foc INTEGER, udf1 TEXT, udf2 TEXT, udf3 TEXT, remark1 TEXT, remark2 TEXT, remark3 TEXT, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT, sync_count INTEGER, action_status INTEGER)")
            // These run through runQueryWithBT rather than runAnySQLQuery. They come after the two
            // stock_package tables exist within the same step.
            runQueryWithBT(kTempTransDtlMigV1)
            runQueryWithBT(kTransDtlMigV1)

            val newValues = ContentValues()
            newValues.put("version", 13)
            updateTableRow("version", newValues, "version <> ?", "13")
        }
        if (14 > ver) {
            // Step 14 runs kTransDtlMigV1 again. A database starting below 13 passes it twice,
            // once in step 13 and once here, while one starting at 13 passes it once.
            runQueryWithBT(kTransDtlMigV1)

            val newValues = ContentValues()
            newValues.put("version", 14)
            updateTableRow("version", newValues, "version <> ?", "14")
        }
        if (15 > ver) {
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN udf1 TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN udf2 TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN udf3 TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN udf4 TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN udf5 TEXT DEFAULT ''")

            runAnySQLQuery("ALTER TABLE trans ADD COLUMN udf1 TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN udf2 TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN udf3 TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN udf4 TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN udf5 TEXT DEFAULT ''")

            runAnySQLQuery("CREATE TABLE IF NOT EXISTS default_trans_udf (id INTEGER, company_id INTEGER, caption  TEXT, value  TEXT, type  INTEGER, max_len  INTEGER, is_mandatory INTEGER, seq INTEGER, hint TEXT, created_at  TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS default_trans_udf_dtl (id INTEGER, udf_id INTEGER, udf_code TEXT, description TEXT, seq INTEGER, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT)")
            // temp_checkin and checkin come from step 7. Both get is_new_cust, so their column
            // lists stay in line.
            runAnySQLQuery("ALTER TABLE temp_checkin ADD COLUMN is_new_cust INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE checkin ADD COLUMN is_new_cust INTEGER DEFAULT 0")

            runAnySQLQuery("ALTER TABLE customer_aging ADD COLUMN pdc_date TEXT DEFAULT ''")

            val newValues = ContentValues()
            newValues.put("version", 15)
            updateTableRow("version", newValues, "version <> ?", "15")
        }
        if (16 > ver) {
            // batch_code and batch_desc are added to both detail tables, and existing lines hold
            // empty strings.
            runAnySQLQuery("ALTER TABLE temp_trans_dtl ADD COLUMN batch_code TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_trans_dtl ADD COLUMN batch_desc TEXT DEFAULT ''")

            runAnySQLQuery("ALTER TABLE trans_dtl ADD COLUMN batch_code TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans_dtl ADD COLUMN batch_desc TEXT DEFAULT ''")

            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN package_calculation INTEGER DEFAULT 0")

            runAnySQLQuery("CREATE TABLE IF NOT EXISTS stock_batch (id INTEGER, company_id INTEGER, batch_code TEXT, description TEXT, mfg_date TEXT, exp_date TEXT, stock_code TEXT, bal_qty REAL, remark1 TEXT, remark2 TEXT, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT, sync_count INTEGER, action_status INTEGER)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS stock_location_qty (id INTEGER, company_id INTEGER, stock_code TEXT, location TEXT, bal_qty REAL, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT, sync_count INTEGER, action_status INTEGER, uom TEXT)")

            val newValues = ContentValues()
            newValues.put("version", 16)
            updateTableRow("version", newValues, "version <> ?", "16")
        }

        if (17 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS stock_location (id INTEGER, company_id INTEGER, location_code TEXT, description TEXT, is_active INTEGER)")

            val newValues = ContentValues()
            newValues.put("version", 17)
            updateTableRow("version", newValues, "version <> ?", "17")
        }
        if (18 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS stock_package_addt_info (id INTEGER, package_code TEXT, company_id INTEGER, start_date TEXT, end_date TEXT,updated_date TEXT)")
            // memo is added to both checkin tables, matching the memo column of customer_addt_info
            // created just below.
            runAnySQLQuery("ALTER TABLE temp_checkin ADD COLUMN memo TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE checkin ADD COLUMN memo TEXT DEFAULT ''")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS customer_addt_info (id INTEGER, cust_code TEXT, company_id INTEGER, memo TEXT, update_at TEXT)")

            val newValues = ContentValues()
            newValues.put("version", 18)
            updateTableRow("version", newValues, "version <> ?", "18")
        }

        if (19 > ver) {
            // The detail tables gain disc_amt_pattern here, and the header tables below gain the
            // same name along with disc_pattern and disc_total_amt. Existing rows get empty
            // strings, and 0 for the amount.
            runAnySQLQuery("ALTER TABLE temp_trans_dtl ADD COLUMN disc_amt_pattern TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans_dtl ADD COLUMN disc_amt_pattern TEXT DEFAULT ''")

            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN disc_pattern TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN disc_total_amt REAL DEFAULT 0")
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN disc_amt_pattern TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN disc_pattern TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN disc_total_amt REAL DEFAULT 0")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN disc_amt_pattern TEXT DEFAULT ''")

            val newValues = ContentValues()
            newValues.put("version", 19)
            updateTableRow("version", newValues, "version <> ?", "19")
        }
        if (20 > ver) {
            // sales_outstanding_so is created in step 7, so this column depends on that step
            // having run first.
            runAnySQLQuery("ALTER TABLE sales_outstanding_so ADD COLUMN delivery_date TEXT DEFAULT ''")

            val newValues = ContentValues()
            newValues.put("version", 20)
            updateTableRow("version", newValues, "version <> ?", "20")
        }
        if (21 > ver) {
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN deliver_by TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN deliver_by TEXT DEFAULT ''")

            runAnySQLQuery("CREATE TABLE IF NOT EXISTS driver (id INTEGER, company_id INTEGER, name TEXT, created_at TEXT, updated_at TEXT)")

            val newValues = ContentValues()
            newValues.put("version", 21)
            updateTableRow("version", newValues, "version <> ?", "21")
        }
        if (22 > ver) {

            // Unlike the other temp_ tables in this chain, temp_stock and temp_stock_uom declare
            // no key, so id is stored as given.
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS temp_stock (id  INTEGER, company_id INTEGER, stock_code TEXT, description TEXT, description2 TEXT, description3 TEXT, bal_qty REAL, tax_code TEXT, tax_rate  TEXT, tax_type  TEXT, stock_group TEXT, stock_category TEXT, stock_brand TEXT, stock_type TEXT, back_order_control TEXT, is_active INTEGER,udf1 TEXT, udf2 TEXT, udf3 TEXT, remark1 TEXT, remark2 TEXT, remark3 TEXT, remark4 TEXT, remark5 TEXT,created_type TEXT, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT, sync_count INTEGER)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS temp_stock_uom (id  INTEGER, company_id INTEGER, stock_code TEXT, uom TEXT, rate REAL, shelf TEXT, barcode TEXT, ref_price REAL, min_sale_price  REAL, max_sale_price  REAL, ref_cost  REAL, min_cost  REAL, max_cost  REAL, bal_qty   REAL, min_qty   REAL, max_qty REAL,udf1 TEXT, udf2 TEXT, udf3 TEXT, is_base   INTEGER, is_sales_uom INTEGER,created_type TEXT, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT, sync_count INTEGER)")

            val newValues = ContentValues()
            newValues.put("version", 22)
            updateTableRow("version", newValues, "version <> ?", "22")
        }
        if (23 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS parent_info (id INTEGER, name TEXT)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS stock_page (id INTEGER, company_id INTEGER, parent_id INTEGER, name TEXT, seq INTEGER)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS stock_page_group (id INTEGER, name TEXT, seq INTEGER, page_id INTEGER, type INTEGER)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS stock_page_item (id INTEGER, stock_code TEXT, group_id INTEGER, seq INTEGER)")

            // temp_stock and temp_stock_uom are created in step 22, so this step relies on that
            // block. Existing rows in all five tables get parent_id 0.
            runAnySQLQuery("ALTER TABLE temp_stock ADD COLUMN parent_id INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE temp_stock_uom ADD COLUMN parent_id INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE stock ADD COLUMN parent_id INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE stock_uom ADD COLUMN parent_id INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE stock_group ADD COLUMN parent_id INTEGER DEFAULT 0")

            val newValues = ContentValues()
            newValues.put("version", 23)
            updateTableRow("version", newValues, "version <> ?", "23")
        }

        if (24 > ver) {
            // promotion and promotion_price_tag are created in step 10. Existing rows get empty
            // strings in the new columns.
            runAnySQLQuery("ALTER TABLE promotion ADD COLUMN price_setting TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE promotion_price_tag ADD COLUMN discount TEXT DEFAULT ''")

            val newValues = ContentValues()
            newValues.put("version", 24)
            updateTableRow("version", newValues, "version <> ?", "24")
        }
        if (25 > ver) {
            // PRIMARY KEY(id AUTOINCREMENT), written as a table constraint on an INTEGER column,
            // makes id the rowid alias, so SQLite fills it when an insert omits it.
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS new_customer (id INTEGER, cust_id INTEGER, company_id INTEGER, temp_cust_code TEXT, cust_code TEXT, cust_name TEXT, cust_name2 TEXT, cust_type TEXT, register_no TEXT, area TEXT,agent TEXT, email TEXT, currency_code TEXT, credit_terms TEXT, credit_limit REAL, outstanding REAL, overdue_limit REAL, overdue REAL, price_tag TEXT, discount_percent TEXT, rounding_method INTEGER, web_url TEXT, tax_code TEXT, tax_rate TEXT, tax_register_no TEXT, tax_type TEXT, is_tax_registered INTEGER, is_exceed INTEGER, is_active INTEGER, created_type INTEGER, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT, parent_id INTEGER, sync_status INTEGER, PRIMARY KEY(id AUTOINCREMENT) )")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS new_customer_info (id INTEGER, cust_id INTEGER, company_id INTEGER, branch_type TEXT, branch_name TEXT, address1 TEXT, address2 TEXT, address3 TEXT, address4 TEXT, attention TEXT, phone1 TEXT, phone2 TEXT, fax1 TEXT, fax2 TEXT, email TEXT, seq INTEGER, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT, branch_code TEXT, parent_id INTEGER, PRIMARY KEY(id AUTOINCREMENT) )")
            val newValues = ContentValues()
            newValues.put("version", 25)
            updateTableRow("version", newValues, "version <> ?", "25")
        }

        if (26 > ver) {
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN delivery_date TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN delivery_date TEXT DEFAULT ''")
            val newValues = ContentValues()
            newValues.put("version", 26)
            updateTableRow("version", newValues, "version <> ?", "26")
        }
        if (27 > ver) {
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN trans_group TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN trans_group TEXT DEFAULT ''")
            // coin is an INTEGER and coin_amt is a REAL. Both default to 0 on temp_trans and trans
            // alike.
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN coin INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN coin INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN coin_amt REAL DEFAULT 0")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN coin_amt REAL DEFAULT 0")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS sales_target (id INTEGER, company_id INTEGER, pivot_id INTEGER, month INTEGER, year INTEGER, target_amt REAL)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS coin_history (coin INTEGER, company_id INTEGER, cust_code TEXT, group_used TEXT)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS coin_stock (id INTEGER, company_id INTEGER, group_col TEXT, group_col_name TEXT, group_used TEXT, rate INTEGER, created_at TEXT, updated_at TEXT)")
            val newValues = ContentValues()
            newValues.put("version", 27)
            updateTableRow("version", newValues, "version <> ?", "27")
        }


        if (28 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS acc_credit_term (id INTEGER, company_id INTEGER, terms TEXT, description TEXT, desc2 TEXT, term_type TEXT, term_days INTEGER, term_month INTEGER, discount_days INTEGER, discount_percent REAL, remark1 TEXT, sync_count INTEGER, action_status INTEGER, parent_id INTEGER)")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS acc_sales_agent (id INTEGER, company_id INTEGER, sales_agent TEXT, description TEXT, desc2 TEXT, remark1 TEXT, sync_count INTEGER, action_status INTEGER, parent_id INTEGER)")
            // sales_outstanding_so comes from step 7, and step 20 has already added delivery_date
            // to it.
            runAnySQLQuery("ALTER TABLE sales_outstanding_so ADD COLUMN location_info TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE sales_outstanding_so ADD COLUMN shipping_info TEXT DEFAULT ''")

            val newValues = ContentValues()
            newValues.put("version", 28)
            updateTableRow("version", newValues, "version <> ?", "28")
        }

        if (29 > ver) {
            // branch_code joins customer_info here, and the transaction tables gain both a billing
            // branch_code and the d_ delivery branch fields.
            runAnySQLQuery("ALTER TABLE customer_info ADD COLUMN branch_code TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN branch_code TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN branch_code TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN d_branch_code TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN d_branch_code TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN d_branch_name TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN d_branch_name TEXT DEFAULT ''")
            val newValues = ContentValues()
            newValues.put("version", 29)
            updateTableRow("version", newValues, "version <> ?", "29")
        }
        if (30 > ver) {
            // The \t inside the Kotlin string is a tab character, which SQLite reads as ordinary
            // whitespace between the column name and its type.
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS acc_report_setting (company_id\tINTEGER, report_agent_used TEXT)")

            val newValues = ContentValues()
            newValues.put("version", 30)
            updateTableRow("version", newValues, "version <> ?", "30")
        }
        if (31 > ver) {
            // tax_inclusive_type is added to both temp_trans and trans, and also to company_info
            // further down, all defaulting to 0.
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN tax_inclusive_type INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN tax_inclusive_type INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE customer ADD COLUMN is_tax_inclusive INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE temp_stock ADD COLUMN is_service_item INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE stock ADD COLUMN is_service_item INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN tax_inclusive_by INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN tax_inclusive_type INTEGER DEFAULT 0")

            val newValues = ContentValues()
            newValues.put("version", 31)
            updateTableRow("version", newValues, "version <> ?", "31")
        }
        if (32 > ver) {
            // These defaults are 1, not 0, so existing company_info rows start with bill_addr_type
            // and disc_round_type set to 1.
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN bill_addr_type INTEGER DEFAULT 1")
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN disc_round_type INTEGER DEFAULT 1")
            runAnySQLQuery("ALTER TABLE user_info ADD COLUMN parent_id INTEGER DEFAULT 0")

            val newValues = ContentValues()
            newValues.put("version", 32)
            updateTableRow("version", newValues, "version <> ?", "32")
        }
        if (33 > ver) {
            // Both stock-take detail tables are dropped and rebuilt, so any rows held in them are
            // lost. IF EXISTS keeps the drop from failing on a database that never had them.
            runAnySQLQuery("DROP TABLE IF EXISTS temp_outlet_stock_take_dtl")
            runAnySQLQuery("DROP TABLE IF EXISTS outlet_stock_take_dtl")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS temp_outlet_stock_take_dtl (id INTEGER, trans_id INTEGER,stock_id INTEGER,stock_code TEXT,description TEXT,description2 TEXT,description3 TEXT,uom TEXT,rate REAL,bal_quantity REAL,quantity REAL,diff_quantity REAL,seq INTEGER,project TEXT,location TEXT,unit_price REAL,sub_total REAL,barcode TEXT,batch_code TEXT,batch_desc TEXT,shelf TEXT,stock_group TEXT,stock_category TEXT,type INTEGER,img_path TEXT,remark_dtl1 TEXT,remark_dtl2 TEXT,remark_dtl3 TEXT,remark_dtl4 TEXT,expired_date TEXT,parent_id INTEGER,PRIMARY KEY(id AUTOINCREMENT) )")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS outlet_stock_take_dtl (id INTEGER, trans_id INTEGER,stock_id INTEGER,stock_code TEXT,description TEXT,description2 TEXT,description3 TEXT,uom TEXT,rate REAL,bal_quantity REAL,quantity REAL,diff_quantity REAL,seq INTEGER,project TEXT,location TEXT,unit_price REAL,sub_total REAL,barcode TEXT,batch_code TEXT,batch_desc TEXT,shelf TEXT,stock_group TEXT,stock_category TEXT,type INTEGER,img_path TEXT,remark_dtl1 TEXT,remark_dtl2 TEXT,remark_dtl3 TEXT,remark_dtl4 TEXT,expired_date TEXT,parent_id INTEGER)")

            val newValues = ContentValues()
            newValues.put("version", 33)
            updateTableRow("version", newValues, "version <> ?", "33")
        }
        if (34 > ver) {
            // As in step 33, the header tables are dropped and rebuilt empty. The temp_ copy gains
            // an AUTOINCREMENT id, while outlet_stock_take keeps a plain id.
            runAnySQLQuery("DROP TABLE IF EXISTS temp_outlet_stock_take")
            runAnySQLQuery("DROP TABLE IF EXISTS outlet_stock_take")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS temp_outlet_stock_take (id INTEGER,company_id INTEGER,trans_id INTEGER,trans_no TEXT,trans_status TEXT,cust_code TEXT,cust_name TEXT,cust_name2 TEXT,description TEXT,agent TEXT,project TEXT,location TEXT,total_amt REAL,branch_code TEXT,branch_type TEXT,branch_name TEXT,address1 TEXT,address2 TEXT,address3 TEXT,address4 TEXT,phone TEXT,fax TEXT,email TEXT,attention TEXT,d_branch_code TEXT,d_branch_name TEXT,d_address1 TEXT,d_address2 TEXT,d_address3 TEXT,d_address4 TEXT,d_phone TEXT,d_fax TEXT,d_email TEXT,d_attention TEXT,remark1 TEXT,remark2 TEXT,remark3 TEXT,remark4 TEXT,remark5 TEXT,user_type INTEGER,created_by INTEGER,created_at TEXT,updated_at TEXT,updated_by INTEGER,sent_at TEXT,imported_at TEXT,imported_by INTEGER,is_cancelled INTEGER,is_deleted INTEGER,deleted_at TEXT,app_version TEXT,print_count INTEGER,device_os TEXT,os_version TEXT,device_model TEXT,parent_id INTEGER,PRIMARY KEY(id AUTOINCREMENT))")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS outlet_stock_take (id INTEGER,company_id INTEGER,trans_id INTEGER,trans_no TEXT,trans_status TEXT,cust_code TEXT,cust_name TEXT,cust_name2 TEXT,description TEXT,agent TEXT,project TEXT,location TEXT,total_amt REAL,branch_code TEXT,branch_type TEXT,branch_name TEXT,address1 TEXT,address2 TEXT,address3 TEXT,address4 TEXT,phone TEXT,fax TEXT,email TEXT,attention TEXT,d_branch_code TEXT,d_branch_name TEXT,d_address1 TEXT,d_address2 TEXT,d_address3 TEXT,d_address4 TEXT,d_phone TEXT,d_fax TEXT,d_email TEXT,d_attention TEXT,remark1 TEXT,remark2 TEXT,remark3 TEXT,remark4 TEXT,remark5 TEXT,user_type INTEGER,created_by INTEGER,created_at TEXT,updated_at TEXT,updated_by INTEGER,sent_at TEXT,imported_at TEXT,imported_by INTEGER,is_cancelled INTEGER,is_deleted INTEGER,deleted_at TEXT,app_version TEXT,print_count INTEGER,device_os TEXT,os_version TEXT,device_model TEXT,parent_id INTEGER)")

            val newValues = ContentValues()
            newValues.put("version", 34)
            updateTableRow("version", newValues, "version <> ?", "34")
        }
        if (35 > ver) {
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN banner_img TEXT DEFAULT ''")

            val newValues = ContentValues()
            newValues.put("version", 35)
            updateTableRow("version", newValues, "version <> ?", "35")
        }
        if (36 > ver) {
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN total_point REAL DEFAULT 0")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN total_point REAL DEFAULT 0")
            runAnySQLQuery("ALTER TABLE temp_trans_dtl ADD COLUMN point REAL DEFAULT 0")
            runAnySQLQuery("ALTER TABLE trans_dtl ADD COLUMN point REAL DEFAULT 0")

            val newValues = ContentValues()
            newValues.put("version", 36)
            updateTableRow("version", newValues, "version <> ?", "36")
        }
        if (37 > ver) {
            // CREATE INDEX here has no IF NOT EXISTS, so it depends on the version gate to run
            // once. The index covers lookups by company_id, then cust_code.
            runAnySQLQuery("CREATE INDEX aging_cust_index ON customer_aging ( company_id, cust_code )")

            val newValues = ContentValues()
            newValues.put("version", 37)
            updateTableRow("version", newValues, "version <> ?", "37")
        }
        if (38 > ver) {
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN cheque_length INTEGER DEFAULT 0")


            val newValues = ContentValues()
            newValues.put("version", 38)
            updateTableRow("version", newValues, "version <> ?", "38")
        }
        if (39 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS parents (id INTEGER, name TEXT)")
            // parent_info is created in step 23 with only id and name. Existing rows get
            // company_id and parent_id 0.
            runAnySQLQuery("ALTER TABLE parent_info ADD COLUMN company_id INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE parent_info ADD COLUMN parent_id INTEGER DEFAULT 0")

            val newValues = ContentValues()
            newValues.put("version", 39)
            updateTableRow("version", newValues, "version <> ?", "39")
        }
        if (40 > ver) {
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN bank_detail TEXT DEFAULT ''")

            val newValues = ContentValues()
            newValues.put("version", 40)
            updateTableRow("version", newValues, "version <> ?", "40")
        }
        if (41 > ver) {
            // temp_customer_addt_info assigns its own AUTOINCREMENT ids, unlike customer_addt_info
            // from step 18, which has a plain id.
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS temp_customer_addt_info (id INTEGER,company_id INTEGER,cust_code TEXT,cust_img TEXT,coordinate_x TEXT,coordinate_y TEXT,created_at TEXT,created_by INTEGER,updated_at TEXT,updated_by INTEGER,sync_at TEXT,is_sync INTEGER,PRIMARY KEY(id AUTOINCREMENT))")
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS mobile_app_length (id INTEGER,name TEXT,type INTEGER,length INTEGER,created_at TEXT,created_by TEXT,updated_at TEXT,updated_by TEXT)")
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN signature TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN signature TEXT DEFAULT ''")

            val newValues = ContentValues()
            newValues.put("version", 41)
            updateTableRow("version", newValues, "version <> ?", "41")
        }
        if (42 > ver) {
            // As in step 30, the \t is a tab and counts as whitespace to SQLite.
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS mobile_sync_log (id\tINTEGER,name TEXT,status INTEGER,count INTEGER,last_sync TEXT,next_sync TEXT)")

            val newValues = ContentValues()
            newValues.put("version", 42)
            updateTableRow("version", newValues, "version <> ?", "42")
        }
        if (43 > ver) {
            // stock_page is created in step 23. Existing pages get an empty image_path.
            runAnySQLQuery("ALTER TABLE stock_page ADD COLUMN image_path TEXT DEFAULT ''")

            val newValues = ContentValues()
            newValues.put("version", 43)
            updateTableRow("version", newValues, "version <> ?", "43")
        }
        if (44 > ver) {
            runAnySQLQuery("ALTER TABLE customer ADD COLUMN business_nature TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE customer_info ADD COLUMN mobile1 TEXT DEFAULT ''")

            val newValues = ContentValues()
            newValues.put("version", 44)
            updateTableRow("version", newValues, "version <> ?", "44")
        }
        if (45 > ver) {
            // The \t here is a tab as well, read by SQLite as whitespace.
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS route_cust (company_id\tINTEGER,cust_code TEXT)")

            val newValues = ContentValues()
            newValues.put("version", 45)
            updateTableRow("version", newValues, "version <> ?", "45")
        }
        if (46 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS mobile_sync_log_dtl (id INTEGER,sync_id INTEGER,title TEXT,description TEXT,sync_time TEXT,PRIMARY KEY(id AUTOINCREMENT))")

            val newValues = ContentValues()
            newValues.put("version", 46)
            updateTableRow("version", newValues, "version <> ?", "46")
        }
        if (47 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS e_claims (id INTEGER,trans_id INTEGER,company_id INTEGER,receipt_no TEXT,username TEXT,category TEXT,trans_no TEXT,trans_date TEXT,amount REAL,is_tax_inc INTEGER,remark TEXT,file_path TEXT,created_date TEXT,created_by TEXT,trans_status INTEGER,PRIMARY KEY(id AUTOINCREMENT))")

            val newValues = ContentValues()
            newValues.put("version", 47)
            updateTableRow("version", newValues, "version <> ?", "47")
        }
        if (48 > ver) {
            // The default is 1 here, so existing company rows start with is_show_multi_uom set to
            // 1.
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN is_show_multi_uom INTEGER DEFAULT 1")

            val newValues = ContentValues()
            newValues.put("version", 48)
            updateTableRow("version", newValues, "version <> ?", "48")
        }
        if (49 > ver) {
            // stock_location_qty is created in step 16. Existing rows get outstanding_qty 0, and
            // sold_qty 0 in step 51.
            runAnySQLQuery("ALTER TABLE stock_location_qty ADD COLUMN outstanding_qty REAL DEFAULT 0")
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN so_qty_checking INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE temp_trans_dtl ADD COLUMN is_over_qty INTEGER DEFAULT 0")
            runAnySQLQuery("ALTER TABLE trans_dtl ADD COLUMN is_over_qty INTEGER DEFAULT 0")
            // This is the same definition as in step 46. Step 46 always comes earlier in this
            // chain, so IF NOT EXISTS leaves that table and its rows as they are.
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS mobile_sync_log_dtl (id INTEGER,sync_id INTEGER,title TEXT,description TEXT,sync_time TEXT,PRIMARY KEY(id AUTOINCREMENT))")

            val newValues = ContentValues()
            newValues.put("version", 49)
            updateTableRow("version", newValues, "version <> ?", "49")
        }
        if (50 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS price_encoding (id INTEGER,company_id INTEGER,column_encode TEXT,price_dtl TEXT)")

            val newValues = ContentValues()
            newValues.put("version", 50)
            updateTableRow("version", newValues, "version <> ?", "50")
        }
        // The five checkout columns are added to both checkin and temp_checkin with empty-string
        // defaults, so rows written before this step hold empty strings in them.
        if (51 > ver) {
            runAnySQLQuery("ALTER TABLE checkin ADD COLUMN checkout_coordinate_x TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE checkin ADD COLUMN checkout_coordinate_y TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE checkin ADD COLUMN checkout_address TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE checkin ADD COLUMN checkout_date TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE checkin ADD COLUMN checkout_thoroughfare TEXT DEFAULT ''")

            runAnySQLQuery("ALTER TABLE temp_checkin ADD COLUMN checkout_coordinate_x TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_checkin ADD COLUMN checkout_coordinate_y TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_checkin ADD COLUMN checkout_address TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_checkin ADD COLUMN checkout_date TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_checkin ADD COLUMN checkout_thoroughfare TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE stock_location_qty ADD COLUMN sold_qty REAL DEFAULT 0")
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN is_deduct_qty INTEGER DEFAULT 0")

            val newValues = ContentValues()
            newValues.put("version", 51)
            updateTableRow("version", newValues, "version <> ?", "51")
        }
        if (52 > ver) {
            // ref1 is added to both the invoice history table and its temp_ copy, and step 56 does
            // the same for the delivery-order pair.
            runAnySQLQuery("ALTER TABLE sales_inv_history ADD COLUMN ref1 TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_sales_inv_history ADD COLUMN ref1 TEXT DEFAULT ''")

            val newValues = ContentValues()
            newValues.put("version", 52)
            updateTableRow("version", newValues, "version <> ?", "52")

        }
        if (53 > ver) {
            // ref_id is added as TEXT to the transaction and payment tables, each paired with its
            // temp_ copy.
            runAnySQLQuery("ALTER TABLE temp_trans ADD COLUMN ref_id TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE trans ADD COLUMN ref_id TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_payment ADD COLUMN ref_id TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE payment ADD COLUMN ref_id TEXT DEFAULT ''")
            val newValues = ContentValues()
            newValues.put("version", 53)
            updateTableRow("version", newValues, "version <> ?", "53")
        }
        if (54 > ver) {
            runAnySQLQuery("ALTER TABLE app_notification ADD COLUMN b_created_at TEXT DEFAULT ''")
            val newValues = ContentValues()
            newValues.put("version", 54)
            updateTableRow("version", newValues, "version <> ?", "54")
        }
        if (55 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS notifications (id INTEGER,title TEXT,description TEXT,type INTEGER, is_seen INTEGER,notification_url TEXT,created_at TEXT)")
            val newValues = ContentValues()
            newValues.put("version", 55)
            updateTableRow("version", newValues, "version <> ?", "55")
        }

        if (56 > ver) {
            runAnySQLQuery("ALTER TABLE sales_do_history ADD COLUMN ref1 TEXT DEFAULT ''")
            runAnySQLQuery("ALTER TABLE temp_sales_do_history ADD COLUMN ref1 TEXT DEFAULT ''")
            val newValues = ContentValues()
            newValues.put("version", 56)
            updateTableRow("version", newValues, "version <> ?", "56")
        }
        if (57 > ver) {
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN is_server_report INTEGER DEFAULT 0")
            val newValues = ContentValues()
            newValues.put("version", 57)
            updateTableRow("version", newValues, "version <> ?", "57")
        }

        if (58 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS acc_shipper (company_id INTEGER, shipper_code TEXT, description TEXT, account TEXT, address1 TEXT, address2 TEXT, address3 TEXT, address4 TEXT, phone1 TEXT, phone2 TEXT, remark1 TEXT, remark2 TEXT, is_default INTEGER)")
            val newValues = ContentValues()
            newValues.put("version", 58)
            updateTableRow("version", newValues, "version <> ?", "58")
        }

        if (59 > ver) {
            runAnySQLQuery("ALTER TABLE company_info ADD COLUMN is_show_sales_uom INTEGER DEFAULT 0")
            val newValues = ContentValues()
            newValues.put("version", 59)
            updateTableRow("version", newValues, "version <> ?", "59")
        }
        if (60 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS stock_addt_info (company_id INTEGER, stock_code TEXT, attachment TEXT, updated_at TEXT)")
            val newValues = ContentValues()
            newValues.put("version", 60)
            updateTableRow("version", newValues, "version <> ?", "60")
        }
        if (61 > ver) {
            runAnySQLQuery("CREATE TABLE IF NOT EXISTS acc_project (company_id INTEGER, project_code TEXT, description TEXT, desc2 TEXT)")
            val newValues = ContentValues()
            newValues.put("version", 61)
            updateTableRow("version", newValues, "version <> ?", "61")
        }
    }





    // copy the bundled database from assets into the database directory
    @Throws(IOException::class)
    private fun copyDatabase() {
        // This writes to the unprefixed DATABASE_NAME path, and the asset must carry the same
        // name.
        val os: OutputStream = FileOutputStream(myContext.getDatabasePath(DATABASE_NAME).toString())
        val `is`: InputStream = myContext.assets!!.open(DATABASE_NAME)
        val buffer = ByteArray(1024)
        var length = `is`.read(buffer)
        // read returns -1 at end of stream, and with a 1024-byte buffer it never returns 0 before
        // then, so the loop ends exactly at EOF.
        while (length > 0) {
            os.write(buffer, 0, length)
            length = `is`.read(buffer)
        }
        `is`.close()
        os.flush()
        os.close()
    }

    // rename an existing database file (and its journal) to a new name
    private fun checkAndRenameDatabase(dbV: String, newDbV: String) {
        val dbFile = myContext.getDatabasePath(dbV)
        val journalFile = myContext.getDatabasePath("$dbV-journal")

        if (dbFile.exists() || journalFile.exists()) {
            // The open handle is closed before its files are moved underneath it.
            myDataBase?.close()
            val newDbFile = myContext.getDatabasePath(newDbV)
            val newJournalFile = myContext.getDatabasePath("$newDbV-journal")
            if (dbFile.exists()) {
                // Any file already at the target name is removed so the renamed file takes its
                // place.
                if (newDbFile.exists()) {
                    newDbFile.delete()
                }
                dbFile.renameTo(newDbFile)
            }
            if (journalFile.exists()) {
                if (newJournalFile.exists()) {
                    newJournalFile.delete()
                }
                journalFile.renameTo(newJournalFile)
            }
            // userSqlite is lateinit, so openDatabase must have run before this point or the
            // access throws.
            dbPath = myContext.getDatabasePath(userSqlite).toString()
        }
    }

    //delete database file
    fun deleteDatabase() {
        closeDataBase()
        // These cover the main file plus its shared-memory, write-ahead-log and rollback-journal
        // companions. userSqlite must already be set by openDatabase.
        val suffix = arrayOf("", "-shm", "-wal", "-journal")

        for (s in suffix) {
            val file = File(myContext.getDatabasePath(userSqlite + s).toString())
            if (file.exists()) {
                file.delete()
                println("delete database file.")
            }
        }
    }

    // open database if not opened
    @Throws(SQLException::class)
    fun openDatabase() {
        // closeDataBase leaves the connection open, so every later call reuses this handle. Only
        // closeEntireDb sets it back to null and forces a fresh open.
        if (myDataBase != null)
            return

        if (dbPath.isEmpty()) {
            // The first open reads the user name from "MyPref" and falls back to "default", so the
            // file becomes "<username>-" plus DATABASE_NAME. Without CREATE_IF_NECESSARY the open
            // throws if that file is absent.
            val sp = myContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            val name = sp.getString("username", "default")
            // companyID defaults to 0 when it is not stored.
            compID = sp.getInt("companyID", 0)
            userSqlite = "$name-$DATABASE_NAME"
            dbPath = myContext.getDatabasePath(userSqlite).toString()
            myDataBase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)
        } else
            myDataBase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)
    }

    // close database
    @Throws(SQLException::class)
    @Synchronized
    fun closeDataBase() {
        // do nothing
    }

    // close database
    fun closeEntireDb() {
        if (myDataBase != null) {
            myDataBase!!.close()
            myDataBase = null
        }
        super.close()
    }

    fun deleteTable(tbl: String): Boolean {
        openDatabase();  //open database
        // execSQL returns nothing, so this returns true whenever no exception is thrown. Failures
        // surface as SQLException. tbl is spliced into the SQL text, not bound.
        var result = myDataBase!!.execSQL("DELETE FROM $tbl")
        closeDataBase();     //close database

        return !result.equals(-1)
    }

    //delete data from table (delete row)
    fun deleteDataFromTable(tbl: String, whr: String) = deleteDataFromTable(tbl, whr, arrayOf())

    fun deleteDataFromTable(tbl: String, whr: String, bindValue: Array<String>?): Boolean {
        openDatabase(); //open database
        // whr is the whole clause text, for example "WHERE id = ?", and its placeholders are
        // filled from bindValue in order.
        val result = myDataBase!!.execSQL("DELETE FROM $tbl $whr", bindValue);
        closeDataBase();  //close database

        return !result.equals(-1)
    }

    // run any sql query
    fun runAnySQLQuery(sql: String) = runAnySQLQuery(sql, arrayOf())
    fun runAnySQLQuery(sql: String, bindValue: Array<String>?): Boolean {
        try {
            openDatabase();
            // False comes back only from the IOException path.
            val result = myDataBase!!.execSQL(sql, bindValue);
            closeDataBase();
            return !result.equals(-1);

        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    private fun runQueryWithBT(sql: Array<String>): Boolean {
        openDatabase();  //open database
        // All statements commit together, and only after every one of them has run.
        myDataBase!!.beginTransaction()
        for (sqlQ in sql)
            myDataBase!!.execSQL(sqlQ)
        myDataBase!!.setTransactionSuccessful()
        val result = myDataBase!!.endTransaction()
        closeDataBase();  //close database

        return !result.equals(-1);
    }

    // update table row
    fun updateTableRow(tbl: String, values: ContentValues, whrCol: String, whrVal: String) =
            updateTableRow(tbl, values, whrCol, arrayOf(whrVal))

    fun updateTableRow(tbl: String, values: ContentValues, whrCol: String, whereArgs: Array<String>): Boolean {
        openDatabase();  //open database
        // update returns the number of affected rows, so zero matches still yields true. whrCol is
        // a full WHERE clause with ? placeholders.
        val result = myDataBase!!.update(tbl, values, whrCol, whereArgs).toString()
        closeDataBase();  // close database

        return result != "-1"
    }

    fun getTableCount(tbl: String, whr: String): String {
        // This stays "0" when the query yields no row. COUNT(*) gives exactly one row, so the loop
        // reads it once.
        var id_count = "0";
        val ex_sql = "SELECT COUNT(*) FROM $tbl $whr";
        openDatabase();  //open database
        val cursor = myDataBase!!.rawQuery(ex_sql, null)
        if (cursor.moveToFirst()) {
            do {
                id_count = cursor.getInt(0).toString()
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase();  //close database

        return id_count
    }

    fun getTableCountInt(tbl: String, whr: String): Int {
        var id_count = 0;
        val ex_sql = "SELECT COUNT(*) FROM $tbl $whr";
        openDatabase();  //open database
        val cursor = myDataBase!!.rawQuery(ex_sql, null)
        if (cursor.moveToFirst()) {
            do {
                id_count = cursor.getInt(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase();  //close database

        return id_count
    }

    fun getIntFromTable(select: String, tbl: String, whr: String) =
            getIntFromTable(select, tbl, whr, "")

    fun getIntFromTable(select: String, tbl: String, whr: String, orderBy: String): Int {
        // This returns 0 when nothing matches. If several rows match, the value from the last row
        // wins.
        var int = 0
        openDatabase();  //open database
        val cursor = myDataBase!!.rawQuery("SELECT $select FROM $tbl $whr", null)
        if (cursor.moveToFirst()) {
            do {
                int = cursor.getInt(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase();  // close database

        return int
    }

    fun getLongFromTable(select: String, tbl: String, whr: String): Long {
        var long: Long = 0
        openDatabase();  //open database
        val cursor = myDataBase!!.rawQuery("SELECT $select FROM $tbl $whr", null)
        if (cursor.moveToFirst()) {
            do {
                long = cursor.getLong(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase();  // close database

        return long
    }

    fun getStringFromTable(select: String, tbl: String, whr: String) =
            getStringFromTable(select, tbl, whr, arrayOf())

    fun getStringFromTable(select: String, tbl: String, whr: String, bindValue: Array<String>?): String {
        var string = ""
        openDatabase();  //open database
        val cursor = myDataBase!!.rawQuery("SELECT $select FROM $tbl $whr", bindValue)
        if (cursor.moveToFirst()) {
            do {
                val cString = cursor.getString(0)
                // A NULL column is returned as "", the same as no match.
                string = cString ?: ""
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase();  // close database

        return string
    }

    fun getDoubleFromTable(select: String, tbl: String, whr: String) = getDoubleFromTable(select, tbl, whr, true)

    private fun getDoubleFromTable(select: String, tbl: String, whr: String, isOpen: Boolean) =
            getDoubleFromTable(select, tbl, whr, isOpen, null)

    fun getDoubleFromTable(select: String, tbl: String, whr: String, isOpen: Boolean, bindValue: Array<String>?): Double {
        var double = 0.0
        // With isOpen false the caller must already have opened the database, or the !! below
        // throws.
        if (isOpen)
            openDatabase();  //open database
        // The last matching row's value is kept, and 0.0 is returned when nothing matches.
        val cursor = myDataBase!!.rawQuery("SELECT $select FROM $tbl $whr", bindValue)
        if (cursor.moveToFirst()) {
            do {
                double = cursor.getDouble(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        if (isOpen)
           closeDataBase();  // close database

        return double
    }

    /********************* Transactions **************************/

    fun insertIntoTrans(trans: Trans): Long {
        openDatabase();  //open database
        // The single insert is wrapped in a transaction, and it is marked successful even if
        // insert reports failure.
        myDataBase!!.beginTransaction()
        val cv = ContentValues()
        cv.put("company_name", trans.company_name)
        cv.put("company_id", trans.company_id)
        cv.put("cust_code", trans.cust_code)
        cv.put("cust_name", trans.cust_name)
        cv.put("cust_name2", trans.cust_name2)
        cv.put("cust_tax_code", trans.cust_tax_code)
        cv.put("cust_tax_rate", trans.cust_tax_rate)
        cv.put("cust_price_tag", trans.cust_price_tag)
        cv.put("currency_code", trans.currency_code)
        cv.put("currency_rate", trans.currency_rate)
        cv.put("area", trans.area)
        cv.put("country", trans.country)
        cv.put("agent", trans.agent)
        cv.put("term", trans.term)
        cv.put("bef_tax_amt", trans.bef_tax_amt)
        cv.put("tax_amt", trans.tax_amt)
        cv.put("total_amt", trans.total_amt)
        cv.put("one_cent_adj", trans.one_cent_adj)
        cv.put("five_cent_adj", trans.five_cent_adj)
        cv.put("is_one_cent", trans.is_one_cent)
        cv.put("is_five_cent", trans.is_five_cent)

        cv.put("trans_no", trans.trans_no)
        cv.put("trans_type", trans.trans_type)
        cv.put("trans_status_id", trans.trans_status_id)
        cv.put("trans_item_count", trans.trans_item_count)
        cv.put("is_cancelled", trans.is_cancelled)
        cv.put("is_tax_inclusive", trans.is_tax_inclusive)
        cv.put("is_confirm", trans.is_confirm)
        cv.put("created_at", trans.created_at)
        cv.put("created_by", trans.created_by)
        cv.put("updated_at", trans.updated_at)
        cv.put("updated_by", trans.updated_by)
        cv.put("sent_at", trans.sent_at)
        cv.put("app_version", trans.app_version)
        cv.put("print_count", trans.print_count)

        cv.put("project", trans.project)
        cv.put("latitude", trans.latitude)
        cv.put("longitude", trans.longitude)

        cv.put("address1", trans.address1)
        cv.put("address2", trans.address2)
        cv.put("address3", trans.address3)
        cv.put("address4", trans.address4)
        cv.put("phone", trans.phone)
        cv.put("fax", trans.fax)
        cv.put("email", trans.email)
        cv.put("attention", trans.attention)

        cv.put("branch_type", trans.branch_type)
        cv.put("branch_name", trans.branch_name)
        cv.put("d_address1", trans.d_address1)
        cv.put("d_address2", trans.d_address2)
        cv.put("d_address3", trans.d_address3)
        cv.put("d_address4", trans.d_address4)
        cv.put("d_phone", trans.d_phone)
        cv.put("d_fax", trans.d_fax)
        cv.put("d_email", trans.d_email)
        cv.put("d_attention", trans.d_attention)

        cv.put("credit_limit_ctrl", trans.credit_limit_ctrl)
        cv.put("overdue_ctrl", trans.overdue_ctrl)

        cv.put("remark1", trans.remark1)
        cv.put("remark2", trans.remark2)
        cv.put("remark3", trans.remark3)
        cv.put("remark4", trans.remark4)
        cv.put("remark5", trans.remark5)

        cv.put("user_type", trans.user_type)
        cv.put("location", trans.location)

        // The check-in columns take their values from fields with different names (coordinate_x,
        // coordinate_y, checkin_address, type).
        cv.put("check_in_lat", trans.coordinate_x)
        cv.put("check_in_lon", trans.coordinate_y)
        cv.put("check_in_addr", trans.checkin_address)
        cv.put("check_in_type", trans.type)
        cv.put("is_tax", trans.is_tax)
        cv.put("udf1", trans.udf1)
        cv.put("udf2", trans.udf2)
        cv.put("udf3", trans.udf3)
        cv.put("udf4", trans.udf4)
        cv.put("udf5", trans.udf5)

        cv.put("disc_pattern", trans.disc_pattern)
        cv.put("disc_total_amt", trans.disc_total_amt)
        cv.put("disc_amt_pattern", trans.disc_amt_pattern)

        cv.put("deliver_by", trans.deliver_by)
        cv.put("delivery_date", trans.delivery_date)
        cv.put("trans_group", trans.trans_group)
        cv.put("coin", trans.coin)
        cv.put("coin_amt", trans.coin_amt)

        cv.put("branch_code", trans.branch_code)
        cv.put("d_branch_code", trans.d_branch_code)
        cv.put("d_branch_name", trans.d_branch_name)
        cv.put("tax_inclusive_type", trans.tax_inclusive_type)
        cv.put("total_point", trans.total_point)
        cv.put("signature", trans.signature)
        cv.put("ref_id", trans.ref_id)

        // insert returns the new row id, or -1 when the row could not be written. That value is
        // passed back unchanged.
        val result = myDataBase!!.insert("temp_trans", null, cv)

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase();  //close database

        return result;
    }



    // This file shows part 4 of the DatabaseManager class. This part holds the
    // queries and updates that read transactions, change transaction amounts and
    // numbers, and insert transaction detail rows. The members below are declared
    // in other parts of the class and are used here:
    //   fun openDatabase()
    //   fun closeDataBase()


    // Reads all transactions of the current company from the given table,
    // or from temp_trans when no table is given
    fun getAllTrans(table: String, where: String, orderBy: String): ArrayList<Trans> {
        val transList: ArrayList<Trans> = ArrayList<Trans>()
        this.openDatabase()
        val myDataBase = this.myDataBase!!
        var query = "SELECT * FROM temp_trans WHERE company_id = $compID $where $orderBy"
        if (table.isNotEmpty()) {
            query = "SELECT * FROM $table WHERE company_id = $compID $where $orderBy"
        }
        Log.d("devtag", query)
        val cursor: Cursor = myDataBase!!.rawQuery(query, null)
        if (cursor.moveToFirst()) {
            do {
                val trans = Trans()
                trans.id = cursor.getLong(0)
                trans.company_name = cursor.getString(1) ?: ""
                trans.company_id = cursor.getInt(2)
                trans.cust_code = cursor.getString(3) ?: ""
                trans.cust_name = cursor.getString(4) ?: ""
                trans.cust_name2 = cursor.getString(5) ?: ""
                trans.cust_tax_code = cursor.getString(6) ?: ""
                trans.cust_tax_rate = cursor.getString(7) ?: ""
                trans.cust_price_tag = cursor.getString(8) ?: ""
                trans.currency_code = cursor.getString(9) ?: ""
                trans.currency_rate = cursor.getString(10) ?: ""
                trans.area = cursor.getString(11) ?: ""
                trans.country = cursor.getString(12) ?: ""
                trans.agent = cursor.getString(13) ?: ""
                trans.term = cursor.getString(14) ?: ""
                trans.bef_tax_amt = cursor.getDouble(15)
                trans.tax_amt = cursor.getDouble(16)
                trans.total_amt = cursor.getDouble(17)
                trans.one_cent_adj = cursor.getDouble(18)
                trans.five_cent_adj = cursor.getDouble(19)
                trans.is_one_cent = cursor.getInt(20)
                trans.is_five_cent = cursor.getInt(21)
                trans.trans_no = cursor.getString(22) ?: ""
                trans.trans_type = cursor.getInt(23)
                trans.trans_status_id = cursor.getInt(24)
                trans.trans_item_count = cursor.getInt(25)
                trans.is_cancelled = cursor.getInt(26)
                trans.is_tax_inclusive = cursor.getInt(27)
                trans.is_confirm = cursor.getInt(28)
                trans.created_at = cursor.getString(29) ?: ""
                trans.created_by = cursor.getString(30) ?: ""
                trans.updated_at = cursor.getString(31) ?: ""
                trans.updated_by = cursor.getString(32) ?: ""
                trans.sent_at = cursor.getString(33) ?: ""
                trans.app_version = cursor.getString(34) ?: ""
                trans.print_count = cursor.getInt(35)
                trans.project = cursor.getString(36) ?: ""
                trans.latitude = cursor.getString(37) ?: ""
                trans.longitude = cursor.getString(38) ?: ""
                trans.address1 = cursor.getString(39) ?: ""
                trans.address2 = cursor.getString(40) ?: ""
                trans.address3 = cursor.getString(41) ?: ""
                trans.address4 = cursor.getString(42) ?: ""
                trans.phone = cursor.getString(43) ?: ""
                trans.fax = cursor.getString(44) ?: ""
                trans.email = cursor.getString(45) ?: ""
                trans.attention = cursor.getString(46) ?: ""
                trans.branch_type = cursor.getString(47) ?: ""
                trans.branch_name = cursor.getString(48) ?: ""
                trans.d_address1 = cursor.getString(49) ?: ""
                trans.d_address2 = cursor.getString(50) ?: ""
                trans.d_address3 = cursor.getString(51) ?: ""
                trans.d_address4 = cursor.getString(52) ?: ""
                trans.d_phone = cursor.getString(53) ?: ""
                trans.d_fax = cursor.getString(54) ?: ""
                trans.d_email = cursor.getString(55) ?: ""
                trans.d_attention = cursor.getString(56) ?: ""
                trans.credit_limit_ctrl = cursor.getInt(57)
                trans.overdue_ctrl = cursor.getInt(58)
                trans.remark1 = cursor.getString(59) ?: ""
                trans.remark2 = cursor.getString(60) ?: ""
                trans.remark3 = cursor.getString(61) ?: ""
                trans.remark4 = cursor.getString(62) ?: ""
                trans.remark5 = cursor.getString(63) ?: ""
                trans.user_type = cursor.getInt(64)
                trans.location = cursor.getString(65) ?: ""
                trans.coordinate_x = cursor.getDouble(66)
                trans.coordinate_y = cursor.getDouble(67)
                trans.checkin_address = cursor.getString(68) ?: ""
                trans.type = cursor.getString(69) ?: ""
                trans.is_tax = cursor.getInt(70)
                trans.udf1 = cursor.getString(71) ?: ""
                trans.udf2 = cursor.getString(72) ?: ""
                trans.udf3 = cursor.getString(73) ?: ""
                trans.udf4 = cursor.getString(74) ?: ""
                trans.udf5 = cursor.getString(75) ?: ""
                trans.disc_pattern = cursor.getString(76) ?: ""
                trans.disc_total_amt = cursor.getDouble(77)
                trans.disc_amt_pattern = cursor.getString(78) ?: ""
                trans.deliver_by = cursor.getString(79) ?: ""
                trans.delivery_date = cursor.getString(80) ?: ""
                trans.trans_group = cursor.getString(81) ?: ""
                trans.coin = cursor.getInt(82)
                trans.coin_amt = cursor.getDouble(83)
                trans.branch_code = cursor.getString(84) ?: ""
                trans.d_branch_code = cursor.getString(85) ?: ""
                trans.d_branch_name = cursor.getString(86) ?: ""
                trans.tax_inclusive_type = cursor.getInt(87)
                trans.total_point = cursor.getDouble(88)
                trans.signature = cursor.getString(89) ?: ""
                trans.ref_id = cursor.getString(90) ?: ""
                transList.add(trans)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()
        return transList
    }

    fun updateTransAmount(trans: Trans): Boolean {
        val cv = ContentValues()
        cv.put("bef_tax_amt", trans.bef_tax_amt)
        cv.put("tax_amt", trans.tax_amt)
        cv.put("total_amt", trans.total_amt)
        cv.put("one_cent_adj", trans.one_cent_adj)
        cv.put("five_cent_adj", trans.five_cent_adj)
        cv.put("disc_pattern", trans.disc_pattern)
        cv.put("disc_total_amt", trans.disc_total_amt)
        cv.put("disc_amt_pattern", trans.disc_amt_pattern)
        cv.put("coin", trans.coin)
        cv.put("coin_amt", trans.coin_amt)
        cv.put("total_point", trans.total_point)
        this.openDatabase()
        val row = myDataBase!!.update("temp_trans", cv, "ID = ?", arrayOf<String>(trans.id.toString()))
        this.closeDataBase()
        return Integer.parseInt("" + row) != -1
    }

    fun updateTransNo(trans: Trans): Boolean {
        val cv = ContentValues()
        cv.put("trans_no", trans.trans_no)
        this.openDatabase()
        val row = myDataBase!!.update("temp_trans", cv, "ID = ?", arrayOf<String>(trans.id.toString()))
        this.closeDataBase()
        return Integer.parseInt("" + row) != -1
    }

    private fun getTransDtlContentValue(dtl: TransDtl, skipSeq: Boolean): ContentValues {
        val cv = ContentValues()
        cv.put("trans_id", dtl.trans_id)
        cv.put("stock_id", dtl.stock_id)
        cv.put("stock_code", dtl.stock_code)
        cv.put("description", dtl.description)
        cv.put("description2", dtl.description2)
        cv.put("description3", dtl.description3)
        cv.put("uom", dtl.uom)
        cv.put("rate", dtl.rate)
        cv.put("unit_price", dtl.unit_price)
        cv.put("quantity", dtl.quantity)
        cv.put("disc_pattern", dtl.disc_pattern)
        cv.put("disc_amt", dtl.disc_amt)
        cv.put("disc_total_amt", dtl.disc_total_amt)
        cv.put("sub_total", dtl.sub_total)
        cv.put("tax_amt", dtl.tax_amt)
        cv.put("tax_inc_amt", dtl.tax_inc_amt)
        cv.put("tax_code", dtl.tax_code)
        cv.put("tax_rate", dtl.tax_rate)
        cv.put("is_tax_inclusive", dtl.is_tax_inclusive)
        cv.put("project", dtl.project)
        cv.put("location", dtl.location)
        if (!skipSeq) {
            cv.put("seq", dtl.seq)
        }
        cv.put("delivery_date", dtl.delivery_date)
        cv.put("printable", dtl.printable)
        cv.put("barcode", dtl.barcode)
        cv.put("stock_group", dtl.stock_group)
        cv.put("stock_category", dtl.stock_category)
        cv.put("type", dtl.type)
        cv.put("img_path", dtl.img_path)
        cv.put("remark_dtl1", dtl.remark_dtl1)
        cv.put("remark_dtl2", dtl.remark_dtl2)
        cv.put("remark_dtl3", dtl.remark_dtl3)
        cv.put("remark_dtl4", dtl.remark_dtl4)
        cv.put("remark_dtl5", dtl.remark_dtl5)
        cv.put("remark_dtl6", dtl.remark_dtl6)
        cv.put("remark_dtl7", dtl.remark_dtl7)
        cv.put("remark_dtl8", dtl.remark_dtl8)
        cv.put("remark_dtl9", dtl.remark_dtl9)
        cv.put("remark_dtl10", dtl.remark_dtl10)
        cv.put("is_parent", dtl.is_parent)
        cv.put("package_code", dtl.package_code)
        cv.put("package_line", dtl.package_line)
        cv.put("package_id", dtl.package_id)
        cv.put("batch_code", dtl.batch_code)
        cv.put("batch_desc", dtl.batch_desc)
        cv.put("disc_amt_pattern", dtl.disc_amt_pattern)
        cv.put("point", dtl.point)
        return cv
    }

    fun insertIntoTransDtl(dtl: TransDtl): Long {
        this.openDatabase()
        myDataBase!!.beginTransaction()
        val status = myDataBase!!.insert("temp_trans_dtl", null, getTransDtlContentValue(dtl, false))
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        this.closeDataBase()
        return status
    }



    fun getAllTransDtl(table: String, trans: Trans, whrSql: String, orderBy: String): ArrayList<TransDtl> {
        val arrTransDtl = ArrayList<TransDtl>()
        var detail: TransDtl
        var seq = 1
        openDatabase()
        val myDataBase = myDataBase!!

        // Column indexes below are read by position from SELECT *, so they depend on the table's
        // column order. Any table passed in must share temp_trans_dtl's layout. whrSql is appended
        // after the trans_id filter, so it must be empty or start with a connective such as AND.
        // orderBy must be empty or a full ORDER BY clause.
        var query = "SELECT * FROM temp_trans_dtl WHERE trans_id = ${trans.id} $whrSql $orderBy"
        if (table.isNotEmpty())
            query = "SELECT * FROM $table WHERE trans_id = ${trans.id} $whrSql $orderBy"

        Log.d("devtag", query)

        val cursor: Cursor = myDataBase!!.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                detail = TransDtl()
                detail.id = cursor.getLong(0)
                detail.trans_id = cursor.getLong(1)
                detail.stock_id = cursor.getInt(2)
                detail.stock_code = cursor.getString(3)
                detail.description = cursor.getString(4)
                detail.description2 = cursor.getString(5)
                detail.description3 = cursor.getString(6)
                detail.uom = cursor.getString(7)
                detail.rate = cursor.getDouble(8)
                detail.unit_price = cursor.getDouble(9)
                detail.quantity = cursor.getDouble(10)
                detail.disc_pattern = cursor.getString(11)
                detail.disc_amt = cursor.getDouble(12)
                detail.disc_total_amt = cursor.getDouble(13)
                detail.sub_total = cursor.getDouble(14)
                detail.tax_amt = cursor.getDouble(15)
                detail.tax_inc_amt = cursor.getDouble(16)
                detail.tax_code = cursor.getString(17)
                detail.tax_rate = cursor.getString(18)
                detail.is_tax_inclusive = cursor.getInt(19)
                detail.project = cursor.getString(20)
                detail.location = cursor.getString(21)
                // Sequence follows the row order of the result, not the stored column
                detail.seq = seq
                detail.delivery_date = cursor.getString(23)
                detail.printable = cursor.getInt(24)
                detail.barcode = cursor.getString(25)
                detail.stock_group = cursor.getString(26)
                detail.stock_category = cursor.getString(27)
                detail.type = cursor.getInt(28)
                // Some text columns fall back to an empty string when NULL, while the others keep
                // null.
                detail.img_path = cursor.getString(29) ?: ""
                detail.remark_dtl1 = cursor.getString(30)
                detail.remark_dtl2 = cursor.getString(31)
                detail.remark_dtl3 = cursor.getString(32)
                detail.remark_dtl4 = cursor.getString(33)
                detail.remark_dtl5 = cursor.getString(34)
                detail.remark_dtl6 = cursor.getString(35)
                detail.remark_dtl7 = cursor.getString(36)
                detail.remark_dtl8 = cursor.getString(37)
                detail.remark_dtl9 = cursor.getString(38)
                detail.remark_dtl10 = cursor.getString(39)
                detail.is_parent = cursor.getString(40)
                detail.package_code = cursor.getString(41)
                detail.package_line = cursor.getInt(42)
                detail.package_id = cursor.getInt(43)
                detail.batch_code = cursor.getString(44) ?: ""
                detail.batch_desc = cursor.getString(45) ?: ""
                detail.disc_amt_pattern = cursor.getString(46) ?: ""
                detail.point = cursor.getDouble(47)
                detail.is_over_qty = cursor.getInt(48)

                arrTransDtl.add(detail)
                seq++
            } while (cursor.moveToNext())
        }
        cursor.close()

        closeDataBase()

        return arrTransDtl
    }

    fun updateAllTransDtl(dtl: TransDtl): Boolean {
        val values = getTransDtlContentValue(dtl, true)

        openDatabase()
        val myDataBase = myDataBase!!
        val result = myDataBase!!.update("temp_trans_dtl", values, "ID = ?", arrayOf(dtl.id.toString())).toLong()

        closeDataBase()

        // update returns the number of changed rows, so an ID that matches nothing gives 0 and
        // still yields true.
        return result.toInt() != -1
    }

    /**
     * Only the pricing, discount, tax and point columns are overwritten. Description, stock and
     * remark columns keep their stored values.
     */
    fun updateTransDtlAmount(dtl: TransDtl): Boolean {
        val values = ContentValues()
        values.put("unit_price", dtl.unit_price)
        values.put("quantity", dtl.quantity)
        values.put("rate", dtl.rate)
        values.put("disc_pattern", dtl.disc_pattern)
        values.put("disc_amt", dtl.disc_amt)
        values.put("disc_total_amt", dtl.disc_total_amt)
        values.put("disc_amt_pattern", dtl.disc_amt_pattern)
        values.put("sub_total", dtl.sub_total)
        values.put("tax_amt", dtl.tax_amt)
        values.put("tax_inc_amt", dtl.tax_inc_amt)
        values.put("point", dtl.point)

        openDatabase()
        val myDataBase = myDataBase!!
        val result = myDataBase!!.update("temp_trans_dtl", values, "ID = ?", arrayOf(dtl.id.toString())).toLong()

        closeDataBase()

        return result.toInt() != -1
    }

    fun deleteFromTransDtl(dtl: TransDtl): Boolean {
        openDatabase()
        val myDataBase = myDataBase!!
        val result = myDataBase!!.delete("temp_trans_dtl", "ID = ?", arrayOf(dtl.id.toString())).toLong()

        closeDataBase()

        return result.toInt() != -1
    }


    /**
     * Returns the new row ID, or -1 if the insert fails. id and payment_img are not written here.
     */
    fun insertIntoPayment(p: Payment): Long {
        openDatabase()
        val myDataBase = myDataBase!!

        // The single insert runs inside a transaction. Marking it successful before endTransaction
        // is what commits it.
        myDataBase!!.beginTransaction()

        val values = ContentValues()
        values.put("company_name", p.company_name)
        values.put("company_id", p.company_id)

        values.put("cust_code", p.cust_code)
        values.put("cust_name", p.cust_name)
        values.put("description", p.description)
        values.put("area", p.area)
        values.put("agent", p.agent)
        values.put("trans_no", p.trans_no)
        values.put("trans_type", p.trans_type)
        values.put("trans_status_id", p.trans_status_id)

        values.put("payment_method", p.payment_method)
        values.put("cheque_number", p.cheque_number)
        values.put("cheque_date", p.cheque_date)
        values.put("journal", p.journal)
        values.put("currency_code", p.currency_code)
        values.put("currency_rate", p.currency_rate)

        values.put("remark1", p.remark1)
        values.put("remark2", p.remark2)
        values.put("project", p.project)
        values.put("location", p.location)

        values.put("total_amt", p.total_amt)
        values.put("unapplied_amt", p.unapplied_amt)
        values.put("latitude", p.latitude)
        values.put("longitude", p.longitude)

        values.put("created_at", p.created_at)
        values.put("created_by", p.created_by)
        values.put("updated_at", p.updated_at)
        values.put("updated_by", p.updated_by)
        values.put("sent_at", p.sent_at)
        values.put("is_cancelled", p.is_cancelled)
        values.put("is_deleted", p.is_deleted)
        values.put("deleted_at", p.deleted_at)

        values.put("app_version", p.app_version)
        values.put("print_count", p.print_count)
        values.put("doc_trans_no", p.doc_trans_no)
        values.put("doc_trans_id", p.doc_trans_id)
        values.put("coordinate_x", p.coordinate_x)
        values.put("coordinate_y", p.coordinate_y)
        values.put("checkin_address", p.checkin_address)
        values.put("type", p.type)
        values.put("is_confirm", p.is_confirm)
        values.put("ref_id", p.ref_id)

        val paymentID = myDataBase!!.insert("temp_payment", null, values)

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()

        return paymentID
    }

    /**
     * The row is matched by pID, not by payment.id. Only the listed columns change.
     */
    fun updateSomePayment(payment: Payment, pID: Long): Boolean {
        val values = ContentValues()

        values.put("description", payment.description)
        values.put("remark1", payment.remark1)
        values.put("payment_method", payment.payment_method)
        values.put("journal", payment.journal)

        values.put("cheque_number", payment.cheque_number)
        values.put("cheque_date", payment.cheque_date)
        values.put("print_count", payment.print_count)
        values.put("sent_at", payment.sent_at)
        values.put("unapplied_amt", payment.unapplied_amt)
        values.put("total_amt", payment.total_amt)

        openDatabase()
        val myDataBase = myDataBase!!

        val result = myDataBase!!.update("temp_payment", values, "id = ?", arrayOf(pID.toString())).toLong()
        closeDataBase()

        return result.toInt() != -1
    }

    fun getAllPayment(table: String, where: String, orderBy: String): ArrayList<Payment> {
        val arrPayment = ArrayList<Payment>()
        var payment: Payment
        openDatabase()
        val myDataBase = myDataBase!!
        // Only rows whose company_id equals compID are returned. where is appended after that
        // filter, so it must be empty or start with a connective such as AND. An empty table name
        // falls back to temp_payment.
        val cursor: Cursor = if (table.isNotEmpty())
            myDataBase!!.rawQuery("SELECT * FROM $table WHERE company_id = $compID $where $orderBy", null)
        else
            myDataBase!!.rawQuery("SELECT * FROM temp_payment WHERE company_id = $compID $where $orderBy", null)

        if (cursor.moveToFirst()) {
            do {
                payment = Payment()
                // Column indexes are read by position from SELECT *, so a table passed in must
                // share temp_payment's column order.
                payment.id = cursor.getLong(0)
                payment.company_name = cursor.getString(1)
                payment.company_id = cursor.getInt(2)

                payment.cust_code = cursor.getString(3)
                payment.cust_name = cursor.getString(4)
                payment.description = cursor.getString(5)
                payment.area = cursor.getString(6) ?: ""
                payment.agent = cursor.getString(7) ?: ""
                payment.trans_no = cursor.getString(8) ?: ""
                payment.trans_type = cursor.getInt(9)
                payment.trans_status_id = cursor.getInt(10)

                payment.payment_method = cursor.getString(11) ?: ""
                payment.cheque_number = cursor.getString(12) ?: ""
                payment.cheque_date = cursor.getString(13) ?: ""
                payment.journal = cursor.getString(14) ?: ""
                payment.currency_code = cursor.getString(15) ?: ""
                payment.currency_rate = cursor.getString(16) ?: ""

                payment.remark1 = cursor.getString(17) ?: ""
                payment.remark2 = cursor.getString(18) ?: ""
                payment.project = cursor.getString(19) ?: ""
                payment.location = cursor.getString(20) ?: ""

                payment.total_amt = cursor.getDouble(21)
                payment.unapplied_amt = cursor.getDouble(22)
                payment.latitude = cursor.getString(23) ?: ""
                payment.longitude = cursor.getString(24) ?: ""

                payment.created_at = cursor.getString(25) ?: ""
                payment.created_by = cursor.getString(26) ?: ""
                payment.updated_at = cursor.getString(27) ?: ""
                payment.updated_by = cursor.getString(28) ?: ""
                payment.sent_at = cursor.getString(29) ?: ""
                payment.is_cancelled = cursor.getInt(30)
                payment.is_deleted = cursor.getInt(31)
                payment.deleted_at = cursor.getString(32) ?: ""

                payment.app_version = cursor.getString(33) ?: ""
                payment.print_count = cursor.getInt(34)
                payment.doc_trans_no = cursor.getString(35) ?: ""
                payment.doc_trans_id = cursor.getLong(36)
                payment.coordinate_x = cursor.getDouble(37)
                payment.coordinate_y = cursor.getDouble(38)
                payment.checkin_address = cursor.getString(39) ?: ""
                payment.type = cursor.getString(40) ?: ""
                payment.is_confirm = cursor.getInt(41)
                payment.payment_img = cursor.getString(42) ?: ""
                payment.ref_id = cursor.getString(43) ?: ""

                arrPayment.add(payment)

            } while (cursor.moveToNext())
        }
        cursor.close()

        closeDataBase()

        return arrPayment
    }

    fun checkIncompletePayment() {
        val paymentList = ArrayList<Payment>()
        var payment : Payment

        openDatabase()
        val myDataBase = myDataBase!!
        // Payments whose stored total is below the sum of their detail amounts
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT * FROM temp_payment tp WHERE tp.total_amt < (SELECT SUM(ko_pay_amt) FROM temp_payment_dtl WHERE trans_id = tp.id)",null)

        if (cursor.moveToFirst()) {
            do {
                payment = Payment()
                // Only the id is needed here; the amounts are recalculated below from the detail
                // rows.
                payment.id = cursor.getLong(0)

                paymentList.add(payment)

            } while (cursor.moveToNext())
        }
        cursor.close()
        // The cursor and database are closed before the loop, which reads details and updates rows
        // through other calls.
        closeDataBase()


        var paymentDtlList: ArrayList<PaymentDtl>
        var totalAmt : Double
        val values = ContentValues()
        // Each selected payment gets its total rebuilt from its details. For example, a stored
        // total of 50 with details of 30 and 40 becomes total_amt 70, and unapplied_amt becomes 0.
        for (row in paymentList){
            totalAmt = 0.00
            paymentDtlList = getAllPaymentDtl("temp_payment_dtl",row.id)

            // A payment that now has no details is left unchanged rather than set to zero.
            if (paymentDtlList.size > 0){
                for (rowDtl in paymentDtlList){
                    totalAmt += rowDtl.ko_pay_amt
                }

                // The same ContentValues is reused for every payment, so clearing it keeps earlier
                // keys out of this update.
                values.clear()
                values.put("total_amt", totalAmt)
                values.put("unapplied_amt", 0.00)

                updateTableRow("temp_payment", values, "id = ?", row.id.toString())
            }
        }
    }


    /**
     * Each method opens the database on entry and closes it before returning, so myDataBase is only
     * used between those two calls.
     */



    /**
     * Column layout depends on the flags. When isSent, select must yield method, total, then
     * unapplied amount (isIV) or print count; otherwise only the total in column 0. whrSql must be
     * empty or start with a clause such as WHERE.
     */
    fun getDailyTotalSales(select: String, table: String, whrSql: String, isSent: Boolean, isIV: Boolean): ArrayList<Payment> {
        val list = ArrayList<Payment>()
        openDatabase()
        val cursor = myDataBase!!.rawQuery("$select FROM $table $whrSql", null)
        if (cursor.moveToFirst()) {
            do {
                val value = Payment()
                if (isSent) {
                    // A null payment method becomes an empty string so grouped rows without a
                    // method still produce an entry.
                    value.payment_method = cursor.getString(0) ?: ""
                    value.total_amt = cursor.getDouble(1)

                    if (isIV){
                        value.unapplied_amt = cursor.getDouble(2)
                    }else{
                        value.print_count = cursor.getInt(2)
                    }

                } else {
                    value.total_amt = cursor.getDouble(0)
                }
                list.add(value)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    /**
     * Returns the new row id, or -1 if the insert fails, since SQLiteDatabase.insert reports
     * failure that way instead of throwing.
     */
    fun insertIntoPaymentDtl(pDtl: PaymentDtl): Long {
        openDatabase()
        myDataBase!!.beginTransaction()

        val cv = ContentValues()
        cv.put("trans_id", pDtl.trans_id)
        cv.put("ko_trans_id", pDtl.ko_trans_id)
        cv.put("ko_trans_no", pDtl.ko_trans_no)
        cv.put("ko_created_at", pDtl.ko_created_at)
        cv.put("ko_trans_type", pDtl.ko_trans_type)
        cv.put("ko_total_amt", pDtl.ko_total_amt)
        cv.put("ko_pay_amt", pDtl.ko_pay_amt)
        cv.put("ko_outstanding_amt", pDtl.ko_outstanding_amt)
        cv.put("doc_trans_date", pDtl.doc_trans_date)
        cv.put("doc_term", pDtl.doc_term)

        val id = myDataBase!!.insert("temp_payment_dtl", null, cv)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()

        return id
    }

    /**
     * Only the paid and outstanding amounts change; the rest of the knock-off line keeps its
     * values.
     */
    fun updateSomePaymentDtl(paymentDtl: PaymentDtl, pID: Long): Boolean {
        var isSuccess = false

        val cv = ContentValues()
        cv.put("ko_pay_amt", paymentDtl.ko_pay_amt)
        cv.put("ko_outstanding_amt", paymentDtl.ko_outstanding_amt)

        openDatabase()
        val id = myDataBase!!.update("temp_payment_dtl", cv, "id = ?", arrayOf(pID.toString()))

        closeDataBase()

        if (id.toString().toInt() != -1) {
            isSuccess = true
        }
        return isSuccess
    }

    fun getAllPaymentDtl(table: String, paymentID: Long): ArrayList<PaymentDtl> {
        val list = ArrayList<PaymentDtl>()
        openDatabase()
        // Indexes below assume the table's columns are in the same order as the ones written by
        // insertIntoPaymentDtl, with id first.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM $table WHERE trans_id = $paymentID ORDER BY ID", null)
        if (cursor.moveToFirst()) {
            do {
                val paymentDtl = PaymentDtl()
                paymentDtl.id = cursor.getLong(0)
                paymentDtl.trans_id = cursor.getLong(1)
                paymentDtl.ko_trans_id = cursor.getLong(2)
                paymentDtl.ko_trans_no = cursor.getString(3)
                paymentDtl.ko_created_at = cursor.getString(4)
                paymentDtl.ko_trans_type = cursor.getInt(5)
                paymentDtl.ko_total_amt = cursor.getDouble(6)
                paymentDtl.ko_pay_amt = cursor.getDouble(7)
                paymentDtl.ko_outstanding_amt = cursor.getDouble(8)
                paymentDtl.doc_trans_date = cursor.getString(9)
                paymentDtl.doc_term = cursor.getString(10)

                list.add(paymentDtl)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    /**
     * Not idempotent: each call subtracts the paid amounts again, and a document appearing on two
     * lines is reduced twice.
     */
    fun updateCustomerPaymentKnockoff(pay: Payment, pID: Long){
        val cID = pay.company_id
        openDatabase()

        val list = ArrayList<PaymentDtl>()
        // Lines of cancelled payments are excluded by the header join, so they never reduce the
        // outstanding amount.
        val cursor = myDataBase!!.rawQuery("SELECT ko_trans_no, ko_pay_amt FROM temp_payment_dtl d " +
                                    "INNER JOIN temp_payment h ON h.id = d.trans_id WHERE d.trans_id = $pID AND h.is_cancelled = 0", null)
        if (cursor.moveToFirst()) {
            do {
                val paymentDtl = PaymentDtl()
                paymentDtl.ko_trans_no = cursor.getString(0) ?: ""
                paymentDtl.ko_pay_amt = cursor.getDouble(1)

                list.add(paymentDtl)
            } while (cursor.moveToNext())
        }
        // All lines are read and the cursor closed before any update runs.
        cursor.close()
        closeDataBase()

        openDatabase()
        val db = myDataBase!!
        for (data in list){
            // The adjustment is limited to the payment's own company_id, so a document number
            // shared across companies is not touched.
            db.execSQL("UPDATE customer_payment_knockoff SET outstanding_amt = outstanding_amt - ${data.ko_pay_amt} WHERE trans_no = ? AND company_id = $cID", arrayOf<Any?>(data.ko_trans_no))
        }

        closeDataBase()
    }

    /**
     * One transaction for the whole list. A row whose insert fails, such as a duplicate id, is
     * skipped with -1 and the rest still commit, so the result is always true.
     */
    fun insertIntoTransNumber(tempList: ArrayList<TransNumber>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for (i in 0 until tempList.size) {
            val temp = tempList[i]

            val cv = ContentValues()
            cv.put("id", temp.id)
            cv.put("trans_type_id", temp.trans_type_id)
            cv.put("prefix", temp.prefix)
            cv.put("digit", temp.digit)
            cv.put("next_number", temp.next_number)
            cv.put("pivot_id", temp.pivot_id)
            myDataBase!!.insert("trans_number", null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    private fun insertIntoSingleTransNumber(temp: TransNumber): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        val cv = ContentValues()
        cv.put("id", temp.id)
        cv.put("trans_type_id", temp.trans_type_id)
        cv.put("prefix", temp.prefix)
        cv.put("digit", temp.digit)
        cv.put("next_number", temp.next_number)
        cv.put("pivot_id", temp.pivot_id)
        myDataBase!!.insert("trans_number", null, cv)

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getTransNumber(whereSql: String): ArrayList<TransNumber> {
        val list = ArrayList<TransNumber>()
        openDatabase()
        // whereSql must be empty or start with WHERE. Column 0 (id) is not copied into the result.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM trans_number $whereSql", null)
        if (cursor.moveToFirst()) {
            do {
                val data = TransNumber()
                data.trans_type_id = cursor.getInt(1)
                data.prefix = cursor.getString(2)
                data.digit = cursor.getInt(3)
                data.next_number = cursor.getInt(4)
                data.pivot_id = cursor.getInt(5)
                list.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun getTransNumberWithType(whereSql: String): ArrayList<TransNumber> {
        val list = ArrayList<TransNumber>()
        openDatabase()
        // SELECT * puts the six trans_number columns first, so index 7 is the joined type's name
        // (6 is its id). Adding a column to trans_number shifts that index.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM trans_number s INNER JOIN trans_type st ON s.trans_type_id = st.id $whereSql", null)
        if (cursor.moveToFirst()) {
            do {
                val data = TransNumber()
                data.trans_type_id = cursor.getInt(1)
                data.prefix = cursor.getString(2)
                data.digit = cursor.getInt(3)
                data.next_number = cursor.getInt(4)
                data.pivot_id = cursor.getInt(5)
                data.trans_type = cursor.getString(7)
                list.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    /**
     * Stores the number after the one in temp. For example, a next_number of 15 is saved as 16.
     * Every row with the same type and pivot is updated.
     */
    fun updateTransNumber(temp: TransNumber): Boolean {
        var isSuccess = false

        val cv = ContentValues()
        cv.put("next_number", temp.next_number + 1)

        openDatabase()
        val id = myDataBase!!.update("trans_number", cv, "trans_type_id = ? AND pivot_id = ?", arrayOf(temp.trans_type_id.toString(), temp.pivot_id.toString()))
        closeDataBase()
        if (id.toString().toInt() != -1) {
            isSuccess = true
        }
        return isSuccess
    }

    /**
     * Merges incoming numbering. Missing type/pivot pairs are inserted; existing ones are left
     * alone unless isUpdate is set.
     */
    fun compareTransNumber(tempList: ArrayList<TransNumber>, isUpdate: Boolean){
        openDatabase()
        val db = myDataBase!!
        for(i in 0 until tempList.size){
            val temp = tempList[i]
            val transTypeID = temp.trans_type_id
            val pivotID = temp.pivot_id

            val transNumCount = getIntFromTable("COUNT(id)", "trans_number", "WHERE trans_type_id = $transTypeID AND pivot_id = $pivotID")

            if (transNumCount > 0){
                if (isUpdate) {
                    // The counter only moves forward. With a local value of 20, an incoming 18
                    // changes nothing, while an incoming 25 sets it to 25.
                    val sndCount = getIntFromTable("COUNT(id)", "trans_number", "WHERE trans_type_id = $transTypeID AND pivot_id = $pivotID AND next_number < ${temp.next_number}")
                    if (sndCount > 0) {
                        val cv = ContentValues()
                        cv.put("next_number", temp.next_number)
                        db.update("trans_number", cv, "trans_type_id = ? AND pivot_id = ?", arrayOf(transTypeID.toString(), pivotID.toString()))
                    }
                }
            }else{
                insertIntoSingleTransNumber(temp)
            }

        }
        closeDataBase()
    }

    fun insertIntoTransType(tempList: ArrayList<TransType>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for (i in 0 until tempList.size) {
            val temp = tempList[i]
            val cv = ContentValues()
            cv.put("id", temp.id)
            cv.put("trans_type", temp.trans_type)
            myDataBase!!.insert("trans_type", null, cv)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllTransType(): ArrayList<TransType> {
        val list = ArrayList<TransType>()
        openDatabase()
        // GROUP BY b.id keeps one row per type when several module rows map to the same type name.
        val cursor = myDataBase!!.rawQuery("SELECT b.id, b.trans_type FROM module a INNER JOIN trans_type b on a.sub_module = b.trans_type WHERE a.module_id = 6 AND a.company_id = $compID GROUP BY b.id ORDER BY b.id ASC", null)
        if (cursor.moveToFirst()) {
            do {
                val temp = TransType()
                temp.id = cursor.getInt(0)
                temp.trans_type = cursor.getString(1)
                list.add(temp)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun getAllTransTypeAndCount(tbl: String, tblPay: String, tblCheckin: String): ArrayList<TransType> {
        val list = ArrayList<TransType>()
        openDatabase()

        // The count comes from a different table per type id: 6 from tblPay, 9 from tblCheckin,
        // all others from tbl. LEFT JOINs keep types with no documents, which then count 0.
        val sql = "SELECT b.id, b.trans_type, CASE WHEN b.id = 6 THEN COUNT(d.trans_type) WHEN b.id = 9 THEN COUNT(e.trans_type) ELSE COUNT(c.trans_type) END AS trans_count " +
                "FROM module a INNER JOIN trans_type b on a.sub_module = b.trans_type " +
                "LEFT JOIN $tbl c on c.trans_type = b.id AND c.company_id = a.company_id " +
                "LEFT JOIN $tblPay d on d.trans_type = b.id AND d.company_id = a.company_id AND d.trans_type <> 4 " +
                "LEFT JOIN $tblCheckin e on e.trans_type = b.id AND e.company_id = a.company_id " +
                "WHERE (a.module_id = 6 OR a.module_id = 14) AND a.company_id = $compID " +
                "GROUP BY b.id ORDER BY b.id ASC"

        val cursor = myDataBase!!.rawQuery(sql, null)
        if (cursor.moveToFirst()) {
            do {
                val temp = TransType()
                temp.id = cursor.getInt(0)
                temp.trans_type = cursor.getString(1)
                temp.trans_count = cursor.getInt(2)
                list.add(temp)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    /**
     * One transaction. A customer whose insert fails is skipped and the others still commit, so
     * true is returned regardless.
     */
    fun insertIntoCust(custList: ArrayList<Customer>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for (i in 0 until custList.size) {
            val customer = custList[i]

            val cv = ContentValues()
            cv.put("id", customer.id)
            cv.put("company_id", customer.company_id)
            cv.put("cust_code", customer.cust_code)
            cv.put("cust_name", customer.cust_name)
            cv.put("cust_name2", customer.cust_name2)
            cv.put("cust_type", customer.cust_type)
            cv.put("register_no", customer.register_no)
            cv.put("area", customer.area)
            cv.put("agent", customer.agent)
            cv.put("email", customer.email)
            cv.put("currency_code", customer.currency_code)
            cv.put("credit_terms", customer.credit_terms)
            cv.put("credit_limit", customer.credit_limit)
            cv.put("outstanding", customer.outstanding)
            cv.put("overdue_limit", customer.overdue_limit)
            cv.put("overdue", customer.overdue)
            cv.put("price_tag", customer.price_tag)
            cv.put("discount_percent", customer.discount_percent)
            cv.put("rounding_method", customer.rounding_method)
            cv.put("web_url", customer.web_url)
            cv.put("tax_code", customer.tax_code)
            cv.put("tax_rate", customer.tax_rate)
            cv.put("tax_register_no", customer.tax_register_no)
            cv.put("tax_type", customer.tax_type)
            cv.put("is_tax_registered", customer.is_tax_registered)
            cv.put("is_exceed", customer.is_exceed)
            cv.put("is_active", customer.is_active)
            cv.put("created_type", customer.created_type)
            cv.put("created_at", customer.created_at)
            cv.put("created_by", customer.created_by)
            cv.put("updated_at", customer.updated_at)
            cv.put("updated_by", customer.updated_by)
            cv.put("deleted_at", customer.deleted_at)
            cv.put("deleted_by", customer.deleted_by)
            cv.put("sync_count", customer.sync_count)
            cv.put("is_tax_inclusive", customer.is_tax_inclusive)
            cv.put("business_nature", customer.business_nature)

            myDataBase!!.insert("customer", null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    private fun getCustListSorting(): String{
        // The preference is read through the application context, not the context passed to
        // getCustListWithSorting.
        val sharedPref = myContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // Unknown values, including the default 0, fall back to name ascending.
        return when(sharedPref.getInt("appPrefCustomerSorting", 0)){
            1 -> "c.cust_name DESC"
            2 -> "c.cust_code ASC"
            3 -> "c.cust_code DESC"
            else -> "c.cust_name ASC"
        }
    }

    fun getCustListWithSorting(context: Context, whrSql: String, bindValue: Array<String>?, isFilterActive: Boolean, isActiveCust: Boolean): ArrayList<Customer>{
        val sort = getCustListSorting()
        // isActiveCust is only applied when isFilterActive is set; otherwise whrSql is passed
        // through unchanged.
        return if (!isFilterActive){
            getAllCust("ORDER BY $sort", whrSql, bindValue)
        }else{
            var whrSqlUpdated = ""
            if (whrSql.isNotBlank()){
                whrSqlUpdated = if (isActiveCust){
                    "$whrSql AND c.is_active = 1"
                }else{
                    "$whrSql AND c.is_active = 0"
                }
            }else {
                // Even with no other filter, the fragment begins with AND, so it only fits after
                // an existing condition.
                whrSqlUpdated = if (isActiveCust){
                    "AND c.is_active = 1"
                }else {
                    "AND c.is_active = 0"
                }
            }

            getAllCust("ORDER BY $sort", whrSqlUpdated, bindValue)
        }
    }




//----------------------------------------------------------------------------------------------------------------------


    //list of customer
    private fun getAllCust(sorting: String, whrSql: String,
                           bindValue : Array<String> ?): ArrayList<Customer> {

        val list: ArrayList<Customer> = ArrayList<Customer>()

        this.openDatabase()
        val db = myDataBase

        val cursor: Cursor = db!!.rawQuery("SELECT c.id,c.company_id,c.cust_code,c.cust_name,c.cust_name2,c.cust_type," +
                "c.register_no,c.area,c.agent,c.email,c.currency_code,c.credit_terms,c.credit_limit," +
                "c.outstanding,c.overdue_limit,c.overdue,c.price_tag,c.discount_percent,c.rounding_method," +
                "c.web_url,c.tax_code,c.tax_rate,c.tax_register_no,c.tax_type,c.is_tax_registered," +
                "c.is_exceed,c.is_active,c.is_tax_inclusive,tc.cust_img,c.business_nature " +
                "FROM " + TABLE_CUSTOMER + " c " +
                "LEFT JOIN " + TABLE_TEMP_CUSTOMER_ADDT_INFO + " tc ON tc.cust_code = c.cust_code AND tc.company_id = c.company_id " +
                "WHERE c.company_id = " + compID + " " + whrSql + " " + sorting, bindValue)

        if (cursor.moveToFirst()) {
            do {
                val cust = Customer()

                cust.id = cursor.getLong(0)
                cust.company_id = cursor.getInt(1)
                cust.cust_code = cursor.getString(2)
                cust.cust_name = cursor.getString(3)
                cust.cust_name2 = cursor.getString(4)
                cust.cust_type = cursor.getString(5)
                cust.register_no = cursor.getString(6)
                cust.area = cursor.getString(7)
                cust.agent = cursor.getString(8)
                cust.email = cursor.getString(9)
                cust.currency_code = cursor.getString(10)
                cust.credit_terms = cursor.getString(11)
                cust.credit_limit = cursor.getDouble(12)
                cust.outstanding = cursor.getDouble(13)
                cust.overdue_limit = cursor.getDouble(14)
                cust.overdue = cursor.getDouble(15)
                cust.price_tag = cursor.getString(16)
                cust.discount_percent = cursor.getString(17)
                cust.rounding_method = cursor.getString(18)
                cust.web_url = cursor.getString(19)
                cust.tax_code = cursor.getString(20)
                cust.tax_rate = cursor.getString(21)
                cust.tax_register_no = cursor.getString(22)
                cust.tax_type = cursor.getString(23)
                cust.is_tax_registered = cursor.getInt(24)
                cust.is_exceed = cursor.getInt(25)
                cust.is_active = cursor.getInt(26)
                cust.is_tax_inclusive = cursor.getInt(27)
                cust.cust_img = cursor.getString(28) ?: ""
                cust.business_nature = cursor.getString(29) ?: ""

                //get customer addresses
                val addressList = getCustomerAddress(
                    "WHERE company_id = " + cust.company_id + " AND cust_code = ? AND branch_type = 'B'",
                    "ORDER BY Seq ASC",
                    arrayOf(cust.cust_code)
                )

                for (info in addressList) {
                    cust.address1 = info.address1
                    cust.address2 = info.address2
                    cust.address3 = info.address3
                    cust.address4 = info.address4
                }

                list.add(cust)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return list
    }

    /**
     * to get list of agent
     */
    fun getAgentList(): ArrayList<Customer>{

        val list: ArrayList<Customer> = ArrayList()

        this.openDatabase()
        val db = myDataBase

        val cursor: Cursor = db!!.rawQuery("SELECT agent FROM $TABLE_CUSTOMER WHERE company_id = $compID GROUP BY agent", null)

        if (cursor.moveToFirst()) {
            do {
                val cust = Customer()
                cust.agent = cursor.getString(0)

                list.add(cust)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return list
    }

    /**
     * to insert list of customer address into the table.
     */
    fun insertIntoCustInfo(custInfoList: ArrayList<CustomerInfo>) : Boolean {

        openDatabase()
        val db = myDataBase
        db!!.beginTransaction()
        for (custInfo in custInfoList){
            val cv = ContentValues()
            cv.put("id", custInfo.id)
            cv.put("company_id", custInfo.company_id)
            cv.put("cust_code", custInfo.cust_code)
            cv.put("branch_type", custInfo.branch_type)
            cv.put("branch_code", custInfo.branch_code)
            cv.put("branch_name", custInfo.branch_name)
            cv.put("address1", custInfo.address1)
            cv.put("address2", custInfo.address2)
            cv.put("address3", custInfo.address3)
            cv.put("address4", custInfo.address4)
            cv.put("attention", custInfo.attention)
            cv.put("phone1", custInfo.phone1)
            cv.put("phone2", custInfo.phone2)
            cv.put("mobile1", custInfo.mobile1)
            cv.put("fax1", custInfo.fax1)
            cv.put("fax2", custInfo.fax2)
            cv.put("email", custInfo.email)
            cv.put("seq", custInfo.seq)
            cv.put("created_at", custInfo.created_at)
            cv.put("created_by", custInfo.created_by)
            cv.put("updated_at", custInfo.updated_at)
            cv.put("updated_by", custInfo.updated_by)
            cv.put("deleted_at", custInfo.deleted_at)
            cv.put("deleted_by", custInfo.deleted_by)
            cv.put("sync_count", custInfo.sync_count)
            db.insert(TABLE_CUSTOMER_INFO, null, cv)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()

        return true

    }

    /**
     * to insert list of route customers into the sqlite db.
     */
    fun insertIntoRouteCust(routeCustList: ArrayList<RouteCustomer>): Boolean {

        openDatabase()
        val db = myDataBase
        db!!.beginTransaction()
        for (routeCust in routeCustList){
            val cv = ContentValues()
            cv.put("company_id", routeCust.company_id)
            cv.put("cust_code", routeCust.cust_code)

            db.insert(TABLE_ROUTE_CUSTOMER, null, cv)
        }
        db.setTransactionSuccessful()
        db.endTransaction()

        closeDataBase()

        return true
    }

    /**
     * to list route customers, optionally filtered by active/non-active status.
     *
     * @param whrSql - where statement
     * @param bindValue - values bound into the where statement
     * @param isFilterActive - whether to filter customers by their active status
     * @param isActiveCust - a flag to decide whether need to filter active or non-active customer
     */
    fun getRouteCust(whrSql: String, bindValue : Array<String?> ?,
                     isFilterActive: Boolean, isActiveCust: Boolean): ArrayList<Customer> {

        val sorting = getCustListSorting()
        val list: ArrayList<Customer> = ArrayList<Customer>()
        var routeCustWhereSQL = whrSql

        if (isFilterActive){
            routeCustWhereSQL += if (routeCustWhereSQL.isNotBlank())
                if (isActiveCust)
                    " AND c.is_active = 1"
                else
                    " AND c.is_active = 0"
            else
                if (isActiveCust)
                    "AND c.is_active = 1"
                else
                    "AND c.is_active = 0"
        }

        this.openDatabase()
        val db = myDataBase

        val cursor: Cursor = db!!.rawQuery("SELECT c.id,r.company_id,r.cust_code,c.cust_name,c.cust_name2," +
                "c.cust_type,c.register_no,c.area,c.agent,c.email,c.currency_code,c.credit_terms," +
                "c.credit_limit,c.outstanding,c.overdue_limit,c.overdue,c.price_tag,c.discount_percent," +
                "c.rounding_method,c.web_url,c.tax_code,c.tax_rate,c.tax_register_no,c.tax_type," +
                "c.is_tax_registered,c.is_exceed,c.is_active,c.is_tax_inclusive,tc.cust_img,c.business_nature " +
                "FROM $TABLE_ROUTE_CUSTOMER r " +
                "INNER JOIN $TABLE_CUSTOMER c ON c.cust_code = r.cust_code AND c.company_id = r.company_id " +
                "LEFT JOIN $TABLE_TEMP_CUSTOMER_ADDT_INFO tc ON tc.cust_code = r.cust_code AND tc.company_id = r.company_id " +
                "WHERE c.company_id = $compID $routeCustWhereSQL ORDER BY $sorting", bindValue)

        if (cursor.moveToFirst()) {
            do {
                val cust = Customer()

                cust.id = cursor.getLong(0)
                cust.company_id = cursor.getInt(1)
                cust.cust_code = cursor.getString(2)
                cust.cust_name = cursor.getString(3)
                cust.cust_name2 = cursor.getString(4)
                cust.cust_type = cursor.getString(5)
                cust.register_no = cursor.getString(6)
                cust.area = cursor.getString(7)
                cust.agent = cursor.getString(8)
                cust.email = cursor.getString(9)
                cust.currency_code = cursor.getString(10)
                cust.credit_terms = cursor.getString(11)
                cust.credit_limit = cursor.getDouble(12)
                cust.outstanding = cursor.getDouble(13)
                cust.overdue_limit = cursor.getDouble(14)
                cust.overdue = cursor.getDouble(15)
                cust.price_tag = cursor.getString(16)
                cust.discount_percent = cursor.getString(17)
                cust.rounding_method = cursor.getString(18)
                cust.web_url = cursor.getString(19)
                cust.tax_code = cursor.getString(20)
                cust.tax_rate = cursor.getString(21)
                cust.tax_register_no = cursor.getString(22)
                cust.tax_type = cursor.getString(23)
                cust.is_tax_registered = cursor.getInt(24)
                cust.is_exceed = cursor.getInt(25)
                cust.is_active = cursor.getInt(26)
                cust.is_tax_inclusive = cursor.getInt(27)
                cust.cust_img = cursor.getString(28) ?: ""
                cust.business_nature = cursor.getString(29) ?: ""

                //get customer addresses
                val addressList = getCustomerAddress(
                    "WHERE company_id = " + cust.company_id + " AND cust_code = ? AND branch_type = 'B'",
                    "ORDER BY Seq ASC",
                    arrayOf(cust.cust_code)
                )

                for (info in addressList) {
                    cust.address1 = info.address1
                    cust.address2 = info.address2
                    cust.address3 = info.address3
                    cust.address4 = info.address4
                }

                list.add(cust)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return list
    }

    /**
     * get customer addresses
     */
    fun getCustomerInfo(whereSql: String, orderBy: String): ArrayList<CustomerInfo> {

        val custInfoList: ArrayList<CustomerInfo> = ArrayList<CustomerInfo>()

        openDatabase()
        val db = myDataBase

        val cursor: Cursor = db!!.rawQuery("SELECT id,company_id,cust_code,branch_type,branch_code,branch_name,address1,address2,address3," +
                "address4,attention,phone1,phone2,mobile1,fax1,fax2,email,seq FROM $TABLE_CUSTOMER_INFO $whereSql $orderBy",null)

        if (cursor.moveToFirst()) {
            do {
                val custInfo = CustomerInfo()

                custInfo.id = cursor.getLong(0)
                custInfo.company_id = cursor.getInt(1)
                custInfo.cust_code = cursor.getString(2)
                custInfo.branch_type = cursor.getString(3)
                custInfo.branch_code = cursor.getString(4)
                custInfo.branch_name = cursor.getString(5)
                custInfo.address1 = cursor.getString(6)
                custInfo.address2 = cursor.getString(7)
                custInfo.address3 = cursor.getString(8)
                custInfo.address4 = cursor.getString(9)
                custInfo.attention = cursor.getString(10)
                custInfo.phone1 = cursor.getString(11)
                custInfo.phone2 = cursor.getString(12)
                custInfo.mobile1 = cursor.getString(13)
                custInfo.fax1 = cursor.getString(14)
                custInfo.fax2 = cursor.getString(15)
                custInfo.email = cursor.getString(16)
                custInfo.seq = cursor.getInt(17)

                custInfoList.add(custInfo)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return custInfoList

    }

    /**
     * to get the address lines of customer addresses.
     * Uses the already opened database and leaves it open.
     */
    private fun getCustomerAddress(whereSql: String, orderBy: String,
                                   bindArgs: Array<String>? = null): ArrayList<CustomerInfo> {

        val custInfoList: ArrayList<CustomerInfo> = ArrayList<CustomerInfo>()
        val db = myDataBase

        val cursor: Cursor = db!!.rawQuery("SELECT address1,address2,address3,address4 FROM $TABLE_CUSTOMER_INFO $whereSql $orderBy", bindArgs)

        if (cursor.moveToFirst()) {
            do {
                val custInfo = CustomerInfo()

                custInfo.address1 = cursor.getString(0)
                custInfo.address2 = cursor.getString(1)
                custInfo.address3 = cursor.getString(2)
                custInfo.address4 = cursor.getString(3)

                custInfoList.add(custInfo)
            } while (cursor.moveToNext())
        }
        cursor.close()

        return custInfoList

    }




    /**
     * Inserts every row inside one transaction, so the rows commit together when endTransaction
     * runs after setTransactionSuccessful. The return value of each insert is not checked, so the
     * method returns true whatever happens to each row.
     */
    fun insertIntoCustAging(agingList: ArrayList<CustomerAging>): Boolean {
        openDatabase()
        val db = this.myDataBase
        db!!.beginTransaction()
        val tempSize = agingList.size

        for (i in 0 until tempSize) {
            val data = agingList[i]
            val cv = ContentValues()
            cv.put("company_id", data.company_id)
            cv.put("trans_no", data.trans_no)
            cv.put("trans_type", data.trans_type)
            cv.put("created_at", data.created_at)
            cv.put("cust_code", data.cust_code)
            cv.put("cust_name", data.cust_name)
            cv.put("agent", data.agent)
            cv.put("term", data.term)
            cv.put("total_amt", data.total_amt)
            cv.put("pdc", data.pdc)
            cv.put("one_month", data.one_month)
            cv.put("two_month", data.two_month)
            cv.put("three_month", data.three_month)
            cv.put("four_month", data.four_month)
            cv.put("five_month", data.five_month)
            cv.put("six_month", data.six_month)
            cv.put("sync_count", data.sync_count)
            cv.put("pdc_date", data.pdc_date)

            db.insert("customer_aging", null, cv)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * whereSql and orderBy go into the query text unchanged, so callers must include the WHERE and
     * ORDER BY keywords themselves. bindValue fills the ? marks in whereSql, in order.
     */
    fun getCustAging(whereSql: String, orderBy: String, bindValue: Array<String>?): ArrayList<CustomerAging> {
        val custAgingList = ArrayList<CustomerAging>()
        openDatabase()
        val db:SQLiteDatabase = this.myDataBase!!
        // DATE() keeps only the YYYY-MM-DD part of created_at, so column 3 holds no time of day.
        val query = "SELECT " +
                "a.company_id, " +
                "a.trans_no, " +
                "a.trans_type, " +
                "DATE(a.created_at), " +
                "a.cust_code, " +
                "a.cust_name, " +
                "a.agent, " +
                "a.term, " +
                "a.total_amt, " +
                "a.pdc, " +
                "a.one_month, " +
                "a.two_month, " +
                "a.three_month, " +
                "a.four_month, " +
                "a.five_month, " +
                "a.six_month, " +
                "a.sync_count, " +
                "a.pdc_date " +
                "FROM customer_aging a " +
                whereSql + " " +
                orderBy
        val cursor = db.rawQuery(query, bindValue)

        if (cursor.moveToFirst()) {
            do {
                val custAging = CustomerAging()
                custAging.company_id = cursor.getInt(0)
                // Null text columns become "" so the model never holds null strings.
                custAging.trans_no = cursor.getString(1) ?: ""
                custAging.trans_type = cursor.getInt(2)
                custAging.created_at = cursor.getString(3) ?: ""
                custAging.cust_code = cursor.getString(4) ?: ""
                custAging.cust_name = cursor.getString(5) ?: ""
                custAging.agent = cursor.getString(6) ?: ""
                custAging.term = cursor.getString(7) ?: ""
                custAging.total_amt = cursor.getDouble(8)
                custAging.pdc = cursor.getDouble(9)
                custAging.one_month = cursor.getDouble(10)
                custAging.two_month = cursor.getDouble(11)
                custAging.three_month = cursor.getDouble(12)
                custAging.four_month = cursor.getDouble(13)
                custAging.five_month = cursor.getDouble(14)
                custAging.six_month = cursor.getDouble(15)
                custAging.sync_count = cursor.getInt(16)
                custAging.pdc_date = cursor.getString(17) ?: ""
                custAgingList.add(custAging)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return custAgingList
    }

    /**
     * When type is 1, an INNER JOIN to customer adds cust_name2 as column 3, and aging rows with
     * no matching customer drop out of the list.
     */
    fun getCustListAging(type: Int): ArrayList<Customer> {
        var cust_name2 = ""
        var join = ""

        if (type == 1) {
            cust_name2 = ", c.cust_name2 "
            join = "INNER JOIN customer c ON a.cust_code = c.cust_code AND a.company_id = c.company_id "
        }

        val itemList = ArrayList<Customer>()
        openDatabase()
        val db = this.myDataBase
        val query = "SELECT " +
                "a.company_id, " +
                "a.cust_code, " +
                "a.cust_name " +
                cust_name2 + " " +
                "FROM customer_aging a " +
                join + " " +
                "WHERE a.company_id = " + compID + " " +
                "GROUP BY a.cust_code " +
                "ORDER BY a.cust_name ASC" // GROUP BY to remove duplicates

        val cursor = db!!.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                val cust = Customer()
                cust.company_id = cursor.getInt(0)
                cust.cust_code = cursor.getString(1) ?: ""
                cust.cust_name = cursor.getString(2) ?: ""
                if(type == 1){
                    cust.cust_name2 = cursor.getString(3) ?: ""
                }

                // Outstanding is the sum over all of this customer's aging rows of the six month
                // buckets, leaving out pdc and total_amt. For example, rows with one_month 100 and
                // two_month 50 give 150.
                val where = String.format("WHERE cust_code = ? AND company_id = ?")
                cust.outstanding = getDoubleFromTable("SUM(six_month + five_month + four_month + three_month + two_month + one_month)",
                    "customer_aging", where, false, arrayOf(cust.cust_code, cust.company_id.toString()))

                itemList.add(cust)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()
        return itemList
    }

    /**
     * temp_stock and stock take exactly the same columns; isTemp only chooses the target table.
     */
    fun insertIntoStock(tempList: ArrayList<Stock>, isTemp: Boolean): Boolean {

        openDatabase()

        val db = this.myDataBase
        // The same single-transaction pattern as insertIntoCustAging, with no per-row insert
        // result checked.
        db!!.beginTransaction()

        val tempSize = tempList.size

        for (i in 0 until tempSize){
            val data = tempList[i]

            val cv = ContentValues()

            cv.put("id", data.id)
            cv.put("company_id", data.company_id)
            cv.put("stock_code", data.stock_code)
            cv.put("description", data.description)
            cv.put("description2", data.description2)
            cv.put("description3", data.description3)
            cv.put("bal_qty", data.bal_qty)
            cv.put("tax_code", data.tax_code)
            cv.put("tax_rate", data.tax_rate)
            cv.put("tax_type", data.tax_type)
            cv.put("stock_group", data.stock_group)
            cv.put("stock_category", data.stock_category)
            cv.put("stock_brand", data.stock_brand)
            cv.put("stock_type", data.stock_type)
            cv.put("back_order_control", data.back_order_control)
            cv.put("is_active", data.is_active)
            cv.put("udf1", data.udf1)
            cv.put("udf2", data.udf2)
            cv.put("udf3", data.udf3)
            cv.put("remark1", data.remark1)
            cv.put("remark2", data.remark2)
            cv.put("remark3", data.remark3)
            cv.put("remark4", data.remark4)
            cv.put("remark5", data.remark5)
            cv.put("created_type", data.created_type)
            cv.put("created_at", data.created_at)
            cv.put("created_by", data.created_by)
            cv.put("updated_at", data.updated_at)
            cv.put("updated_by", data.updated_by)
            cv.put("deleted_at", data.deleted_at)
            cv.put("deleted_by", data.deleted_by)
            cv.put("sync_count", data.sync_count)
            cv.put("parent_id", data.parent_id)
            cv.put("is_service_item", data.is_service_item)

            if (isTemp) {
                db.insert("temp_stock", null, cv)
            } else {
                db.insert("stock", null, cv)
            }
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * The column layout depends on the flags. Columns 0 to 22 are always present, then sp.name if
     * filterTypeSec is 2, then the location balance if viewLocationQty, then sold_qty if
     * showSoldQty. The reading loop must follow this same order.
     */
    fun getAllStock(filterBy: Int, sortingBy: Int, filterByList: Array<String>?, filterTypeSec: Int, location: String, viewLocationQty: Boolean, viewGroupByCode: Boolean?): ArrayList<Stock> {
        val prefManager = myContext.getSharedPreferences(myPrefKey, Context.MODE_PRIVATE)
        // A missing preference counts as false.
        val showSoldQty = prefManager?.getBoolean(showSoldQtyKey, false) ?: false
        var year = ""

        if(showSoldQty){
            // The year is only needed by the sold qty join, which is only added when showSoldQty
            // is true.
            year = getStockFilterYear()
        }

        val filter = getStockFilterSql(filterBy)
        var sorting = getStockSortingSql(sortingBy)

        // Sorting by sold qty needs the sold qty join; fall back to sorting type 1
        if (!showSoldQty){
            if(sortingBy == 11 || sortingBy == 12){
                sorting = getStockSortingSql(1)
            }
        }

        // These sortings, filters and the section type 2 read from the stock page tables
        var isCatalog = false
        if (sortingBy == 9 ||
            sortingBy == 10 ||
            filterBy == 5 ||
            filterBy == 6 ||
            filterTypeSec == 2
        ) {
            isCatalog = true
        }

        val comInfo = getOneCompanyInfo()
        val isShowMultiUom = comInfo.is_show_multi_uom == 1
        val isShowSalesUom = comInfo.is_show_sales_uom == 1

        // By default, rows collapse to one per stock code unless the company shows multiple UOMs.
        // A non-null viewGroupByCode overrides this.
        var isViewGroupByCode = !isShowMultiUom
        if (viewGroupByCode != null){
            isViewGroupByCode = viewGroupByCode
        }

        val list = ArrayList<Stock>()
        openDatabase()
        val db = this.myDataBase

        var query = if(filterTypeSec == 2)
            "SELECT " +
                "stk.company_id, " +    //0
                "stk.stock_code, " +    //1
                "stk.description, " +   //2
                "stk.description2, " +  //3
                "stk.description3, " +  //4
                "stk.bal_qty, " +       //5
                "stk.tax_code, " +      //6
                "stk.tax_rate," +       //7
                "stk.stock_group, " +   //8
                "stk.stock_category, " + //9
                "stk.remark1, " +       //10
                "stk.remark2," +        //11
                "uom.uom, " +       //12
                "uom.rate, " +      //13
                "uom.barcode, " +   //14
                "uom.ref_price, " + //15
                "uom.min_sale_price, " +    //16
                "uom.max_sale_price, " +    //17
                "uom.ref_cost, " +  //18
                "img.img_path, " +  //19
                "stk.stock_brand, " + //20
                "uom.shelf, " +          //21
                "stk.is_service_item " + //22
                ", sp.name "       //23
        else
            "SELECT " +
                    "stk.company_id, " +    //0
                    "stk.stock_code, " +    //1
                    "stk.description, " +   //2
                    "stk.description2, " +  //3
                    "stk.description3, " +  //4
                    "stk.bal_qty, " +       //5
                    "stk.tax_code, " +      //6
                    "stk.tax_rate," +       //7
                    "stk.stock_group, " +   //8
                    "stk.stock_category, " + //9
                    "stk.remark1, " +       //10
                    "stk.remark2," +        //11
                    "uom.uom, " +       //12
                    "uom.rate, " +      //13
                    "uom.barcode, " +   //14
                    "uom.ref_price, " + //15
                    "uom.min_sale_price, " +    //16
                    "uom.max_sale_price, " +    //17
                    "uom.ref_cost, " +  //18
                    "img.img_path, " +  //19
                    "stk.stock_brand, " + //20
                    "uom.shelf, " +          //21
                    "stk.is_service_item " //22

        if (viewLocationQty) {
            query += ", stkloc.bal_qty "
        }

        if (showSoldQty) {
            query += ", IFNULL(SUM(ivDtl.quantity), 0) as sold_qty "
        }

        query += "FROM stock stk "

        // The location value binds ahead of the filter values
        var queryArgs = filterByList

        if (isCatalog) {

            var catalog = ""

            if(filterTypeSec == 2){
                // The stock page filter by catalogID is only applied, and sp.name only selected,
                // for section type 2.
                catalog = "AND sp.parent_id = $catalogID"
            }

            query += "INNER JOIN stock_uom uom ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                    "LEFT JOIN stock_img img ON uom.company_id = img.company_id AND uom.stock_code = img.stock_code AND img.seq = 1 "

            if (viewLocationQty) {
                query += "LEFT JOIN stock_location_qty stkloc ON stkloc.company_id = uom.company_id AND stkloc.stock_code = uom.stock_code AND stkloc.uom = uom.uom "

                // With an empty location, the join has no location condition, so one stock row can
                // match location rows for every location. queryArgs then stays as filterByList
                // alone.
                if (location.length > 0) {
                    query += "AND stkloc.location = ? "
                    // If filterByList is null, the only bound value is the location.
                    queryArgs = arrayOf(location) + (filterByList ?: arrayOf())
                }
            }

            query += "INNER JOIN stock_page sp " +
                    "ON sp.company_id = stk.company_id " +
                    catalog + " " +
                    "INNER JOIN stock_page_group spg " +
                    "ON sp.id = spg.page_id " +
                    "INNER JOIN stock_page_item spi " +
                    "ON spg.id = spi.group_id " +
                    "AND stk.stock_code = spi.stock_code "
            if (showSoldQty) {
                // Sold quantity is totalled per stock code, UOM and company for invoices whose
                // created_at year equals year. strftime('%Y') yields text, so the year is compared
                // as a quoted string.
                query += "LEFT JOIN " +
                        "(" +
                        "SELECT dtl.stock_code, dtl.uom, sih.company_id, " +
                        "SUM(dtl.quantity) as quantity " +
                        "FROM sales_inv_history sih " +
                        "INNER JOIN sales_inv_history_dtl dtl " +
                        "ON sih.company_id = dtl.company_id AND sih.trans_no = dtl.trans_no " +
                        "WHERE sih.company_id = ${compID} AND strftime('%Y', sih.created_at) = '${year}' " +
                        "GROUP BY dtl.stock_code, dtl.uom, sih.company_id) ivDtl " +
                        "ON ivDtl.stock_code = stk.stock_code " +
                        "AND ivDtl.uom = uom.uom " +
                        "AND ivDtl.company_id = stk.company_id "

            }
        } else {
            query += "INNER JOIN stock_uom uom ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                    "LEFT JOIN stock_img img ON uom.company_id = img.company_id AND uom.stock_code = img.stock_code AND img.seq = 1 "


            if (viewLocationQty) {
                query += "LEFT JOIN stock_location_qty stkloc ON stkloc.company_id = uom.company_id AND stkloc.stock_code = uom.stock_code AND stkloc.uom = uom.uom "

                if (location.length > 0) {
                    query += "AND stkloc.location = ? "
                    queryArgs = arrayOf(location) + (filterByList ?: arrayOf())
                }
            }

            if (showSoldQty) {
                query += "LEFT JOIN " +
                        "(" +
                        "SELECT dtl.stock_code, dtl.uom, sih.company_id, " +
                        "SUM(dtl.quantity) as quantity " +
                        "FROM sales_inv_history sih " +
                        "INNER JOIN sales_inv_history_dtl dtl " +
                        "ON sih.company_id = dtl.company_id AND sih.trans_no = dtl.trans_no " +
                        "WHERE sih.company_id = ${compID}  AND strftime('%Y', sih.created_at) = '${year}' " +
                        "GROUP BY dtl.stock_code, dtl.uom, sih.company_id) ivDtl " +
                        "ON ivDtl.stock_code = stk.stock_code " +
                        "AND ivDtl.uom = uom.uom " +
                        "AND ivDtl.company_id = stk.company_id "

            }
        }

        // filter is appended straight after the company condition, so it must begin with AND or be
        // empty.
        query += "WHERE stk.company_id = " + compID + " " + filter + " "

        // When grouping by stock code alone, only the sales UOM row (or otherwise the base UOM
        // row) is kept, so the UOM columns come from that one row.
        if (isViewGroupByCode){
            if(isShowSalesUom){
                query += "AND uom.is_sales_uom = 1 "
            } else{
                query += "AND uom.is_base = 1 "
            }
        }

        if (isViewGroupByCode) {
            query += "GROUP BY stk.stock_code "
        } else {
            query += "GROUP BY stk.stock_code, uom.uom "
        }

        query += sorting

        // queryArgs may be null when the query has no ? marks.
        val cursor: Cursor = db!!.rawQuery(query, queryArgs)

        if (cursor.moveToFirst()) {
            do {
                val stock = Stock()
                stock.company_id = cursor.getInt(0)
                stock.stock_code = cursor.getString(1) ?: ""
                stock.description = cursor.getString(2) ?: ""
                stock.description2 = cursor.getString(3) ?: ""
                stock.description3 = cursor.getString(4) ?: ""
                stock.bal_qty = cursor.getDouble(5)
                stock.tax_code = cursor.getString(6) ?: ""
                stock.tax_rate = cursor.getString(7) ?: ""
                stock.stock_group = cursor.getString(8) ?: ""
                stock.stock_category = cursor.getString(9) ?: ""
                stock.remark1 = cursor.getString(10) ?: ""
                stock.remark2 = cursor.getString(11) ?: ""
                stock.uom = cursor.getString(12) ?: ""
                stock.rate = cursor.getDouble(13)
                stock.barcode = cursor.getString(14) ?: ""
                stock.ref_price = cursor.getDouble(15)
                stock.min_sales_price = cursor.getDouble(16)
                stock.max_sales_price = cursor.getDouble(17)
                stock.ref_cost = cursor.getDouble(18)
                stock.img_path = cursor.getString(19) ?: ""
                stock.stock_brand = cursor.getString(20) ?: ""
                stock.shelf = cursor.getString(21) ?: ""
                stock.is_service_item = cursor.getInt(22)

                // FOR FILTER SECTION BY CATALOG
                var result = 23
                // result tracks the index of the next optional column, moving past each one that
                // was selected.
                if(filterTypeSec == 2){
                    if(!cursor.isNull(result)) {
                        stock.name = cursor.getString(result) ?: ""
                    }
                    result++
                }

                // BAL_QTY / UOM RATE
                stock.bal_qty = stock.bal_qty / stock.rate

                // BAL_QTY IF VIEW LOCATION QTY
                if(viewLocationQty){
                    // The location balance replaces the converted value and is not divided by
                    // rate. A missing location row (from the LEFT JOIN) leaves it at 0.
                    stock.bal_qty = 0.0
                    if(!cursor.isNull(result)) {
                        stock.bal_qty = cursor.getDouble(result)
                    }
                    result++
                }

                // Sold qty defaults to 0 when not shown or null
                stock.iv_sold_qty = 0.0
                if (showSoldQty && !cursor.isNull(result)) {
                    stock.iv_sold_qty = cursor.getDouble(result)
                }
                list.add(stock)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return list

    }

    /**
     * bindValue is only used when isViewLocationQty is true, where it must supply the single
     * location value.
     */
    fun getVanSalesStkList(isViewLocationQty: Boolean, bindValue: Array<String>?): ArrayList<Stock> {

        var where = ""

        if(isViewLocationQty){
            where = "WHERE stkloc.location = ? "
        }

        val list = ArrayList<Stock>()
        openDatabase()
        val db = this.myDataBase
        // Both joins are INNER, so stock without a UOM row or a location row is left out.
        var query = "SELECT " +
                "stk.stock_code," +     //0
                "stk.description," +    //1
                "stk.bal_qty," +        //2
                "stkloc.bal_qty, " +    //3
                "uom.uom," +                    //4
                "stkloc.location,"  +   //5
                "stkloc.sold_qty " +    //6
                "FROM stock stk  " +
                "INNER JOIN stock_uom uom " +
                "on stk.company_id = uom.company_id " +
                "AND stk.stock_code = uom.stock_code " +
                "INNER JOIN stock_location_qty stkloc " +
                "on stkloc.stock_code = stk.stock_code " +
                "AND stkloc.uom = uom.uom " +
                where +
                "ORDER BY stk.stock_code"

        val cursor = if(isViewLocationQty){
            db!!.rawQuery(query, bindValue)
        } else {
            db!!.rawQuery(query, null)
        }

        if (cursor.moveToFirst()) {
            do {
                val stock = Stock()
                stock.stock_code = cursor.getString(0) ?: ""
                stock.description = cursor.getString(1) ?: ""

                // Column 2 is the overall stock balance and column 3 the balance at the joined
                // location. The location balance is used only when filtering by location.
                if(!isViewLocationQty){
                    stock.bal_qty = cursor.getDouble(2)
                } else {
                    stock.bal_qty = cursor.getDouble(3)
                }

                stock.uom = cursor.getString(4) ?: ""
                stock.location = cursor.getString(5) ?: ""
                stock.sold_qty = cursor.getDouble(6)

                list.add(stock)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return list
    }

    /**
     * Delegates to the four-argument overload with "" and false for the extra arguments.
     */
    fun getStockInfo(code: String, uom: String): Stock {
        return getStockInfo(code, uom, "", false)
    }

    /**
     * Every public method opens the database, asserts myDataBase is set, and closes it before
     * returning. Every query is limited to the company in compID.
     */



    fun getStockInfo(
        code: String,
        uom: String,
        location: String,
        viewLocationQty: Boolean
    ): Stock {
        val instance = Stock()
        openDatabase()

        val db = myDataBase!!
        var queryString = if (viewLocationQty) {
            "SELECT stk.company_id, " +
                "stk.stock_code, " +
                "stk.description, " +
                "stk.description2, " +
                "stk.description3, " +
                "stk.bal_qty, " +
                "stk.tax_code, " +
                "stk.tax_rate," +
                "stk.stock_group, " +
                "stk.stock_category, " +
                "stk.remark1, " +
                "stk.remark2," +
                "uom.uom, " +
                "uom.rate, " +
                "uom.barcode, " +
                "uom.ref_price, " +
                "uom.min_sale_price, " +
                "uom.max_sale_price, " +
                "uom.ref_cost, " +
                "img.img_path, " +
                "stk.stock_brand, " +
                "stk.udf1, " +
                "stk.is_service_item, " +
                "uom.udf1 " +
                ", stkloc.bal_qty " +
                "FROM stock stk "
        }
        else {
            "SELECT stk.company_id, " +
                "stk.stock_code, " +
                "stk.description, " +
                "stk.description2, " +
                "stk.description3, " +
                "stk.bal_qty, " +
                "stk.tax_code, " +
                "stk.tax_rate," +
                "stk.stock_group, " +
                "stk.stock_category, " +
                "stk.remark1, " +
                "stk.remark2," +
                "uom.uom, " +
                "uom.rate, " +
                "uom.barcode, " +
                "uom.ref_price, " +
                "uom.min_sale_price, " +
                "uom.max_sale_price, " +
                "uom.ref_cost, " +
                "img.img_path, " +
                "stk.stock_brand, " +
                "stk.udf1, " +
                "stk.is_service_item, " +
                "uom.udf1 " +
                "FROM stock stk "
        }

        // The inner join on stock_uom means an item without a UOM row is never returned. Only the
        // image with seq 1 is joined, and a missing image leaves img_path as "".
        queryString += "INNER JOIN stock_uom uom ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                "LEFT JOIN stock_img img ON uom.company_id = img.company_id AND uom.stock_code = img.stock_code AND img.seq = 1 "

        if (viewLocationQty) {
            queryString += "LEFT JOIN stock_location_qty stkloc ON stkloc.company_id = uom.company_id AND stkloc.stock_code = uom.stock_code AND stkloc.uom = uom.uom "
            // The location test sits in the LEFT JOIN's ON clause rather than in WHERE. An item
            // with no row at that location is still returned, just with a NULL location balance.
            if (location.length > 0) {
                queryString += "AND stkloc.location = '${location.replace("'", "''")}' "
            }
        }

        // code and uom are bound parameters, while compID is an Int written straight into the SQL.
        // Grouping leaves at most one row for the requested code and UOM.
        queryString += "WHERE stk.company_id = $compID AND stk.stock_code = ? AND uom.uom = ? GROUP BY stk.stock_code,uom.uom ORDER BY stk.stock_code ASC"

        Log.d("dbtrace", queryString)

        val cursor = db.rawQuery(queryString, arrayOf(code, uom))

        // With at most one row the loop body runs once. When nothing matches, the default Stock()
        // is returned unchanged.
        if (cursor.moveToFirst()) {
            do {
                instance.company_id = cursor.getInt(0)

                // getString returns null for a NULL column, and every text field here falls back
                // to "".
                var temp = cursor.getString(1) ?: ""

                instance.stock_code = temp

                temp = cursor.getString(2) ?: ""
                instance.description = temp

                temp = cursor.getString(3) ?: ""
                instance.description2 = temp

                temp = cursor.getString(4) ?: ""
                instance.description3 = temp

                instance.bal_qty = cursor.getDouble(5)

                temp = cursor.getString(6) ?: ""
                instance.tax_code = temp

                temp = cursor.getString(7) ?: ""
                instance.tax_rate =temp

                temp = cursor.getString(8) ?: ""
                instance.stock_group = temp

                temp = cursor.getString(9) ?: ""
                instance.stock_category = temp

                temp = cursor.getString(10) ?: ""
                instance.remark1 = temp

                temp = cursor.getString(11) ?: ""
                instance.remark2 = temp

                temp = cursor.getString(12) ?: ""
                instance.uom = temp

                instance.rate = cursor.getDouble(13)

                temp = cursor.getString(14) ?: ""
                instance.barcode = temp

                instance.ref_price = cursor.getDouble(15)
                instance.min_sales_price = cursor.getDouble(16)
                instance.max_sales_price = cursor.getDouble(17)
                instance.ref_cost = cursor.getDouble(18)

                temp = cursor.getString(19) ?: ""
                instance.img_path = temp

                temp = cursor.getString(20) ?: ""
                instance.stock_brand = temp

                temp = cursor.getString(21) ?: ""
                instance.udf1 = temp

                instance.is_service_item = cursor.getInt(22)

                // Unlike the other text columns, this one has no empty-string fallback, so a NULL
                // uom.udf1 stays null.
                instance.udf1_uom = cursor.getString(23)

                // The stored balance is in base units, and dividing by this row's rate gives the
                // balance in this UOM. For example, 24 base units at rate 12 shows as 2.
                instance.bal_qty = instance.bal_qty / instance.rate

                // With location quantities on, the converted balance is discarded. The
                // stock_location_qty figure for this UOM replaces it as stored, without the rate
                // division, and no matching row gives 0.
                if (viewLocationQty) {
                    instance.bal_qty = 0.0
                    if (!cursor.isNull(24)) {
                        instance.bal_qty  = cursor.getDouble(24)
                    }
                }
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return instance
    }

    fun getAllStockHistory(
        filterBy: Int,
        sortingBy: Int,
        filterByList: Array<String>?,
        location: String,
        viewLocationQty: Boolean
    ): ArrayList<Stock> {
        var temp: String
        val sharedPreferences =
            myContext.getSharedPreferences(myPrefKey, Context.MODE_PRIVATE)

        // A missing preference means sold quantities are neither selected nor shown.
        val showSoldQty = sharedPreferences?.getBoolean(showSoldQtyKey, false) ?: false

        val filterQuery = getStockFilterSql(filterBy)

        var querySorting = getStockSortingSql(sortingBy)
        // Sorts 11 and 12 order by sold quantity, which is only selected when showSoldQty is on.
        // Otherwise the SQL falls back to sort 1.
        if (!showSoldQty) {
            if (sortingBy == 11 || sortingBy == 12) {
                querySorting = getStockSortingSql(1)
            }
        }

        // These sort and filter choices get the stock_page joins added below. Being inner joins,
        // they drop items not placed on any page item.
        val isPageModel = sortingBy == 9 || sortingBy == 10 ||
                filterBy == 5 || filterBy == 6

        // company settings decide which UOM rows are listed
        val companyInfo = getOneCompanyInfo()
        val isShowMultiUOM = companyInfo.is_show_multi_uom == 1
        val isShowSellingUOM = companyInfo.is_show_sales_uom == 1
        // Base-UOM mode simply means multi-UOM is off. It then lists one UOM per item: the sales
        // UOM if that setting is on, else the base UOM.
        val isShowBaseUOM = isShowMultiUOM != true

        val arrayList = ArrayList<Stock>()

        openDatabase()
        val db = myDataBase!!
        var queryString = if (viewLocationQty) {
            "SELECT stk.company_id, " +
                "stk.stock_code, " +
                "stk.description, " +
                "stk.description2, " +
                "stk.description3, " +
                "stk.bal_qty, " +
                "stk.tax_code, " +
                "stk.tax_rate," +
                "stk.stock_group, " +
                "stk.stock_category, " +
                "stk.remark1, " +
                "stk.remark2," +
                "uom.uom, " +
                "uom.rate, " +
                "uom.barcode, " +
                "uom.ref_price, " +
                "uom.min_sale_price, " +
                "uom.max_sale_price, " +
                "uom.ref_cost, " +
                "img.img_path, " +
                "stk.is_service_item " +
                ", stkloc.bal_qty "
        }
        else {
            "SELECT stk.company_id, " +
                "stk.stock_code, " +
                "stk.description, " +
                "stk.description2, " +
                "stk.description3, " +
                "stk.bal_qty, " +
                "stk.tax_code, " +
                "stk.tax_rate," +
                "stk.stock_group, " +
                "stk.stock_category, " +
                "stk.remark1, " +
                "stk.remark2," +
                "uom.uom, " +
                "uom.rate, " +
                "uom.barcode, " +
                "uom.ref_price, " +
                "uom.min_sale_price, " +
                "uom.max_sale_price, " +
                "uom.ref_cost, " +
                "img.img_path, " +
                "stk.is_service_item "
        }

        if (showSoldQty) {
            // This sums every joined invoice line in the group, and IFNULL turns an empty sum into
            // 0 instead of NULL.
            queryString += ", IFNULL(SUM(dtl.quantity), 0) as sold_qty "
        }

        queryString += "FROM stock stk " +
                "INNER JOIN stock_uom uom ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                "LEFT JOIN stock_img img ON uom.company_id = img.company_id AND uom.stock_code = img.stock_code AND img.seq = 1 " +
                "INNER JOIN sales_inv_history_dtl dtl ON dtl.stock_code = uom.stock_code AND dtl.uom = uom.uom AND dtl.company_id = stk.company_id " +
                "INNER JOIN sales_inv_history his ON his.trans_no = dtl.trans_no AND his.company_id = stk.company_id "

        if (viewLocationQty) {
            queryString += "LEFT JOIN stock_location_qty stkloc ON stkloc.company_id = uom.company_id AND stkloc.stock_code = uom.stock_code AND stkloc.uom = uom.uom "
            if (location.length > 0) {
                queryString += "AND stkloc.location = '${location.replace("'", "''")}' "
            }
        }

        if (isPageModel) {
            queryString += "INNER JOIN stock_page sp ON sp.company_id = stk.company_id " +
                    "INNER JOIN stock_page_group spg ON sp.id = spg.page_id " +
                    "INNER JOIN stock_page_item spi ON spg.id = spi.group_id AND stk.stock_code = spi.stock_code "
        }

        // rawQuery binds each ? in order, so filterByList must start with the customer code,
        // followed by any values filterQuery asks for. A null array leaves the customer
        // placeholder as NULL, which matches no row.
        queryString += "WHERE stk.company_id = $compID AND his.cust_code = ? $filterQuery " +
                (if (isShowBaseUOM) {
                    if (isShowSellingUOM) {
                        "AND uom.is_sales_uom = 1 "
                    } else {
                        "AND uom.is_base = 1 "
                    }
                } else {
                    ""
                })

        // In base-UOM mode the WHERE clause already leaves one UOM per item, so grouping by stock
        // code alone gives one row per item. In multi-UOM mode each item and UOM pair is its own
        // row.
        queryString += (if (isShowBaseUOM) "GROUP BY stk.stock_code " else "GROUP BY stk.stock_code, uom.uom ") + querySorting

        val cursor = db.rawQuery(queryString, filterByList)

        if (cursor.moveToFirst()) {
            do {
                val groups = Stock()
                groups.company_id = cursor.getInt(0)

                temp = cursor.getString(1) ?: ""

                groups.stock_code = temp

                temp = cursor.getString(2) ?: ""
                groups.description = temp

                temp = cursor.getString(3) ?: ""
                groups.description2 = temp

                temp = cursor.getString(4) ?: ""
                groups.description3 = temp

                groups.bal_qty = cursor.getDouble(5)

                temp = cursor.getString(6) ?: ""
                groups.tax_code = temp

                temp = cursor.getString(7) ?: ""
                groups.tax_rate =temp

                temp = cursor.getString(8) ?: ""
                groups.stock_group = temp

                temp = cursor.getString(9) ?: ""
                groups.stock_category = temp

                temp = cursor.getString(10) ?: ""
                groups.remark1 = temp

                temp = cursor.getString(11) ?: ""
                groups.remark2 = temp

                temp = cursor.getString(12) ?: ""
                groups.uom = temp

                groups.rate = cursor.getDouble(13)

                temp = cursor.getString(14) ?: ""
                groups.barcode = temp

                groups.ref_price = cursor.getDouble(15)
                groups.min_sales_price = cursor.getDouble(16)
                groups.max_sales_price = cursor.getDouble(17)
                groups.ref_cost = cursor.getDouble(18)

                temp = cursor.getString(19) ?: ""
                groups.img_path = temp


                groups.is_service_item = cursor.getInt(20)

                // the sold qty column follows the location qty column when both are selected
                var index = 21

                groups.bal_qty = groups.bal_qty / groups.rate

                if (viewLocationQty) {
                    groups.bal_qty = 0.0
                    if (!cursor.isNull(index)) {
                        groups.bal_qty  = cursor.getDouble(index)
                    }

                    index++
                }

                // This is reset to 0 so rows keep a defined value when sold quantities are not
                // selected or the sum is NULL.
                groups.iv_sold_qty = 0.0
                if (showSoldQty && !cursor.isNull(index)) {
                    groups.iv_sold_qty = cursor.getDouble(index)
                }

                arrayList.add(groups)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        // Sold-quantity sorts are applied here, on the loaded list. sortBy is stable, so when
        // showSoldQty is off every iv_sold_qty is 0.0 and the sort-1 order from SQL is kept.
        if (sortingBy == 11) {
            arrayList.sortBy { it.iv_sold_qty }
        }
        else if (sortingBy == 12) {
            arrayList.sortByDescending { it.iv_sold_qty }
        }

        return arrayList
    }

    fun getStockUOMList(code: String): ArrayList<Stock> {
        val arrayList = ArrayList<Stock>()
        openDatabase()

        val db = myDataBase!!
        // Ascending rate puts the smallest unit first.
        val queryString = "SELECT uom.uom, uom.rate FROM stock stk " +
                "INNER JOIN stock_uom uom ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                "WHERE stk.company_id = $compID AND stk.stock_code = ? " +
                "ORDER BY uom.rate ASC"

        Log.d("dbtrace", queryString)

        val cursor = db.rawQuery(queryString, arrayOf(code))

        if (cursor.moveToFirst()) {
            do {
                val groups = Stock()

                val temp = cursor.getString(0) ?: ""
                groups.uom = temp
                groups.rate = cursor.getDouble(1)

                arrayList.add(groups)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return arrayList
    }

    private fun getStockFilterYear(): String {
        val sharedPreferences =
            myContext.getSharedPreferences(myPrefKey, Context.MODE_PRIVATE)

        val typeFilter = sharedPreferences!!.getInt(soldQtyFilter, 0)

        val calendar = Calendar.getInstance()
        calendar.time = Date()

        val currentYear = calendar.get(Calendar.YEAR).toString()

        // A sold-qty filter setting of 1 selects the previous calendar year. Any other value,
        // including the default 0, selects the current year.
        return if (typeFilter == 1) {
            (calendar.get(Calendar.YEAR) - 1).toString()
        }
        else currentYear
    }

    //stock group
    fun insertIntoStockGroup(tempList: ArrayList<StockGroup>): Boolean {
        openDatabase()
        val db = myDataBase!!
        // All rows go into one transaction, so the whole batch is written in a single commit.
        db.beginTransaction()
        for (i: Int in 0 until tempList.size) {
            val stockGroupRow = tempList[i]
            val values = ContentValues()

            values.put("id", 0)
            values.put("company_id", stockGroupRow.company_id)
            values.put("stock_group", stockGroupRow.stock_group)
            values.put("description", stockGroupRow.description)
            values.put("parent_id", stockGroupRow.parent_id)

            // insert returns -1 instead of throwing when a row is rejected. That neither stops the
            // loop nor undoes the other rows, and the method still returns true.
            db.insert("stock_group", null, values)
        }
        // setTransactionSuccessful must come before endTransaction, or the whole batch is rolled
        // back.
        db.setTransactionSuccessful()
        db.endTransaction()

        closeDataBase()
        return true
    }

    fun getAllStockGroup(): ArrayList<StockGroup> {
        var arrayList = ArrayList<StockGroup>()

        openDatabase()
        val db = myDataBase!!

        // Only the current company's rows are listed, ordered by code, and NULL text is passed
        // through as null here.
        val cursor = db.rawQuery("SELECT stock_group,description FROM stock_group WHERE company_id = $compID ORDER BY stock_group ASC", null)

        if (cursor.moveToFirst()) {
            do {
                val groups = StockGroup()

                groups.stock_group = cursor.getString(0)
                groups.description = cursor.getString(1)

                arrayList.add(groups)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return arrayList
    }

    //stock category
    fun insertIntoStockCategory(tempList: ArrayList<StockCategory>): Boolean {
        openDatabase()
        val db = myDataBase!!
        // As with stock groups, every row is inserted inside one transaction and committed
        // together.
        db.beginTransaction()
        for (i: Int in 0 until tempList.size) {
            val stockCategoryRow = tempList[i]
            val values = ContentValues()

            values.put("id", 0)
            values.put("company_id", stockCategoryRow.company_id)
            values.put("stock_category", stockCategoryRow.stock_category)
            values.put("description", stockCategoryRow.description)

            db.insert("stock_category", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()

        closeDataBase()
        return true
    }

    fun getAllStockCategory(): ArrayList<StockCategory> {
        var arrayList = ArrayList<StockCategory>()

        openDatabase()
        val db = myDataBase!!

        val cursor = db.rawQuery("SELECT stock_category,description FROM stock_category WHERE company_id = $compID ORDER BY stock_category ASC", null)

        if (cursor.moveToFirst()) {
            do {
                val groups = StockCategory()

                groups.stock_category = cursor.getString(0)
                groups.description = cursor.getString(1)

                arrayList.add(groups)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return arrayList
    }

    //stock brand
    fun insertIntoStockBrand(tempList: ArrayList<StockBrand>): Boolean {
        openDatabase()
        val db = myDataBase!!
        // As with stock groups, every row is inserted inside one transaction and committed
        // together.
        db.beginTransaction()
        for (i: Int in 0 until tempList.size) {
            val stockBrandRow = tempList[i]
            val values = ContentValues()

            values.put("id", 0)
            values.put("company_id", stockBrandRow.company_id)
            values.put("stock_brand", stockBrandRow.stock_brand)
            values.put("description", stockBrandRow.description)

            db.insert("stock_brand", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()

        closeDataBase()
        return true
    }

    fun getAllStockBrand(): ArrayList<StockBrand> {
        var arrayList = ArrayList<StockBrand>()

        openDatabase()
        val db = myDataBase!!

        val cursor = db.rawQuery("SELECT stock_brand,description FROM stock_brand WHERE company_id = $compID ORDER BY stock_brand ASC", null)

        if (cursor.moveToFirst()) {
            do {
                val groups = StockBrand()

                groups.stock_brand = cursor.getString(0)
                groups.description = cursor.getString(1)

                arrayList.add(groups)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return arrayList
    }



    /**
     * As a Kotlin object, this helper is built once, on first use. The name from
     * tempObj.getCurrentDBName() is read only then and stays fixed for the life of the process. The
     * schema version is 1.
     */

    // Writes into temp_stock_uom when isTemp is set, otherwise into stock_uom
    fun insertIntoStockUOM(tempList: ArrayList<StockUOM>, isTemp: Boolean): Boolean {
        openDatabase()
        // All rows go into one transaction and are committed together. insert returns -1 rather
        // than throwing when a row is rejected, so that row is skipped, the others still commit
        // and the method still returns true. An empty list commits nothing and also returns true.
        myDataBase!!.beginTransaction()

        for(uom in tempList) {
            val cv = ContentValues().apply {
                put("id", uom.id)
                put("company_id", uom.company_id)
                put("stock_code", uom.stock_code)
                put("uom", uom.uom)
                put("rate", uom.rate)
                put("shelf", uom.shelf)
                put("bal_qty", uom.bal_qty)
                put("barcode", uom.barcode)
                put("ref_price", uom.ref_price)
                put("min_sale_price", uom.min_sale_price)
                put("max_sale_price", uom.max_sale_price)
                put("ref_cost", uom.ref_cost)
                put("min_cost", uom.min_cost)
                put("max_cost", uom.max_cost)
                put("bal_qty", uom.bal_qty)
                put("min_qty", uom.min_qty)
                put("max_qty", uom.max_qty)
                put("udf1", uom.udf1)
                put("udf2", uom.udf2)
                put("udf3", uom.udf3)
                put("is_base", uom.is_base)
                put("is_sales_uom", uom.is_sales_uom)
                put("created_type", uom.created_type)
                put("created_at", uom.created_at)
                put("created_by", uom.created_by)
                put("updated_at", uom.updated_at)
                put("updated_by", uom.updated_by)
                put("deleted_at", uom.deleted_at)
                put("deleted_by", uom.deleted_by)
                put("sync_count", uom.sync_count)
                put("parent_id", uom.parent_id)
            }
            // The table is chosen per call, so one batch never mixes temp_stock_uom and stock_uom
            // rows.
            if (isTemp) {
                myDataBase!!.insert("temp_stock_uom", null, cv)
            } else {
                myDataBase!!.insert("stock_uom", null, cv)
            }
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getStockUom(stkCode: String): ArrayList<StockUOM> {
        val sql = "SELECT id,company_id,stock_code,uom,rate,shelf,barcode, ref_price,min_sale_price,max_sale_price," +
                "ref_cost,min_cost,max_cost,bal_qty,min_qty,max_qty FROM stock_uom " +
                "WHERE company_id = ? AND stock_code = ? ORDER BY rate ASC"
        val list = arrayListOf<StockUOM>()

        openDatabase()
        val c = myDataBase!!.rawQuery(sql, arrayOf(compID.toString(), stkCode))
        if (c.moveToFirst()) {
            do {
                list += StockUOM().apply {
                    id = c.getInt(0)
                    company_id = c.getInt(1)
                    stock_code = c.getString(2)
                    uom = c.getString(3)
                    rate = c.getDouble(4)
                    shelf = c.getString(5)
                    barcode = c.getString(6)
                    ref_price = c.getDouble(7)
                    min_sale_price = c.getDouble(8)
                    max_sale_price = c.getDouble(9)
                    ref_cost = c.getDouble(10)
                    min_cost = c.getDouble(11)
                    max_cost = c.getDouble(12)
                    bal_qty = c.getDouble(13)
                    min_qty = c.getDouble(14)
                    max_qty = c.getDouble(15)
                }
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()

        return list
    }

    fun insertIntoStockImg(tempList: ArrayList<StockImage>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        tempList.forEach {
            val cv = ContentValues().apply {
                put("id", it.id)
                put("company_id", it.company_id)
                put("stock_code", it.stock_code)
                put("uom", it.uom)
                put("img_path", it.img_path)
                put("seq", it.seq)
                put("created_at", it.created_at)
                put("updated_at", it.updated_at)
                put("deleted_at", it.deleted_at)
            }
            myDataBase!!.insert("stock_img", null, cv)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    fun getAllStkImg(): ArrayList<StockImage> {
        val list = arrayListOf<StockImage>()
        openDatabase()

        // There is no company filter, so image paths for every company are returned, and only
        // img_path is filled in.
        val c = myDataBase!!.rawQuery("SELECT img_path FROM stock_img", null)
        if (c.moveToFirst()) {
            do {
                list += StockImage().apply {
                    img_path = c.getString(0)
                }
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return list
    }

    /**
     * bindValue must give the company_id and then the stock_code, matching the two placeholders in
     * that order.
     */
    fun getStkImg(bindValue: Array<String>?): ArrayList<String> {
        val list = arrayListOf<String>()
        openDatabase()

        val c = myDataBase!!.rawQuery("SELECT img_path FROM stock_img " +
                "WHERE company_id = ? AND stock_code = ? ORDER BY seq", bindValue)
        if (c.moveToFirst()) {
            do {
                list += c.getString(0)
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return list
    }

    fun insertIntoUserHasCompany(tempList: ArrayList<UserHasCompany>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for(uc in tempList) {
            val cv = ContentValues()
            cv.put("id", uc.id)
            cv.put("company_id", uc.company_id)
            cv.put("user_id", uc.user_id)

            myDataBase!!.insert("user_has_company",null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllUserHasCompany(): ArrayList<UserHasCompany> {
        val list = arrayListOf<UserHasCompany>()
        openDatabase()
        // compID is an Int written straight into the SQL, so no bind argument is needed.
        val c = myDataBase!!.rawQuery("SELECT id, company_id, user_id FROM user_has_company " +
                "WHERE company_id = $compID", null)

        if (c.moveToFirst()) {
            do {
                list += UserHasCompany().apply {
                    id = c.getInt(0)
                    company_id = c.getInt(1)
                    user_id = c.getInt(2)
                }
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return list
    }

    /*====User_Info=====*/
    fun insertIntoUserInfo(tempList: ArrayList<UserInfo>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for(ui in tempList) {
            val cv = ContentValues().apply {
                put("id", ui.id)
                put("pivot_id", ui.pivot_id)
                put("code", ui.code)
                put("active", ui.active)
                put("location", ui.location)
                put("modify_by", ui.modify_by)
                put("created_at", ui.created_at)
                put("updated_at", ui.updated_at)
                put("parent_id", ui.parent_id)
            }
            myDataBase!!.insert("user_info",null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllUserInfo(filter: String): ArrayList<UserInfo> {
        val list = arrayListOf<UserInfo>()
        openDatabase()
        // filter is placed directly after the table name, so it must be empty or a complete clause
        // such as a WHERE or ORDER BY.
        val c = myDataBase!!.rawQuery("SELECT id, pivot_id, code, active, location, parent_id FROM user_info $filter", null)

        if (c.moveToFirst()) {
            do {
                list += UserInfo().apply {
                    id = c.getInt(0)
                    pivot_id = c.getInt(1)
                    code = c.getString(2)
                    active = c.getInt(3)
                    location = c.getString(4)
                    parent_id = c.getInt(5)
                }
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return list
    }

    fun getPriceRule(settingID: Int): ArrayList<PriceRule> {
        val list = arrayListOf<PriceRule>()
        openDatabase()

        val c = myDataBase!!.rawQuery("SELECT id, caption, value FROM user_has_setting " +
                "WHERE company_id = $compID AND setting_id = $settingID " +
                "ORDER BY CAST(value AS INTEGER) ASC", null)
        if (c.moveToFirst()) {
            do {
                list += PriceRule().apply {
                    id = c.getInt(0)
                    // A NULL caption becomes an empty string, so name is never null.
                    name = c.getString(1) ?: ""
                    // A NULL value becomes seq 0. Text that is not a whole number makes toInt
                    // throw NumberFormatException.
                    seq = (c.getString(2) ?: "0").toInt()
                }
            } while (c.moveToNext())
        }

        c.close()
        closeDataBase()

        return list
    }

    /*=====User Has Setting=====*/
    fun insertIntoUserHasSetting(tempList: ArrayList<UserHasSetting>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for(us in tempList) {
            val cv = ContentValues().apply {
                put("id", us.id)
                put("company_id", us.company_id)
                put("user_id", us.user_id)
                put("setting_id", us.setting_id)
                put("value", us.value)
                put("pivot_id", us.pivot_id)
                put("setting_detail_id", us.setting_detail_id)
                put("setting", us.setting)
                put("caption", us.caption)
            }

            myDataBase!!.insert("user_has_setting",null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getUserHasSetting(): ArrayList<UserHasSetting> {
        // Passing null means no setting_id filter, so every matching row for the company is
        // returned.
        return getUserHasSetting(null)
    }

    //get specific fields from user_has_setting with filter
    fun getUserHasSetting(sID: Int?): ArrayList<UserHasSetting> {
        val list = arrayListOf<UserHasSetting>()
        openDatabase()
        val sql = "SELECT setting_id, value, caption FROM user_has_setting " +
                "WHERE company_id = $compID AND user_id <> 0 " +
                (if(sID != null) "AND setting_id = '$sID' " else "") +
                        "ORDER BY id ASC"
        Log.d("tester", sql)
        val c = myDataBase!!.rawQuery(sql, null)
        if (c.moveToFirst()) {
            do {
                // Only setting_id and value are read here. caption is selected but left at its
                // default.
                list += UserHasSetting().apply {
                    setting_id = c.getInt(0)
                    value = c.getString(1)
                }
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return list
    }

    /*=====Company===*/
    fun insertIntoCompany(tempList: ArrayList<Company>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for(tmp in tempList) {
            val cv = ContentValues().apply {
                put("id", tmp.id)
                put("company_name", tmp.company_name)
                put("active", tmp.active)
                put("created_at", tmp.created_at)
                put("updated_at", tmp.updated_at)
                put("deleted_at", tmp.deleted_at)
            }
            myDataBase!!.insert("company",null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    //get all company
    fun getAllCompany(isJoinUser: Boolean): ArrayList<Company> {
        val list = arrayListOf<Company>()
        openDatabase()

        // The join keeps a company only when it is active and is linked through user_has_company
        // to an active user_info row (uhc.id = ui.pivot_id). There is no DISTINCT, so a company
        // with several such links is returned once per link.
        val sql = if(isJoinUser) "SELECT c.id, c.company_name FROM company c INNER JOIN user_has_company uhc ON c.id = uhc.company_id " +
                "INNER JOIN user_info ui ON uhc.id = ui.pivot_id WHERE c.active = 1 AND ui.active = 1 ORDER BY c.id ASC"
            else "SELECT id, company_name FROM company WHERE active = 1 ORDER BY id ASC"

        val c = myDataBase!!.rawQuery(sql, null)
        if (c.moveToFirst()) {
            do {
                list += Company().apply {
                    id = c.getInt(0)
                    company_name = c.getString(1)
                }
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return list
    }

    fun getSingleCompany(): Company {
        val company = Company().apply {
            // Inside apply, id and company_name set fields on the new Company, while myDataBase
            // and compID still resolve to this object. If no row has id compID, the Company is
            // returned with its default fields.
            openDatabase()
            val c = myDataBase!!.rawQuery("SELECT id, company_name FROM company " +
                    "WHERE id = $compID ORDER BY id ASC", null)
            if (c.moveToFirst()) {
                do {
                    id = c.getInt(0)
                    company_name = c.getString(1)
                } while (c.moveToNext())
            }
            c.close()
            closeDataBase()
        }
        return company
    }

    /*=====Company Info===*/
    fun insertIntoCompanyInfo(tempList: ArrayList<CompanyInfo>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        for(ci in tempList) {
            val cv = ContentValues().apply {
                put("id", ci.id)
                put("company_id", ci.company_id)
                put("email", ci.email)
                put("reg_no", ci.reg_no)
                put("address_1", ci.address_1)
                put("address_2", ci.address_2)
                put("address_3", ci.address_3)
                put("address_4", ci.address_4)
                put("tax_code", ci.tax_code)
                put("tax_rate", ci.tax_rate)
                put("phone", ci.phone)
                put("fax", ci.fax)
                put("website", ci.website)
                put("logo_img_path", ci.logo_img_path)
                put("price_decimal", ci.price_decimal)
                put("stock_decimal", ci.stock_decimal)
                put("tax_starting_date", ci.tax_starting_date)
                put("is_tax", ci.is_tax)
                put("is_tax_inclusive", ci.is_tax_inclusive)
                put("package_calculation", ci.package_calculation)
                put("tax_inclusive_by", ci.tax_inclusive_by)
                put("tax_inclusive_type", ci.tax_inclusive_type)
                put("bill_addr_type", ci.bill_addr_type)
                put("disc_round_type", ci.disc_round_type)
                put("banner_img", ci.banner_img)
                put("cheque_length", ci.cheque_length)
                put("bank_detail", ci.bank_detail)
                put("is_show_multi_uom", ci.is_show_multi_uom)
                put("so_qty_checking", ci.so_qty_checking)
                put("is_deduct_qty", ci.is_deduct_qty)
                put("is_server_report", ci.is_server_report)
                put("is_show_sales_uom", ci.is_show_sales_uom)
            }
            myDataBase!!.insert("company_info",null, cv)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getCompanyInfo(): ArrayList<CompanyInfo> {
        return getCompanyInfo(compID)
    }

    // Returns the last matching row, or an empty CompanyInfo when there is none
    fun getOneCompanyInfo(): CompanyInfo {
        var ci = CompanyInfo()
        for(x in getCompanyInfo(compID)) {
            ci = x
        }
        return ci
    }

    /**
     * Each public method opens the database on entry and closes it before returning, so callers never
     * hold a connection between calls.
     */



    /**
     * Returns one entry per company_info row joined to the company, or an empty list when
     * companyID matches nothing.
     */
    fun getCompanyInfo(companyID: Int): ArrayList<CompanyInfo> {
        var temp: CompanyInfo
        val tempList = ArrayList<CompanyInfo>()
        var SelectQUERY: String

        openDatabase()

        SelectQUERY = "SELECT a.company_name, b.id,b.company_id,b.email,b.reg_no,b.address_1,b.address_2,b.address_3,b.address_4,b.tax_code,b.tax_rate,b.phone,b.fax,b.website,b.logo_img_path,b.price_decimal,b.stock_decimal,b.tax_starting_date,b.is_tax,b.is_tax_inclusive,b.package_calculation,b.tax_inclusive_by,b.tax_inclusive_type,b.bill_addr_type,b.disc_round_type,b.banner_img,b.cheque_length,b.bank_detail,b.is_show_multi_uom,b.so_qty_checking,b.is_deduct_qty,b.is_server_report, b.is_show_sales_uom "
        SelectQUERY += " FROM company a"
        SelectQUERY += " INNER JOIN company_info b ON a.id = b.company_id"
        // companyID is an Int, so splicing it into the SQL text can only produce a number.
        SelectQUERY += " WHERE a.id = $companyID"

        // The getX indexes below follow the SELECT column order; adding or reordering a column
        // means shifting every index after it.
        val c = myDataBase!!.rawQuery(SelectQUERY, null)
        if (c.moveToFirst()) {
            do {

                temp = CompanyInfo()
                temp.company_name = c.getString(0)
                temp.id = c.getInt(1)
                temp.company_id = c.getInt(2)
                temp.email = c.getString(3)
                temp.reg_no = c.getString(4)
                temp.address_1 = c.getString(5)
                temp.address_2 = c.getString(6)
                temp.address_3 = c.getString(7)
                temp.address_4 = c.getString(8)
                temp.tax_code = c.getString(9)
                // tax_rate is read as a double, so a rate such as 6.5 keeps its fraction.
                temp.tax_rate = c.getDouble(10)
                temp.phone = c.getString(11)
                temp.fax = c.getString(12)
                temp.website = c.getString(13)
                temp.logo_img_path = c.getString(14)
                temp.price_decimal = c.getInt(15)
                temp.stock_decimal = c.getInt(16)
                temp.tax_starting_date = c.getString(17)
                temp.is_tax = c.getInt(18)
                temp.is_tax_inclusive = c.getInt(19)
                temp.package_calculation = c.getInt(20)
                temp.tax_inclusive_by = c.getInt(21)
                temp.tax_inclusive_type = c.getInt(22)
                temp.bill_addr_type = c.getInt(23)
                temp.disc_round_type = c.getInt(24)
                temp.banner_img = c.getString(25)
                temp.cheque_length = c.getInt(26)
                temp.bank_detail = c.getString(27)
                temp.is_show_multi_uom = c.getInt(28)
                temp.so_qty_checking = c.getInt(29)
                temp.is_deduct_qty = c.getInt(30)
                temp.is_server_report = c.getInt(31)
                temp.is_show_sales_uom = c.getInt(32)
                tempList.add(temp)

            } while (c.moveToNext())
        }
        c.close()

        closeDataBase()
        return tempList
    }

    fun insertIntoModule(tempList: ArrayList<Module>): Boolean {
        var temp: Module
        openDatabase()

        // All rows go in under one transaction, so the batch commits together and SQLite does not
        // sync to disk once per row.
        myDataBase!!.beginTransaction()
        for (i in 0 until tempList.size) {
            temp = tempList[i]
            val values = ContentValues()
            values.put("id", temp.id)
            values.put("company_id", temp.company_id)
            values.put("module_id", temp.module_id)
            values.put("sub_module_id", temp.sub_module_id)
            values.put("sub_module", temp.sub_module)
            // insert() reports a rejected row by returning -1 rather than throwing, so the other
            // rows still commit.
            myDataBase!!.insert("module", null, values)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        // The result is true whenever the method returns, however many rows were written.
        return true
    }


    /**
     * Fills the temp_ history table in one transaction; an empty list commits nothing.
     */
    fun insertIntoSalesInvHistory(tempList: ArrayList<SalesInvHist>) {
        var temp: SalesInvHist
        openDatabase()

        myDataBase!!.beginTransaction()

        for (i in 0 until tempList.size) {

            temp = tempList[i]
            val values = ContentValues()
            values.put("trans_id", temp.trans_id)
            values.put("company_name", temp.company_name)
            values.put("company_id", temp.company_id)
            values.put("cust_code", temp.cust_code)
            values.put("cust_name", temp.cust_name)
            values.put("cust_name2", temp.cust_name2)
            values.put("cust_tax_code", temp.cust_tax_code)
            values.put("cust_tax_rate", temp.cust_tax_rate)
            values.put("cust_price_tag", temp.cust_price_tag)
            values.put("currency_code", temp.currency_code)
            values.put("currency_rate", temp.currency_rate)
            values.put("area", temp.area)
            values.put("country", temp.country)
            values.put("agent", temp.agent)
            values.put("term", temp.term)
            values.put("bef_tax_amt", temp.bef_tax_amt)
            values.put("tax_amt", temp.tax_amt)
            values.put("total_amt", temp.total_amt)
            values.put("one_cent_adj", temp.one_cent_adj)
            values.put("five_cent_adj", temp.five_cent_adj)
            values.put("is_one_cent", temp.is_one_cent)
            values.put("is_five_cent", temp.is_five_cent)
            values.put("trans_no", temp.trans_no)
            values.put("trans_type", temp.trans_type)
            // trans_status is always written as 0, whatever the incoming record holds.
            values.put("trans_status", 0)
            values.put("trans_item_count", temp.trans_item_count)
            values.put("is_cancelled", temp.is_cancelled)
            values.put("is_tax_inclusive", temp.is_tax_inclusive)
            values.put("is_confirm", temp.is_confirm)
            values.put("created_at", temp.created_at)
            values.put("created_by", temp.created_by)
            values.put("updated_at", temp.updated_at)
            values.put("updated_by", temp.updated_by)
            values.put("sent_at", temp.sent_at)
            values.put("app_version", temp.app_version)
            values.put("print_count", temp.print_count)
            values.put("project", temp.project)
            values.put("latitude", temp.latitude)
            values.put("longitude", temp.longitude)
            values.put("address1", temp.address1)
            values.put("address2", temp.address2)
            values.put("address3", temp.address3)
            values.put("address4", temp.address4)
            values.put("phone", temp.phone)
            values.put("fax", temp.fax)
            values.put("email", temp.email)
            values.put("attention", temp.attention)
            values.put("branch_type", temp.branch_type)
            values.put("branch_name", temp.branch_name)
            values.put("d_address1", temp.d_address1)
            values.put("d_address2", temp.d_address2)
            values.put("d_address3", temp.d_address3)
            values.put("d_address4", temp.d_address4)
            values.put("d_phone", temp.d_phone)
            values.put("d_fax", temp.d_fax)
            values.put("d_email", temp.d_email)
            values.put("d_attention", temp.d_attention)
            values.put("credit_limit_ctrl", temp.credit_limit_ctrl)
            values.put("overdue_ctrl", temp.overdue_ctrl)
            values.put("remark1", temp.remark1)
            values.put("remark2", temp.remark2)
            values.put("remark3", temp.remark3)
            values.put("remark4", temp.remark4)
            values.put("remark5", temp.remark5)
            values.put("user_type", temp.user_type)
            values.put("sync_count", temp.sync_count)
            values.put("id", temp.id)
            values.put("ref1", temp.ref1)

            myDataBase!!.insert("temp_sales_inv_history", null, values)

        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
    }

    /**
     * Same batch pattern as the header insert, targeting temp_sales_inv_history_dtl.
     */
    fun insertIntoSalesInvHistoryDtl(tempList: ArrayList<SalesInvHistDtl>) {
        var temp: SalesInvHistDtl
        openDatabase()

        myDataBase!!.beginTransaction()

        for (i in 0 until tempList.size) {

            temp = tempList[i]
            val values = ContentValues()
            values.put("id", temp.id)
            values.put("trans_id", temp.trans_id)
            values.put("stock_id", temp.stock_id)
            values.put("stock_code", temp.stock_code)
            values.put("description", temp.description)
            values.put("description2", temp.description2)
            values.put("description3", temp.description3)
            values.put("uom", temp.uom)
            values.put("rate", temp.rate)
            values.put("unit_price", temp.unit_price)
            values.put("quantity", temp.quantity)
            values.put("disc_pattern", temp.disc_pattern)
            values.put("disc_total_amt", temp.disc_total_amt)
            values.put("sub_total", temp.sub_total)
            values.put("tax_amt", temp.tax_amt)
            values.put("tax_inc_amt", temp.tax_inc_amt)
            values.put("tax_code", temp.tax_code)
            values.put("tax_rate", temp.tax_rate)
            values.put("is_tax_inclusive", temp.is_tax_inclusive)
            values.put("project", temp.project)
            values.put("location", temp.location)
            values.put("seq", temp.seq)
            values.put("delivery_date", temp.delivery_date)
            values.put("printable", temp.printable)
            values.put("barcode", temp.barcode)
            values.put("type", temp.type)
            values.put("img_path", temp.img_path)
            values.put("remark_dtl1", temp.remark_dtl1)
            values.put("remark_dtl2", temp.remark_dtl2)
            values.put("remark_dtl3", temp.remark_dtl3)
            values.put("remark_dtl4", temp.remark_dtl4)
            values.put("remark_dtl5", temp.remark_dtl5)
            values.put("remark_dtl6", temp.remark_dtl6)
            values.put("remark_dtl7", temp.remark_dtl7)
            values.put("remark_dtl8", temp.remark_dtl8)
            values.put("remark_dtl9", temp.remark_dtl9)
            values.put("remark_dtl10", temp.remark_dtl10)
            values.put("sync_count", temp.sync_count)
            values.put("trans_no", temp.trans_no)
            values.put("company_id", temp.company_id)

            myDataBase!!.insert("temp_sales_inv_history_dtl", null, values)

        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
    }

    /**
     * Returns past invoice lines for one customer and item, newest first, within the compID
     * company.
     */
    fun getHistoryDtlBasedOnItem(custCode: String, stkCode: String, uom: String): ArrayList<SalesInvHistDtl> {
        var SelectQUERY: String
        var data: SalesInvHistDtl

        val tempList = ArrayList<SalesInvHistDtl>()


        // Starts with three arguments for the uom-filtered query; it must hold exactly as many
        // values as the chosen query has ? placeholders.
        var whereArg = arrayOf(custCode, stkCode, uom)

        openDatabase()

        // An empty uom matches the item in any unit of measure
        if (uom.isEmpty()) {
            SelectQUERY = "SELECT a.trans_id, a.trans_no, a.company_id, a.cust_code, a.created_at, b.stock_code, b.uom, b.quantity, b.unit_price, b.disc_pattern"
            SelectQUERY += " FROM sales_inv_history a"
            // Lines are matched to their header by trans_no together with company_id, so equal
            // trans_no values in different companies do not mix.
            SelectQUERY += " INNER JOIN sales_inv_history_dtl b ON a.trans_no = b.trans_no AND a.company_id = b.company_id"
            SelectQUERY += " WHERE a.cust_code = ? AND b.stock_code = ? AND a.company_id = $compID "
            SelectQUERY += "ORDER BY a.created_at DESC"
            // The query without a uom filter has only two placeholders, so uom is dropped from the
            // arguments.
            whereArg = arrayOf(custCode, stkCode)

        } else {
            SelectQUERY = "SELECT a.trans_id, a.trans_no, a.company_id, a.cust_code, a.created_at, b.stock_code, b.uom, b.quantity, b.unit_price, b.disc_pattern"
            SelectQUERY += " FROM sales_inv_history a"
            SelectQUERY += " INNER JOIN sales_inv_history_dtl b ON a.trans_no = b.trans_no AND a.company_id = b.company_id"
            SelectQUERY += " WHERE a.cust_code = ? AND b.stock_code = ? AND b.uom = ? AND a.company_id = $compID "
            SelectQUERY += "ORDER BY a.created_at DESC"
        }


        // Customer, stock code and uom go in as bound arguments, so quotes in them cannot alter
        // the SQL.
        val c = myDataBase!!.rawQuery(SelectQUERY, whereArg)
        if (c.moveToFirst()) {
            do {
                data = SalesInvHistDtl()
                data.trans_id = c.getLong(0)
                // getString returns null for a NULL column; the fallback keeps the fields non-null
                // as empty strings.
                data.trans_no = c.getString(1) ?: ""
                data.created_at = c.getString(4) ?: ""
                data.stock_code = c.getString(5) ?: ""
                data.uom = c.getString(6) ?: ""
                data.quantity = c.getDouble(7)
                data.unit_price = c.getDouble(8)
                data.disc_pattern = c.getString(9) ?: ""
                tempList.add(data)
            } while (c.moveToNext())
        }
        c.close()
        closeDataBase()
        return tempList
    }

    /**
     * Lists customers of the compID company that appear in sales_inv_history, sorted by name.
     */
    fun getCustListSalesInv(): ArrayList<Customer> {
        var data: Customer

        val tempList = ArrayList<Customer>()
        var SelectQUERY: String
        openDatabase()

        SelectQUERY = "SELECT c.company_id, c.cust_code, c.cust_name, c.cust_name2 FROM sales_inv_history a"
        SelectQUERY += " INNER JOIN customer c ON a.cust_code = c.cust_code AND a.company_id = c.company_id"
        SelectQUERY += " WHERE a.company_id = $compID"
        // A customer with many invoices still appears once, because rows are grouped by cust_code.
        SelectQUERY += " GROUP BY c.cust_code"
        SelectQUERY += " ORDER BY c.cust_name ASC"

        // Writes the full query text to logcat under the dbtrace tag.
        Log.d("dbtrace", SelectQUERY)

        val c = myDataBase!!.rawQuery(SelectQUERY, null)
        if (c.moveToFirst()) {
            do {
                data = Customer()
                data.company_id = c.getInt(0)
                data.cust_code = c.getString(1) ?: ""
                data.cust_name = c.getString(2) ?: ""
                data.cust_name2 = c.getString(3) ?: ""
                tempList.add(data)
            } while (c.moveToNext())
        }
        c.close()

        closeDataBase()
        return tempList
    }

    /**
     * Forwards to the same four-argument getSalesInvHistory as the plain variant; the two differ
     * only in passing true as the last argument instead of false.
     */
    fun getSalesInvHistoryForReport(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<SalesInvHist> {
        return getSalesInvHistory(whereQuery, orderBy, bindValue, true)
    }

    fun getSalesInvHistory(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<SalesInvHist> {
        return getSalesInvHistory(whereQuery, orderBy, bindValue, false)
    }


    /*
     * Queries that read sales invoice history, top customers, top stock items,
     * stock groups and categories, and monthly sales totals from the database.
     */



    /************************* Queries for Sales History *****************************************************************/

    fun getSalesInvHistory(whereQuery: String, orderBy: String, bindValue: Array<String>?, isReport: Boolean): ArrayList<SalesInvHist>{
        val arr: ArrayList<SalesInvHist> = ArrayList()

        // open the database
        openDatabase()
        // openDatabase must leave myDataBase set, or this throws NullPointerException.
        val db = myDataBase!!

        // The detail and stock joins are added only when isReport is true, and only then may
        // whereQuery filter on d. and s. columns. Each invoice then yields one row per detail
        // line, and GROUP BY h.trans_no folds them back to one row per invoice. whereQuery sits
        // between the joins and GROUP BY, so it must be empty or start with WHERE. orderBy follows
        // GROUP BY, so it must be empty or start with ORDER BY.
        val cursor = db.rawQuery(
            "SELECT h.trans_no, DATE(h.created_at), h.cust_code, h.cust_name, c.cust_name2, h.term, h.agent, h.total_amt, h.trans_id, " +
                    "h.company_id, h.remark1, h.tax_amt, h.address1, h.address2, h.address3, h.address4, h.attention, h.phone, " +
                    "h.d_address1, h.d_address2, h.d_address3, h.d_address4, h.d_phone, h.d_attention, h.ref1, c.cust_name FROM sales_inv_history h " +
                    (if(isReport) "INNER JOIN sales_inv_history_dtl d ON h.trans_no = d.trans_no AND h.company_id = d.company_id " else "") +
                            (if(isReport) "LEFT JOIN stock s ON s.stock_code = d.stock_code AND d.company_id = s.company_id " else "") +
            "LEFT JOIN customer c ON h.cust_code = c.cust_code AND h.company_id = c.company_id " +
                    whereQuery + " GROUP BY h.trans_no " + orderBy,
            bindValue)

        if(cursor.moveToFirst()){
            do{
                val w = SalesInvHist()
                // Cursor indexes follow the SELECT list order, so adding or moving a column shifts
                // every index after it.
                w.trans_no = if(cursor.getString(0) == null) "" else cursor.getString(0)
                w.created_at = if(cursor.getString(1) == null) "" else cursor.getString(1)
                w.cust_code = if(cursor.getString(2) == null) "" else cursor.getString(2)
                w.cust_name = if(cursor.getString(3) == null) "" else cursor.getString(3)
                w.cust_name2 = if(cursor.getString(4) == null) "" else cursor.getString(4)
                w.term = if(cursor.getString(5) == null) "" else cursor.getString(5)
                w.agent = if(cursor.getString(6) == null) "" else cursor.getString(6)
                w.total_amt = cursor.getDouble(7)
                w.trans_id = cursor.getLong(8)
                w.company_id = cursor.getInt(9)
                w.remark1 = if(cursor.getString(10) == null) "" else cursor.getString(10)
                w.tax_amt = cursor.getDouble(11)
                w.address1 = if(cursor.getString(12) == null) "" else cursor.getString(12)
                w.address2 = if(cursor.getString(13) == null) "" else cursor.getString(13)
                w.address3 = if(cursor.getString(14) == null) "" else cursor.getString(14)
                w.address4 = if(cursor.getString(15) == null) "" else cursor.getString(15)
                w.attention = if(cursor.getString(16) == null) "" else cursor.getString(16)
                w.phone = if(cursor.getString(17) == null) "" else cursor.getString(17)
                w.d_address1 = if(cursor.getString(18) == null) "" else cursor.getString(18)
                w.d_address2 = if(cursor.getString(19) == null) "" else cursor.getString(19)
                w.d_address3 = if(cursor.getString(20) == null) "" else cursor.getString(20)
                w.d_address4 = if(cursor.getString(21) == null) "" else cursor.getString(21)
                w.d_phone = if(cursor.getString(22) == null) "" else cursor.getString(22)
                w.d_attention = if(cursor.getString(23) == null) "" else cursor.getString(23)
                w.ref1 = if(cursor.getString(24) == null) "" else cursor.getString(24)

                // fall back to the customer table's name when the invoice has none
                if(w.cust_name.isEmpty())
                    // Index 25 is c.cust_name, which is null when the LEFT JOIN finds no customer
                    // row, so the name then stays empty.
                    w.cust_name = if(cursor.getString(25) == null) "" else cursor.getString(25)

                arr.add(w)

            }while (cursor.moveToNext())
        }
        // The cursor is closed before the database, so no rows are read after its connection is
        // gone.
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }


    fun getSalesInvHistoryDtl(whereQuery: String, orderBy: String): ArrayList<SalesInvHistDtl> {
        // Runs with no bind values and without the enquiry columns, so whereQuery must hold no ?
        // placeholders.
        return getSalesInvHistoryDtl(whereQuery, orderBy, null, false)
    }

    fun getSalesInvHistoryDtl(whereQuery: String, orderBy: String, bindValue: Array<String>?, isSalesEnquiry: Boolean): ArrayList<SalesInvHistDtl>{
        val arr: ArrayList<SalesInvHistDtl> = ArrayList()

        // open the database
        openDatabase()
        var db = myDataBase!!

        // whereQuery goes after the stock_uom join, so it must be empty or begin with WHERE.
        // ref_cost comes from a LEFT JOIN and has no row behind it when the stock code and uom
        // pair is missing from stock_uom.
        val cursor = db.rawQuery(
                "SELECT d.stock_code, d.description, d.description2, d.remark_dtl1, d.quantity, d.uom, d.unit_price, d.tax_code, " +
                        "d.disc_pattern, d.sub_total, su.ref_cost, d.seq, d.tax_rate " +
                        (if(isSalesEnquiry) ", h.trans_no, h.cust_code, h.cust_name, h.created_at, d.tax_inc_amt " else "") +
                        " FROM sales_inv_history h INNER JOIN sales_inv_history_dtl d ON h.trans_no = d.trans_no AND h.company_id = d.company_id " +
                        "LEFT JOIN stock_uom su ON d.stock_code = su.stock_code AND d.uom = su.uom AND d.company_id = su.company_id " +
                        whereQuery + " " + orderBy, bindValue)

        if(cursor.moveToFirst()){
            do{
                val w = SalesInvHistDtl()
                w.stock_code = if(cursor.getString(0) == null) "" else cursor.getString(0)
                w.description = if(cursor.getString(1) == null) "" else cursor.getString(1)
                w.description2 = if(cursor.getString(2) == null) "" else cursor.getString(2)
                w.remark_dtl1 = if(cursor.getString(3) == null) "" else cursor.getString(3)
                w.quantity = cursor.getDouble(4)
                w.uom = if(cursor.getString(5) == null) "" else cursor.getString(5)
                w.unit_price = cursor.getDouble(6)
                w.tax_code = if(cursor.getString(7) == null) "" else cursor.getString(7)
                w.disc_pattern = if(cursor.getString(8) == null) "" else cursor.getString(8)
                w.sub_total = cursor.getDouble(9)
                w.ref_cost = cursor.getDouble(10)

                // Indexes 13 to 17 exist only when isSalesEnquiry adds its extra columns to the
                // SELECT list. Reading them outside this branch would go past the last column.
                if(isSalesEnquiry){
                    w.tax_rate = if(cursor.getString(12) == null) "" else cursor.getString(12)
                    w.trans_no = if(cursor.getString(13) == null) "" else cursor.getString(13)
                    w.cust_code = if(cursor.getString(14) == null) "" else cursor.getString(14)
                    w.cust_name = if(cursor.getString(15) == null) "" else cursor.getString(15)
                    w.created_at = if(cursor.getString(16) == null) "" else cursor.getString(16)
                    w.tax_inc_amt = cursor.getDouble(17)
                }

                arr.add(w)

            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }


    fun getSalesInvHistoryForSalesEnquiry(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<HashMap<String, String>>{
        val arr: ArrayList<HashMap<String, String>> = ArrayList()

        // open the database
        openDatabase()
        var db = myDataBase!!

        val sb = StringBuilder()

            // The INNER JOIN on customer drops invoices whose cust_code has no customer row for
            // the same company. DISTINCT merges result rows that match in every selected column,
            // such as one item listed twice on an invoice with the same quantity and price.
            sb.append("SELECT DISTINCT h.cust_code, h.cust_name, c.cust_name2, d.stock_code, d.description, d.quantity, d.uom, d.unit_price, " +
                    "d.disc_pattern, h.trans_no, DATE(h.created_at), d.sub_total, c.cust_name FROM sales_inv_history h INNER JOIN sales_inv_history_dtl d " +
                    "ON h.trans_no = d.trans_no AND h.company_id = d.company_id " +
                    "INNER JOIN customer c ON h.cust_code = c.cust_code AND h.company_id = c.company_id ")
            // the stock table is only joined when the filter refers to stock columns
            sb.append(if( !whereQuery.contains("stock_code") && !whereQuery.contains("stock_group") && !whereQuery.contains("stock_category") ) "" else
                "LEFT JOIN stock s ON s.stock_code = d.stock_code AND h.company_id = s.company_id ")
            // The join test is a plain substring check on whereQuery, so a filter on any other s.
            // column only gets the join if one of those three words also appears. A non-empty
            // whereQuery must start with WHERE.
            sb.append(whereQuery + " " + orderBy)

        Log.d("DbDebug", sb.toString())

        val cursor = db.rawQuery(sb.toString(), bindValue)

        if(cursor.moveToFirst()){

            do{

                var custName: String = if(cursor.getString(1) == null) "" else cursor.getString(1)

                if(custName.isEmpty()){
                    custName = if(cursor.getString(12) == null) "" else cursor.getString(12)
                }

                val hashMap: HashMap<String, String> = HashMap()
                hashMap["cust_code"] = if(cursor.getString(0) == null) "" else cursor.getString(0)
                hashMap["cust_name"] = custName
                hashMap["cust_name2"] = if(cursor.getString(2) == null) "" else cursor.getString(2)
                hashMap["stock_code"] = if(cursor.getString(3) == null) "" else cursor.getString(3)
                hashMap["description"] = if(cursor.getString(4) == null) "" else cursor.getString(4)
                // Numeric columns are stored as the text SQLite returns for them, so callers parse
                // quantity, unit_price and sub_total themselves.
                hashMap["quantity"] = if(cursor.getString(5) == null) "" else cursor.getString(5)
                hashMap["uom"] = if(cursor.getString(6) == null) "" else cursor.getString(6)
                hashMap["unit_price"] = if(cursor.getString(7) == null) "" else cursor.getString(7)
                hashMap["disc_pattern"] = if(cursor.getString(8) == null) "" else cursor.getString(8)
                hashMap["trans_no"] = if(cursor.getString(9) == null) "" else cursor.getString(9)
                hashMap["created_at"] = if(cursor.getString(10) == null) "" else cursor.getString(10)
                hashMap["sub_total"] = if(cursor.getString(11) == null) "" else cursor.getString(11)


                arr.add(hashMap)

            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }

    /************************* Queries for Top Sales and Totals *****************************************************************/

    fun getTopCust(select: String, tbl: String, whr: String): ArrayList<SalesInvHist>{
        val arr: ArrayList<SalesInvHist> = ArrayList()

        // open the database
        openDatabase()
        val db = myDataBase!!

        // select must return the total first, then the customer code and name, in that order. whr
        // carries every clause after the table name, including WHERE, GROUP BY and ORDER BY. No
        // bind values are passed, so any literal has to be written into whr.
        val cursor = db.rawQuery("SELECT "+select+" FROM " + tbl + " " + whr, null)

        if(cursor.moveToFirst()){
            do{
                val w = SalesInvHist()
                w.total_amt = cursor.getDouble(0)
                w.cust_code = if(cursor.getString(1) == null) "" else cursor.getString(1)
                w.cust_name = if(cursor.getString(2) == null) "" else cursor.getString(2)

                arr.add(w)

            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }


    fun getTopStk(select: String, tbl: String, whr: String): ArrayList<SalesInvHistDtl>{
        val arr: ArrayList<SalesInvHistDtl> = ArrayList()

        // open the database
        openDatabase()
        val db = myDataBase!!

        // Same column contract as getTopCust: quantity first, then stock code and description.
        val cursor = db.rawQuery("SELECT "+select+" FROM " + tbl + " " + whr, null)

        if(cursor.moveToFirst()){
            do{
                val w = SalesInvHistDtl()
                w.quantity = cursor.getDouble(0)
                w.stock_code = if(cursor.getString(1) == null) "" else cursor.getString(1)
                w.description = if(cursor.getString(2) == null) "" else cursor.getString(2)

                arr.add(w)

            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }

    fun getTopStkGrp(select: String, tbl: String, whr: String): ArrayList<Stock>{
        val arr: ArrayList<Stock> = ArrayList()

        // open the database
        openDatabase()
        val db = myDataBase!!

        // select must return the quantity first, then the stock group.
        val cursor = db.rawQuery("SELECT "+select+" FROM " + tbl + " " + whr, null)

        if(cursor.moveToFirst()){
            do{
                val w = Stock()
                w.bal_qty = cursor.getDouble(0)
                w.stock_group = if(cursor.getString(1) == null) "" else cursor.getString(1)

                // The description is looked up with the raw group value, before an empty group
                // becomes "-", and only within compID.
                w.description = getStringFromTable("description", "stock_group",
                    "WHERE stock_group = ? AND company_id = ?", arrayOf(w.stock_group, compID.toString()))

                // Empty values are shown as "-". This runs after the lookup, so the lookup never
                // searches for "-".
                if(w.stock_group.isEmpty()){
                    w.stock_group = "-"
                }

                if(w.description.isEmpty()){
                    w.description = "-"
                }


                arr.add(w)

            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }

    fun getTopStkCat(select: String, tbl: String, whr: String): ArrayList<Stock>{
        val arr: ArrayList<Stock> = ArrayList()

        // open the database
        openDatabase()
        val db = myDataBase!!

        // select must return the quantity first, then the stock category.
        val cursor = db.rawQuery("SELECT "+select+" FROM " + tbl + " " + whr, null)

        if(cursor.moveToFirst()){
            do{
                val w = Stock()
                w.bal_qty = cursor.getDouble(0)
                w.stock_category = if(cursor.getString(1) == null) "" else cursor.getString(1)

                // Same order as for groups: look up with the raw category first, then replace an
                // empty category or description with "-".
                w.description = getStringFromTable("description", "stock_category",
                    "WHERE stock_category = ? AND company_id = ?", arrayOf(w.stock_category, compID.toString()))

                if(w.stock_category.isEmpty()){
                    w.stock_category = "-"
                }

                if(w.description.isEmpty()){
                    w.description = "-"
                }


                arr.add(w)

            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return arr
    }

    fun getMonthlyTotalSales(select: String, tbl: String, whr: String): Double{
        var amount = 0.0
        // open the database
        openDatabase()
        val db = myDataBase!!

        val cursor = db.rawQuery("SELECT "+select+" FROM " + tbl + " " + whr, null)

        if(cursor.moveToFirst()){
            do{

                // the value of the last row is returned
                amount = cursor.getDouble(0)


            }while (cursor.moveToNext())
        }
        cursor.close()

        // close the database
        closeDataBase()

        return amount
    }


    /**
     * Reads and writes the sales delivery order history, sync log and related lookup tables. Several
     * queries are scoped to compID.
     */


    fun insertIntoSalesDoHistory(tempList: ArrayList<SalesDoHist>) {
        this.openDatabase()
        // openDatabase must leave myDataBase non-null, or !! throws a NullPointerException here.
        // Every method opens and closes the database around its own work, so calls do not share an
        // open connection.
        val db = this.myDataBase!!
        // All rows go in under one transaction, so the batch commits once instead of once per row.
        // SQLiteDatabase.insert returns -1 rather than throwing when a row fails, so that row is
        // left out and the others still commit. An empty list commits an empty transaction.
        db.beginTransaction()
        for (i in 0 until tempList.size) {
            val tsl = tempList[i]
            val values = ContentValues()
            values.put("trans_id", tsl.trans_id)
            values.put("company_name", tsl.company_name)
            values.put("company_id", tsl.company_id)
            values.put("cust_code", tsl.cust_code)
            values.put("cust_name", tsl.cust_name)
            values.put("cust_name2", tsl.cust_name2)
            values.put("cust_tax_code", tsl.cust_tax_code)
            values.put("cust_tax_rate", tsl.cust_tax_rate)
            values.put("cust_price_tag", tsl.cust_price_tag)
            values.put("currency_code", tsl.currency_code)
            values.put("currency_rate", tsl.currency_rate)
            values.put("area", tsl.area)
            values.put("country", tsl.country)
            values.put("agent", tsl.agent)
            values.put("term", tsl.term)
            values.put("bef_tax_amt", tsl.bef_tax_amt)
            values.put("tax_amt", tsl.tax_amt)
            values.put("total_amt", tsl.total_amt)
            values.put("one_cent_adj", tsl.one_cent_adj)
            values.put("five_cent_adj", tsl.five_cent_adj)
            values.put("is_one_cent", tsl.is_one_cent)
            values.put("is_five_cent", tsl.is_five_cent)
            values.put("trans_no", tsl.trans_no)
            values.put("trans_type", tsl.trans_type)
            // trans_status is always written as 0, whatever value the item carries.
            values.put("trans_status", 0)
            values.put("trans_item_count", tsl.trans_item_count)
            values.put("is_cancelled", tsl.is_cancelled)
            values.put("is_tax_inclusive", tsl.is_tax_inclusive)
            values.put("is_confirm", tsl.is_confirm)
            values.put("created_at", tsl.created_at)
            values.put("created_by", tsl.created_by)
            values.put("updated_at", tsl.updated_at)
            values.put("updated_by", tsl.updated_by)
            values.put("sent_at", tsl.sent_at)
            values.put("app_version", tsl.app_version)
            values.put("print_count", tsl.print_count)
            values.put("project", tsl.project)
            values.put("latitude", tsl.latitude)
            values.put("longitude", tsl.longitude)
            values.put("address1", tsl.address1)
            values.put("address2", tsl.address2)
            values.put("address3", tsl.address3)
            values.put("address4", tsl.address4)
            values.put("phone", tsl.phone)
            values.put("fax", tsl.fax)
            values.put("email", tsl.email)
            values.put("attention", tsl.attention)
            values.put("branch_type", tsl.branch_type)
            values.put("branch_name", tsl.branch_name)
            values.put("d_address1", tsl.d_address1)
            values.put("d_address2", tsl.d_address2)
            values.put("d_address3", tsl.d_address3)
            values.put("d_address4", tsl.d_address4)
            values.put("d_phone", tsl.d_phone)
            values.put("d_fax", tsl.d_fax)
            values.put("d_email", tsl.d_email)
            values.put("d_attention", tsl.d_attention)
            values.put("credit_limit_ctrl", tsl.credit_limit_ctrl)
            values.put("overdue_ctrl", tsl.overdue_ctrl)
            values.put("remark1", tsl.remark1)
            values.put("remark2", tsl.remark2)
            values.put("remark3", tsl.remark3)
            values.put("remark4", tsl.remark4)
            values.put("remark5", tsl.remark5)
            values.put("user_type", tsl.user_type)
            values.put("sync_count", tsl.sync_count)
            values.put("id", tsl.id)
            values.put("ref1", tsl.ref1)
            db.insert("temp_sales_do_history", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
    }

    fun insertIntoSalesDoHistoryDtl(tempList: ArrayList<SalesDoHistDtl>) {
        this.openDatabase()
        val db = this.myDataBase!!
        // Same single-transaction batch as the header insert: rows that fail are skipped and the
        // rest commit together.
        db.beginTransaction()
        for (i in 0 until tempList.size) {
            val tsld = tempList[i]
            val values = ContentValues()
            values.put("id", tsld.id)
            values.put("trans_id", tsld.trans_id)
            values.put("stock_id", tsld.stock_id)
            values.put("stock_code", tsld.stock_code)
            values.put("description", tsld.description)
            values.put("description2", tsld.description2)
            values.put("description3", tsld.description3)
            values.put("uom", tsld.uom)
            values.put("rate", tsld.rate)
            values.put("unit_price", tsld.unit_price)
            values.put("quantity", tsld.quantity)
            values.put("disc_pattern", tsld.disc_pattern)
            values.put("disc_total_amt", tsld.disc_total_amt)
            values.put("sub_total", tsld.sub_total)
            values.put("tax_amt", tsld.tax_amt)
            values.put("tax_inc_amt", tsld.tax_inc_amt)
            values.put("tax_code", tsld.tax_code)
            values.put("tax_rate", tsld.tax_rate)
            values.put("is_tax_inclusive", tsld.is_tax_inclusive)
            values.put("project", tsld.project)
            values.put("location", tsld.location)
            values.put("seq", tsld.seq)
            values.put("delivery_date", tsld.delivery_date)
            values.put("printable", tsld.printable)
            values.put("barcode", tsld.barcode)
            values.put("type", tsld.type)
            values.put("img_path", tsld.img_path)
            values.put("remark_dtl1", tsld.remark_dtl1)
            values.put("remark_dtl2", tsld.remark_dtl2)
            values.put("remark_dtl3", tsld.remark_dtl3)
            values.put("remark_dtl4", tsld.remark_dtl4)
            values.put("remark_dtl5", tsld.remark_dtl5)
            values.put("remark_dtl6", tsld.remark_dtl6)
            values.put("remark_dtl7", tsld.remark_dtl7)
            values.put("remark_dtl8", tsld.remark_dtl8)
            values.put("remark_dtl9", tsld.remark_dtl9)
            values.put("remark_dtl10", tsld.remark_dtl10)
            values.put("sync_count", tsld.sync_count)
            values.put("trans_no", tsld.trans_no)
            values.put("company_id", tsld.company_id)
            db.insert("temp_sales_do_history_dtl", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
    }

    fun getCustListSalesDo(): ArrayList<Customer> {
        val custList = ArrayList<Customer>()
        this.openDatabase()
        val db = this.myDataBase!!

        // GROUP BY c.cust_code gives one row per customer code. Only customers of compID with at
        // least one delivery order history row are listed.
        val selectQuery = "SELECT c.company_id, c.cust_code, c.cust_name, c.cust_name2 " +
                "FROM sales_do_history a " +
                "INNER JOIN customer c ON a.cust_code = c.cust_code AND a.company_id = c.company_id " +
                "WHERE a.company_id = $compID " +
                "GROUP BY c.cust_code ORDER BY c.cust_name ASC"
        // Logs the full SQL text, including the company id.
        Log.d("db_trace", selectQuery)

        val cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val cust = Customer()

                cust.company_id = cursor.getInt(0)
                // NULL text columns become empty strings, so callers never see null names.
                cust.cust_code = cursor.getString(1) ?: ""
                cust.cust_name = cursor.getString(2) ?: ""
                cust.cust_name2 = cursor.getString(3) ?: ""
                custList.add(cust)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()

        return custList
    }

    /**
     * whereQuery is pasted in as-is, so it must be empty or begin with WHERE. It may filter on h,
     * c, d or s columns, and its ? placeholders are filled from bindValue in order. orderBy goes
     * after the GROUP BY, so it must be empty or a full ORDER BY clause.
     */
    fun getSalesDOHistory(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<SalesDoHist> {
        val dataList = ArrayList<SalesDoHist>()

        this.openDatabase()
        val db = this.myDataBase!!

        // Columns are read by position below, so adding or reordering a column here means shifting
        // every later index. The last column, c.cust_name, is index 24 and feeds the name
        // fallback.
        val selectQuery = "SELECT h.trans_no, DATE(h.created_at), h.cust_code, h.cust_name, " +
                "c.cust_name2, h.term, h.agent, h.total_amt, h.trans_id, h.company_id, " +
                "h.phone,h.attention," +
                "h.address1,h.address2, h.address3, h.address4, " +
                "h.d_address1,h.d_address2,h.d_address3,h.d_address4," +
                "h.d_phone,h.d_attention,h.remark1,h.ref1,c.cust_name " +
                "FROM sales_do_history h " +
                "INNER JOIN customer c ON h.cust_code = c.cust_code AND h.company_id = c.company_id " +
                "INNER JOIN sales_do_history_dtl d ON h.trans_no = d.trans_no AND h.company_id = d.company_id " +
                "LEFT JOIN stock s ON s.stock_code = d.stock_code AND s.company_id = d.company_id " +
                whereQuery + " GROUP BY h.trans_no " + orderBy
        val cursor = db.rawQuery(selectQuery, bindValue)

        if (cursor.moveToFirst()) {
            do {
                val trans = SalesDoHist()
                trans.trans_no = cursor.getString(0) ?: ""
                // DATE() keeps only the date part of created_at, for example "2023-04-05 14:30:00"
                // becomes "2023-04-05", so this field holds no time of day.
                trans.created_at = cursor.getString(1) ?: ""
                trans.cust_code = cursor.getString(2) ?: ""
                trans.cust_name = cursor.getString(3) ?: ""
                trans.cust_name2 = cursor.getString(4) ?: ""
                trans.term = cursor.getString(5) ?: ""
                trans.agent = cursor.getString(6) ?: ""
                trans.total_amt = cursor.getDouble(7)
                trans.trans_id = cursor.getLong(8)
                trans.company_id = cursor.getInt(9)
                trans.phone = cursor.getString(10) ?: ""
                trans.attention = cursor.getString(11) ?: ""
                trans.address1 = cursor.getString(12) ?: ""
                trans.address2 = cursor.getString(13) ?: ""
                trans.address3 = cursor.getString(14) ?: ""
                trans.address4 = cursor.getString(15) ?: ""
                trans.d_address1 = cursor.getString(16) ?: ""
                trans.d_address2 = cursor.getString(17) ?: ""
                trans.d_address3 = cursor.getString(18) ?: ""
                trans.d_address4 = cursor.getString(19) ?: ""
                trans.d_phone = cursor.getString(20) ?: ""
                trans.d_attention = cursor.getString(21) ?: ""
                trans.remark1 = cursor.getString(22) ?: ""
                trans.ref1 = cursor.getString(23) ?: ""

                // Fall back to the customer master name when the document has none
                if(trans.cust_name.isEmpty()) {
                    trans.cust_name = cursor.getString(24) ?: ""
                }

                dataList.add(trans)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()

        return dataList
    }

    fun getSalesDOHistoryDtl(whereQuery: String, orderBy: String): ArrayList<SalesDoHistDtl> {
        val dataList = ArrayList<SalesDoHistDtl>()

        this.openDatabase()
        val db = this.myDataBase!!

        // whereQuery and orderBy are pasted in unbound, so each must be empty or a complete
        // clause, such as one starting with WHERE and ORDER BY.
        val selectQuery = "SELECT d.stock_code, d.description, d.description2, d.remark_dtl1, " +
                "d.quantity, d.uom, d.unit_price, d.tax_code, d.disc_pattern, " +
                "d.sub_total, su.ref_cost, d.seq, d.tax_rate " +
                "FROM sales_do_history h " +
                " INNER JOIN sales_do_history_dtl d ON h.trans_no = d.trans_no AND h.company_id = d.company_id " +
                "LEFT JOIN stock_uom su ON d.stock_code = su.stock_code AND d.uom = su.uom AND d.company_id = su.company_id " +
                whereQuery + " " + orderBy
        Log.d("db_trace", selectQuery)
        val cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val dtl = SalesDoHistDtl()
                dtl.stock_code = cursor.getString(0) ?: ""
                dtl.description = cursor.getString(1) ?: ""
                dtl.description2 = cursor.getString(2) ?: ""
                dtl.remark_dtl1 = cursor.getString(3) ?: ""
                dtl.quantity = cursor.getDouble(4)
                dtl.uom = cursor.getString(5) ?: ""
                dtl.unit_price = cursor.getDouble(6)
                dtl.tax_code = cursor.getString(7) ?: ""
                dtl.disc_pattern = cursor.getString(8) ?: ""
                dtl.sub_total = cursor.getDouble(9)
                dtl.ref_cost = cursor.getDouble(10)
                // tax_rate is index 12, not 11, because index 11 is d.seq.
                dtl.tax_rate = cursor.getString(12) ?: ""

                dataList.add(dtl)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()

        return dataList
    }

    /**
     * The query must return at least two columns. The first is stored under "h" and the second
     * under "d", and NULL becomes an empty string.
     */
    fun getReportFilterData(query: String): ArrayList<HashMap<Any, Any>> {
        val filterList = ArrayList<HashMap<Any, Any>>()
        this.openDatabase()
        val db = this.myDataBase!!

        Log.d("db_trace", query)

        val selectQuery = query
        val cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val filters = HashMap<Any, Any>()
                filters["h"] = cursor.getString(0) ?: ""
                filters["d"] = cursor.getString(1) ?: ""

                filterList.add(filters)
            } while (cursor.moveToNext())
        }
        cursor.close()

        this.closeDataBase()
        return filterList
    }

    fun insertIntoSyncLog(tempList: ArrayList<SyncLog>): Boolean {
        this.openDatabase()
        val db = this.myDataBase!!
        // Same single-transaction batch; a row that fails insert is skipped without affecting the
        // others.
        db.beginTransaction()
        for (i in 0 until tempList.size) {
            val tsl = tempList[i]
            val values = ContentValues()
            values.put("id", tsl.id)
            values.put("company_id", tsl.company_id)
            values.put("module_id", tsl.module_id)
            values.put("sub_module_id", tsl.sub_module_id)
            values.put("created_at", tsl.created_at)
            values.put("finished_at", tsl.finished_at)
            values.put("status", tsl.status)
            db.insert("sync_log", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        // Always true. It does not reflect whether any row was actually inserted.
        return true
    }

    fun getSyncLog(moduleID: Int, subModuleID: Int): ArrayList<SyncLog> {
        val dataList = ArrayList<SyncLog>()
        this.openDatabase()
        val db = this.myDataBase!!

        // SELECT * is read by position, so sync_log's columns must stay in the order id,
        // company_id, module_id, sub_module_id, created_at, finished_at, status.
        val selectQuery = "SELECT * FROM sync_log WHERE module_id = $moduleID " +
                "AND sub_module_id = $subModuleID AND company_id = $compID"
        val cursor = db.rawQuery(selectQuery, null)

        if (cursor.moveToFirst()) {
            do {
                val sl = SyncLog()
                sl.id = cursor.getInt(0)
                sl.company_id = cursor.getInt(1)
                sl.module_id = cursor.getInt(2)
                sl.sub_module_id = cursor.getInt(3)
                sl.created_at = cursor.getString(4)
                sl.finished_at = cursor.getString(5)
                sl.status = cursor.getString(6)
                dataList.add(sl)
            } while (cursor.moveToNext())
        }

        cursor.close()
        this.closeDataBase()

        return dataList
    }

    /**
     * Local SQLite access for outstanding sales orders, customer payment knock-offs, payment methods
     * and report sections. Every public method opens the database, does its work and closes it again
     * before returning.
     */


    //INSERT TO SALES OUTSTANDING SO TABLE
    fun insertIntoOutstandingSO(tempList: ArrayList<SalesOutstandingSO>): Boolean {
        openDatabase()
        // All rows go in one transaction, so the batch is committed once. An empty list commits
        // nothing and still returns true.
        myDataBase!!.beginTransaction()

        val arrayLength = tempList.size

        for (i in 0 until arrayLength) {
            val temp = tempList[i]

            val contentValues = ContentValues()
            contentValues.put("company_id", temp.company_id)
            contentValues.put("cust_code", temp.cust_code)
            contentValues.put("cust_name", temp.cust_name)
            contentValues.put("cust_name2", temp.cust_name2)
            contentValues.put("trans_no", temp.trans_no)
            contentValues.put("created_at", temp.created_at)
            contentValues.put("agent", temp.agent)
            contentValues.put("term", temp.term)
            contentValues.put("total_amt", temp.total_amt)
            contentValues.put("stock_id", temp.stock_id)
            contentValues.put("stock_code", temp.stock_code)
            contentValues.put("description", temp.description)
            contentValues.put("description2", temp.description2)
            contentValues.put("description3", temp.description3)
            contentValues.put("uom", temp.uom)
            contentValues.put("unit_price", temp.unit_price)
            contentValues.put("order_qty", temp.order_qty)
            contentValues.put("transfer_qty", temp.transfer_qty)
            contentValues.put("outstanding_qty", temp.outstanding_qty)
            contentValues.put("outstanding_amount", temp.outstanding_amount)
            contentValues.put("sync_count", temp.sync_count)
            contentValues.put("delivery_date", temp.delivery_date)
            contentValues.put("location_info", temp.location_info)
            contentValues.put("shipping_info", temp.shipping_info)

            // insert() returns -1 on a failed row instead of throwing. That result is not checked,
            // so the method returns true whatever happened.
            myDataBase!!.insert("sales_outstanding_so", null, contentValues)
        }

        // Without this call, endTransaction rolls back every row inserted above.
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()

        return true
    }

    //GET OUTSTANDING ORDERS FOR SALES ORDER
    fun getOutstandingSO(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<SalesOutstandingSO> {
        val list = ArrayList<SalesOutstandingSO>()
        openDatabase()

        // whereQuery and orderBy are added as raw SQL, so each must bring its own WHERE or ORDER
        // BY keyword or be empty. bindValue fills the ? placeholders in whereQuery, in order. The
        // column order here fixes the cursor indexes read below.
        val rawQuery = "SELECT so.trans_no, DATE(so.created_at), so.cust_code, so.cust_name, so.cust_name2, so.stock_code, so.description, so.description2, so.uom, so.order_qty, so.transfer_qty, so.outstanding_qty, so.outstanding_amount, so.term, so.agent, so.delivery_date, so.location_info, so.shipping_info FROM sales_outstanding_so so " +
                "INNER JOIN customer c ON c.cust_code = so.cust_code AND c.company_id = so.company_id " +
                "LEFT JOIN stock s ON s.stock_code = so.stock_code AND s.company_id = so.company_id " + whereQuery + " " +
                "GROUP BY so.trans_no, so.stock_code, so.uom, so.unit_price " +
                orderBy
        // Logs the full SQL text, without the bound values.
        Log.d("morgan", rawQuery)
        val cursor = myDataBase!!.rawQuery(rawQuery, bindValue)
        if (cursor.moveToFirst()) {
            do {
                val temp = SalesOutstandingSO()

                temp.trans_no = cursor.getString(0) ?: ""
                temp.created_at = cursor.getString(1) ?: ""
                temp.cust_code = cursor.getString(2) ?: ""
                temp.cust_name = cursor.getString(3) ?: ""
                temp.cust_name2 = cursor.getString(4) ?: ""
                temp.stock_code = cursor.getString(5) ?: ""
                temp.description = cursor.getString(6) ?: ""
                temp.description2 = cursor.getString(7) ?: ""
                temp.uom = cursor.getString(8) ?: ""
                temp.order_qty = cursor.getDouble(9)
                temp.transfer_qty = cursor.getDouble(10)
                temp.outstanding_qty = cursor.getDouble(11)
                temp.outstanding_amount = cursor.getDouble(12)
                temp.term = cursor.getString(13) ?: ""
                temp.agent = cursor.getString(14) ?: ""
                temp.delivery_date = cursor.getString(15) ?: ""
                temp.location_info = cursor.getString(16) ?: ""
                temp.shipping_info = cursor.getString(17) ?: ""

                list.add(temp)

            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    //GET CUST LIST THAT WITH OUTSTANDING ORDERS
    fun getCustListOutstdSO(): ArrayList<Customer> {
        val list = ArrayList<Customer>()
        openDatabase()

        // DISTINCT gives one entry per customer code and name, however many outstanding lines that
        // customer has.
        val rawQuery = "SELECT DISTINCT so.cust_code, so.cust_name FROM sales_outstanding_so so INNER JOIN customer c ON c.cust_code = so.cust_code AND c.company_id = so.company_id WHERE so.company_id = $compID"
        Log.d("morgan", rawQuery)
        val cursor = myDataBase!!.rawQuery(rawQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val temp = Customer()

                temp.cust_code = cursor.getString(0) ?: ""
                temp.cust_name = cursor.getString(1) ?: ""

                list.add(temp)

            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    //INSERT TO CUSTOMER PAYMENT KNOCK OFF TABLE
    fun insertIntoCustPaymentKnockOff(tempList: ArrayList<CustPaymentKnockOff>): Boolean {
        openDatabase()
        // All rows go in one transaction and are committed together. An empty list still returns
        // true.
        myDataBase!!.beginTransaction()

        val arrayLength = tempList.size

        for (i in 0 until arrayLength) {
            val temp = tempList[i]

            val contentValues = ContentValues()
            contentValues.put("company_id", temp.company_id)
            contentValues.put("trans_no", temp.trans_no)
            contentValues.put("created_at", temp.created_at)
            contentValues.put("trans_type", temp.trans_type)
            contentValues.put("cust_code", temp.cust_code)
            contentValues.put("cust_name", temp.cust_name)
            contentValues.put("agent", temp.agent)
            contentValues.put("total_amt", temp.total_amt)
            contentValues.put("outstanding_amt", temp.outstanding_amt)
            contentValues.put("due_date", temp.due_date)
            contentValues.put("term", temp.term)

            myDataBase!!.insert("customer_payment_knockoff", null, contentValues)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()

        return true
    }

    //GET CUSTOMER PAYMENT KNOCK OFF
    fun getCustPaymentKnockOff(type: Int): ArrayList<CustPaymentKnockOff> {
        val list = ArrayList<CustPaymentKnockOff>()
        openDatabase()

        if (type == 0) { //SHOW ALL CUSTOMER
            val rawQuery = "SELECT a.company_id, a.cust_code, a.cust_name, a.agent, a.area FROM customer a WHERE a.company_id = $compID ORDER BY a.cust_code ASC"
            Log.d("morgan", rawQuery)
            val cursor = myDataBase!!.rawQuery(rawQuery, null)
            if (cursor.moveToFirst()) {
                do {
                    val temp = CustPaymentKnockOff()

                    // Mode 0 lists every customer of the company with empty transaction fields and
                    // zero amounts, so the numbers here are not real balances.
                    temp.no_of_trans = 0
                    temp.company_id = cursor.getInt(0)
                    temp.trans_no = ""
                    temp.created_at = ""
                    temp.trans_type = 0
                    temp.cust_code = cursor.getString(1) ?: ""
                    temp.cust_name = cursor.getString(2) ?: ""
                    temp.agent = cursor.getString(3) ?: ""
                    temp.total_amt = 0.0
                    temp.outstanding_amt = 0.0
                    temp.due_date = ""
                    temp.term = ""
                    temp.area = cursor.getString(4) ?: ""
                    temp.outstanding_amt = 0.0

                    list.add(temp)

                } while (cursor.moveToNext())
            }
            cursor.close()
        } else { //SHOW CUSTOMER WITH OUTSTANDING VALUE
            // The inner query makes one row per customer and payment, where total_pay is what that
            // payment knocked off. The outer query adds up those payments per customer. For
            // example, an outstanding total of 500 with payments of 200 and 100 gives a
            // final_outstanding of 200.
            val rawQuery = "SELECT *, total_outstanding - SUM(total_pay) as final_outstanding FROM (" +
                    "SELECT a.company_id, a.trans_no, a.created_at, a.trans_type, a.cust_code, a.cust_name, cust.agent, a.total_amt, sum(a.outstanding_amt) as total_outstanding, a.due_date, a.term, SUM(COALESCE(c.ko_pay_amt, 0.00)) as total_pay, cust.area " +
                    "FROM customer_payment_knockoff a " +
                    "INNER JOIN customer cust ON cust.company_id = a.company_id AND cust.cust_code = a.cust_code " +
                    "LEFT JOIN temp_payment b ON a.company_id = b.company_id AND a.cust_code = b.cust_code AND b.is_cancelled = 0 " +
                    "LEFT JOIN temp_payment_dtl c ON b.id = c.trans_id AND a.trans_no = c.ko_trans_no " +
                    "WHERE a.company_id = $compID AND a.outstanding_amt > 0 GROUP BY a.cust_code, b.id ORDER BY a.cust_code ASC) " +
                    "GROUP BY cust_code " +
                    "HAVING final_outstanding > 0"
            Log.d("morgan", rawQuery)
            val cursor = myDataBase!!.rawQuery(rawQuery, null)
            if (cursor.moveToFirst()) {
                do {
                    val temp = CustPaymentKnockOff()

                    temp.company_id = cursor.getInt(0)
                    temp.trans_no = cursor.getString(1) ?: ""
                    temp.created_at = cursor.getString(2) ?: ""
                    temp.trans_type = cursor.getInt(3)
                    temp.cust_code = cursor.getString(4) ?: ""
                    temp.cust_name = cursor.getString(5) ?: ""
                    temp.agent = cursor.getString(6) ?: ""
                    temp.total_amt = cursor.getDouble(7)
                    temp.due_date = cursor.getString(9) ?: ""
                    temp.term = cursor.getString(10) ?: ""
                    temp.area = cursor.getString(12) ?: ""
                    // Index 13 is final_outstanding. Indexes 8 (total_outstanding) and 11
                    // (total_pay) are skipped, so the shown amount is what is left after temporary
                    // payments.
                    temp.outstanding_amt = cursor.getDouble(13)

                    list.add(temp)

                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        closeDataBase()
        return list
    }

    //GET KNOCK OFF TRANS BY CUSTOMER CODE
    fun getKnockOffTrans(custCode: String, payID: Long, isIVOnly: Boolean): ArrayList<CustPaymentKnockOff> {
        val list = ArrayList<CustPaymentKnockOff>()
        openDatabase()

        // isIVOnly keeps transactions with a positive remaining amount. Otherwise only negative
        // remaining amounts are kept, and zero is never returned.
        val typeGroup = if (isIVOnly) "HAVING total_outstanding > 0 " else "HAVING total_outstanding < 0 "
        // COALESCE turns a missing payment detail into 0. Without it, SUM over only NULLs is NULL
        // and the whole remaining amount becomes NULL. Example: outstanding 1000 with 400 knocked
        // off by other payments gives 600.
        val rawQuery = "SELECT a.company_id, a.trans_no, a.created_at, a.trans_type, a.cust_code, a.cust_name, a.agent, a.total_amt, a.outstanding_amt - SUM(COALESCE(c.ko_pay_amt, 0.00)) as total_outstanding, a.due_date, a.term " +
                "FROM customer_payment_knockoff a " +
                "LEFT JOIN temp_payment b ON a.company_id = b.company_id AND a.cust_code = b.cust_code AND b.is_cancelled = 0 AND b.id <> $payID "+
                "LEFT JOIN temp_payment_dtl c ON b.id = c.trans_id AND a.trans_no = c.ko_trans_no " +
                "WHERE a.company_id = $compID AND a.cust_code = ? " +
                "GROUP BY a.trans_no " +
                typeGroup +
                " ORDER BY a.created_at ASC"
        val cursor = myDataBase!!.rawQuery(rawQuery, arrayOf(custCode))
        Log.d("morgan", rawQuery)
        if (cursor.moveToFirst()) {
            do {
                val temp = CustPaymentKnockOff()

                temp.company_id = cursor.getInt(0)
                temp.trans_no = cursor.getString(1) ?: ""
                temp.created_at = cursor.getString(2) ?: ""
                temp.trans_type = cursor.getInt(3)
                temp.cust_code = cursor.getString(4) ?: ""
                temp.cust_name = cursor.getString(5) ?: ""
                temp.agent = cursor.getString(6) ?: ""
                temp.total_amt = cursor.getDouble(7)
                temp.outstanding_amt = cursor.getDouble(8)
                temp.due_date = cursor.getString(9) ?: ""
                temp.term = cursor.getString(10) ?: ""

                list.add(temp)

            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun insertIntoPaymentMethod(tempList: ArrayList<PaymentMethod>): Boolean {
        openDatabase()
        // All rows go in one transaction and are committed together. The id comes from the input
        // rather than being generated here.
        myDataBase!!.beginTransaction()

        val arrayLength = tempList.size

        for (i in 0 until arrayLength) {
            val temp = tempList[i]

            val contentValues = ContentValues()
            contentValues.put("id", temp.id)
            contentValues.put("company_id", temp.company_id)
            contentValues.put("payment_method", temp.payment_method)
            contentValues.put("bank_account", temp.bank_account)
            contentValues.put("journal_type", temp.journal_type)
            contentValues.put("is_active", temp.is_active)

            myDataBase!!.insert("payment_method", null, contentValues)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()

        return true
    }

    fun getPaymentMethod(): ArrayList<PaymentMethod> {
        val list = ArrayList<PaymentMethod>()
        openDatabase()

        // SELECT * means the indexes below depend on the table's column order: id, company_id,
        // payment_method, bank_account, journal_type, is_active.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM payment_method WHERE company_id = $compID ORDER BY payment_method ASC", null)
        if (cursor.moveToFirst()) {
            do {
                val temp = PaymentMethod()

                temp.id = cursor.getLong(0)
                temp.company_id = cursor.getInt(1)
                temp.payment_method = cursor.getString(2) ?: ""
                temp.bank_account = cursor.getString(3) ?: ""
                temp.journal_type = cursor.getString(4) ?: ""
                // is_active is read as text, whatever values it holds.
                temp.is_active = cursor.getString(5) ?: ""

                list.add(temp)

            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun insertIntoReportSection(tempList: ArrayList<ReportSection>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        val arrayLength = tempList.size

        for (i in 0 until arrayLength) {
            val temp = tempList[i]

            val contentValues = ContentValues()
            contentValues.put("id", temp.id)
            contentValues.put("name", temp.name)

            myDataBase!!.insert("report_section", null, contentValues)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()

        return true
    }

    fun getReportSection(): ArrayList<ReportSection> {
        val list = ArrayList<ReportSection>()
        openDatabase()

        // Sections are not filtered by company; only their modules are.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM report_section", null)
        if (cursor.moveToFirst()) {
            do {
                val temp = ReportSection()

                temp.id = cursor.getInt(0)
                temp.name = cursor.getString(1) ?: ""
                // Runs one more query per section row while this cursor is still being read. It
                // also opens and closes the database again inside the loop.
                temp.moduleList = getReportHasModule(temp.name)

                list.add(temp)

            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }

    fun insertIntoReportHasModule(tempList: ArrayList<ReportHasModule>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        val arrayLength = tempList.size

        for (i in 0 until arrayLength) {
            val temp = tempList[i]

            val contentValues = ContentValues()
            contentValues.put("section", temp.section)
            contentValues.put("sub_module", temp.sub_module)
            contentValues.put("udf", temp.udf)
            contentValues.put("company_id", temp.company_id)

            myDataBase!!.insert("report_has_module", null, contentValues)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()

        return true
    }

    private fun getReportHasModule(section: String): ArrayList<ReportHasModule> {
        val list = ArrayList<ReportHasModule>()
        openDatabase()

        // The section name is passed as a bound value. The indexes below assume the column order
        // section, sub_module, udf, company_id.
        val cursor = myDataBase!!.rawQuery("SELECT * FROM report_has_module WHERE section = ? AND company_id = $compID", arrayOf(section))
        if (cursor.moveToFirst()) {
            do {
                val temp = ReportHasModule()

                temp.section = cursor.getString(0) ?: ""
                temp.sub_module = cursor.getString(1) ?: ""
                temp.udf = cursor.getString(2) ?: ""
                temp.company_id = cursor.getInt(3)

                list.add(temp)

            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return list
    }


    // This file shows one section of the DatabaseManager class: the queries and inserts
    // that read and write report modules, stock price tags, app labels and check-ins.
    // Members used here but declared elsewhere in the class:
    //   fun openDatabase()
    //   fun closeDataBase()

    /**
     * Only rows for the current compID are read, and of those only the six sub-modules named below
     * are returned. The name check runs in Kotlin, not in SQL, and is case-sensitive, so a
     * different spelling in the table drops the row.
     */
    fun getSomeReportHasModule(): ArrayList<ReportHasModule> {
        var arrTemp = ArrayList<ReportHasModule>()
        openDatabase()
        var cursor: Cursor? = myDataBase!!.rawQuery(
            "SELECT * FROM report_has_module WHERE company_id = $compID",
            null
        )
        // An empty result skips the loop and returns an empty list.
        if (cursor!!.moveToFirst()) {
            do {
                var objCls = ReportHasModule()
                // Column indexes follow the table's column order: section, sub_module, udf,
                // company_id. A NULL text column becomes "".
                objCls.section = cursor.getString(0) ?: ""
                objCls.sub_module = cursor.getString(1) ?: ""
                objCls.udf = cursor.getString(2) ?: ""
                objCls.company_id = cursor.getInt(3)

                if (objCls.sub_module.equals("Sales Enquiry")
                    || objCls.sub_module.equals("Aging")
                    || objCls.sub_module.equals("Sales Invoice Report")
                    || objCls.sub_module.equals("Outstanding SO Report")
                    || objCls.sub_module.equals("Credit Note Report")
                    || objCls.sub_module.equals("Collection Report")
                ) {
                    arrTemp.add(objCls)
                }
            } while (cursor.moveToNext())
        }
        cursor!!.close()
        closeDataBase()
        return arrTemp
    }

    fun insertIntoStockPriceTag(
        tempList: ArrayList<StockPriceTag>
    ): Boolean {
        openDatabase()
        // The whole list is inserted in one transaction, so the batch is committed once instead of
        // row by row. insert() reports a failed row as -1 rather than throwing. That result is not
        // checked, so the remaining rows still commit.
        myDataBase!!.beginTransaction()
        var size = tempList.size
        for (i in 0 until size) {
            var objTemp = tempList[i]
            var item = ContentValues()
            item.put("id", objTemp.id)
            item.put("company_id", objTemp.company_id)
            item.put("stock_code", objTemp.stock_code)
            item.put("cust_code", objTemp.cust_code)
            item.put("seq", objTemp.seq)
            item.put("price_tag", objTemp.price_tag)
            item.put("uom", objTemp.uom)
            item.put("quantity", objTemp.quantity)
            item.put("ref_price", objTemp.ref_price)
            item.put("discount", objTemp.discount)
            item.put("valid_from", objTemp.valid_from)
            item.put("valid_to", objTemp.valid_to)
            item.put("sync_count", objTemp.sync_count)
            item.put("created_type", objTemp.created_type)
            myDataBase!!.insert("stock_price_tag", null, item)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        // Returns true whenever the loop finishes, whatever the individual insert results were.
        return true
    }

    fun getStockPriceTag(trans: Trans, dtl: TransDtl, type: Int): ArrayList<StockPriceTag> {
        var strCurrDate = ""
        val dateFormat = "yyyy-MM-dd"
        // java.time needs API 26 (O). Older devices use SimpleDateFormat. Both give the device's
        // local date in the same pattern the stored dates use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val formatter =
                DateTimeFormatter.ofPattern(dateFormat)
            strCurrDate = LocalDateTime.now().format(formatter)
        } else {
            var date = Date()
            val sdf = SimpleDateFormat(dateFormat)
            strCurrDate = sdf.format(date)
        }

        var arrTemp = ArrayList<StockPriceTag>()
        openDatabase()
        var sql: String = ""
        var params: Array<String>? = null
        if (type == 0) {
            // Dates are stored as "yyyy-MM-dd" text, so the <= and >= comparisons order them by
            // string. That works only because months and days are zero-padded: "-09-30" sorts
            // before "-10-01". An empty valid_from or valid_to means no bound on that side, and a
            // row with both empty is always valid.
            sql =
                "SELECT pt.* FROM stock_price_tag pt INNER JOIN stock s ON pt.stock_code = s.stock_code AND pt.company_id = s.company_id " +
                        "WHERE pt.company_id = ? AND pt.cust_code = ? AND pt.stock_code = ? AND pt.uom = ? " +
                        "AND (pt.valid_from <= ? AND pt.valid_to >= ? OR pt.valid_from <= ? AND pt.valid_to = '' OR pt.valid_from = '' AND pt.valid_to >= ? OR pt.valid_from = '' AND pt.valid_to = '') " +
                        "ORDER BY pt.quantity DESC"
            // The order must match the ? placeholders: company, customer code, stock code, UOM,
            // then today's date once for each of the four date slots.
            params = arrayOf(
                "${trans.company_id}",
                trans.cust_code,
                dtl.stock_code,
                dtl.uom,
                strCurrDate,
                strCurrDate,
                strCurrDate,
                strCurrDate
            )
        } else {
            // Any type other than 0 matches the customer's price tag instead of the customer code.
            // The date rules and ordering are the same.
            sql =
                "SELECT pt.* FROM stock_price_tag pt INNER JOIN stock s ON pt.stock_code = s.stock_code AND pt.company_id = s.company_id " +
                        "WHERE pt.company_id = ? AND pt.price_tag = ? AND pt.stock_code = ? AND pt.uom = ? " +
                        "AND (pt.valid_from <= ? AND pt.valid_to >= ? OR pt.valid_from <= ? AND pt.valid_to = '' OR pt.valid_from = '' AND pt.valid_to >= ? OR pt.valid_from = '' AND pt.valid_to = '') " +
                        "ORDER BY pt.quantity DESC"
            params = arrayOf(
                "${trans.company_id}",
                trans.cust_price_tag,
                dtl.stock_code,
                dtl.uom,
                strCurrDate,
                strCurrDate,
                strCurrDate,
                strCurrDate,
            )
        }
        Log.d("devuser", sql)
        var cursor: Cursor? = myDataBase!!.rawQuery(sql, params)
        if (cursor!!.moveToFirst()) {
            do {
                var objCls = StockPriceTag()
                // "pt.*" is read by position, so these indexes depend on the stock_price_tag
                // column order. A NULL text column becomes "". A NULL number reads as 0.
                objCls.id = cursor.getLong(0)
                objCls.company_id = cursor.getInt(1)
                objCls.stock_code = cursor.getString(2) ?: ""
                objCls.cust_code = cursor.getString(3) ?: ""
                objCls.seq = cursor.getInt(4)
                objCls.price_tag = cursor.getString(5) ?: ""
                objCls.uom = cursor.getString(6) ?: ""
                objCls.quantity = cursor.getDouble(7)
                objCls.ref_price = cursor.getDouble(8)
                objCls.discount = cursor.getString(9) ?: ""
                objCls.valid_from = cursor.getString(10) ?: ""
                objCls.valid_to = cursor.getString(11) ?: ""
                objCls.sync_count = cursor.getInt(12)
                objCls.created_type = cursor.getString(13) ?: ""
                arrTemp.add(objCls)
            } while (cursor.moveToNext())
        }
        cursor!!.close()
        closeDataBase()
        return arrTemp
    }

    /**
     * Same lookup as getStockPriceTag, but the stock code and UOM come from a Stock instead of a
     * transaction line.
     */
    fun getStockPriceTagForList(trans: Trans, stk: Stock, type: Int): ArrayList<StockPriceTag> {
        var strCurrDate = ""
        val dateFormat = "yyyy-MM-dd"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val formatter =
                DateTimeFormatter.ofPattern(dateFormat)
            strCurrDate = LocalDateTime.now().format(formatter)
        } else {
            var date = Date()
            val sdf = SimpleDateFormat(dateFormat)
            strCurrDate = sdf.format(date)
        }
        var arrTemp = ArrayList<StockPriceTag>()
        openDatabase()
        var sql: String = ""
        var params: Array<String>? = null
        if (type == 0) {
            sql =
                "SELECT pt.* FROM stock_price_tag pt INNER JOIN stock s ON pt.stock_code = s.stock_code AND pt.company_id = s.company_id " +
                        "WHERE pt.company_id = ? AND pt.cust_code = ? AND pt.stock_code = ? AND pt.uom = ? " +
                        "AND (pt.valid_from <= ? AND pt.valid_to >= ? OR pt.valid_from <= ? AND pt.valid_to = '' OR pt.valid_from = '' AND pt.valid_to >= ? OR pt.valid_from = '' AND pt.valid_to = '') " +
                        "ORDER BY pt.quantity DESC"
            params = arrayOf(
                "${trans.company_id}",
                trans.cust_code,
                stk.stock_code,
                stk.uom,
                strCurrDate,
                strCurrDate,
                strCurrDate,
                strCurrDate
            )
        } else {
            sql =
                "SELECT pt.* FROM stock_price_tag pt INNER JOIN stock s ON pt.stock_code = s.stock_code AND pt.company_id = s.company_id " +
                        "WHERE pt.company_id = ? AND pt.price_tag = ? AND pt.stock_code = ? AND pt.uom = ? " +
                        "AND (pt.valid_from <= ? AND pt.valid_to >= ? OR pt.valid_from <= ? AND pt.valid_to = '' OR pt.valid_from = '' AND pt.valid_to >= ? OR pt.valid_from = '' AND pt.valid_to = '') " +
                        "ORDER BY pt.quantity DESC"
            params = arrayOf(
                "${trans.company_id}",
                trans.cust_price_tag,
                stk.stock_code,
                stk.uom,
                strCurrDate,
                strCurrDate,
                strCurrDate,
                strCurrDate,
            )
        }
        var cursor: Cursor? = myDataBase!!.rawQuery(sql, params)
        if (cursor!!.moveToFirst()) {
            do {
                var objCls = StockPriceTag()
                objCls.id = cursor.getLong(0)
                objCls.company_id = cursor.getInt(1)
                objCls.stock_code = cursor.getString(2) ?: ""
                objCls.cust_code = cursor.getString(3) ?: ""
                objCls.seq = cursor.getInt(4)
                objCls.price_tag = cursor.getString(5) ?: ""
                objCls.uom = cursor.getString(6) ?: ""
                objCls.quantity = cursor.getDouble(7)
                objCls.ref_price = cursor.getDouble(8)
                objCls.discount = cursor.getString(9) ?: ""
                objCls.valid_from = cursor.getString(10) ?: ""
                objCls.valid_to = cursor.getString(11) ?: ""
                objCls.sync_count = cursor.getInt(12)
                objCls.created_type = cursor.getString(13) ?: ""
                arrTemp.add(objCls)
            } while (cursor.moveToNext())
        }
        cursor!!.close()
        closeDataBase()
        return arrTemp
    }

    fun insertIntoAppLabel(
        tempList: ArrayList<AppLabel>
    ): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        var size = tempList.size
        for (i in 0 until size) {
            var objTemp = tempList[i]
            var item = ContentValues()
            item.put("id", objTemp.id)
            item.put("label", objTemp.label)
            item.put("caption", objTemp.caption)
            myDataBase!!.insert("app_label", null, item)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllAppLabel(): ArrayList<AppLabel> {
        var arrTemp = ArrayList<AppLabel>()
        openDatabase()
        // Labels come back in ascending id order. label and caption are read without a ""
        // fallback, unlike the other readers.
        var sql = "SELECT * FROM app_label ORDER BY id ASC"
        var cursor: Cursor? = myDataBase!!.rawQuery(sql, null)
        if (cursor!!.moveToFirst()) {
            do {
                var objCls = AppLabel()
                objCls.id = cursor.getInt(0)
                objCls.label = cursor.getString(1)
                objCls.caption = cursor.getString(2)

                arrTemp.add(objCls)
            } while (cursor.moveToNext())
        }
        cursor!!.close()
        closeDataBase()
        return arrTemp
    }

    /**
     * No id is put, so the value returned is the row ID SQLite assigns, or -1 if the insert fails.
     */
    fun insertIntoCheckin(c: CheckIn): Long {
        openDatabase()
        myDataBase!!.beginTransaction()

        var item = ContentValues()
        item.put("trans_no", c.trans_no)
        item.put("trans_status_id", c.trans_status_id)
        item.put("coordinate_x", c.coordinate_x)
        item.put("coordinate_y", c.coordinate_y)
        item.put("checkin_address", c.checkin_address)
        item.put("thoroughfare", c.thoroughfare)
        item.put("checkout_coordinate_x", c.checkout_coordinate_x)
        item.put("checkout_coordinate_y", c.checkout_coordinate_y)
        item.put("checkout_address", c.checkout_address)
        item.put("checkout_thoroughfare", c.checkout_thoroughfare)
        item.put("checkout_date", c.checkout_date)
        item.put("type", c.type)
        item.put("checkin_date", c.checkin_date)
        item.put("agent", c.agent)
        item.put("company_id", c.company_id)
        item.put("cust_code", c.cust_code)
        item.put("cust_name", c.cust_name)
        item.put("trans_type", c.trans_type)
        item.put("image", c.image)
        item.put("remark1", c.remark1)
        item.put("remark2", c.remark2)
        item.put("remark3", c.remark3)
        item.put("app_version", c.app_version)
        item.put("is_new_cust", c.is_new_cust)
        item.put("memo", c.memo)
        var return_id = myDataBase!!.insert("temp_checkin", null, item)

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return return_id
    }

    fun getAllCheckin(
        table: String,
        whereSql: String,
        checkinID: Long,
        orderBy: String,
        bindValue: Array<String>?
    ): ArrayList<CheckIn> {
        var arrTemp = ArrayList<CheckIn>()
        openDatabase()
        // whereSql is appended right after the company filter, so it must start with its own "AND
        // ...". Its ? placeholders are bound from bindValue. orderBy must carry its own "ORDER BY"
        // keyword, or be empty.
        var sql = "SELECT * FROM $table WHERE company_id = ${compID} $whereSql"
        // A checkinID of 0 or less means no id filter, so every matching row is returned.
        if (checkinID > 0) {
            sql += " AND id = $checkinID"
        }
        sql += " $orderBy"

        var cursor: Cursor? = myDataBase!!.rawQuery(sql, bindValue)
        if (cursor!!.moveToFirst()) {
            do {
                var objCls = CheckIn()
                // These indexes follow the table's column order, not the insert order. The
                // checkout columns sit at 21–25, after memo, and checkout_date comes before
                // checkout_thoroughfare.
                objCls.id = cursor.getLong(0)
                objCls.trans_no = cursor.getString(1)
                objCls.trans_status_id = cursor.getInt(2)
                objCls.coordinate_x = cursor.getDouble(3)
                objCls.coordinate_y = cursor.getDouble(4)
                objCls.checkin_address = cursor.getString(5)
                objCls.thoroughfare = cursor.getString(6)
                objCls.type = cursor.getString(7)
                objCls.checkin_date = cursor.getString(8)
                objCls.agent = cursor.getString(9)
                objCls.company_id = cursor.getInt(10)
                objCls.cust_code = cursor.getString(11)
                objCls.cust_name = cursor.getString(12)
                objCls.trans_type = cursor.getInt(13)
                objCls.image = cursor.getString(14)
                objCls.remark1 = cursor.getString(15)
                objCls.remark2 = cursor.getString(16)
                objCls.remark3 = cursor.getString(17)
                objCls.app_version = cursor.getString(18)
                objCls.is_new_cust = cursor.getInt(19)
                objCls.memo = cursor.getString(20)
                objCls.checkout_coordinate_x = cursor.getDouble(21)
                objCls.checkout_coordinate_y = cursor.getDouble(22)
                objCls.checkout_address = cursor.getString(23)
                objCls.checkout_date = cursor.getString(24)
                objCls.checkout_thoroughfare = cursor.getString(25)
                arrTemp.add(objCls)
            } while (cursor.moveToNext())
        }
        cursor!!.close()
        closeDataBase()
        return arrTemp
    }

    fun updateSomeCheckin(ci: CheckIn, ciID: Long): Boolean {
        var item = ContentValues()
        // ci.id is written into the id column while the row is found by ciID. Passing two
        // different values therefore gives the row a new id.
        item.put("id", ci.id)
        item.put("coordinate_x", ci.coordinate_x)
        item.put("coordinate_y", ci.coordinate_y)
        item.put("checkin_address", ci.checkin_address)
        item.put("thoroughfare", ci.thoroughfare)
        item.put("checkout_coordinate_x", ci.checkout_coordinate_x)
        item.put("checkout_coordinate_y", ci.checkout_coordinate_y)
        item.put("checkout_address", ci.checkout_address)
        item.put("checkout_thoroughfare", ci.checkout_thoroughfare)
        item.put("checkout_date", ci.checkout_date)
        item.put("image", ci.image)
        item.put("type", ci.type)
        item.put("remark1", ci.remark1)
        item.put("remark2", ci.remark2)
        item.put("remark3", ci.remark3)

        openDatabase()
        //Get No. of Rows Affected
        var idx = myDataBase!!.update("temp_checkin", item, "id = ?", arrayOf(ciID.toString()))
        closeDataBase()
        return (idx != -1)
    }

    // Sales credit-note and promotion data access methods of DatabaseManager.
    // Members used here but declared elsewhere in the class:
    //   fun openDatabase()
    //   fun closeDataBase()
    //   private fun getPromotionItemCount(promoID: Int): Int
    //   private fun getAllPromotionGroupPriceTag(custGroupID: Int): ArrayList<PromotionGroupPriceTag>
    //   private fun getAllCustPromotion(custCode: String): ArrayList<CustomerPromotion>


    fun insertIntoSalesCNHistory(tempList: ArrayList<SalesCnHist>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (salesCnHist in tempList) {
            val values = ContentValues()

            values.put("id", salesCnHist.id)
            values.put("trans_id", salesCnHist.trans_id)
            values.put("company_name", salesCnHist.company_name)
            values.put("company_id", salesCnHist.company_id)
            values.put("cust_code", salesCnHist.cust_code)
            values.put("cust_name", salesCnHist.cust_name)
            values.put("cust_name2", salesCnHist.cust_name2)
            values.put("cust_tax_code", salesCnHist.cust_tax_code)
            values.put("cust_tax_rate", salesCnHist.cust_tax_rate)
            values.put("cust_price_tag", salesCnHist.cust_price_tag)
            values.put("currency_code", salesCnHist.currency_code)
            values.put("currency_rate", salesCnHist.currency_rate)
            values.put("area", salesCnHist.area)
            values.put("country", salesCnHist.country)
            values.put("agent", salesCnHist.agent)
            values.put("term", salesCnHist.term)
            values.put("bef_tax_amt", salesCnHist.bef_tax_amt)
            values.put("tax_amt", salesCnHist.tax_amt)
            values.put("total_amt", salesCnHist.total_amt)
            values.put("one_cent_adj", salesCnHist.one_cent_adj)
            values.put("five_cent_adj", salesCnHist.five_cent_adj)
            values.put("is_one_cent", salesCnHist.is_one_cent)
            values.put("is_five_cent", salesCnHist.is_five_cent)
            values.put("trans_no", salesCnHist.trans_no)
            values.put("trans_type", salesCnHist.trans_type)
            values.put("trans_status", salesCnHist.trans_status)
            values.put("trans_item_count", salesCnHist.trans_item_count)
            values.put("is_cancelled", salesCnHist.is_cancelled)
            values.put("is_tax_inclusive", salesCnHist.is_tax_inclusive)
            values.put("is_confirm", salesCnHist.is_confirm)
            values.put("created_at", salesCnHist.created_at)
            values.put("created_by", salesCnHist.created_by)
            values.put("updated_at", salesCnHist.updated_at)
            values.put("updated_by", salesCnHist.updated_by)
            values.put("sent_at", salesCnHist.sent_at)
            values.put("app_version", salesCnHist.app_version)
            values.put("print_count", salesCnHist.print_count)
            values.put("project", salesCnHist.project)
            values.put("latitude", salesCnHist.latitude)
            values.put("longitude", salesCnHist.longitude)
            values.put("address1", salesCnHist.address1)
            values.put("address2", salesCnHist.address2)
            values.put("address3", salesCnHist.address3)
            values.put("address4", salesCnHist.address4)
            values.put("phone", salesCnHist.phone)
            values.put("fax", salesCnHist.fax)
            values.put("email", salesCnHist.email)
            values.put("attention", salesCnHist.attention)
            values.put("branch_type", salesCnHist.branch_type)
            values.put("branch_name", salesCnHist.branch_name)
            values.put("d_address1", salesCnHist.d_address1)
            values.put("d_address2", salesCnHist.d_address2)
            values.put("d_address3", salesCnHist.d_address3)
            values.put("d_address4", salesCnHist.d_address4)
            values.put("d_phone", salesCnHist.d_phone)
            values.put("d_fax", salesCnHist.d_fax)
            values.put("d_email", salesCnHist.d_email)
            values.put("d_attention", salesCnHist.d_attention)
            values.put("credit_limit_ctrl", salesCnHist.credit_limit_ctrl)
            values.put("overdue_ctrl", salesCnHist.overdue_ctrl)
            values.put("remark1", salesCnHist.remark1)
            values.put("remark2", salesCnHist.remark2)
            values.put("remark3", salesCnHist.remark3)
            values.put("remark4", salesCnHist.remark4)
            values.put("remark5", salesCnHist.remark5)
            values.put("user_type", salesCnHist.user_type)
            values.put("sync_count", salesCnHist.sync_count)


            db.insert("sales_cn_history", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun insertIntoSalesCNHistoryDtl(tempList: ArrayList<SalesCnHistDtl>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (salesCnHistDtl in tempList) {
            val values = ContentValues()

            values.put("id", salesCnHistDtl.id)
            values.put("trans_id", salesCnHistDtl.trans_id)
            values.put("company_id", salesCnHistDtl.company_id)
            values.put("stock_id", salesCnHistDtl.stock_id)
            values.put("stock_code", salesCnHistDtl.stock_code)
            values.put("description", salesCnHistDtl.description)
            values.put("description2", salesCnHistDtl.description2)
            values.put("description3", salesCnHistDtl.description3)
            values.put("uom", salesCnHistDtl.uom)
            values.put("rate", salesCnHistDtl.rate)
            values.put("unit_price", salesCnHistDtl.unit_price)
            values.put("quantity", salesCnHistDtl.quantity)
            values.put("disc_pattern", salesCnHistDtl.disc_pattern)
            values.put("disc_total_amt", salesCnHistDtl.disc_total_amt)
            values.put("sub_total", salesCnHistDtl.sub_total)
            values.put("tax_amt", salesCnHistDtl.tax_amt)
            values.put("tax_inc_amt", salesCnHistDtl.tax_inc_amt)
            values.put("tax_code", salesCnHistDtl.tax_code)
            values.put("tax_rate", salesCnHistDtl.tax_rate)
            values.put("is_tax_inclusive", salesCnHistDtl.is_tax_inclusive)
            values.put("project", salesCnHistDtl.project)
            values.put("location", salesCnHistDtl.location)
            values.put("seq", salesCnHistDtl.seq)
            values.put("delivery_date", salesCnHistDtl.delivery_date)
            values.put("printable", salesCnHistDtl.printable)
            values.put("barcode", salesCnHistDtl.barcode)
            values.put("type", salesCnHistDtl.type)
            values.put("img_path", salesCnHistDtl.img_path)
            values.put("remark_dtl1", salesCnHistDtl.remark_dtl1)
            values.put("remark_dtl2", salesCnHistDtl.remark_dtl2)
            values.put("remark_dtl3", salesCnHistDtl.remark_dtl3)
            values.put("remark_dtl4", salesCnHistDtl.remark_dtl4)
            values.put("remark_dtl5", salesCnHistDtl.remark_dtl5)
            values.put("remark_dtl6", salesCnHistDtl.remark_dtl6)
            values.put("remark_dtl7", salesCnHistDtl.remark_dtl7)
            values.put("remark_dtl8", salesCnHistDtl.remark_dtl8)
            values.put("remark_dtl9", salesCnHistDtl.remark_dtl9)
            values.put("remark_dtl10", salesCnHistDtl.remark_dtl10)
            values.put("receive_qty", salesCnHistDtl.receive_qty)
            values.put("return_qty", salesCnHistDtl.return_qty)
            values.put("sync_count", salesCnHistDtl.sync_count)
            values.put("agent", salesCnHistDtl.agent)
            values.put("cust_code", salesCnHistDtl.cust_code)
            values.put("trans_no", salesCnHistDtl.trans_no)

            db.insert("sales_cn_history_detail", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun getSalesCNHistoryForReport(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<SalesCnHist> {
        return getSalesCNHistory(whereQuery, orderBy, bindValue, true)
    }

    fun getSalesCNHistory(whereQuery: String, orderBy: String, bindValue: Array<String>?): ArrayList<SalesCnHist> {
        return getSalesCNHistory(whereQuery, orderBy, bindValue, false)
    }

    fun getSalesCNHistory(whereQuery: String, orderBy: String, bindValue: Array<String>?, isReport: Boolean): ArrayList<SalesCnHist> {
        val salesCNHistories = ArrayList<SalesCnHist>()

        openDatabase()
        val db = myDataBase!!

        var sql = "SELECT h.trans_no, DATE(h.created_at), h.cust_code, " +
                "h.cust_name, c.cust_name2, h.term, h.agent, " +
                "h.total_amt, h.trans_id, h.remark1, h.company_id, " +
                "h.phone, h.attention, c.cust_name " +
                "FROM sales_cn_history h "

        if (isReport) {
            sql += "INNER JOIN sales_cn_history_detail d ON h.trans_no = d.trans_no AND h.company_id = d.company_id "
        }

        if (isReport) {
            sql += "LEFT JOIN stock s ON s.stock_code = d.stock_code AND s.company_id = d.company_id  "
        }

        sql += "LEFT JOIN customer c ON h.cust_code = c.cust_code AND h.company_id = c.company_id "
        sql += whereQuery + " "
        sql += "GROUP BY h.trans_no $orderBy"

        val cur = db.rawQuery(sql, bindValue)

        if (cur.moveToFirst()) {
            do {
                val salesCnHist = SalesCnHist()
                salesCnHist.trans_no = cur.getString(0) ?: ""
                salesCnHist.created_at = cur.getString(1) ?: ""
                salesCnHist.cust_code = cur.getString(2) ?: ""
                salesCnHist.cust_name = cur.getString(3) ?: ""
                salesCnHist.cust_name2 = cur.getString(4) ?: ""
                salesCnHist.term = cur.getString(5) ?: ""
                salesCnHist.agent = cur.getString(6) ?: ""
                salesCnHist.total_amt = cur.getDouble(7)
                salesCnHist.trans_id = cur.getLong(8)
                salesCnHist.remark1 = cur.getString(9) ?: ""
                salesCnHist.company_id = cur.getInt(10)
                salesCnHist.phone = cur.getString(11) ?: ""
                salesCnHist.attention = cur.getString(12) ?: ""
                // Fall back to the customer table's name when the history row has none
                if (salesCnHist.cust_name.isEmpty()) salesCnHist.cust_name = cur.getString(13) ?: ""
                salesCNHistories.add(salesCnHist)
            } while (cur.moveToNext())
        }
        cur.close()
        closeDataBase()

        return salesCNHistories
    }

    fun getSalesCNHistoryDtl(whereQuery: String, orderBy: String): ArrayList<SalesCnHistDtl> {
        val salesCNHistoryDtls = ArrayList<SalesCnHistDtl>()

        openDatabase()
        val db = myDataBase!!

        var sql = "SELECT d.stock_code, d.description, d.description2, d.remark_dtl1, " +
                "d.quantity, d.uom, d.unit_price, d.tax_code, d.disc_pattern, d.sub_total, uom.ref_cost, d.tax_rate " +
                "FROM sales_cn_history_detail d " +
                "INNER JOIN sales_cn_history h ON d.trans_no = h.trans_no AND d.company_id = h.company_id " +
                "LEFT JOIN stock_uom uom ON d.stock_code = uom.stock_code AND d.uom = uom.uom AND d.company_id = uom.company_id "
        sql += whereQuery + " " + orderBy

        Log.d("dbtrace", sql)
        val cur = db.rawQuery(sql, null)

        if (cur.moveToFirst()) {
            do {
                val salesCNHistoryDtl = SalesCnHistDtl()
                salesCNHistoryDtl.stock_code = cur.getString(0) ?: ""
                salesCNHistoryDtl.description = cur.getString(1) ?: ""
                salesCNHistoryDtl.description2 = cur.getString(2) ?: ""
                salesCNHistoryDtl.remark_dtl1 = cur.getString(3) ?: ""
                salesCNHistoryDtl.quantity = cur.getDouble(4)
                salesCNHistoryDtl.uom = cur.getString(5) ?: ""
                salesCNHistoryDtl.unit_price = cur.getDouble(6)
                salesCNHistoryDtl.tax_code = cur.getString(7) ?: ""
                salesCNHistoryDtl.disc_pattern = cur.getString(8) ?: ""
                salesCNHistoryDtl.sub_total = cur.getDouble(9)
                salesCNHistoryDtl.ref_cost = cur.getDouble(10)
                salesCNHistoryDtl.tax_rate = cur.getString(11) ?: ""
                salesCNHistoryDtls.add(salesCNHistoryDtl)
            } while (cur.moveToNext())
        }
        cur.close()
        closeDataBase()

        return salesCNHistoryDtls
    }

    fun insertIntoPromotion(tempList: ArrayList<Promotion>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (promotion in tempList) {
            val values = ContentValues()
            values.put("id", promotion.id)
            values.put("name", promotion.name)
            values.put("company_id", promotion.company_id)
            values.put("price_setting", promotion.price_setting)
            db.insert("promotion", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllPromotion(custCode: String): ArrayList<Promotion> {
        val promotions = ArrayList<Promotion>()
        val custPromotions = getAllCustPromotion(custCode)

        if (custPromotions.isNotEmpty()) {
            openDatabase()
            val db = myDataBase!!
            for (custPromotion in custPromotions) {
                val groupPriceTags = getAllPromotionGroupPriceTag(custPromotion.cust_group_id)
                for (groupPriceTag in groupPriceTags) {
                    val cur = db.rawQuery("SELECT * FROM promotion WHERE company_id = ? AND id = ? ORDER BY id ASC", arrayOf(compID.toString(), groupPriceTag.promotion_id.toString()))
                    if (cur.moveToFirst()) {
                        do {
                            val promotion = Promotion()
                            promotion.id = cur.getInt(0)
                            promotion.name = cur.getString(1)
                            promotion.company_id = cur.getInt(2)
                            promotion.price_setting = cur.getString(3)
                            promotion.item_count = getPromotionItemCount(promotion.id)
                            promotion.group_price_tag_id = groupPriceTag.id
                            promotions.add(promotion)
                        } while (cur.moveToNext())
                    }
                    cur.close()
                }
            }
            closeDataBase()
        }
        return promotions
    }

    fun getPromotion(promoID: Int, custCode: String): Promotion {
        val promotion = Promotion()
        val custPromotions = getAllCustPromotion(custCode)

        if (custPromotions.isNotEmpty()) {
            openDatabase()
            val db = myDataBase!!
            // Only the first customer group and its first price tag are used
            for (custPromotion in custPromotions) {
                val groupPriceTags = getAllPromotionGroupPriceTag(custPromotion.cust_group_id)
                for (groupPriceTag in groupPriceTags) {
                    val cur = db.rawQuery("SELECT * FROM promotion WHERE company_id = ? AND id = ? ORDER BY id ASC", arrayOf(compID.toString(), promoID.toString()))
                    if (cur.moveToFirst()) {
                        do {
                            promotion.id = cur.getInt(0)
                            promotion.name = cur.getString(1)
                            promotion.company_id = cur.getInt(2)
                            promotion.group_price_tag_id = groupPriceTag.id
                        } while (cur.moveToNext())
                    }
                    cur.close()
                    break
                }
                break
            }
            closeDataBase()
        }
        return promotion
    }

    fun insertIntoPromotionItem(tempList: ArrayList<PromotionItem>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (promotionItem in tempList) {
            val values = ContentValues()
            values.put("id", promotionItem.id)
            values.put("stock_code", promotionItem.stock_code)
            values.put("promotion_id", promotionItem.promotion_id)
            values.put("company_id", promotionItem.company_id)
            values.put("uom", promotionItem.uom)
            db.insert("promotion_item", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }


    private val TAG = "devlog"


    fun getAllPromotionItem(promoID: Int, uSetting: UserSetting, uLocation: String): ArrayList<PromotionItem> {
        val itemList = ArrayList<PromotionItem>()
        this.openDatabase()
        val db = this.myDataBase

        // Column 20 exists only in the first form, so cursor index 20 is read only when
        // isViewLocationQty is set.
        var sql = if (uSetting.isViewLocationQty) {
            "SELECT p.id, p.stock_code, p.promotion_id, p.company_id, p.uom, s.description, s.description2, s.description3, s.bal_qty, " +
                "s.tax_code, s.tax_rate, s.stock_group, s.stock_category, s.stock_brand, s.remark1, s.remark2, uom.rate, uom.ref_price, uom.barcode, img.img_path " +
                ", stkloc.bal_qty "
        } else {
            "SELECT p.id, p.stock_code, p.promotion_id, p.company_id, p.uom, s.description, s.description2, s.description3, s.bal_qty, " +
                "s.tax_code, s.tax_rate, s.stock_group, s.stock_category, s.stock_brand, s.remark1, s.remark2, uom.rate, uom.ref_price, uom.barcode, img.img_path "
        }

        // The INNER JOINs drop any promotion item that has no matching stock row or stock_uom row
        // for its uom.
        sql += "FROM promotion_item p INNER JOIN stock s ON p.stock_code = s.stock_code AND p.company_id = s.company_id " +
            "INNER JOIN stock_uom uom ON s.stock_code = uom.stock_code AND s.company_id = uom.company_id AND p.uom = uom.uom " +
            "LEFT JOIN stock_img img ON uom.company_id = img.company_id AND uom.stock_code = img.stock_code "

        // Bound arguments in the order their placeholders appear in the query
        val args = ArrayList<String>()
        // The location placeholder sits in the JOIN clause, before the WHERE placeholders, so its
        // argument must be added to args first. With an empty location, the join matches rows for
        // every location of that stock and uom.
        if (uSetting.isViewLocationQty) {
            sql += "LEFT JOIN stock_location_qty stkloc ON stkloc.company_id = uom.company_id AND stkloc.stock_code = uom.stock_code AND stkloc.uom = uom.uom "
            if (uLocation.isNotEmpty()) {
                sql += "AND stkloc.location = ? "
                args.add(uLocation)
            }
        }

        sql += "WHERE p.promotion_id = ? AND p.company_id = ? " +
                "GROUP BY s.stock_code, uom.uom ORDER BY p.stock_code ASC"
        Log.d(TAG, sql)
        args.add(promoID.toString())
        args.add(compID.toString())
        // The args array must match the ? order in sql: the optional location first, then the
        // promotion id and the company id.
        val cursor = db!!.rawQuery(sql, args.toTypedArray())
        if (cursor.moveToFirst()) {
            do {
                val item = PromotionItem()
                item.id = cursor.getInt(0)
                item.stock_code = cursor.getString(1)
                item.promotion_id = cursor.getInt(2)
                item.company_id = cursor.getInt(3)
                item.uom = cursor.getString(4)
                item.description = cursor.getString(5)
                item.description2 = cursor.getString(6)
                item.description3 = cursor.getString(7)
                // This is read in base units and divided by rate below. For example, 24 with a
                // rate of 12 gives 2. A rate of 0 gives Infinity (NaN when the balance is also 0),
                // because Double division does not throw.
                item.bal_qty = cursor.getDouble(8)
                item.tax_code = cursor.getString(9)
                item.tax_rate = cursor.getString(10)
                item.stock_group = cursor.getString(11)
                item.stock_category = cursor.getString(12)
                item.stock_brand = cursor.getString(13)
                item.remark1 = cursor.getString(14)
                item.remark2 = cursor.getString(15)
                item.rate = cursor.getDouble(16)
                item.ref_price = cursor.getDouble(17)
                item.barcode = cursor.getString(18)
                // An item with no image row gets an empty path instead of null.
                item.img_path = cursor.getString(19) ?: ""

                //convert bal qty according to uom
                item.bal_qty = item.bal_qty / item.rate

                // Location mode replaces the converted stock-wide balance with the location row's
                // quantity, which is not divided by rate. When no location row matches the LEFT
                // JOIN, column 20 is null and the balance stays 0.
                if (uSetting.isViewLocationQty) {
                    item.bal_qty = 0.0
                    if (!cursor.isNull(20)) { item.bal_qty = cursor.getDouble(20) }
                }
                itemList.add(item)
            } while (cursor.moveToNext())
        }
        cursor.close()
        // The database is closed after every call, so each public method opens it again for
        // itself.
        this.closeDataBase()
        return itemList
    }

    private fun getPromotionItemCount(promoID: Int): Int {
        this.openDatabase()
        val db = this.myDataBase

        var count = 0
        val sql = "SELECT Count(p.id) FROM promotion_item p " +
                "WHERE p.promotion_id = ? AND p.company_id = ? " +
                "ORDER BY p.stock_code ASC"
        Log.d(TAG, sql)
        val cursor = db!!.rawQuery(sql, arrayOf(promoID.toString(), compID.toString()))
        // COUNT always yields exactly one row, so this loop runs once and never leaves count at
        // its initial 0 through an empty cursor.
        if (cursor.moveToFirst()) {
            do {
                count = cursor.getInt(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()
        return count
    }

    fun insertIntoPromotionGroupPriceTag(tempList: ArrayList<PromotionGroupPriceTag> ): Boolean {
        this.openDatabase()
        val db = this.myDataBase
        // All rows go into one transaction. insert returns -1 on a failed row instead of throwing,
        // so the transaction is still marked successful, the other rows commit, and true is
        // returned.
        db!!.beginTransaction()
        for (i in tempList.indices) {
            val pGPT = tempList[i]
            val values = ContentValues()
            values.put("id", pGPT.id)
            values.put("name", pGPT.name)
            values.put("company_id", pGPT.company_id)
            values.put("promotion_id", pGPT.promotion_id)
            values.put("cust_group_id", pGPT.cust_group_id)
            db.insert("promotion_group_price_tag", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        return true
    }

    private fun getAllPromotionGroupPriceTag(custGroupID: Int): ArrayList<PromotionGroupPriceTag> {
        // Both branches produce yyyy-MM-dd, so the query compares dates as text. This only orders
        // correctly if start_date and end_date are stored in the same format.
        val currentDate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        } else {
            SimpleDateFormat("yyyy-MM-dd").format(Date())
        }

        val pGPTList = ArrayList<PromotionGroupPriceTag>()
        // This method neither opens nor closes the database, so the caller must already hold it
        // open.
        val db = this.myDataBase

        // A price tag whose start or end date is '1900-01-01' matches on any day, whatever the
        // current date.
        val sql = "SELECT * FROM promotion_group_price_tag a INNER JOIN promotion_price_tag b " +
                "on a.id = b.group_price_tag_id AND a.company_id = b.company_id " +
                "WHERE a.cust_group_id = ? AND a.company_id = ? " +
                "AND ((? >= b.start_date AND ? <= b.end_date) " +
                "OR b.start_date = '1900-01-01' OR b.end_date = '1900-01-01') " +
                "GROUP BY a.promotion_id ORDER BY a.id ASC"

        Log.d(TAG, sql)
        // The current date is passed twice, once for each date placeholder.
        val cursor = db!!.rawQuery(sql, arrayOf(custGroupID.toString(), compID.toString(), currentDate, currentDate))
        if (cursor.moveToFirst()) {
            do {
                val priceTag = PromotionGroupPriceTag()
                // Indexes 0–4 assume these are the first five columns of
                // promotion_group_price_tag, because SELECT * lists a's columns before b's.
                priceTag.id = cursor.getInt(0)
                priceTag.name = cursor.getString(1)
                priceTag.company_id = cursor.getInt(2)
                priceTag.promotion_id = cursor.getInt(3)
                priceTag.cust_group_id = cursor.getInt(4)
                pGPTList.add(priceTag)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return pGPTList
    }

    fun insertIntoPromotionPriceTag(tempList: ArrayList<PromotionPriceTag>): Boolean {
        this.openDatabase()
        val db = this.myDataBase
        db!!.beginTransaction()
        for (i in tempList.indices) {
            val ppt = tempList[i]
            val values = ContentValues()
            values.put("id", ppt.id)
            values.put("promotion_id", ppt.promotion_id)
            values.put("group_price_tag_id", ppt.group_price_tag_id)
            values.put("company_id", ppt.company_id)
            values.put("start_date", ppt.start_date)
            values.put("end_date", ppt.end_date)
            values.put("from_qty", ppt.from_qty)
            values.put("end_qty", ppt.end_qty)
            values.put("price", ppt.price)
            values.put("discount", ppt.discount)
            db.insert("promotion_price_tag", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        return true
    }

    fun getAllPromotionPriceTag(promoID: Int, gPriceTagID: Int, currentDate: String): ArrayList<PromotionPriceTag> {
        val pPTList = ArrayList<PromotionPriceTag>()
        this.openDatabase()
        val db = this.myDataBase

        // Rows come back ordered by from_qty, lowest quantity tier first. Expired tags are
        // excluded unless they carry the '1900-01-01' date.
        val cursor = db!!.rawQuery("SELECT * FROM promotion_price_tag " +
                "WHERE promotion_id = ? " +
                "AND group_price_tag_id = ? " +
                "AND company_id = ? " +
                "AND ((? >= start_date AND ? <= end_date) " +
                "OR start_date = '1900-01-01' OR end_date = '1900-01-01') " +
                "ORDER BY from_qty ASC",
            arrayOf(promoID.toString(), gPriceTagID.toString(), compID.toString(),
                currentDate, currentDate))

        Log.d(TAG, "SELECT * FROM promotion_price_tag " +
                "WHERE promotion_id = ? " +
                "AND group_price_tag_id = ? " +
                "AND company_id = ? " +
                "AND ((? >= start_date AND ? <= end_date) " +
                "OR start_date = '1900-01-01' OR end_date = '1900-01-01') " +
                "ORDER BY from_qty ASC")
        if (cursor.moveToFirst()) {
            do {
                val ppt = PromotionPriceTag()
                // Columns 1–3 are not read, so promotion_id, group_price_tag_id and company_id
                // keep their defaults on the returned objects.
                ppt.id = cursor.getInt(0)
                ppt.start_date = cursor.getString(4)
                ppt.end_date = cursor.getString(5)
                ppt.from_qty = cursor.getDouble(6)
                ppt.end_qty = cursor.getDouble(7)
                ppt.price = cursor.getDouble(8)
                ppt.discount = cursor.getString(9)
                pPTList.add(ppt)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()
        return pPTList
    }

    fun insertIntoCustomerPromotion(tempList: ArrayList<CustomerPromotion>): Boolean {
        this.openDatabase()
        val db = this.myDataBase
        db!!.beginTransaction()
        for (i in tempList.indices) {
            val cp = tempList[i]
            val values = ContentValues()
            values.put("id", cp.id)
            values.put("cust_group_id", cp.cust_group_id)
            values.put("cust_code", cp.cust_code)
            values.put("created_at", cp.created_at)
            values.put("company_id", cp.company_id)
            db.insert("customer_promotion", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        return true
    }

    private fun getAllCustPromotion(custCode: String): ArrayList<CustomerPromotion> {
        val custPromotionList = ArrayList<CustomerPromotion>()
        this.openDatabase()
        val db = this.myDataBase

        // Results are scoped to the current company as well as the customer code.
        val cursor = db!!.rawQuery("SELECT * FROM customer_promotion WHERE cust_code = ? AND company_id = ? ORDER BY id ASC",
            arrayOf(custCode, compID.toString()))
        if (cursor.moveToFirst()) {
            do {
                val custPromotion = CustomerPromotion()
                custPromotion.id = cursor.getInt(0)
                custPromotion.cust_group_id = cursor.getInt(1)
                custPromotion.cust_code = cursor.getString(2)
                custPromotion.created_at = cursor.getString(3)
                custPromotion.company_id = cursor.getInt(4)
                custPromotionList.add(custPromotion)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()
        return custPromotionList
    }

    fun insertIntoAppNotification(app: AppNotification): Boolean {
        this.openDatabase()
        val db = this.myDataBase
        db!!.beginTransaction()
        val values = ContentValues()
        values.put("title", app.title)
        values.put("description", app.description)
        values.put("type", app.type)
        values.put("is_read", app.is_read)
        values.put("created_at", app.created_at)
        values.put("b_created_at", app.b_created_at)
        db.insert("app_notification", null, values)
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        return true
    }

    fun getAllAppNotification(): ArrayList<AppNotification> {
        val notificationList = ArrayList<AppNotification>()
        this.openDatabase()
        val db = this.myDataBase

        // Only the 300 highest ids are returned, newest first.
        val cursor = db!!.rawQuery(
            "SELECT * FROM app_notification ORDER BY ID DESC LIMIT 300", null)
        if (cursor.moveToFirst()) {
            do {
                val appNotification = AppNotification()
                appNotification.id = cursor.getInt(0)
                appNotification.title = cursor.getString(1)
                appNotification.description = cursor.getString(2)
                appNotification.type = cursor.getInt(3)
                appNotification.is_read = cursor.getInt(4)
                appNotification.created_at = cursor.getString(5)
                appNotification.b_created_at = cursor.getString(6)
                notificationList.add(appNotification)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()
        return notificationList
    }

    fun insertIntoNotification(app: AppNotification): Boolean {
        this.openDatabase()
        val db = this.myDataBase
        db!!.beginTransaction()
        val values = ContentValues()
        values.put("id", app.id)
        values.put("title", app.title)
        values.put("description", app.description)
        values.put("type", app.type)
        // The read flag is stored in the is_seen column of notifications.
        values.put("is_seen", app.is_read)
        values.put("notification_url", app.notification_url)
        values.put("created_at", app.created_at)
        db.insert("notifications", null, values)
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        return true
    }

    fun getAllNotification(): ArrayList<AppNotification> {
        val notificationList = ArrayList<AppNotification>()
        this.openDatabase()
        val db = this.myDataBase

        // created_at is ordered as text, so newest-first holds only while all values share one
        // sortable format.
        val cursor = db!!.rawQuery(
            "SELECT * FROM notifications ORDER BY created_at DESC LIMIT 300", null)
        if (cursor.moveToFirst()) {
            do {
                val appNotification = AppNotification()
                appNotification.id = cursor.getInt(0)
                appNotification.title = cursor.getString(1)
                appNotification.description = cursor.getString(2)
                appNotification.type = cursor.getInt(3)
                appNotification.is_read = cursor.getInt(4)
                appNotification.notification_url = cursor.getString(5)
                appNotification.created_at = cursor.getString(6)
                notificationList.add(appNotification)
            } while (cursor.moveToNext())
        }
        cursor.close()
        this.closeDataBase()
        return notificationList
    }

    fun insertIntoStockPackage(tempList: ArrayList<StockPackage>): Boolean {
        this.openDatabase()
        val db = this.myDataBase
        db!!.beginTransaction()
        for (i in tempList.indices) {
            val sp = tempList[i]
            val values = ContentValues()
            values.put("company_id", sp.company_id)
            values.put("package_code", sp.package_code)
            values.put("description", sp.description)
            values.put("description2", sp.description2)
            values.put("description3", sp.description3)
            values.put("net_total", sp.net_total)
            values.put("is_active", sp.is_active)
            db.insert("stock_package", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        this.closeDataBase()
        return true
    }

    /**
     * Each public method calls openDatabase() before its work and closeDataBase() before returning,
     * closing any cursor first.
     */

    fun getAllStockPackage(bindValue: Array<String>?): ArrayList<StockPackage> {
        val temp: ArrayList<StockPackage> = ArrayList()
        openDatabase()
        // The left join keeps packages without an info row, which the NULL clause below matches; a
        // package with several matching info rows is returned once per row. totalItem counts its
        // detail lines and is 0 when there are none.
        var strSQL = "SELECT h.company_id, h.package_code,h. description, h.description2, h.description3, h.net_total," +
                "(SELECT COUNT (package_code) FROM stock_package_detail d WHERE d.package_code = h.package_code " +
                "AND d.company_id = h.company_id) as totalItem FROM stock_package h " +
                "LEFT JOIN stock_package_addt_info i ON h.company_id = i.company_id AND h.package_code = i.package_code " +
                "WHERE h.company_id = $compID AND h.is_active = 1 "
        var curDate = ""
        // LocalDateTime needs API 26; older devices format the same local date with
        // SimpleDateFormat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val c = LocalDateTime.now()
            val df = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            curDate = c.format(df)
        } else {
            val c = Date()
            val df = SimpleDateFormat("yyyy-MM-dd")
            curDate = df.format(c)
        }
        // Packages valid today, or with an open or missing date range
        strSQL += "AND (i.start_date <= '$curDate' AND i.end_date >= '$curDate' " +
                "OR i.start_date <= '$curDate' AND i.end_date = '' " +
                "OR i.start_date = '' AND i.end_date >= '$curDate' " +
                "OR i.start_date = '' AND i.end_date = '' " +
                "OR i.start_date IS NULL AND i.end_date IS NULL)"
        // A null bindValue lists every valid package; otherwise its single value selects one
        // package code.
        if (bindValue != null)
            strSQL += " AND h.package_code = ?"
        val cursor: Cursor = myDataBase!!.rawQuery(strSQL, bindValue)
        if (cursor.moveToFirst()) {
            do {
                val tempSt = StockPackage()
                tempSt.company_id = cursor.getInt(0)
                tempSt.package_code = cursor.getString(1)
                tempSt.description = cursor.getString(2)
                tempSt.description2 = cursor.getString(3)
                tempSt.description3 = cursor.getString(4)
                tempSt.net_total = cursor.getDouble(5)
                // Both totals start from the stored net_total, so ori_net_total keeps the value
                // read here.
                tempSt.ori_net_total = cursor.getDouble(5)
                tempSt.total_item = cursor.getInt(6)
                temp.add(tempSt)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return temp
    }

    fun insertIntoStockPackageDtl(tempList: ArrayList<StockPackageDtl>): Boolean {
        openDatabase()
        // All rows are inserted in one transaction; insert() reports a failed row as -1 without
        // throwing, so the rest are still committed and true is returned. An empty list commits
        // nothing and also returns true.
        myDataBase!!.beginTransaction()
        for (i in 0 until tempList.size) {
            val inventtory = tempList[i]
            val cValue = ContentValues()
            cValue.put("company_id", inventtory.company_id)
            cValue.put("package_code", inventtory.package_code)
            cValue.put("seq", inventtory.seq)
            cValue.put("stock_code", inventtory.stock_code)
            cValue.put("description", inventtory.description)
            cValue.put("description2", inventtory.description2)
            cValue.put("description3", inventtory.description3)
            cValue.put("uom", inventtory.uom)
            cValue.put("qty", inventtory.qty)
            cValue.put("ref_price", inventtory.ref_price)
            cValue.put("ref_cost", inventtory.ref_cost)
            cValue.put("disc_pattern", inventtory.disc_pattern)
            cValue.put("amount", inventtory.amount)
            cValue.put("stock_location", inventtory.stock_location)
            cValue.put("foc", inventtory.foc)
            myDataBase!!.insert("stock_package_detail", null, cValue)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getStockPackageDtl(bindValue: Array<String>?, uSetting: UserSetting, uLocation: String): ArrayList<StockPackageDtl> {
        val temp: ArrayList<StockPackageDtl> = ArrayList()
        openDatabase()
        // Column 16 exists only in the location variant, so the read at index 16 must stay under
        // the same isViewLocationQty check.
        var strSQL = if (uSetting.isViewLocationQty) {
            "SELECT DISTINCT s.company_id, s.package_code, s.seq, s.stock_code, s.description, " +
                    "s.description2, s.description3, s.uom, s.qty, s.ref_price, s.ref_cost, s.disc_pattern, s.amount, s.foc, " +
                    "stk.bal_qty, uom.rate , stkloc.bal_qty "
        } else {
            "SELECT DISTINCT s.company_id, s.package_code, s.seq, s.stock_code, s.description, " +
                    "s.description2, s.description3, s.uom, s.qty, s.ref_price, s.ref_cost, s.disc_pattern, s.amount, s.foc, " +
                    "stk.bal_qty, uom.rate "
        }
        // Inner joins drop any detail line whose stock or stock_uom row is missing.
        strSQL += "FROM stock_package_detail s " +
                "INNER JOIN stock stk ON s.stock_code = stk.stock_code AND s.company_id = stk.company_id " +
                "INNER JOIN stock_uom uom ON s.company_id = uom.company_id AND s.stock_code = uom.stock_code AND s.uom = uom.uom "
        var args = bindValue
        if (uSetting.isViewLocationQty) {
            strSQL += "LEFT JOIN stock_location_qty stkloc ON stkloc.company_id = uom.company_id " +
                    "AND stkloc.stock_code = uom.stock_code AND stkloc.uom = uom.uom "
            // With an empty location the join matches every location of the item, so one detail
            // line can come back once per location; DISTINCT folds only rows equal in every
            // column.
            if (uLocation.isNotEmpty()) {
                strSQL += "AND stkloc.location = ? "
                // The location placeholder comes before the package code one
                args = arrayOf(uLocation) + (bindValue ?: emptyArray())
            }
        }
        // This placeholder takes the package code, so bindValue must hold exactly that one value.
        strSQL += "WHERE s.company_id = $compID AND s.package_code = ? ORDER BY s.seq "

        val cursor: Cursor = myDataBase!!.rawQuery(strSQL, args)
        if (cursor.moveToFirst()) {
            do {
                val tempSt = StockPackageDtl()
                tempSt.company_id = cursor.getInt(0)
                tempSt.package_code = cursor.getString(1)
                tempSt.seq = cursor.getInt(2)
                tempSt.stock_code = cursor.getString(3)
                tempSt.description = cursor.getString(4)
                tempSt.description2 = cursor.getString(5)
                tempSt.description3 = cursor.getString(6)
                tempSt.uom = cursor.getString(7)
                tempSt.qty = cursor.getDouble(8)
                tempSt.ref_price = cursor.getDouble(9)
                tempSt.ref_cost = cursor.getDouble(10)
                tempSt.disc_pattern = cursor.getString(11)
                tempSt.amount = cursor.getDouble(12)
                tempSt.foc = cursor.getInt(13)
                // Takes the image with seq 1 for this stock item and company.
                tempSt.img_path = getStringFromTable("img_path", "stock_img",
                    "WHERE stock_code = ? AND company_id = ? AND seq = ? LIMIT 1",
                    arrayOf(tempSt.stock_code, tempSt.company_id.toString(), "1"))
                // A line with zero or negative qty is marked as type 2 only when package item
                // quantities may be edited.
                if (uSetting.isEditPackageItemQty && tempSt.qty <= 0) {
                    tempSt.type = 2
                }
                // Converts the stock balance into the package's UOM by dividing by its rate, e.g.
                // bal_qty 24 with rate 12 gives 2.0; a rate of 0 yields Infinity or NaN rather
                // than an exception.
                tempSt.balQty = cursor.getDouble(14).div(cursor.getDouble(15))
                // With location quantities on, the converted value is replaced by the location
                // row's bal_qty, which is not divided by the rate; no matching location row leaves
                // 0.0.
                if (uSetting.isViewLocationQty) {
                    tempSt.balQty = 0.0
                    if (!cursor.isNull(16))
                        tempSt.balQty = cursor.getDouble(16)
                }
                temp.add(tempSt)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return temp
    }

    fun insertIntoStockPackageAddTInfo(tempList: ArrayList<StockPackageAddTInfo>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (i in 0 until tempList.size) {
            val inventtory = tempList[i]
            val cValue = ContentValues()
            cValue.put("id", inventtory.id)
            cValue.put("package_code", inventtory.package_code)
            cValue.put("company_id", inventtory.company_id)
            cValue.put("start_date", inventtory.start_date)
            cValue.put("end_date", inventtory.end_date)
            cValue.put("updated_date", inventtory.updated_date)
            myDataBase!!.insert("stock_package_addt_info", null, cValue)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun insertIntoStockLocationQty(tempList: ArrayList<StockLocationQty>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (i in 0 until tempList.size) {
            val item = tempList[i]
            val  cValue = getStkLocationCValue(item)
            myDataBase!!.insert("stock_location_qty", null, cValue)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun updateStockLocationQty(temp: StockLocationQty): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        val cValue = ContentValues()
        cValue.put("bal_qty", temp.bal_qty)
        cValue.put("outstanding_qty", temp.outstanding_qty)
        cValue.put("updated_at", temp.updated_at)
        // Rows are keyed by company, stock code, UOM and location; if none match, nothing changes
        // and true is still returned.
        myDataBase!!.update("stock_location_qty", cValue,
            "company_id = ? AND stock_code = ? AND uom = ? AND location = ?",
            arrayOf(temp.company_id.toString(), temp.stock_code,temp.uom, temp.location))
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * whr must carry one ? per entry of whrValue, in the same order.
     */
    fun updateStockLocationQty(cValue: ContentValues, whr: String, whrValue: Array<String>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        myDataBase!!.update("stock_location_qty", cValue, whr, whrValue)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun insertIntoStockLocationQty(temp: StockLocationQty): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        val cValue = getStkLocationCValue(temp)
        myDataBase!!.insert("stock_location_qty", null, cValue)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * outstanding_qty is not set here, so inserted rows get the column's default for it.
     */
    private fun getStkLocationCValue(temp: StockLocationQty): ContentValues {
        val cValue = ContentValues()
        cValue.put("company_id", temp.company_id)
        cValue.put("stock_code", temp.stock_code)
        cValue.put("location", temp.location)
        cValue.put("bal_qty", temp.bal_qty)
        cValue.put("updated_at", temp.updated_at)
        cValue.put("uom", temp.uom)
        return cValue
    }

    fun getAllStockLocationQty(whereQuery: String, bindValue: Array<String>?): ArrayList<StockLocationQty> {
        val temp: ArrayList<StockLocationQty> = ArrayList()
        openDatabase()
        // whereQuery is pasted after the company filter, so it must be empty or start with AND,
        // e.g. "AND stock_code = ?", with its placeholders matching bindValue.
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT company_id, stock_code, location, bal_qty, uom, updated_at " +
                "FROM stock_location_qty WHERE company_id = $compID $whereQuery ORDER BY location ASC", bindValue)
        if (cursor.moveToFirst()) {
            do {
                val tempSt = StockLocationQty()
                tempSt.company_id = cursor.getInt(0)
                tempSt.stock_code = cursor.getString(1)
                tempSt.location = cursor.getString(2)
                tempSt.bal_qty = cursor.getDouble(3)
                tempSt.uom = cursor.getString(4)
                tempSt.updated_at = cursor.getString(5)
                temp.add(tempSt)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return temp
    }

    fun getStockLocationQty(bindValue: Array<String>?): StockLocationQty {
        val tempSt = StockLocationQty()
        openDatabase()
        // bindValue supplies company_id, stock_code, location and uom in that order. With no match
        // the defaults of a new StockLocationQty are returned; with several, the last row wins.
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT company_id, stock_code, location, bal_qty, uom, updated_at" +
                ",outstanding_qty FROM stock_location_qty " +
                "WHERE company_id = ? AND stock_code = ? AND location = ? AND uom = ?", bindValue)
        if (cursor.moveToFirst()) {
            do {
                tempSt.company_id = cursor.getInt(0)
                tempSt.stock_code = cursor.getString(1)
                tempSt.location = cursor.getString(2)
                tempSt.bal_qty = cursor.getDouble(3)
                tempSt.uom = cursor.getString(4)
                tempSt.updated_at = cursor.getString(5)
                tempSt.outstanding_qty = cursor.getDouble(6)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempSt
    }

    fun insertIntoStockLocation(tempList: ArrayList<StockLocation>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (i in 0 until tempList.size) {
            val inventtory = tempList[i]
            val cValue = ContentValues()
            cValue.put("id", inventtory.id)
            cValue.put("company_id", inventtory.company_id)
            cValue.put("location_code", inventtory.location_code)
            cValue.put("description", inventtory.description)
            cValue.put("is_active", inventtory.is_active())
            myDataBase!!.insert("stock_location", null, cValue)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllStockLocation(): ArrayList<StockLocation> {
        val temp: ArrayList<StockLocation> = ArrayList()
        openDatabase()
        // Only location_code and description are filled; other fields keep their defaults.
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT location_code,description FROM stock_location WHERE company_id = $compID AND is_active = 1 ORDER BY location_code ASC", null)
        if (cursor.moveToFirst()) {
            do {
                val tempSt = StockLocation()
                tempSt.location_code = cursor.getString(0)
                tempSt.description = cursor.getString(1)
                temp.add(tempSt)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return temp
    }

    fun insertIntoTempCustomerAddTInfo(temp: TempCustomerAddTInfo): Long {
        openDatabase()
        myDataBase!!.beginTransaction()
        val cValue = ContentValues()
        cValue.put("company_id", temp.company_id)
        cValue.put("cust_code", temp.cust_code)
        cValue.put("cust_img", temp.cust_img)
        cValue.put("coordinate_x", temp.coordinate_x)
        cValue.put("coordinate_y", temp.coordinate_y)
        cValue.put("created_at", temp.created_at)
        cValue.put("created_by", temp.created_by)
        cValue.put("updated_at", temp.updated_at)
        cValue.put("updated_by", temp.updated_by)
        cValue.put("sync_at", temp.sync_at)
        cValue.put("is_sync", temp.is_sync)
        // Returns the new row id, or -1 if the insert failed; id is not put, so the table assigns
        // it.
        val rowID = myDataBase!!.insert("temp_customer_addt_info", null, cValue)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return rowID
    }

    fun getTempCustAddTInfo(bindValue: Array<String>?): TempCustomerAddTInfo {
        val tempSt = TempCustomerAddTInfo()
        openDatabase()
        // SELECT * is read by position, so the table's column order must stay id, company_id,
        // cust_code, cust_img, coordinate_x, coordinate_y, created_at, created_by, updated_at,
        // updated_by, sync_at, is_sync. No match gives defaults and several give the last row.
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT * FROM temp_customer_addt_info WHERE company_id=$compID AND " +
                "cust_code=? ",bindValue)
        if (cursor.moveToFirst()) {
            do {
                tempSt.id = cursor.getInt(0)
                tempSt.company_id = cursor.getInt(1)
                tempSt.cust_code = cursor.getString(2)
                tempSt.cust_img = cursor.getString(3)
                tempSt.coordinate_x = cursor.getString(4)
                tempSt.coordinate_y = cursor.getString(5)
                tempSt.created_at = cursor.getString(6)
                tempSt.created_by = cursor.getInt(7)
                tempSt.updated_at = cursor.getString(8) //updated_at
                tempSt.updated_by = cursor.getInt(9) //updated_by
                tempSt.sync_at = cursor.getString(10) //sync_at
                tempSt.is_sync = cursor.getInt(11) //is_sync
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempSt
    }

    /**
     * Every method opens the database, works on myDataBase and closes it again before returning. The
     * !! calls rely on openDatabase having set myDataBase.
     */


    /**
     * Cust Add Info
     */
    fun getAllTempCustAddTInfo(): ArrayList<TempCustomerAddTInfo> {
        var custAddTInfoList = ArrayList<TempCustomerAddTInfo>()
        var querySrt =
            "SELECT * FROM temp_customer_addt_info WHERE company_id=" + compID
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, null)
        if (cursor.moveToFirst()) {
            do {
                var custAddInfo = TempCustomerAddTInfo()
                // Indexes follow the column order of temp_customer_addt_info under SELECT *.
                // Adding or reordering table columns shifts every read below.
                custAddInfo.id = cursor.getInt(0)
                custAddInfo.company_id = cursor.getInt(1)
                custAddInfo.cust_code = cursor.getString(2)
                custAddInfo.cust_img = cursor.getString(3)
                custAddInfo.coordinate_x = cursor.getString(4)
                custAddInfo.coordinate_y = cursor.getString(5)
                custAddInfo.created_at = cursor.getString(6)
                custAddInfo.created_by = cursor.getInt(7)
                custAddInfo.updated_at = cursor.getString(8)
                custAddInfo.updated_by = cursor.getInt(9)
                custAddInfo.sync_at = cursor.getString(10)
                // Column 11 is read as an integer and applied through set_sync rather than
                // assigned directly.
                custAddInfo.is_sync = cursor.getInt(11)
                custAddTInfoList.add(custAddInfo)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return custAddTInfoList
    }

    /**
     * sync from online to offline table customer_addt_info
     */
    fun insertIntoCustomerAddTInfo(tempList: ArrayList<CustomerAddTInfo>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (entry in tempList) {
            val values = ContentValues()
            values.put("id", entry.id)
            values.put("cust_code", entry.cust_code)
            values.put("company_id", entry.company_id)
            values.put("memo", entry.memo)
            values.put("update_at", entry.update_at)
            // insert returns -1 on failure instead of throwing, so a rejected row stops neither
            // the loop nor the commit, and the method still returns true.
            myDataBase!!.insert("customer_addt_info", null, values)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * getting offline customer add info memo
     */
    fun getCustAddTInfo(bindValue: Array<String>?): CustomerAddTInfo {
        val querySrt =
            "SELECT memo FROM customer_addt_info WHERE company_id = " + compID + " AND cust_code = ?"
        openDatabase()
        var custAddTInfo = CustomerAddTInfo()
        // bindValue must supply exactly one value, the cust_code for the ? placeholder.
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, bindValue)
        if (cursor.moveToFirst()) {
            do {
                // Each row overwrites memo, so with several matches the last row's memo is
                // returned. With none, memo keeps its default.
                custAddTInfo.memo = cursor.getString(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return custAddTInfo
    }

    /**
     * sync from online to offline table mobile_app_length
     */
    fun insertIntoMobileAppLength(tempList: ArrayList<MobileAppLength>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (entry in tempList) {
            val values = ContentValues()
            values.put("id", entry.id)
            values.put("name", entry.name)
            values.put("type", entry.type)
            values.put("length", entry.length)
            values.put("created_at", entry.created_at)
            values.put("created_by", entry.created_by)
            values.put("updated_at", entry.updated_at)
            values.put("updated_by", entry.updated_by)
            myDataBase!!.insert("mobile_app_length", null, values)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * getting all mobile app length offline
     */
    fun getAllMobileAppLength(): ArrayList<MobileAppLength> {
        var appLengthList = ArrayList<MobileAppLength>()
        // This table is not filtered by compID, so every row is returned whatever company is set.
        var querySrt = "SELECT * FROM mobile_app_length"
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, null)
        if (cursor.moveToFirst()) {
            do {
                var appLength = MobileAppLength()
                appLength.id = cursor.getLong(0)
                appLength.name = cursor.getString(1)
                appLength.type = cursor.getInt(2)
                appLength.length = cursor.getInt(3)
                appLength.created_at = cursor.getString(4)
                appLength.created_by = cursor.getString(5)
                appLength.updated_at = cursor.getString(6)
                appLength.updated_by = cursor.getString(7)
                appLengthList.add(appLength)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return appLengthList
    }

    /**
     * sync from online to offline table mobile_sync_log
     */
    fun insertIntoMobileSyncLog(tempList: ArrayList<MobileSyncLog>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (entry in tempList) {
            val values = ContentValues()
            values.put("id", entry.id)
            values.put("name", entry.name)
            values.put("status", entry.status)
            values.put("count", entry.count)
            values.put("last_sync", entry.last_sync)
            values.put("next_sync", entry.next_sync)
            myDataBase!!.insert("mobile_sync_log", null, values)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * inserting a single mobile sync log
     */
    fun insertIntoMobileSyncLog(temp: MobileSyncLog): Boolean {
        openDatabase()
        // A transaction around a single insert adds no batching. It keeps this method in the same
        // shape as the bulk inserts.
        myDataBase!!.beginTransaction()
        val values = ContentValues()
        values.put("id", temp.id)
        values.put("name", temp.name)
        values.put("status", temp.status)
        values.put("count", temp.count)
        values.put("last_sync", temp.last_sync)
        values.put("next_sync", temp.next_sync)
        myDataBase!!.insert("mobile_sync_log", null, values)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * getting all mobile sync log offline
     */
    fun getAllMobileSyncLog(): ArrayList<MobileSyncLog> {
        var syncLogList = ArrayList<MobileSyncLog>()
        // Sorting by id keeps the list order stable between calls.
        var querySrt = "SELECT * FROM mobile_sync_log ORDER BY id ASC"
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, null)
        if (cursor.moveToFirst()) {
            do {
                var syncLog = MobileSyncLog()
                syncLog.id = cursor.getInt(0)
                syncLog.name = cursor.getString(1)
                syncLog.status = cursor.getInt(2)
                syncLog.count = cursor.getInt(3)
                syncLog.last_sync = cursor.getString(4)
                syncLog.next_sync = cursor.getString(5)
                syncLogList.add(syncLog)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return syncLogList
    }

    /**
     * getting mobile sync log by id
     */
    fun getMobileSyncLog(id: Int): MobileSyncLog {
        var syncLog = MobileSyncLog()
        // id is an Int, so concatenating it adds no quoting or text into the SQL.
        var querySrt = "SELECT * FROM mobile_sync_log WHERE id = " + id
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, null)
        // If no row matches, the returned log keeps its default field values. If several match,
        // the last one wins.
        if (cursor.moveToFirst()) {
            do {
                syncLog.id = cursor.getInt(0)
                syncLog.name = cursor.getString(1)
                syncLog.status = cursor.getInt(2)
                syncLog.count = cursor.getInt(3)
                syncLog.last_sync = cursor.getString(4)
                syncLog.next_sync = cursor.getString(5)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return syncLog
    }

    /**
     * update mobile sync log status, count and sync times
     */
    fun updateMobileSyncLog(syncLog: MobileSyncLog): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        // The result is true only when at least one row has a matching id. An id with no row
        // inserts nothing and returns false.
        var update = myDataBase!!.update(
            "mobile_sync_log",
            getMobileSyncLogContentValue(syncLog),
            "id = ?",
            arrayOf(syncLog.id.toString())
        ) != 0
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return update
    }

    /**
     * Only status, count and the two sync times are written, so an update never changes the id or
     * name of a log.
     */
    private fun getMobileSyncLogContentValue(mobileSyncLog: MobileSyncLog): ContentValues {
        val values = ContentValues()
        values.put("status", mobileSyncLog.status)
        values.put("count", mobileSyncLog.count)
        values.put("last_sync", mobileSyncLog.last_sync)
        values.put("next_sync", mobileSyncLog.next_sync)
        return values
    }

    /**
     * inserting sync detail log
     */
    fun insertIntoMobileSyncLogDtl(temp: SyncLogDtl): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        val values = ContentValues()
        values.put("sync_id", temp.sync_id)
        values.put("title", temp.title)
        values.put("description", temp.desc)
        values.put("sync_time", temp.sync_time)
        myDataBase!!.insert("mobile_sync_log_dtl", null, values)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * getting sync detail log
     */
    fun getMobileSyncLogDtl(): ArrayList<SyncLogDtl> {
        var syncLogList = ArrayList<SyncLogDtl>()
        // The newest 1000 entries by id, newest first. Older detail rows stay in the table but are
        // never returned.
        var querySrt = "SELECT * FROM mobile_sync_log_dtl ORDER BY id desc LIMIT 1000"
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, null)
        if (cursor.moveToFirst()) {
            do {
                var syncLog = SyncLogDtl()
                syncLog.id = cursor.getInt(0)
                syncLog.sync_id = cursor.getInt(1)
                syncLog.title = cursor.getString(2)
                syncLog.desc = cursor.getString(3)
                syncLog.sync_time = cursor.getString(4)
                syncLogList.add(syncLog)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return syncLogList
    }

    /**
     * inserting to expense claim data
     */
    fun insertIntoEClaim(temp: EClaims): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        val values = ContentValues()
        values.put("trans_id ", temp.trans_id)
        values.put("company_id", temp.comp_id)
        values.put("receipt_no", temp.repNo)
        values.put("username", temp.username)
        values.put("category", temp.category)
        values.put("trans_no", temp.trans_no)
        values.put("trans_date", temp.trans_date)
        values.put("amount", temp.amount)
        values.put("is_tax_inc", temp.is_tax_inc)
        values.put("remark", temp.remark)
        values.put("file_path", temp.file_path)
        values.put("created_date", temp.created_date)
        values.put("created_by", temp.created_by)
        values.put("trans_status", temp.trans_status)
        myDataBase!!.insert("e_claims", null, values)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * getting expense claims data; an empty condition returns all claims
     */
    @JvmOverloads
    fun getEClaims(whr: String = ""): ArrayList<EClaims> {
        var eClaimList = ArrayList<EClaims>()
        // whr is appended verbatim after WHERE with no bind arguments, so it must be a complete
        // SQL condition. For example, "trans_status = 0" gives "SELECT * FROM e_claims WHERE
        // trans_status = 0", and an empty string reads every claim.
        var querySrt = "SELECT * FROM e_claims" + if (whr.isEmpty()) "" else " WHERE " + whr
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, null)
        if (cursor.moveToFirst()) {
            do {
                var eClaim = EClaims()
                // Columns are read by position from SELECT *, so this mapping follows the e_claims
                // column order, not the order used by insertIntoEClaim.
                eClaim.id = cursor.getInt(0)
                eClaim.trans_id = cursor.getInt(1)
                eClaim.comp_id = cursor.getInt(2)
                eClaim.username = cursor.getString(3)
                eClaim.category = cursor.getString(4)
                eClaim.trans_no = cursor.getString(5)
                eClaim.repNo = cursor.getString(6)
                eClaim.trans_date = cursor.getString(7)
                eClaim.amount = cursor.getDouble(8)
                // The flag is stored as an integer. insertIntoEClaim writes it from is_tax_inc.
                eClaim.is_tax_inc = cursor.getInt(9)
                eClaim.remark = cursor.getString(10)
                eClaim.file_path = cursor.getString(11)
                eClaim.created_date = cursor.getString(12)
                eClaim.created_by = cursor.getString(13)
                eClaim.trans_status = cursor.getInt(14)
                eClaimList.add(eClaim)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return eClaimList
    }

    /**
     * sync from online to offline table stock_batch
     */
    fun insertIntoStockBatch(tempList: ArrayList<StockBatch>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (entry in tempList) {
            var values = ContentValues()
            values.put("id", entry.id)
            values.put("company_id", entry.company_id)
            values.put("batch_code", entry.batch_code)
            values.put("description", entry.description)
            values.put("mfg_date", entry.mfg_date)
            values.put("exp_date", entry.exp_date)
            values.put("stock_code", entry.stock_code)
            values.put("bal_qty", entry.bal_qty)
            values.put("remark1", entry.remark1)
            values.put("remark2", entry.remark2)
            values.put("created_at", entry.created_at)
            values.put("created_by", entry.created_by)
            values.put("updated_at", entry.updated_at)
            values.put("updated_by", entry.updated_by)
            values.put("deleted_at", entry.deleted_at)
            values.put("deleted_by", entry.deleted_by)
            values.put("sync_count", entry.sync_count)
            values.put("action_status", entry.action_status)
            // As with the other bulk inserts, a failed row yields -1 and the rest of the batch is
            // still committed.
            myDataBase!!.insert("stock_batch", null, values)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * getting all stock batch by company_id
     */
    fun getAllStockBatch(whereQuery: String, bindValue: Array<String>?): ArrayList<StockBatch> {
        var stockBatchList = ArrayList<StockBatch>()
        // whereQuery goes straight after the company filter, so it must be empty or start with a
        // connector such as AND. For example, with compID 3, "AND stock_code = ?" gives "... WHERE
        // company_id = 3 AND stock_code = ? ORDER BY batch_code ASC". bindValue must hold one
        // value per ? in whereQuery.
        var querySrt =
            "SELECT batch_code,description,mfg_date,exp_date,stock_code,bal_qty,remark1 FROM stock_batch WHERE company_id = " + compID + " " + whereQuery + " ORDER BY batch_code ASC"
        openDatabase()
        var cursor: Cursor = myDataBase!!.rawQuery(querySrt, bindValue)
        if (cursor.moveToFirst()) {
            do {
                // Only the seven selected columns are filled. All other StockBatch fields keep
                // their defaults.
                var stockBatch = StockBatch()
                stockBatch.batch_code = cursor.getString(0)
                stockBatch.description = cursor.getString(1)
                stockBatch.mfg_date = cursor.getString(2)
                stockBatch.exp_date = cursor.getString(3)
                stockBatch.stock_code = cursor.getString(4)
                // bal_qty is read as a double, so fractional quantities survive the round trip.
                stockBatch.bal_qty = cursor.getDouble(5)
                stockBatch.remark1 = cursor.getString(6)
                stockBatchList.add(stockBatch)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return stockBatchList
    }



    /**
     * Each method calls openDatabase before using myDataBase and closeDataBase before returning.
     * Queries are scoped to compID, and catalogID narrows stock pages only when it is above zero.
     */

    /**
     * All rows go in under one transaction, so there is a single commit for the batch.
     * SQLiteDatabase.insert returns -1 instead of throwing on a failed row, for example a
     * duplicate id. That row is skipped and the rest are still committed. The result is always
     * true, including for an empty list.
     */
    fun insertIntoDriver(tempList: ArrayList<Driver>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        var ivalues: ContentValues
        var temp: Driver
        var l = 0
        val z = tempList.size
        while (l < z) {
            temp = tempList.get(l)
            ivalues = ContentValues()
            ivalues.put("id", temp.id)
            ivalues.put("company_id", temp.company_id)
            ivalues.put("name", temp.name)
            ivalues.put("created_at", temp.created_at)
            ivalues.put("updated_at", temp.updated_at)
            myDataBase!!.insert("driver", null, ivalues)
            l++
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllDriver(): ArrayList<Driver> {
        val tempList = ArrayList<Driver>()
        openDatabase()

        // compID is interpolated into the query, so only drivers of the current company are
        // returned. Columns are read by position.
        val cu = myDataBase!!.rawQuery("SELECT * FROM driver WHERE company_id = $compID", null)
        if (cu.moveToFirst()) {
            do {
                val d = Driver()
                d.id = cu.getInt(0)
                d.company_id = cu.getInt(1)
                d.name = cu.getString(2)
                d.created_at = cu.getString(3)
                d.updated_at = cu.getString(4)

                tempList.add(d)
            } while (cu.moveToNext())
        }
        cu.close()
        closeDataBase()
        return tempList
    }

    /**
     * Like the other bulk inserts, failed rows are skipped without stopping the batch, and true is
     * returned regardless.
     */
    fun insertIntoParentInfo(tempList: ArrayList<ParentInfo>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        var ivalues: ContentValues
        var temp: ParentInfo
        var l = 0
        val z = tempList.size
        while (l < z) {
            temp = tempList.get(l)
            ivalues = ContentValues()
            ivalues.put("id", temp.id)
            ivalues.put("name", temp.name)
            ivalues.put("parent_id", temp.parent_id)
            ivalues.put("company_id", temp.company_id)
            myDataBase!!.insert("parent_info", null, ivalues)
            l++
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * whrSql is pasted between the table name and ORDER BY, so it must be empty or a full clause
     * starting with WHERE.
     */
    fun getAllParentInfo(whrSql:String): ArrayList<ParentInfo> {
        val tempList = ArrayList<ParentInfo>()
        openDatabase()

        var query = "SELECT * FROM parent_info" +
                " "+whrSql+" ORDER BY id ASC"
        Log.d("dbtrace", query)
        val cu = myDataBase!!.rawQuery(query, null)
        if (cu.moveToFirst()) {
            do {
                val d = ParentInfo()
                // Values are read by position from SELECT *, so they depend on the table's column
                // order.
                d.id = cu.getInt(0)
                d.name = cu.getString(1) ?: ""
                d.company_id = cu.getInt(2)
                d.parent_id = cu.getInt(3)

                tempList.add(d)
            } while (cu.moveToNext())
        }
        cu.close()
        closeDataBase()
        return tempList
    }

    /**
     * If no row matches, a default ParentInfo is returned; if several match, the last one in id
     * order wins.
     */
    fun getSingleParentInfo(pID:Int): ParentInfo {
        val finalParentInfo = ParentInfo()
        openDatabase()

        var query = "SELECT * FROM parent_info" +
                " WHERE id = "+pID+" ORDER BY id ASC"
        Log.d("dbtrace", query)
        val cu = myDataBase!!.rawQuery(query, null)
        if (cu.moveToFirst()) {
            do {
                finalParentInfo.id = cu.getInt(0)
                finalParentInfo.name = cu.getString(1) ?: ""
                finalParentInfo.parent_id = cu.getInt(2)
                finalParentInfo.company_id = cu.getInt(3)
            } while (cu.moveToNext())
        }
        cu.close()
        closeDataBase()
        return finalParentInfo
    }

    /**
     * imgPath is stored in the image_path column. Rows that fail to insert are skipped while the
     * rest commit.
     */
    fun insertIntoStockPage(tempList: ArrayList<StockPage>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        var ivalues: ContentValues
        var temp: StockPage
        var l = 0
        val z = tempList.size
        while (l < z) {
            temp = tempList[l]
            ivalues = ContentValues()
            ivalues.put("id", temp.id)
            ivalues.put("company_id", temp.company_id)
            ivalues.put("parent_id", temp.parent_id)
            ivalues.put("name", temp.name)
            ivalues.put("seq", temp.seq)
            ivalues.put("image_path", temp.imgPath)
            myDataBase!!.insert("stock_page", null, ivalues)
            l++
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * Rows that fail to insert are skipped while the rest commit, and true is always returned.
     */
    fun insertIntoStockPageGroup(tempList: ArrayList<StockPageGroup>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        var ivalues: ContentValues
        var temp: StockPageGroup
        var l = 0
        val z = tempList.size
        while (l < z) {
            temp = tempList.get(l)
            ivalues = ContentValues()
            ivalues.put("id", temp.id)
            ivalues.put("name", temp.name)
            ivalues.put("seq", temp.seq)
            ivalues.put("page_id", temp.page_id)
            ivalues.put("type", temp.type)
            myDataBase!!.insert("stock_page_group", null, ivalues)
            l++
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * spg.name goes to stock_group and the joined page name goes to name. Rows come in group seq
     * order.
     */
    fun getStockPageGroup(pageID: Int): ArrayList<StockPageGroup> {
        val tempList = ArrayList<StockPageGroup>()
        openDatabase()
        var query = "SELECT spg.id,spg.name,spg.seq,spg.page_id,spg.type,sp.name FROM " +
                "stock_page_group spg INNER JOIN stock_page sp WHERE sp.id = spg.page_id" +
                " AND spg.page_id = $pageID ORDER BY spg.seq"
        Log.d("dbtrace", query)
        val cu = myDataBase!!.rawQuery(query, null)
        if (cu.moveToFirst()) {
            do {
                val d = StockPageGroup()
                d.id = cu.getInt(0)
                d.stock_group = cu.getString(1) ?: ""
                d.seq = cu.getInt(2)
                d.page_id = cu.getInt(3)
                d.type = cu.getInt(4)
                d.name = cu.getString(5) ?: ""

                tempList.add(d)
            } while (cu.moveToNext())
        }
        cu.close()
        closeDataBase()
        return tempList
    }

    /**
     * filterBy picks the row shape. 0 gives one row per stock page with its parent_info name in
     * description and parent_id set. Any other value gives one row per group of each page, with
     * the group name in stock_group and the group seq in seq.
     */
    fun getAllStockPageGroup(filterBy: Int): ArrayList<StockPageGroup> {
        val tempList = ArrayList<StockPageGroup>()
        openDatabase()

        var query = ""
        // A catalogID of zero or less means every parent of the company; above zero keeps only
        // pages whose parent_id equals it.
        if (catalogID > 0) {
            // Both joins are INNER, so a page with no matching parent_info row (filterBy 0) or
            // with no groups (other values) is left out.
            query = if (filterBy == 0) {
                "SELECT sp.id, sp.name, sp.seq, pi.name, sp.image_path" +
                        ", sp.parent_id FROM stock_page sp" +
                        " INNER JOIN parent_info pi on pi.id = sp.parent_id" +
                        " WHERE sp.company_id = $compID AND sp.parent_id = $catalogID" +
                        " ORDER BY sp.parent_id, sp.seq, sp.id"
            } else {
                "SELECT sp.id, sp.name, spg.name, spg.seq, sp.image_path" +
                        " FROM stock_page sp" +
                        " INNER JOIN stock_page_group spg ON sp.id = spg.page_id" +
                        " WHERE sp.company_id = $compID AND sp.parent_id = $catalogID" +
                        " ORDER BY sp.parent_id, sp.seq, spg.seq, sp.id"
            }
        } else {
            query = if (filterBy == 0) {
                "SELECT sp.id, sp.name, sp.seq, pi.name, sp.image_path" +
                        ", sp.parent_id FROM stock_page sp" +
                        " INNER JOIN parent_info pi on pi.id = sp.parent_id" +
                        " WHERE sp.company_id = $compID ORDER BY sp.parent_id, sp.seq, sp.id"
            } else {
                "SELECT sp.id, sp.name, spg.name, spg.seq, sp.image_path" +
                        " FROM stock_page sp INNER JOIN stock_page_group spg ON sp.id = spg.page_id" +
                        " WHERE sp.company_id = $compID ORDER BY sp.parent_id, sp.seq, spg.seq, sp.id"
            }
        }
        Log.d("dbtrace", query)
        val cu = myDataBase!!.rawQuery(query, null)

        if (cu.moveToFirst()) {
            do {
                val d = StockPageGroup()
                // Column indexes here must follow the SELECT list of the branch chosen above; the
                // two lists order name, seq and image_path differently.
                if (filterBy == 0) {
                    d.id = cu.getInt(0)
                    d.name = cu.getString(1) ?: ""
                    d.seq = cu.getInt(2)
                    d.description = cu.getString(3) ?: ""
                    d.imgPath = cu.getString(4) ?: ""
                    d.parent_id = cu.getInt(5)
                } else {
                    d.id = cu.getInt(0)
                    d.name = cu.getString(1) ?: ""
                    d.stock_group = cu.getString(2) ?: ""
                    d.seq = cu.getInt(3)
                    d.imgPath = cu.getString(4) ?: ""
                }
                tempList.add(d)
            } while (cu.moveToNext())
        }
        cu.close()
        closeDataBase()
        return tempList
    }

    /**
     * Rows that fail to insert are skipped while the rest commit, and true is always returned.
     */
    fun insertIntoStockPageItem(tempList: ArrayList<StockPageItem>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        var ivalues: ContentValues
        var temp: StockPageItem
        var l = 0
        val z = tempList.size
        while (l < z) {
            temp = tempList.get(l)
            ivalues = ContentValues()
            ivalues.put("id", temp.id)
            ivalues.put("stock_code", temp.stock_code)
            ivalues.put("group_id", temp.group_id)
            ivalues.put("seq", temp.seq)
            myDataBase!!.insert("stock_page_item", null, ivalues)
            l++
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * Returns the new row id from insert, or -1 when the row could not be stored.
     */
    fun insertIntoNewCust(cust: NewCustomer): Long {
        openDatabase()
        myDataBase!!.beginTransaction()

        val ivalues = ContentValues()
        ivalues.put("cust_id", cust.cust_id)
        ivalues.put("company_id", cust.company_id)
        ivalues.put("temp_cust_code", cust.temp_cust_code)
        ivalues.put("cust_code", cust.cust_code)
        ivalues.put("cust_name", cust.cust_name)
        ivalues.put("cust_name2", cust.cust_name2)
        ivalues.put("cust_type", cust.cust_type)
        ivalues.put("register_no", cust.register_no)
        ivalues.put("area", cust.area)
        ivalues.put("agent", cust.agent)
        ivalues.put("email", cust.email)
        ivalues.put("currency_code", cust.currency_code)
        ivalues.put("credit_terms", cust.credit_terms)
        ivalues.put("credit_limit", cust.credit_limit)
        ivalues.put("outstanding", cust.outstanding)
        ivalues.put("overdue_limit", cust.overdue_limit)
        ivalues.put("overdue", cust.overdue)
        ivalues.put("price_tag", cust.price_tag)
        ivalues.put("discount_percent", cust.discount_percent)
        ivalues.put("rounding_method", cust.rounding_method)
        ivalues.put("web_url", cust.web_url)
        ivalues.put("tax_code", cust.tax_code)
        ivalues.put("tax_rate", cust.tax_rate)
        ivalues.put("tax_register_no", cust.tax_register_no)
        ivalues.put("tax_type", cust.tax_type)
        ivalues.put("is_tax_registered", cust.is_tax_registered)
        ivalues.put("is_exceed", cust.is_exceed)
        ivalues.put("is_active", cust.is_active)
        ivalues.put("created_type", cust.created_type)
        ivalues.put("created_at", cust.created_at)
        ivalues.put("created_by", cust.created_by)
        ivalues.put("updated_at", cust.updated_at)
        ivalues.put("updated_by", cust.updated_by)
        ivalues.put("deleted_at", cust.deleted_at)
        ivalues.put("deleted_by", cust.deleted_by)
        ivalues.put("parent_id", cust.parent_id)
        ivalues.put("sync_status", cust.sync_status)
        val returnCheck = myDataBase!!.insert("new_customer", null, ivalues)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return returnCheck
    }

    /**
     * The sort code is read from the "MyPref" preferences, and 0 applies when it is unset. No
     * extra filter or bind values are passed.
     */
    fun getNewCustListWithSorting(context: Context): ArrayList<NewCustomer> {
        val sh = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val sortingNo = sh.getInt("appPrefCustomerSorting", 0)
        val sql: String
        // 1: name descending, 2: code ascending, 3: code descending, otherwise name ascending
        when (sortingNo) {
            1 -> sql = "ORDER BY cust_name DESC"
            2 -> sql = "ORDER BY cust_code ASC"
            3 -> sql = "ORDER BY cust_code DESC"
            else -> sql = "ORDER BY cust_name ASC"
        }
        // The ORDER BY text goes in the sorting slot, after the empty filter.
        var custList = getAllNewCust(sql, "", arrayOf())
        return custList
    }

    /**
     * whrSql is placed right after "WHERE company_id = compID", so it must be empty or start with
     * AND. Its ? placeholders are bound in order from bindValue. For example, with compID 3, "AND
     * area = ?" and ["North"], the query runs as "... WHERE company_id = 3 AND area = ? ORDER BY
     * cust_name ASC".
     */
    fun getAllNewCust(sorting: String, whrSql: String, bindValue: Array<String>?): ArrayList<NewCustomer> {
        val tempList = ArrayList<NewCustomer>()
        openDatabase()

        val cu = myDataBase!!.rawQuery("SELECT * FROM new_customer WHERE company_id = $compID $whrSql $sorting", bindValue)
        if (cu.moveToFirst()) {
            do {
                val d = NewCustomer()
                // Fields are read by position from SELECT *, so this list must match the table's
                // column order, with the row id at 0 and cust_id at 1.
                d.id = cu.getLong(0)
                d.cust_id = cu.getLong(1)
                d.company_id = cu.getInt(2)
                d.temp_cust_code = cu.getString(3)
                d.cust_code = cu.getString(4)
                d.cust_name = cu.getString(5)
                d.cust_name2 = cu.getString(6)
                d.cust_type = cu.getString(7)
                d.register_no = cu.getString(8)
                d.area = cu.getString(9)
                d.agent = cu.getString(10)
                d.email = cu.getString(11)
                d.currency_code = cu.getString(12)
                d.credit_terms = cu.getString(13)
                d.credit_limit = cu.getDouble(14)
                d.outstanding = cu.getDouble(15)
                d.overdue_limit = cu.getDouble(16)
                d.overdue = cu.getDouble(17)
                d.price_tag = cu.getString(18)
                d.discount_percent = cu.getString(19)
                d.rounding_method = cu.getInt(20)
                d.web_url = cu.getString(21)
                d.tax_code = cu.getString(22)
                d.tax_rate = cu.getString(23)
                d.tax_register_no = cu.getString(24)
                d.tax_type = cu.getString(25)
                d.is_tax_registered = cu.getInt(26)
                d.is_exceed = cu.getInt(27)
                d.is_active = cu.getInt(28)
                d.created_type = cu.getInt(29)
                d.created_at = cu.getString(30)
                d.created_by = cu.getString(31)
                d.updated_at = cu.getString(32)
                d.updated_by = cu.getString(33)
                d.deleted_at = cu.getString(34)
                d.deleted_by = cu.getString(35)
                d.parent_id = cu.getInt(36)
                d.sync_status = cu.getInt(37)

                // the last billing ('B') branch address in Seq order is kept
                var newCustomerInfoList = getNewCustomerAddress("WHERE company_id = ${d.company_id} AND cust_id = ${d.cust_id} AND branch_type = 'B'", "ORDER BY Seq ASC")
                for (newCustomerInfo in newCustomerInfoList) {
                    d.address1 = newCustomerInfo.address1
                    d.address2 = newCustomerInfo.address2
                    d.address3 = newCustomerInfo.address3
                    d.address4 = newCustomerInfo.address4
                }
                tempList.add(d)
            } while (cu.moveToNext())
        }
        cu.close()
        closeDataBase()
        return tempList
    }

    /**
     * Local store for customer, sales target, coin, credit term and sales agent data, kept in one
     * SQLite file through SQLiteOpenHelper. Each public method works on myDataBase after calling
     * openDatabase and calls closeDataBase before returning.
     */


    /********
     * Load Customer Data
     */
    fun insertIntoNewCustInfo(custInfoList: ArrayList<NewCustomerInfo>): Boolean {
        openDatabase()
        val db = myDataBase!!
        // All rows of the list are inserted inside one transaction and committed together. An
        // empty list commits nothing and still returns true.
        db.beginTransaction()
        for (i in custInfoList.indices) {
            val custInfo = custInfoList[i]
            val values = ContentValues()
            values.put("cust_id", custInfo.cust_id)
            values.put("company_id", custInfo.company_id)
            values.put("branch_type", custInfo.branch_type)
            values.put("branch_name", custInfo.branch_name)
            values.put("address1", custInfo.address1)
            values.put("address2", custInfo.address2)
            values.put("address3", custInfo.address3)
            values.put("address4", custInfo.address4)
            values.put("attention", custInfo.attention)
            values.put("phone1", custInfo.phone1)
            values.put("phone2", custInfo.phone2)
            values.put("fax1", custInfo.fax1)
            values.put("fax2", custInfo.fax2)
            values.put("email", custInfo.email)
            values.put("seq", custInfo.seq)
            values.put("created_at", custInfo.created_at)
            values.put("created_by", custInfo.created_by)
            values.put("updated_at", custInfo.updated_at)
            values.put("updated_by", custInfo.updated_by)
            values.put("deleted_at", custInfo.deleted_at)
            values.put("deleted_by", custInfo.deleted_by)
            values.put("branch_code", custInfo.branch_code)
            values.put("parent_id", custInfo.parent_id)

            // The id column is not put here, so its value is left to the table's own default.
            // getNewCustomerInfo reads it back from column 0.
            db.insert(TABLE_NEW_CUSTOMER_INFO, null, values)
        }

        // insert reports a rejected row by returning -1 instead of throwing, so that row is
        // skipped and the others are still committed.
        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * whereSql and orderBy are pasted in as written, so each must carry its own keyword, as in
     * "WHERE ..." or "ORDER BY ...", or be empty.
     */
    fun getNewCustomerInfo(whereSql : String, orderBy : String): ArrayList<NewCustomerInfo> {
        val mList: ArrayList<NewCustomerInfo> = ArrayList()
        openDatabase()
        val db = myDataBase!!
        val cursor = db.rawQuery("SELECT * FROM " + TABLE_NEW_CUSTOMER_INFO + " " + whereSql + " " + orderBy, null)

        // An empty result leaves moveToFirst false and returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                val data = NewCustomerInfo()
                // Columns are read by position from SELECT *, so these indexes depend on the
                // table's column order. A column added or moved in the table shifts every later
                // index.
                data.id = cursor.getLong(0)
                data.cust_id = cursor.getLong(1)
                data.company_id = cursor.getInt(2)
                data.branch_type = cursor.getString(3)
                data.branch_name = cursor.getString(4)
                data.address1 = cursor.getString(5)
                data.address2 = cursor.getString(6)
                data.address3 = cursor.getString(7)
                data.address4 = cursor.getString(8)
                data.attention = cursor.getString(9)
                data.phone1 = cursor.getString(10)
                data.phone2 = cursor.getString(11)
                data.fax1 = cursor.getString(12)
                data.fax2 = cursor.getString(13)
                data.email = cursor.getString(14)
                data.seq = cursor.getInt(15)
                data.created_at = cursor.getString(16)
                data.created_by = cursor.getString(17)
                data.updated_at = cursor.getString(18)
                data.updated_by = cursor.getString(19)
                data.deleted_at = cursor.getString(20)
                data.deleted_by = cursor.getString(21)
                data.branch_code = cursor.getString(22)
                // A NULL parent_id comes back from getInt as 0.
                data.parent_id = cursor.getInt(23)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return mList
    }

    /**
     * This method neither opens nor closes the database, so myDataBase must already be open when
     * it is called. It takes the same whrSql and orderBy form as getNewCustomerInfo.
     */
    private fun getNewCustomerAddress(whrSql: String, orderBy: String): ArrayList<NewCustomerInfo> {
        val mList: ArrayList<NewCustomerInfo> = ArrayList()
        val db = myDataBase!!
        // Only the four address columns are selected, so they are read at indexes 0 to 3. Every
        // other field of each result keeps its default.
        val cursor = db.rawQuery("SELECT address1,address2,address3,address4 FROM " + TABLE_NEW_CUSTOMER_INFO + " " + whrSql + " " + orderBy, null)

        if (cursor.moveToFirst()) {
            do {
                val data = NewCustomerInfo()
                data.address1 = cursor.getString(0)
                data.address2 = cursor.getString(1)
                data.address3 = cursor.getString(2)
                data.address4 = cursor.getString(3)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return mList
    }

    fun insertIntoSalesTarget(tempList: ArrayList<SalesTarget>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val mData = tempList[i]
            val values = ContentValues()
            // Unlike customer info, the id here comes from the SalesTarget list itself.
            values.put("id", mData.id)
            values.put("company_id", mData.company_id)
            values.put("pivot_id", mData.pivot_id)
            values.put("month", mData.month)
            values.put("year", mData.year)
            values.put("target_amt", mData.target_amt)

            db.insert(TABLE_SALES_TARGET, null, values)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllSalesTarget(): ArrayList<SalesTarget> {
        val mList: ArrayList<SalesTarget> = ArrayList()
        openDatabase()
        val db = myDataBase!!
        // Sorting by year and then month keeps targets in calendar order, so month 12 of one year
        // comes before month 1 of the next.
        val cursor = db.rawQuery("SELECT * FROM " + TABLE_SALES_TARGET + " WHERE company_id = ? ORDER BY year ASC, month ASC", arrayOf(compID.toString()))

        if (cursor.moveToFirst()) {
            do {
                val data = SalesTarget()
                data.id = cursor.getLong(0)
                data.company_id = cursor.getInt(1)
                data.pivot_id = cursor.getLong(2)
                data.month = cursor.getInt(3)
                data.year = cursor.getInt(4)
                data.target_amt = cursor.getDouble(5)

                // This runs for every row while the cursor is still open, before the row is added
                // to the list.
                data.getSalesAmtByMonth(myContext)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return mList
    }

    fun insertIntoCoinHistory(tempList: ArrayList<CoinHistory>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val mData = tempList[i]
            val values = ContentValues()
            // No id is put, and getAllCoinHistory reads coin at column 0, so the table's columns
            // must begin with coin.
            values.put("coin", mData.coin)
            values.put("company_id", mData.company_id)
            values.put("cust_code", mData.cust_code)
            values.put("group_used", mData.group_used)

            db.insert(TABLE_COIN_HISTORY, null, values)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * bindValue fills the ? placeholders in whrSql in order. Pass null when whrSql has none.
     * whrSql must include its own WHERE or be empty.
     */
    fun getAllCoinHistory(whrSql: String, bindValue: Array<String>?): ArrayList<CoinHistory> {
        val mList: ArrayList<CoinHistory> = ArrayList()
        openDatabase()
        val db = myDataBase!!
        val cursor = db.rawQuery("SELECT * FROM " + TABLE_COIN_HISTORY + " " + whrSql, bindValue)

        if (cursor.moveToFirst()) {
            do {
                val data = CoinHistory()
                data.coin = cursor.getInt(0)
                data.company_id = cursor.getInt(1)
                data.cust_code = cursor.getString(2)
                data.group_used = cursor.getString(3)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return mList
    }

    fun insertIntoCoinStock(tempList: ArrayList<CoinStock>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val data = tempList[i]
            val values = ContentValues()
            values.put("id", data.id)
            values.put("company_id", data.company_id)
            values.put("group_col", data.group_col)
            values.put("group_col_name", data.group_col_name)
            values.put("group_used", data.group_used)
            values.put("rate", data.rate)
            values.put("created_at", data.created_at)
            values.put("updated_at", data.updated_at)

            db.insert(TABLE_COIN_STOCK, null, values)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllCoinStock(): ArrayList<CoinStock> {
        val mList: ArrayList<CoinStock> = ArrayList()
        openDatabase()
        val db = myDataBase!!
        // compID is an Int, so joining it into the SQL text always yields a plain number.
        val cursor = db.rawQuery("SELECT * FROM " + TABLE_COIN_STOCK + " WHERE company_id = " + compID + " ORDER BY id ASC", null)

        if (cursor.moveToFirst()) {
            do {
                val data = CoinStock()
                data.id = cursor.getLong(0)
                data.company_id = cursor.getInt(1)
                data.group_col = cursor.getString(2)
                data.group_col_name = cursor.getString(3)
                data.group_used = cursor.getString(4)
                // rate is read as an integer, so any fractional part stored in the column is
                // dropped.
                data.rate = cursor.getInt(5)
                data.created_at = cursor.getString(6)
                data.updated_at = cursor.getString(7)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return mList
    }

    fun insertIntoCreditTerm(tempList: ArrayList<AccCreditTerm>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val mData = tempList[i]
            val values = ContentValues()
            values.put("id", mData.id)
            values.put("company_id", mData.company_id)
            values.put("terms", mData.terms)
            values.put("description", mData.description)
            values.put("desc2", mData.desc2)
            values.put("term_type", mData.term_type)
            values.put("term_days", mData.term_days)
            values.put("term_month", mData.term_month)
            values.put("discount_days", mData.discount_days)
            values.put("discount_percent", mData.discount_percent)
            values.put("remark1", mData.remark1)
            values.put("sync_count", mData.sync_count)
            values.put("action_status", mData.action_status)
            values.put("parent_id", mData.parent_id)

            db.insert(TABLE_CREDIT_TERM, null, values)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllCreditTerm(): ArrayList<AccCreditTerm> {
        val mList: ArrayList<AccCreditTerm> = ArrayList()
        openDatabase()
        val db = myDataBase!!
        // Terms come back sorted by the terms column.
        val cursor = db.rawQuery("SELECT * FROM " + TABLE_CREDIT_TERM + " WHERE company_id = " + compID + " ORDER BY terms ASC", null)

        if (cursor.moveToFirst()) {
            do {
                val data = AccCreditTerm()
                data.id = cursor.getLong(0)
                data.company_id = cursor.getInt(1)
                data.terms = cursor.getString(2)
                data.description = cursor.getString(3)
                data.desc2 = cursor.getString(4)
                data.term_type = cursor.getString(5)
                data.term_days = cursor.getInt(6)
                data.term_month = cursor.getInt(7)
                data.discount_days = cursor.getInt(8)
                // discount_percent is read with getDouble, so fractional percentages are kept.
                data.discount_percent = cursor.getDouble(9)
                data.remark1 = cursor.getString(10)
                data.sync_count = cursor.getInt(11)
                data.action_status = cursor.getInt(12)
                data.parent_id = cursor.getInt(13)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return mList
    }

    fun insertIntoSalesAgent(tempList: ArrayList<AccSalesAgent>): Boolean {
        openDatabase()
        val db = myDataBase!!
        db.beginTransaction()
        for (i in tempList.indices) {
            val mData = tempList[i]
            val values = ContentValues()
            values.put("id", mData.id)
            values.put("company_id", mData.company_id)
            values.put("sales_agent", mData.sales_agent)
            values.put("description", mData.description)
            values.put("desc2", mData.desc2)
            values.put("remark1", mData.remark1)
            values.put("sync_count", mData.sync_count)
            values.put("action_status", mData.action_status)
            values.put("parent_id", mData.parent_id)

            db.insert(TABLE_SALES_AGENT, null, values)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllSalesAgent(): ArrayList<AccSalesAgent> {
        val mList: ArrayList<AccSalesAgent> = ArrayList()
        openDatabase()
        val db = myDataBase!!
        // Agents are returned in sales_agent order for this compID only.
        val cursor = db.rawQuery("SELECT * FROM " + TABLE_SALES_AGENT + " WHERE company_id = " + compID + " ORDER BY sales_agent ASC", null)

        if (cursor.moveToFirst()) {
            do {
                val data = AccSalesAgent()
                data.id = cursor.getLong(0)
                data.company_id = cursor.getInt(1)
                data.sales_agent = cursor.getString(2)
                data.description = cursor.getString(3)
                data.desc2 = cursor.getString(4)
                data.remark1 = cursor.getString(5)
                data.sync_count = cursor.getInt(6)
                data.action_status = cursor.getInt(7)
                data.parent_id = cursor.getInt(8)

                mList.add(data)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return mList
    }



    // Reads and writes the account report settings and the outlet stock take records and their detail
    // lines in the local SQLite database.


    /**
     * Acc Report Setting
     * */
    fun insertIntoAccReportSetting(tempList: ArrayList<AccReportSetting>): Boolean {
        openDatabase()
        // Throws NullPointerException if openDatabase has left the field null.
        val myDataBase = this.myDataBase!!
        // All rows go in one transaction, so they are committed together at the end. An empty list
        // commits nothing and still returns true.
        myDataBase!!.beginTransaction()
        for (index in tempList.indices) {
            val accReportPojo = tempList[index]

            val content = ContentValues()
            content.put("company_id", accReportPojo.company_id)
            content.put("report_agent_used", accReportPojo.report_agent_used)

            // The -1 that insert returns for a rejected row is not checked, so this method returns
            // true whenever no exception is thrown.
            myDataBase!!.insert("acc_report_setting", null, content)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }
    fun getAllAccReportSetting(): ArrayList<AccReportSetting> {

        val accReportSettingList = ArrayList<AccReportSetting>()
        openDatabase()
        val myDataBase = this.myDataBase!!
        // SELECT * returns columns in table order, so the reads below depend on company_id being
        // column 0 and report_agent_used column 1.
        val selectQuery = "SELECT * FROM acc_report_setting WHERE company_id = ${compID}"
        val cursor = myDataBase!!.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val accReportPojo = AccReportSetting()
                accReportPojo.company_id = cursor.getInt(0)
                accReportPojo.report_agent_used = cursor.getString(1)

                accReportSettingList.add(accReportPojo)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return accReportSettingList
    }

    /**
     * Outlet Stock Take
     */
    fun insertIntoOutletStockTake(trans: OutletStockTake): Long {
        // New headers always go into the temp table. Reads with isTemp false use outlet_stock_take
        // instead.
        openDatabase()
        val myDataBase = this.myDataBase!!
        myDataBase!!.beginTransaction()
        // id is not put, so the row gets whatever value the database assigns to that column.
        val cv = ContentValues()
        cv.put("company_id", trans.company_id)
        cv.put("trans_id", trans.trans_id)
        cv.put("trans_no", trans.trans_no)
        cv.put("trans_status", trans.trans_status)
        cv.put("cust_code", trans.cust_code)
        cv.put("cust_name", trans.cust_name)
        cv.put("cust_name2", trans.cust_name2)
        cv.put("description", trans.description)
        cv.put("agent", trans.agent)
        cv.put("project", trans.project)
        cv.put("location", trans.location)
        cv.put("total_amt", trans.total_amt)
        cv.put("branch_code", trans.branch_code)
        cv.put("branch_type", trans.branch_type)
        cv.put("branch_name", trans.branch_name)
        cv.put("address1", trans.address1)
        cv.put("address2", trans.address2)
        cv.put("address3", trans.address3)
        cv.put("address4", trans.address4)
        cv.put("phone", trans.phone)
        cv.put("fax", trans.fax)
        cv.put("email", trans.email)
        cv.put("attention", trans.attention)
        cv.put("d_branch_code", trans.d_branch_code)
        cv.put("d_branch_name", trans.d_branch_name)
        cv.put("d_address1", trans.d_address1)
        cv.put("d_address2", trans.d_address2)
        cv.put("d_address3", trans.d_address3)
        cv.put("d_address4", trans.d_address4)
        cv.put("d_phone", trans.d_phone)
        cv.put("d_fax", trans.d_fax)
        cv.put("d_email", trans.d_email)
        cv.put("d_attention", trans.d_attention)
        cv.put("remark1", trans.remark1)
        cv.put("remark2", trans.remark2)
        cv.put("remark3", trans.remark3)
        cv.put("remark4", trans.remark4)
        cv.put("remark5", trans.remark5)
        cv.put("user_type", trans.user_type)
        cv.put("created_by", trans.created_by)
        cv.put("created_at", trans.created_at)
        cv.put("updated_at", trans.updated_at)
        cv.put("updated_by", trans.updated_by)
        cv.put("sent_at", trans.sent_at)
        cv.put("imported_at", trans.imported_at)
        cv.put("imported_by", trans.imported_by)
        cv.put("is_cancelled", trans.is_cancelled)
        cv.put("is_deleted", trans.is_deleted)
        cv.put("deleted_at", trans.deleted_at)
        cv.put("app_version", trans.app_version)
        cv.put("print_count", trans.print_count)
        cv.put("device_os", trans.device_os)
        cv.put("os_version", trans.os_version)
        cv.put("device_model", trans.device_model)
        cv.put("parent_id", trans.parent_id)

        // Holds the new row ID, or -1 if the insert failed.
        val returnValue = myDataBase!!.insert("temp_outlet_stock_take", null, cv)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return returnValue
    }
    fun getAllOutletStockTake(isTemp: Boolean): ArrayList<OutletStockTake> {
        val transacrionList = ArrayList<OutletStockTake>()
        openDatabase()
        val myDataBase = this.myDataBase!!
        // Temp rows come back oldest first and the other table newest first.
        val orderBy = if (isTemp) "ORDER BY id ASC" else "ORDER BY id DESC"
        val tempTable = if (isTemp) "temp_outlet_stock_take" else "outlet_stock_take"
        val selectQuery = "SELECT * FROM $tempTable WHERE company_id = $compID $orderBy"
        val cursor = myDataBase!!.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val trans = OutletStockTake()
                // Indices assume id is column 0, followed by the columns in the same order as
                // insertIntoOutletStockTake puts them. For example, company_id is 1 and parent_id
                // is 55. Adding or reordering a table column shifts every index after it.
                trans.id = cursor.getLong(0)
                trans.company_id = cursor.getInt(1)
                trans.trans_id = cursor.getLong(2)
                trans.trans_no = cursor.getString(3)
                trans.trans_status = cursor.getString(4)
                trans.cust_code = cursor.getString(5)
                trans.cust_name = cursor.getString(6)
                trans.cust_name2 = cursor.getString(7)
                trans.description = cursor.getString(8)
                trans.agent = cursor.getString(9)
                trans.project = cursor.getString(10)
                trans.location = cursor.getString(11)
                trans.total_amt = cursor.getDouble(12)
                trans.branch_code = cursor.getString(13)
                trans.branch_type = cursor.getString(14)
                trans.branch_name = cursor.getString(15)
                trans.address1 = cursor.getString(16)
                trans.address2 = cursor.getString(17)
                trans.address3 = cursor.getString(18)
                trans.address4 = cursor.getString(19)
                trans.phone = cursor.getString(20)
                trans.fax = cursor.getString(21)
                trans.email = cursor.getString(22)
                trans.attention = cursor.getString(23)
                trans.d_branch_code = cursor.getString(24)
                trans.d_branch_name = cursor.getString(25)
                trans.d_address1 = cursor.getString(26)
                trans.d_address2 = cursor.getString(27)
                trans.d_address3 = cursor.getString(28)
                trans.d_address4 = cursor.getString(29)
                trans.d_phone = cursor.getString(30)
                trans.d_fax = cursor.getString(31)
                trans.d_email = cursor.getString(32)
                trans.d_attention = cursor.getString(33)
                trans.remark1 = cursor.getString(34)
                trans.remark2 = cursor.getString(35)
                trans.remark3 = cursor.getString(36)
                trans.remark4 = cursor.getString(37)
                trans.remark5 = cursor.getString(38)
                trans.user_type = cursor.getInt(39)
                trans.created_by = cursor.getInt(40)
                trans.created_at = cursor.getString(41)
                trans.updated_at = cursor.getString(42)
                trans.updated_by = cursor.getInt(43)
                trans.sent_at = cursor.getString(44)
                trans.imported_at = cursor.getString(45)
                trans.imported_by = cursor.getInt(46)
                trans.is_cancelled = cursor.getInt(47)
                trans.is_deleted = cursor.getInt(48)
                trans.deleted_at = cursor.getString(49)
                trans.app_version = cursor.getString(50)
                trans.print_count = cursor.getInt(51)
                trans.device_os = cursor.getString(52)
                trans.os_version = cursor.getString(53)
                trans.device_model = cursor.getString(54)
                trans.parent_id = cursor.getInt(55)

                transacrionList.add(trans)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return transacrionList
    }
    fun insertIntoOutletStockTakeDtl(dtl: OutletStockTakeDtl): Long {
        openDatabase()
        val myDataBase = this.myDataBase!!
        myDataBase!!.beginTransaction()

        // The same value builder is used by updateOutletStockTakDtl, so inserts and updates always
        // write the same set of columns.
        val id = myDataBase!!.insert("temp_outlet_stock_take_dtl", null, getAllSTDtlContentValue(dtl))

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return id
    }
    fun updateOutletStockTakDtl(dtl: OutletStockTakeDtl): Boolean {
        openDatabase()
        val myDataBase = this.myDataBase!!
        myDataBase!!.beginTransaction()
        val values = getAllSTDtlContentValue(dtl)

        // "ID" matches the id column because SQLite column names are case-insensitive. update
        // returns the number of rows changed, which is 0 when no row has this id.
        val id = myDataBase!!.update("temp_outlet_stock_take_dtl", values, "ID = ?", arrayOf(dtl.id.toString())).toString()

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return id.toInt() != -1
    }
    fun getAllOutletStockTakeDtl(tId: Long, isTemp: Boolean): ArrayList<OutletStockTakeDtl> {
        val dtlList = ArrayList<OutletStockTakeDtl>()
        openDatabase()
        val myDataBase = this.myDataBase!!
        // Ascending id keeps lines in insertion order, and the renumbered seq below follows this
        // order.
        val orderBy = "ORDER BY id ASC"
        val tblName = if (isTemp) "temp_outlet_stock_take_dtl" else "outlet_stock_take_dtl"
        // Only lines belonging to the given header are read. The temp and final detail tables are
        // chosen the same way as the headers.
        val selectQuery = "SELECT * FROM $tblName WHERE trans_id = $tId $orderBy"
        val cursor = myDataBase!!.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            // Line sequence is renumbered from 1 in read order instead of taken from the stored column
            var seq = 1
            do {
                val dtl = OutletStockTakeDtl()
                // Indices follow the order of getAllSTDtlContentValue with id at 0, so trans_id is
                // 1 and parent_id is 30.
                dtl.id = cursor.getLong(0)
                dtl.trans_id = cursor.getLong(1)
                dtl.stock_id = cursor.getInt(2)
                dtl.stock_code = cursor.getString(3)
                dtl.description = cursor.getString(4)
                dtl.description2 = cursor.getString(5)
                dtl.description3 = cursor.getString(6)
                dtl.uom = cursor.getString(7)
                dtl.rate = cursor.getDouble(8)
                dtl.bal_quantity = cursor.getDouble(9)
                dtl.quantity = cursor.getDouble(10)
                dtl.diff_quantity = cursor.getDouble(11)
                // Column 12 holds the stored seq and is skipped. The third row read gets 3
                // whatever value was saved.
                dtl.seq = seq++

                dtl.project = cursor.getString(13)
                dtl.location = cursor.getString(14)
                dtl.unit_price = cursor.getDouble(15)
                dtl.sub_total = cursor.getDouble(16)
                dtl.barcode = cursor.getString(17)
                dtl.batch_code = cursor.getString(18)
                dtl.batch_desc = cursor.getString(19)
                dtl.shelf = cursor.getString(20)
                dtl.stock_group = cursor.getString(21)
                dtl.stock_category = cursor.getString(22)
                dtl.type = cursor.getInt(23)
                dtl.img_path = cursor.getString(24)
                dtl.remark_dtl1 = cursor.getString(25)
                dtl.remark_dtl2 = cursor.getString(26)
                dtl.remark_dtl3 = cursor.getString(27)
                dtl.remark_dtl4 = cursor.getString(28)
                dtl.expired_date = cursor.getString(29)
                dtl.parent_id = cursor.getInt(30)

                dtlList.add(dtl)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return dtlList
    }
    /**
     * id is left out, so an update never changes a line's key and an insert leaves the key for the
     * database to assign. The order of the puts matches the cursor indices in
     * getAllOutletStockTakeDtl.
     */
    private fun getAllSTDtlContentValue(dtl: OutletStockTakeDtl): ContentValues {
        val cv = ContentValues()
        cv.put("trans_id", dtl.trans_id)
        cv.put("stock_id", dtl.stock_id)
        cv.put("stock_code", dtl.stock_code)
        cv.put("description", dtl.description)
        cv.put("description2", dtl.description2)
        cv.put("description3", dtl.description3)
        cv.put("uom", dtl.uom)
        cv.put("rate", dtl.rate)
        cv.put("bal_quantity", dtl.bal_quantity)
        cv.put("quantity", dtl.quantity)
        cv.put("diff_quantity", dtl.diff_quantity)
        // Stored as given by the caller, but it is not read back from the table.
        cv.put("seq", dtl.seq)
        cv.put("project", dtl.project)
        cv.put("location", dtl.location)
        cv.put("unit_price", dtl.unit_price)
        cv.put("sub_total", dtl.sub_total)
        cv.put("barcode", dtl.barcode)
        cv.put("batch_code", dtl.batch_code)
        cv.put("batch_desc", dtl.batch_desc)
        cv.put("shelf", dtl.shelf)
        cv.put("stock_group", dtl.stock_group)
        cv.put("stock_category", dtl.stock_category)
        cv.put("type", dtl.type)
        cv.put("img_path", dtl.img_path)
        cv.put("remark_dtl1", dtl.remark_dtl1)
        cv.put("remark_dtl2", dtl.remark_dtl2)
        cv.put("remark_dtl3", dtl.remark_dtl3)
        cv.put("remark_dtl4", dtl.remark_dtl4)
        cv.put("expired_date", dtl.expired_date)
        cv.put("parent_id", dtl.parent_id)
        return cv
    }


    override fun onCreate(db: SQLiteDatabase) {}

    fun runDatabaseChecking() = checkDbVersion()


    /**
     * All rows go into one transaction, so they are committed together. An empty list commits an
     * empty transaction. The row ids returned by insert are not read, and the method always
     * returns true.
     */
    fun insertDefaultTransUdf(tempList: ArrayList<DefaultTransUDF>): Boolean {

        openDatabase()

        myDataBase!!.beginTransaction()
        for (i in tempList.indices) {
            val temp: DefaultTransUDF = tempList[i]
            val initialValues = ContentValues()
            initialValues.put("id", temp.id)
            initialValues.put("company_id", temp.company_id)
            initialValues.put("caption", temp.caption)
            initialValues.put("is_mandatory", temp.is_mandatory)
            initialValues.put("max_len", temp.max_len)
            initialValues.put("value", temp.value)
            initialValues.put("type", temp.type)
            initialValues.put("seq", temp.seq)
            initialValues.put("hint", temp.hint)
            initialValues.put("updated_at", temp.updated_at)
            initialValues.put("deleted_at", temp.deleted_at)
            myDataBase!!.insert("default_trans_udf", null, initialValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    /**
     * Same batching as insertDefaultTransUdf: one transaction for the whole list, and the result
     * is always true.
     */
    fun insertDefaultTransUdfDtl(tempList: ArrayList<DefaultTransUDFDtl>): Boolean {

        openDatabase()

        myDataBase!!.beginTransaction()
        for (i in tempList.indices) {
            val temp: DefaultTransUDFDtl = tempList[i]
            val initialValues = ContentValues()
            initialValues.put("id", temp.id)
            initialValues.put("udf_id", temp.udf_id)
            initialValues.put("udf_code", temp.udf_code)
            initialValues.put("description", temp.description)
            initialValues.put("seq", temp.seq)
            initialValues.put("updated_at", temp.updated_at)
            initialValues.put("deleted_at", temp.deleted_at)
            myDataBase!!.insert("default_trans_udf_dtl", null, initialValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    fun getDefaultTransUdf(): ArrayList<DefaultTransUDF> {
        val tempList = ArrayList<DefaultTransUDF>()

        openDatabase()

        // The indexes below follow this SELECT list, not the order used in insertDefaultTransUdf.
        // Rows are limited to the current company and ordered by seq.
        val cursor = myDataBase!!.rawQuery(
            "SELECT id,company_id,caption,value,type,max_len,is_mandatory,seq,hint,updated_at,deleted_at FROM default_trans_udf WHERE company_id = " + compID + " ORDER BY seq",
            null
        )
        if (cursor.moveToFirst()) {
            do {
                val cls = DefaultTransUDF()
                cls.id = cursor.getLong(0)
                cls.company_id = cursor.getInt(1)
                cls.caption = cursor.getString(2)
                cls.value = cursor.getString(3)
                cls.type = cursor.getInt(4)
                cls.max_len = cursor.getInt(5)
                cls.is_mandatory = cursor.getInt(6)
                cls.seq = cursor.getInt(7)
                cls.hint = cursor.getString(8)
                cls.updated_at = cursor.getString(9)
                cls.deleted_at = cursor.getString(10)
                tempList.add(cls)
            } while (cursor.moveToNext())
        }
        // The cursor is closed before the database, and this order is kept in every reader.
        cursor.close()
        closeDataBase()
        return tempList
    }

    /**
     * whr is placed between the table name and ORDER BY, so it must be empty or a complete clause
     * starting with WHERE, and it must not add its own ordering.
     */
    fun getDefaultTransUdfDtlList(whr: String): ArrayList<DefaultTransUDFDtl> {
        val tempList = ArrayList<DefaultTransUDFDtl>()

        openDatabase()

        val cursor = myDataBase!!.rawQuery(
            "SELECT id,udf_id,udf_code,description,seq,updated_at,deleted_at FROM default_trans_udf_dtl " + whr + " ORDER BY seq", null
        )
        if (cursor.moveToFirst()) {
            do {
                val cls = DefaultTransUDFDtl()
                cls.id = cursor.getLong(0)
                cls.udf_id = cursor.getLong(1)
                cls.udf_code = cursor.getString(2)
                cls.description = cursor.getString(3)
                cls.seq = cursor.getInt(4)
                cls.updated_at = cursor.getString(5)
                cls.deleted_at = cursor.getString(6)
                tempList.add(cls)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    fun insertIntoPriceEncoding(temp: PriceEncoding): Boolean {

        openDatabase()

        myDataBase!!.beginTransaction()
        // This block only scopes the ContentValues. A single row is still written inside its own
        // transaction.
        run {

            val initialValues = ContentValues()
            initialValues.put("id", temp.id)
            initialValues.put("company_id", temp.company_id)
            initialValues.put("column_encode", temp.column_encode)
            initialValues.put("price_dtl", temp.price_dtl)
            myDataBase!!.insert("price_encoding", null, initialValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    /**
     * Every row overwrites the same object, so the last row for the company wins. With no rows, a
     * fresh PriceEncoding is returned instead of null.
     */
    fun getPriceEncoding(): PriceEncoding? {
        val cls = PriceEncoding()

        openDatabase()

        val cursor = myDataBase!!.rawQuery(
            "SELECT id,company_id,column_encode,price_dtl FROM price_encoding WHERE company_id = " + compID, null
        )
        if (cursor.moveToFirst()) {
            do {
                cls.id = cursor.getInt(0)
                cls.company_id = cursor.getInt(1)
                cls.column_encode = cursor.getString(2)
                cls.price_dtl = cursor.getString(3)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return cls
    }

    fun insertIntoAccShipper(tempList: ArrayList<AccShipper>): Boolean {

        openDatabase()

        myDataBase!!.beginTransaction()
        for (i in tempList.indices) {
            val temp: AccShipper = tempList[i]
            val initialValues = ContentValues()
            initialValues.put("company_id", temp.company_id)
            initialValues.put("shipper_code", temp.shipper_code)
            initialValues.put("description", temp.description)
            initialValues.put("account", temp.account)
            initialValues.put("address1", temp.address1)
            initialValues.put("address2", temp.address2)
            initialValues.put("address3", temp.address3)
            initialValues.put("address4", temp.address4)
            initialValues.put("phone1", temp.phone1)
            initialValues.put("phone2", temp.phone2)
            initialValues.put("remark1", temp.remark1)
            initialValues.put("remark2", temp.remark2)
            initialValues.put("is_default", temp.is_default)
            myDataBase!!.insert("acc_shipper", null, initialValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    fun getAllAccShipper(): ArrayList<AccShipper> {
        val tempList = ArrayList<AccShipper>()

        openDatabase()

        // SELECT * is read by position, so the first three table columns must stay company_id,
        // shipper_code and description. Only those three fields are filled, even though more are
        // stored.
        val cursor = myDataBase!!.rawQuery(
            "SELECT * FROM acc_shipper WHERE company_id = " + compID, null
        )
        if (cursor.moveToFirst()) {
            do {
                val cls = AccShipper()
                cls.company_id = cursor.getInt(0)
                cls.shipper_code = cursor.getString(1)
                cls.description = cursor.getString(2)
                tempList.add(cls)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    fun insertIntoStockAddtInfo(tempList: ArrayList<StockAddtInfo>): Boolean {

        openDatabase()

        myDataBase!!.beginTransaction()
        for (i in tempList.indices) {
            val temp: StockAddtInfo = tempList[i]
            val initialValues = ContentValues()
            initialValues.put("company_id", temp.company_id)
            initialValues.put("stock_code", temp.stock_code)
            initialValues.put("attachment", temp.attachment)
            initialValues.put("updated_at", temp.updated_at)
            myDataBase!!.insert("stock_addt_info", null, initialValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    /**
     * As with price encoding, later matching rows overwrite earlier ones, and an unmatched code
     * yields a default object rather than null. The attachment list is rebuilt after each row is
     * read.
     */
    fun getStockAddtInfo(code: String): StockAddtInfo? {
        val info = StockAddtInfo()

        openDatabase()

        val cursor = myDataBase!!.rawQuery(
            "SELECT * FROM stock_addt_info WHERE company_id = ? AND stock_code = ?",
            arrayOf(compID.toString(), code)
        )
        if (cursor.moveToFirst()) {
            do {
                info.company_id = cursor.getInt(0)
                info.stock_code = cursor.getString(1)
                info.attachment = cursor.getString(2)
                info.updated_at = cursor.getString(3)
                info.parseAttachmentList()
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return info
    }

    /**
     * Projects are stored in acc_project, the same table getProjectList reads.
     */
    fun insertIntoProject(tempList: ArrayList<Project>): Boolean {

        openDatabase()

        myDataBase!!.beginTransaction()
        for (i in tempList.indices) {
            val temp: Project = tempList[i]
            val initialValues = ContentValues()
            initialValues.put("company_id", temp.company_id)
            initialValues.put("project_code", temp.project_code)
            initialValues.put("description", temp.description)
            initialValues.put("desc2", temp.desc2)
            myDataBase!!.insert("acc_project", null, initialValues)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()

        closeDataBase()
        return true
    }

    fun getProjectList(): ArrayList<Project> {
        val tempList = ArrayList<Project>()

        openDatabase()

        // Read by position, so acc_project must keep company_id, project_code, description and
        // desc2 as its first four columns.
        val cursor = myDataBase!!.rawQuery(
            "SELECT * FROM acc_project WHERE company_id = ?", arrayOf(compID.toString())
        )
        if (cursor.moveToFirst()) {
            do {
                val cls = Project()
                cls.company_id = cursor.getInt(0)
                cls.project_code = cursor.getString(1)
                cls.description = cursor.getString(2)
                cls.desc2 = cursor.getString(3)
                tempList.add(cls)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempList
    }

    /**
     * Each fragment begins with AND and ends with a space, so it is appended after an existing
     * WHERE clause. Types 2 to 5 add one ? placeholder and types 6 and 7 add two, so the bound
     * arguments must match the type. Any other type adds nothing.
     */
    private fun getStockFilterSql(type: Int): String? {
        return when (type) {
            2 -> "AND stk.stock_group = ? "
            3 -> "AND stk.stock_category = ? "
            4 -> "AND stk.stock_brand = ? "
            5 -> "AND sp.id = ? "
            6 -> "AND sp.id = ? AND spg.name = ? "
            7 -> "AND stk.stock_group = ? AND stk.stock_category = ? "
            else -> ""
        }
    }

    /**
     * Any unlisted type, including 1, falls back to stock_code ascending. Types 9 and 10 sort the
     * same keys in opposite directions. Types 11 and 12 rely on the surrounding query exposing a
     * sold_qty column.
     */
    private fun getStockSortingSql(type: Int): String? {
        return when (type) {
            2 -> "ORDER BY stk.stock_code DESC"
            3 -> "ORDER BY stk.description ASC"
            4 -> "ORDER BY stk.description DESC"
            5 -> "ORDER BY stk.description2 ASC"
            6 -> "ORDER BY stk.description2 DESC"
            7 -> "ORDER BY stk.created_at DESC"
            8 -> "ORDER BY stk.created_at ASC"
            9 -> "ORDER BY sp.parent_id ASC, sp.seq ASC, spg.seq ASC, spi.seq ASC"
            10 -> "ORDER BY sp.parent_id DESC, sp.seq DESC, spg.seq DESC, spi.seq DESC"
            11 -> "ORDER BY sold_qty ASC"
            12 -> "ORDER BY sold_qty DESC"
            else -> "ORDER BY stk.stock_code ASC"
        }
    }

}
