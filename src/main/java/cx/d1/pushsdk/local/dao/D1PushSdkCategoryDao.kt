/*
 * Room data-access interface for the category table, which can insert rows, read every row, or
 * clear the table.
 */
package cx.d1.pushsdk.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import cx.d1.pushsdk.local.entity.Category

@Dao
interface D1PushSdkCategoryDao {

    @Insert
    fun save(vararg category: Category)

    @Query("SELECT * FROM category")
    fun getCategory(): List<Category>

    /**
     * Deletes every category row at once.
     */
    @Query("DELETE FROM category")
    fun remove()
    
}
