package com.chartboost.heliumsdk.impl

import android.content.Context
import com.usercentrics.sdk.models.settings.UsercentricsConsentAction
import com.usercentrics.sdk.services.deviceStorage.models.StorageTCF
import com.usercentrics.sdk.services.deviceStorage.models.StorageVendor
import org.json.JSONArray
import org.json.JSONObject

/** The IABTCF_ values in the default SharedPreferences, as the IAB spec asks, and the StorageTCF beside them. */
class StorageInstance(context: Context) {
    private val prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun getTCFData(): StorageTCF {
        val json = JSONObject(prefs.getString(TCF_KEY, null) ?: return StorageTCF())
        val vendors = json.getJSONObject("vendors")
        return StorageTCF(json.getString("tcString"), vendors.keys().asSequence().associate { id ->
            val vendor = vendors.getJSONObject(id)
            id.toInt() to StorageVendor(
                vendor.getJSONArray("consentPurposeIds").ints(),
                vendor.getJSONArray("legitimateInterestPurposeIds").ints(),
                vendor.getJSONArray("specialFeatureIds").ints()
            )
        })
    }

    fun saveTCFData(tcf: StorageTCF) {
        val vendors = JSONObject()
        for ((id, vendor) in tcf.vendorsDisclosedMap) {
            vendors.put(id.toString(), JSONObject()
                .put("consentPurposeIds", JSONArray(vendor.consentPurposeIds))
                .put("legitimateInterestPurposeIds", JSONArray(vendor.legitimateInterestPurposeIds))
                .put("specialFeatureIds", JSONArray(vendor.specialFeatureIds)))
        }
        prefs.edit().putString(TCF_KEY, JSONObject().put("tcString", tcf.tcString).put("vendors", vendors).toString()).apply()
    }

    fun saveTCFValues(values: Map<String, Any>) {
        val editor = prefs.edit()
        for ((key, value) in values) {
            when (value) {
                is Int -> editor.putInt(key, value)
                is Boolean -> editor.putBoolean(key, value)
                else -> editor.putString(key, value.toString())
            }
        }
        editor.apply()
    }

    fun clearResurfaceState() {
        prefs.edit().remove(TCF_KEY).apply()
    }

    fun saveConsents(action: UsercentricsConsentAction, timestamp: Long) {
        prefs.edit().putString(ACTION_KEY, action.name).putLong(TIMESTAMP_KEY, timestamp).apply()
    }

    companion object {
        const val TCF_KEY = "tcf_storage"
        const val ACTION_KEY = "consents_action"
        const val TIMESTAMP_KEY = "consents_timestamp"
    }
}

internal fun JSONArray?.ints(): List<Int> = if (this == null) emptyList() else List(length()) { getInt(it) }

internal fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { getString(it) }
