/*
 * Describes to Room how to build, drop, open and check the schema of the database held by
 * EventDatabase_Impl. Room calls createAllTables on a fresh file and dropAllTables when it
 * rebuilds destructively. It calls onPreMigrate and onPostMigrate around migrations, and
 * onValidateSchema afterwards to compare the live table with the expected shape; onOpen runs once
 * the connection is ready. Every table name, column name, type and SQL statement comes from
 * StringDecoder.decode, so the schema lives in those decoded values rather than in literals. The
 * delegate keeps no state besides the database reference passed in.
 */
package app.event.dao

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import com.example.ad_lib.room.EventDatabase_Impl
import strings.StringDecoder

/**
 * The first constructor argument is schema version 1, and the two decoded strings are the identity
 * hashes Room compares with what it stored in the database file, so they change together with any
 * edit to the columns below.
 */
class EventDatabaseOpenDelegate(@JvmField val database: EventDatabase_Impl) : RoomOpenDelegate(1, StringDecoder.decode("", ""), StringDecoder.decode("", "")) {
  /**
   * Runs the three statements in the order shown on one connection; a statement that refers to an
   * object made by an earlier one depends on that order.
   */
  public override fun createAllTables(connection: SQLiteConnection) {
    connection.execSQL(StringDecoder.decode("", ""))
    connection.execSQL(StringDecoder.decode("", ""))
    connection.execSQL(StringDecoder.decode("", ""))
  }

  /**
   * Executes a single statement, so it only clears what that one statement names.
   */
  public override fun dropAllTables(connection: SQLiteConnection) {
    connection.execSQL(StringDecoder.decode("", ""))
  }

  /**
   * Left empty, so nothing extra is set up after the tables are first made.
   */
  public override fun onCreate(connection: SQLiteConnection) {
  }

  /**
   * Hooks the invalidation tracker of database to this connection, so observers of its tables are
   * told about changes; this runs on every open, not only on creation.
   */
  public override fun onOpen(connection: SQLiteConnection) {
    EventDatabase_Impl.initInvalidationTracker(database, connection)
  }

  /**
   * Removes any full-text-search sync triggers from the connection before migration steps run.
   */
  public override fun onPreMigrate(connection: SQLiteConnection) {
    dropFtsSyncTriggers(connection)
  }

  /**
   * Empty, so no work follows a migration.
   */
  public override fun onPostMigrate(connection: SQLiteConnection) {
  }

  /**
   * Builds the expected table description, reads the actual one from the connection, and returns
   * valid only if the two compare equal.
   */
  public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
    // Keyed by decoded column name; if two keys decode to the same text, the later put replaces
    // the earlier one and the map holds fewer than 26 entries.
    val _columnsAdEntity: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // Only this column has primaryKeyPosition 1, so the table is expected to have a single-column
    // primary key; every other column uses 0, meaning it is not part of the key.
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    // This and the next two columns are notNull; from the fifth entry on, all 22 remaining columns
    // are nullable, so the expected shape is 4 required columns plus 22 optional ones.
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    _columnsAdEntity.put(StringDecoder.decode("", ""), TableInfo.Column(name = StringDecoder.decode("", ""), type = StringDecoder.decode("", ""), notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
    // Both sets stay empty, so the expected table declares no foreign keys and no indices; an
    // index present on the real table makes the comparison fail.
    val _foreignKeysAdEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesAdEntity: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoAdEntity: TableInfo = TableInfo(StringDecoder.decode("", ""), _columnsAdEntity, _foreignKeysAdEntity, _indicesAdEntity)
    // read inspects the live schema of the named table through the connection, giving the value
    // compared against the expected description.
    val _existingAdEntity: TableInfo = read(connection, StringDecoder.decode("", ""))
    // TableInfo equality compares name, columns, foreign keys and indices, so any difference in a
    // column's type, nullability or key position counts as a mismatch.
    if (!_infoAdEntity.equals(_existingAdEntity)) {
      // The message joins a decoded prefix, the expected description, a decoded separator and the
      // found description, so both shapes appear side by side for whoever reads the failure.
      return ValidationResult(isValid = false, expectedFoundMsg = StringDecoder.decode("", "") + _infoAdEntity + StringDecoder.decode("", "") + _existingAdEntity)
    }
    // No message is needed when the two shapes match.
    return ValidationResult(isValid = true, expectedFoundMsg = null)
  }
}
