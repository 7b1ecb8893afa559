package ru.welrovan.ads_tracker

import android.content.Context

import androidx.room.Room

/**
 * A schema version change wipes all data. Main-thread queries are allowed.
 */
fun getDB(context: Context): AppDatabase {
    return Room
        .databaseBuilder(
            context,
            AppDatabase::class.java, "ads-tracker"
        )
        .enableMultiInstanceInvalidation()
        .allowMainThreadQueries()
        .fallbackToDestructiveMigration()
        .build()
}
