/*
 * One setting_attr row: a setting keyed by unique name, its value always held as text.
 */
package ru.welrovan.ads_tracker

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "setting_attr")
data class SettingAttr(
    @PrimaryKey @ColumnInfo(name = "attr_name") val attrName: String,
    @ColumnInfo(name = "attr_val") var attrVal: String
)
