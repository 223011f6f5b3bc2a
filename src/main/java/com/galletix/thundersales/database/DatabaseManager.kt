package com.galletix.thundersales.database

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import java.io.IOException

class DatabaseManager(private var myContext: Context) :
    SQLiteOpenHelper(myContext, DB_NAME, null, DB_VERSION) {

        /**
         * Starts at 0 from init. It is public and mutable, so any caller can change it.
         */
        var compID: Int
        var catalogID : Int
        private var userSqlite: String
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        private lateinit var myDataBase: SQLiteDatabase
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
   }
