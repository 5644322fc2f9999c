// Stand-in for androidx.health.connect.client.permission (see HealthConnectClient.kt): the
// platform's health permission strings.
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import kotlin.reflect.KClass

object HealthPermission {
    private val names = mapOf(StepsRecord::class to "STEPS", NutritionRecord::class to "NUTRITION", WeightRecord::class to "WEIGHT")

    fun getReadPermission(recordType: KClass<out Record>) = "android.permission.health.READ_" + names.getValue(recordType)

    fun getWritePermission(recordType: KClass<out Record>) = "android.permission.health.WRITE_" + names.getValue(recordType)
}
