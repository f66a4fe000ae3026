/*
 * Reads and writes Event rows through a Room database using suspending calls. Each public suspend
 * method builds its statement text, then hands a block to performSuspending, which supplies an
 * SQLiteConnection to a companion helper. That helper prepares the statement, binds any values,
 * steps through it and closes it. Writes run writable with the transaction flag set, reads run
 * read-only outside a transaction, and deleteByIds adds an outer transaction around its delete.
 * The only shared state is the database handle and one insert adapter, both set once at
 * construction.
 */
package app.event.dao

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import strings.StringDecoder as StringCodec
import com.example.ad_lib.room.EventDatabase_Impl
import com.example.ad_lib.sdk.bean.Event

/**
 * The constructor takes the generated EventDatabase_Impl but stores it as RoomDatabase, which is
 * the type the Room helper functions accept.
 */
class EventDao(
  __db: EventDatabase_Impl,
) {
  /**
   * This handle is passed to every performSuspending call, and JvmField exposes it to Java callers
   * as a plain field with no getter.
   */
  @JvmField
  val __db: RoomDatabase

  /**
   * One adapter instance is reused by both the single-item insert and the batch insert.
   */
  @JvmField
  val __insertAdapterOfEvent: EventInsertAdapter

  /**
   * Both fields are assigned exactly once here; the parameter shadows the property of the same
   * name, so this. is needed to reach the field.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfEvent = EventInsertAdapter()
  }

  /**
   * This routes through the companion insert, passing this so the static helper can reach the
   * adapter; it runs writable inside a transaction and evaluates to Unit.
   */
  suspend fun insert(item: Event) = performSuspending(__db, false, true) { _connection ->
    insert(this, item, _connection)
  }

  /** Inserts all the given events in one write. */
  suspend fun insertAll(items: ArrayList<Event>) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEvent.insert(_connection, items)
  }

  /**
   * Opens an outer transaction, so the statement built in executeWithIds runs inside it, and any
   * exception from the block propagates out of this call.
   */
  suspend fun deleteByIds(ids: List<Number>) {
    performInTransactionSuspending(__db) {
      executeWithIds(ids)
    }
  }

  suspend fun getAllEvents(): List<Event> {
    // The query text comes from StringCodec.decode and is ready before a connection is taken, so
    // the block only prepares and reads.
    val _sql: String = StringCodec.decode("", "")
    // Runs read-only without a transaction; an empty result gives an empty list.
    return performSuspending(__db, true, false) { _connection ->
      queryEvents(_sql, _connection)
    }
  }

  suspend fun getEventCount(): Int {
    val _sql: String = StringCodec.decode("", "")
    // queryInt gives 0 when the statement yields no row.
    return performSuspending(__db, true, false) { _connection ->
      queryInt(_sql, _connection)
    }
  }

  suspend fun executeWithIds(ids: List<Number>) {
    // The statement text has three parts: a decoded prefix, one placeholder per id, and a decoded
    // suffix.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append(StringCodec.decode("", ""))
    // appendPlaceholders writes one question mark per id, separated by commas, so 3 ids give ?,?,?
    // and 0 ids give nothing; the placeholder count therefore always equals ids.size and matches
    // the binds made in the companion helper.
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(StringCodec.decode("", ""))
    val _sql: String = _stringBuilder.toString()
    // This calls the three-parameter companion overload rather than recursing, because Kotlin
    // picks the overload by its parameters.
    performSuspending(__db, false, true) { _connection ->
      executeWithIds(_sql, ids, _connection)
    }
  }

  companion object {
    @JvmStatic
    fun insert(dao: EventDao, item: Event, _connection: SQLiteConnection) {
      dao.__insertAdapterOfEvent.insert(_connection, item)
    }

    @JvmStatic
    fun queryEvents(_sql: String, _connection: SQLiteConnection): List<Event> {
      // The statement is closed in finally, so it is released both on normal return and when a
      // column lookup or a read throws.
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each lookup maps a column name to its index in the result and throws if the name is
        // absent, so a schema mismatch fails before any row is read.
        val _columnIndex0: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex1: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex2: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex3: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex4: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex5: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex6: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex7: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex8: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex9: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex10: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex11: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex12: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex13: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex14: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex15: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex16: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex17: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex18: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex19: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex20: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex21: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex22: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex23: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex24: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _columnIndex25: Int = getColumnIndexOrThrow(_stmt, StringCodec.decode("", ""))
        val _result: MutableList<Event> = mutableListOf<Event>()
        // step returns true once per row; when there are no rows the loop is skipped and the empty
        // list is returned.
        while (_stmt.step()) {
          val _item: Event
          val _tmpColumn0: Long
          // Columns 0 to 3 are read with no null check, so these four fields are treated as
          // non-null.
          _tmpColumn0 = _stmt.getLong(_columnIndex0)
          val _tmpColumn1: String
          _tmpColumn1 = _stmt.getText(_columnIndex1)
          val _tmpColumn2: String
          _tmpColumn2 = _stmt.getText(_columnIndex2)
          val _tmpColumn3: Long
          _tmpColumn3 = _stmt.getLong(_columnIndex3)
          // From column 4 on, each cell is null-checked first, because getLong returns 0 for a
          // NULL cell and the Kotlin value would otherwise lose its null.
          val _tmpColumn4: Long?
          if (_stmt.isNull(_columnIndex4)) {
            _tmpColumn4 = null
          } else {
            _tmpColumn4 = _stmt.getLong(_columnIndex4)
          }
          val _tmpColumn5: Long?
          if (_stmt.isNull(_columnIndex5)) {
            _tmpColumn5 = null
          } else {
            _tmpColumn5 = _stmt.getLong(_columnIndex5)
          }
          val _tmpColumn6: Long?
          if (_stmt.isNull(_columnIndex6)) {
            _tmpColumn6 = null
          } else {
            _tmpColumn6 = _stmt.getLong(_columnIndex6)
          }
          val _tmpColumn7: Int?
          if (_stmt.isNull(_columnIndex7)) {
            _tmpColumn7 = null
          } else {
            // The value is stored as an integer and narrowed with toInt, which keeps only the low
            // 32 bits; for example, 4294967301 becomes 5.
            _tmpColumn7 = _stmt.getLong(_columnIndex7).toInt()
          }
          val _tmpColumn8: String?
          if (_stmt.isNull(_columnIndex8)) {
            _tmpColumn8 = null
          } else {
            _tmpColumn8 = _stmt.getText(_columnIndex8)
          }
          val _tmpColumn9: String?
          if (_stmt.isNull(_columnIndex9)) {
            _tmpColumn9 = null
          } else {
            _tmpColumn9 = _stmt.getText(_columnIndex9)
          }
          val _tmpColumn10: String?
          if (_stmt.isNull(_columnIndex10)) {
            _tmpColumn10 = null
          } else {
            _tmpColumn10 = _stmt.getText(_columnIndex10)
          }
          val _tmpColumn11: Double?
          if (_stmt.isNull(_columnIndex11)) {
            _tmpColumn11 = null
          } else {
            // Columns 11, 18 and 19 are the only ones read as Double.
            _tmpColumn11 = _stmt.getDouble(_columnIndex11)
          }
          val _tmpColumn12: String?
          if (_stmt.isNull(_columnIndex12)) {
            _tmpColumn12 = null
          } else {
            _tmpColumn12 = _stmt.getText(_columnIndex12)
          }
          val _tmpColumn13: String?
          if (_stmt.isNull(_columnIndex13)) {
            _tmpColumn13 = null
          } else {
            _tmpColumn13 = _stmt.getText(_columnIndex13)
          }
          val _tmpColumn14: String?
          if (_stmt.isNull(_columnIndex14)) {
            _tmpColumn14 = null
          } else {
            _tmpColumn14 = _stmt.getText(_columnIndex14)
          }
          val _tmpColumn15: String?
          if (_stmt.isNull(_columnIndex15)) {
            _tmpColumn15 = null
          } else {
            _tmpColumn15 = _stmt.getText(_columnIndex15)
          }
          val _tmpColumn16: String?
          if (_stmt.isNull(_columnIndex16)) {
            _tmpColumn16 = null
          } else {
            _tmpColumn16 = _stmt.getText(_columnIndex16)
          }
          val _tmpColumn17: String?
          if (_stmt.isNull(_columnIndex17)) {
            _tmpColumn17 = null
          } else {
            _tmpColumn17 = _stmt.getText(_columnIndex17)
          }
          val _tmpColumn18: Double?
          if (_stmt.isNull(_columnIndex18)) {
            _tmpColumn18 = null
          } else {
            _tmpColumn18 = _stmt.getDouble(_columnIndex18)
          }
          val _tmpColumn19: Double?
          if (_stmt.isNull(_columnIndex19)) {
            _tmpColumn19 = null
          } else {
            _tmpColumn19 = _stmt.getDouble(_columnIndex19)
          }
          val _tmpColumn20: String?
          if (_stmt.isNull(_columnIndex20)) {
            _tmpColumn20 = null
          } else {
            _tmpColumn20 = _stmt.getText(_columnIndex20)
          }
          val _tmpColumn21: String?
          if (_stmt.isNull(_columnIndex21)) {
            _tmpColumn21 = null
          } else {
            _tmpColumn21 = _stmt.getText(_columnIndex21)
          }
          val _tmpColumn22: String?
          if (_stmt.isNull(_columnIndex22)) {
            _tmpColumn22 = null
          } else {
            _tmpColumn22 = _stmt.getText(_columnIndex22)
          }
          val _tmpColumn23: String?
          if (_stmt.isNull(_columnIndex23)) {
            _tmpColumn23 = null
          } else {
            _tmpColumn23 = _stmt.getText(_columnIndex23)
          }
          val _tmpColumn24: String?
          if (_stmt.isNull(_columnIndex24)) {
            _tmpColumn24 = null
          } else {
            _tmpColumn24 = _stmt.getText(_columnIndex24)
          }
          val _tmpColumn25: String?
          if (_stmt.isNull(_columnIndex25)) {
            _tmpColumn25 = null
          } else {
            _tmpColumn25 = _stmt.getText(_columnIndex25)
          }
          // Arguments are passed in column-index order, 0 through 25, so each index must line up
          // with the constructor position it fills.
          _item = Event(_tmpColumn0,_tmpColumn1,_tmpColumn2,_tmpColumn3,_tmpColumn4,_tmpColumn5,_tmpColumn6,_tmpColumn7,_tmpColumn8,_tmpColumn9,_tmpColumn10,_tmpColumn11,_tmpColumn12,_tmpColumn13,_tmpColumn14,_tmpColumn15,_tmpColumn16,_tmpColumn17,_tmpColumn18,_tmpColumn19,_tmpColumn20,_tmpColumn21,_tmpColumn22,_tmpColumn23,_tmpColumn24,_tmpColumn25)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    @JvmStatic
    fun queryInt(_sql: String, _connection: SQLiteConnection): Int {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // Only the first column of the first row is read; any later rows are ignored, and no row
        // at all gives 0.
        if (_stmt.step()) {
          val _tmp: Int
          // toInt wraps any value above Int.MAX_VALUE instead of clamping it.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    @JvmStatic
    fun executeWithIds(
      _sql: String,
      ids: List<Number>,
      _connection: SQLiteConnection,
    ) {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite bind indexes start at 1, so ids [5, 9] bind 5 at index 1 and 9 at index 2.
      var _argIndex: Int = 1
      try {
        for (_item: Number in ids) {
          val _tmp: Long
          // Each Number is converted with toLong, so a Double such as 3.7 binds as 3 and a Long
          // passes through unchanged.
          _tmp = _item.toLong()
          _stmt.bindLong(_argIndex, _tmp)
          _argIndex++
        }
        // A single step runs the statement, and its returned row flag is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }
}
