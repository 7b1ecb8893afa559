/*
 * The Room DAO for the ads table, with two delete scopes: nukeTable clears every row, while
 * nukeCurrentAds keeps preserved ones.
 */
package ru.welrovan.ads_tracker

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface AdsDao {
    @Query("SELECT count(*) FROM ads")
    fun getCount(): Int

    @Query("DELETE FROM ads")
    fun nukeTable()

    @Query("DELETE FROM ads WHERE preserve = 0")
    fun nukeCurrentAds()

    @Query("SELECT * FROM ads WHERE preserve = 1 LIMIT :limit OFFSET :offset")
    fun listPreserved(limit: Int, offset: Int): List<AdItem>

    @Query("SELECT * FROM ads WHERE id = :adId LIMIT 1")
    fun getById(adId: String): AdItem?

    @Query("SELECT * FROM ads ORDER BY id DESC LIMIT :limit")
    fun listLast(limit: Int): List<AdItem>

    /**
     * The id is a string, so DESC orders text rather than numbers, putting "9" before "10".
     */
    @Query("SELECT * FROM ads WHERE preserve = 0 ORDER BY id DESC LIMIT :limit")
    fun listLastNotPreserved(limit: Int): List<AdItem>

    /**
     * Inserts the ad, or replaces the existing row that has the same id.
     */
    @Upsert
    fun upsertAd(ad: AdItem)

    @Delete
    fun delete(ad: AdItem)

}
