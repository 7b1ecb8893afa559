/*
 * Runs the Room DAOs against the database that getDB returns under Robolectric. One test fills the
 * ads table with five ads, alternate ones preserved, and checks counting, paging, ordering,
 * replacement and both bulk deletes. The other checks that setting attributes are upserted and
 * deleted by name.
 */
package ru.welrovan.ads_tracker

import android.app.Application

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = prepareAndroidHost()
    }

    /**
     * Only id and preserve vary, so every assertion depends on those two alone.
     */
    private fun ad(id: String, preserve: Int) = AdItem(id, 1L, preserve, "Ad $id", "i", "u", null, null, null, null, null)

    @Test
    fun adsDaoCountsPagesListsReplacesAndDeletes() {
        assertSame(getDB(app), getDB(app))
        val dao = getDB(app).adsDao()
        // Ids 2 and 4 get preserve 1, and ids 1, 3 and 5 get 0.
        for (id in 1..5) dao.upsertAd(ad("$id", if (id % 2 == 0) 1 else 0))

        assertEquals(5, dao.getCount())
        // Pages of one preserved ad: offset 0 gives id 2, offset 1 gives id 4, and offset 2 is
        // past the end and gives an empty list.
        assertEquals(listOf(listOf("2"), listOf("4"), listOf()), (0..2).map { offset -> dao.listPreserved(1, offset).map { it.id } })
        assertEquals(listOf("5", "4", "3"), dao.listLast(3).map { it.id })
        assertEquals(listOf("5", "3", "1"), dao.listLastNotPreserved(10).map { it.id })
        assertNull(dao.getById("6"))

        // Upserting an existing id replaces the row, so the count stays 5 while the title changes.
        dao.upsertAd(ad("3", 0).copy(title = "new"))
        assertEquals(5 to "new", dao.getCount() to dao.getById("3")!!.title)
        dao.delete(ad("5", 0))
        assertNull(dao.getById("5"))
        // Only unpreserved ads go, so after 5 was deleted the preserved 4 and 2 remain, newest
        // first.
        dao.nukeCurrentAds()
        assertEquals(listOf("4", "2"), dao.listLast(10).map { it.id })
        dao.nukeTable()
        assertEquals(0, dao.getCount())
    }

    @Test
    fun settingDaoGetsUpsertsAndDeletes() {
        val dao = getDB(app).settingDao()
        assertTrue(dao is SettingDao_Impl)
        assertNull(dao.getAttr("a"))

        dao.upsertAttr(SettingAttr("a", "1"))
        dao.upsertAttr(SettingAttr("b", "2"))
        dao.upsertAttr(SettingAttr("a", "3"))
        assertEquals("3", dao.getAttr("a")!!.attrVal)
        assertEquals(setOf(SettingAttr("a", "3"), SettingAttr("b", "2")), dao.getAll().toSet())

        // The row goes although the value differs, so delete matches by attrName alone.
        dao.delete(SettingAttr("a", "any"))
        assertNull(dao.getAttr("a"))
        assertEquals(listOf(SettingAttr("b", "2")), dao.getAll())
    }
}
