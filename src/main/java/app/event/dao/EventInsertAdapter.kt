/*
 * Writes Event rows through Room: createQuery supplies the insert statement text from
 * StringDecoder, and bind fills its placeholders from one Event. Binding is purely positional, so
 * parameter n must match the n-th placeholder of that query. id, eventUuid, eventName and
 * eventTime are bound directly. Each nullable field is bound as SQL NULL when it is absent.
 */
package app.event.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import strings.StringDecoder
import com.example.ad_lib.sdk.bean.Event

/**
 * Holds no fields, so bind depends only on the statement and the entity passed in.
 */
class EventInsertAdapter : EntityInsertAdapter<Event>() {
    /**
     * The query text is whatever StringDecoder.decode returns for these arguments; its
     * placeholders must line up with indices 1 to 26 as bound below.
     */
    override fun createQuery(): String = StringDecoder.decode("", "")

    /**
     * Indices are 1-based, as in SQLite. Each call sets every index from 1 to 26, so a reused
     * statement keeps no value from the previous entity.
     */
    override fun bind(statement: SQLiteStatement, entity: Event) {
        // The four leading columns are bound without a null check.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.eventUuid)
        statement.bindText(3, entity.eventName)
        statement.bindLong(4, entity.eventTime)
        // Each nullable field is read into a local once so that the smart cast after the null
        // check applies. Null becomes SQL NULL rather than a default such as 0; for example,
        // duration == null leaves column 5 NULL.
        val _tmpDuration: Long? = entity.duration
        if (_tmpDuration == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, _tmpDuration)
        }
        val _tmpLevelId: Long? = entity.levelId
        if (_tmpLevelId == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, _tmpLevelId)
        }
        val _tmpLevelTime: Long? = entity.levelTime
        if (_tmpLevelTime == null) {
            statement.bindNull(7)
        } else {
            statement.bindLong(7, _tmpLevelTime)
        }
        val _tmpLevelProgress: Int? = entity.levelProgress
        if (_tmpLevelProgress == null) {
            statement.bindNull(8)
        } else {
            // SQLite has a single integer binding, so the Int progress widens to Long; for
            // example, 75 binds as 75L.
            statement.bindLong(8, _tmpLevelProgress.toLong())
        }
        val _tmpAdScene: String? = entity.adScene
        if (_tmpAdScene == null) {
            statement.bindNull(9)
        } else {
            statement.bindText(9, _tmpAdScene)
        }
        val _tmpAdUnitId: String? = entity.adUnitId
        if (_tmpAdUnitId == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpAdUnitId)
        }
        val _tmpAdNetwork: String? = entity.adNetwork
        if (_tmpAdNetwork == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _tmpAdNetwork)
        }
        // Money values are bound as doubles here and at indices 19 and 20, so they keep their
        // fractional part.
        val _tmpAdRevenue: Double? = entity.adRevenue
        if (_tmpAdRevenue == null) {
            statement.bindNull(12)
        } else {
            statement.bindDouble(12, _tmpAdRevenue)
        }
        val _tmpAdAuctionId: String? = entity.adAuctionId
        if (_tmpAdAuctionId == null) {
            statement.bindNull(13)
        } else {
            statement.bindText(13, _tmpAdAuctionId)
        }
        val _tmpOrderId: String? = entity.orderId
        if (_tmpOrderId == null) {
            statement.bindNull(14)
        } else {
            statement.bindText(14, _tmpOrderId)
        }
        val _tmpOrderPId: String? = entity.orderPId
        if (_tmpOrderPId == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _tmpOrderPId)
        }
        val _tmpProductType: String? = entity.productType
        if (_tmpProductType == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, _tmpProductType)
        }
        val _tmpProductId: String? = entity.productId
        if (_tmpProductId == null) {
            statement.bindNull(17)
        } else {
            statement.bindText(17, _tmpProductId)
        }
        val _tmpProductName: String? = entity.productName
        if (_tmpProductName == null) {
            statement.bindNull(18)
        } else {
            statement.bindText(18, _tmpProductName)
        }
        val _tmpProductUsd: Double? = entity.productUsd
        if (_tmpProductUsd == null) {
            statement.bindNull(19)
        } else {
            statement.bindDouble(19, _tmpProductUsd)
        }
        val _tmpRevenueLocal: Double? = entity.revenueLocal
        if (_tmpRevenueLocal == null) {
            statement.bindNull(20)
        } else {
            statement.bindDouble(20, _tmpRevenueLocal)
        }
        val _tmpCurrency: String? = entity.currency
        if (_tmpCurrency == null) {
            statement.bindNull(21)
        } else {
            statement.bindText(21, _tmpCurrency)
        }
        // Fields f1 to f5 fill the last five indices, 22 to 26, in that order.
        val _tmpF1: String? = entity.f1
        if (_tmpF1 == null) {
            statement.bindNull(22)
        } else {
            statement.bindText(22, _tmpF1)
        }
        val _tmpF2: String? = entity.f2
        if (_tmpF2 == null) {
            statement.bindNull(23)
        } else {
            statement.bindText(23, _tmpF2)
        }
        val _tmpF3: String? = entity.f3
        if (_tmpF3 == null) {
            statement.bindNull(24)
        } else {
            statement.bindText(24, _tmpF3)
        }
        val _tmpF4: String? = entity.f4
        if (_tmpF4 == null) {
            statement.bindNull(25)
        } else {
            statement.bindText(25, _tmpF4)
        }
        // Index 26 is the final placeholder, so a new Event column needs both a longer query and
        // another binding after this one.
        val _tmpF5: String? = entity.f5
        if (_tmpF5 == null) {
            statement.bindNull(26)
        } else {
            statement.bindText(26, _tmpF5)
        }
    }
}
