/*
 * Lets Room keep a D1PushSdkModel column as a JSON string and turn it back into a model through
 * Gson.
 */
package cx.d1.pushsdk.local.database

import androidx.room.TypeConverter
import cx.d1.pushsdk.helper.fromModelToString
import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.infra.model.D1PushSdkModel

class Converters {

    /**
     * Null maps to null in both directions, so nullable columns round-trip.
     */
    @TypeConverter
    fun StringToD1PushSdkModel(value: String?): D1PushSdkModel? = value?.let {
        gson.fromJson(value, D1PushSdkModel::class.java)
    }

    @TypeConverter
    fun D1PushSdkModelToString(model: D1PushSdkModel?): String? = model?.run {
        model.fromModelToString()
    }

}
