/*
 * An Application subclass whose onCreate only calls super.
 */
package ru.welrovan.ads_tracker

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
