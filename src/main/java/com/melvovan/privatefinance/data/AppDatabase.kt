package com.melvovan.privatefinance.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's local SQLite database "finance.db"; it holds no tables yet (the ledger lives in its event log). */
class AppDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "finance.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = Unit

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        fun create(context: Context): AppDatabase = AppDatabase(context.applicationContext)
    }
}
