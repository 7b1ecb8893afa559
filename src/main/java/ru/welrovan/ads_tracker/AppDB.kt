package ru.welrovan.ads_tracker

import android.content.Context

import androidx.room.Room

private var database: AppDatabase? = null
private var databaseContext: Context? = null

/**
 * One database per application, built on the first call. A schema version change wipes all data.
 * Main-thread queries are allowed.
 */
@Synchronized
fun getDB(context: Context): AppDatabase {
    database?.takeIf { databaseContext == context.applicationContext }?.let { return it }
    databaseContext = context.applicationContext
    return Room
        .databaseBuilder(
            context,
            AppDatabase::class.java, "ads-tracker"
        )
        .enableMultiInstanceInvalidation()
        .allowMainThreadQueries()
        .fallbackToDestructiveMigration()
        .build()
        .also { database = it }
}
