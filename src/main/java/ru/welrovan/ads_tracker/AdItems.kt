/*
 * A list of AdItem built on ArrayList, where every override simply delegates to the superclass.
 * @JvmName gives getSize and remove(Int) the JVM names getItemsSize and removeByIndex.
 */
package ru.welrovan.ads_tracker

import java.util.ArrayList

class AdItems: ArrayList<AdItem>() {
    override fun contains(element: AdItem): Boolean {
        return super.contains(element)
    }
    @JvmName("getItemsSize")
    fun getSize(): Int {
        return super.size
    }
    override fun indexOf(element: AdItem): Int {
        return super.indexOf(element)
    }
    override fun lastIndexOf(element: AdItem): Int {
        return super.lastIndexOf(element)
    }
    /**
     * Returns the removed element, and an out-of-range index throws IndexOutOfBoundsException
     * through removeAt.
     */
    @JvmName("removeByIndex")
    fun remove(index: Int): AdItem {
        return removeAt(index)
    }
    override fun remove(element: AdItem): Boolean {
        return super.remove(element)
    }
    override fun removeAt(index: Int): AdItem {
        return super.removeAt(index)
    }
}
