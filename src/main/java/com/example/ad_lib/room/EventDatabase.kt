/*
 * Declares the Room database holding the single Event table at schema version 1 and exposes its
 * EventDao; instance is a volatile slot for a shared database.
 */
package com.example.ad_lib.room

import androidx.room.Database
import androidx.room.RoomDatabase
import app.event.dao.EventDao
import com.example.ad_lib.sdk.bean.Event

@Database(entities = [Event::class], version = 1, exportSchema = false)
abstract class EventDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    companion object {
        @Volatile
        @JvmField
        var instance: EventDatabase? = null
    }
}
