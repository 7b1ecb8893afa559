/*
 * A Room database at version 1 that holds the ads and settings tables and exposes one DAO for
 * each.
 */
package ru.welrovan.ads_tracker

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [AdItem::class, SettingAttr::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun adsDao(): AdsDao
    abstract fun settingDao(): SettingDao
}
