/*
 * A Room entity stored in table ads, keyed by a string id. Rows with preserve 1 are kept, while
 * AdsDao.nukeCurrentAds deletes rows with preserve 0.
 */
package ru.welrovan.ads_tracker

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ads")
data class AdItem  (
    @PrimaryKey val id: String,
    var ts: Long?,
    var preserve: Int, // 1 = true
    var title: String,
    var image: String,
    var url: String,
    var description: String?,
    var price: String?,
    var old_price: String?,
    var phone: String?,
    var date: String?
)
