package com.galletix.thundersales.database

import android.content.ContentValues
import android.database.sqlite.SQLiteOpenHelper

class DatabaseManager : SQLiteOpenHelper {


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


}
