/*
 * Gives Room the concrete EventDatabase it builds, answering the setup hooks Room calls while
 * creating and opening it. Opening goes through EventDatabaseOpenDelegate, which reaches back
 * through initInvalidationTracker once it holds a connection. The DAO is built lazily, at most
 * once per database object, and handed out by eventDao(). No shadow tables, views, type converters
 * or auto-migrations are registered, so a schema version change has no generated upgrade path
 * here.
 */
package com.example.ad_lib.room

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import app.event.dao.EventDao
import app.event.dao.EventDatabaseOpenDelegate
import kotlin.reflect.KClass
import strings.StringDecoder

public class EventDatabase_Impl : EventDatabase() {
  @JvmField
  public val eventDao: Lazy<EventDao> = lazy {
    EventDao(this)
  }

  public override fun createOpenDelegate(): RoomOpenDelegateMarker {
    return EventDatabaseOpenDelegate(this)
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, StringDecoder.decode("", ""))
  }

  public override fun clearAllTables(): Unit {
    super.performClear(false, StringDecoder.decode("", ""))
  }

  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // EventDao maps to an empty list, so Room has no converter instances to supply to it.
    _typeConvertersMap.put(EventDao::class, emptyList())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // An empty list means Room generates no automatic migrations for this database.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun eventDao(): EventDao = eventDao.value

  public companion object {
    // Lets the open delegate run the protected invalidation tracker setup
    @JvmStatic
    public fun initInvalidationTracker(database: EventDatabase_Impl, connection: SQLiteConnection) {
      database.internalInitInvalidationTracker(connection)
    }
  }
}
