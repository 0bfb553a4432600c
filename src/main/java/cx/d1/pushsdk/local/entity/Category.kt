/*
 * Room row that holds a category string and its version; a null uid lets the database assign one.
 */
package cx.d1.pushsdk.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Category(
    @PrimaryKey(autoGenerate = true) val uid: Int? = null,
    val version: Long?,
    val category: String?
)
