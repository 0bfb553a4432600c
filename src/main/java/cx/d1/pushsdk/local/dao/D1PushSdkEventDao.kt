/*
 * Room data-access interface for stored events, which can insert, read all, clear all, or delete
 * specific rows.
 */
package cx.d1.pushsdk.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import cx.d1.pushsdk.local.entity.Event

@Dao
interface D1PushSdkEventDao {

    @Insert
    fun save(vararg event: Event)

    @Query("SELECT * FROM event")
    fun getEvents(): List<Event>

    @Query("DELETE FROM event")
    fun remove()

    /**
     * Room matches deleted rows by primary key, so events passed here need their stored uid.
     */
    @Delete
    fun delete(vararg event: Event)

}
