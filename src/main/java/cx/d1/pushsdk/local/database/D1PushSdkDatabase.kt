/*
 * Room database that holds the category and event tables and registers Converters so that Event's
 * model field is stored as text. Room implements the two abstract DAO accessors.
 */
package cx.d1.pushsdk.local.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import cx.d1.pushsdk.local.dao.D1PushSdkCategoryDao
import cx.d1.pushsdk.local.dao.D1PushSdkEventDao
import cx.d1.pushsdk.local.entity.Category
import cx.d1.pushsdk.local.entity.Event

/**
 * Changing either entity's columns needs a higher version and a migration, or Room fails when it
 * opens the database.
 */
@Database(
    entities = [
        Category::class,
        Event::class
    ],
    version = 1
)
@TypeConverters(Converters::class)
abstract class D1PushSdkDatabase : RoomDatabase() {
    abstract fun categoryDao(): D1PushSdkCategoryDao
    abstract fun eventDao(): D1PushSdkEventDao
}
