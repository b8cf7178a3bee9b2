/*
 * When the database version goes down, deletes the Sugar ORM tables and recreates the schema, so
 * stored rows are discarded rather than migrated.
 */
package com.caltalor.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.orm.SchemaGenerator
import com.orm.SugarDb

class SugarDbWrapper(val context: Context) : SugarDb(context) {
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        SchemaGenerator(context).deleteTables(db)
        SchemaGenerator(context).createDatabase(db)
    }
}
