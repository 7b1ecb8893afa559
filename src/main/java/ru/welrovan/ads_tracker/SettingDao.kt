/*
 * Room queries that read, insert-or-replace and delete setting_attr rows synchronously.
 */
package ru.welrovan.ads_tracker

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface SettingDao {
    @Query("SELECT * FROM setting_attr")
    fun getAll(): List<SettingAttr>

    /**
     * Yields null when no row has this name, so callers must supply a default.
     */
    @Query("SELECT * FROM setting_attr WHERE attr_name = :attrName")
    fun getAttr(attrName: String): SettingAttr?

    @Upsert
    fun upsertAttr(settingAttr: SettingAttr)

    @Delete
    fun delete(settingAttr: SettingAttr)
}
