package com.chartboost.heliumsdk.impl

import com.usercentrics.sdk.services.deviceStorage.models.StorageTCF
import com.usercentrics.sdk.v2.settings.data.TCF2Settings
import com.usercentrics.tcf.core.model.gvl.VendorUrl
import org.json.JSONObject
import java.net.URL

/** Reads the Global Vendor List and its translations from the base URL its caller gives. */
class TcfFacade(private val baseUrl: String) {
    fun loadVendorList(onSuccess: (String) -> Unit, onError: (TcfException) -> Unit) =
        load("vendor-list.json", onSuccess, onError)

    fun loadTranslation(language: String, onSuccess: (String) -> Unit, onError: (TcfException) -> Unit) =
        load("purposes-${language.lowercase()}.json", onSuccess, onError)

    private fun load(file: String, onSuccess: (String) -> Unit, onError: (TcfException) -> Unit) {
        val text = try {
            URL(URL(baseUrl), file).readText()
        } catch (exception: Exception) {
            onError(TcfException("Unable to load $file from $baseUrl", exception))
            return
        }
        onSuccess(text)
    }
}

/** A purpose, feature, special purpose, special feature or data category of the GVL. */
class GvlItem(json: JSONObject) {
    val id = json.getInt("id")
    val name: String = json.getString("name")
    val description: String = json.optString("description")
    val illustrations = json.optJSONArray("illustrations").strings()
}

class GvlStack(json: JSONObject) {
    val id = json.getInt("id")
    val name: String = json.getString("name")
    val description: String = json.optString("description")
    val purposes = json.optJSONArray("purposes").ints()
    val specialFeatures = json.optJSONArray("specialFeatures").ints()
}

class GvlVendorRetention(json: JSONObject) {
    val stdRetention: Int? = if (json.has("stdRetention")) json.getInt("stdRetention") else null
    val purposes = days(json.optJSONObject("purposes"))
    val specialPurposes = days(json.optJSONObject("specialPurposes"))

    private fun days(json: JSONObject?) = json?.keys()?.asSequence()?.associateWith { json.getInt(it) }
}

class GvlVendor(json: JSONObject) {
    val id = json.getInt("id")
    val name: String = json.getString("name")
    val purposes = json.optJSONArray("purposes").ints()
    val legIntPurposes = json.optJSONArray("legIntPurposes").ints()
    val flexiblePurposes = json.optJSONArray("flexiblePurposes").ints()
    val specialPurposes = json.optJSONArray("specialPurposes").ints()
    val features = json.optJSONArray("features").ints()
    val specialFeatures = json.optJSONArray("specialFeatures").ints()
    val dataDeclaration: List<Int>? = json.optJSONArray("dataDeclaration")?.ints()
    val dataRetention = json.optJSONObject("dataRetention")?.let { GvlVendorRetention(it) }
    val cookieMaxAgeSeconds: Double? = if (json.isNull("cookieMaxAgeSeconds")) null else json.getDouble("cookieMaxAgeSeconds")
    val usesCookies = json.optBoolean("usesCookies")
    val cookieRefresh: Boolean? = if (json.has("cookieRefresh")) json.getBoolean("cookieRefresh") else null
    val usesNonCookieAccess = json.optBoolean("usesNonCookieAccess")
    val deviceStorageDisclosureUrl: String? = json.optString("deviceStorageDisclosureUrl").ifEmpty { null }
    val urls: List<VendorUrl>? = json.optJSONArray("urls")?.let { urls ->
        List(urls.length()) { urls.getJSONObject(it) }.map {
            VendorUrl(it.getString("langId"), it.optString("privacy").ifEmpty { null }, it.optString("legIntClaim").ifEmpty { null })
        }
    }
    val policyUrl = urls?.firstNotNullOfOrNull { it.privacy } ?: ""
}

/** The Global Vendor List (GVL v3 JSON), in the language last loaded. */
class GvlData(val facade: TcfFacade) {
    var language = "EN"
    var vendorListVersion = 0
    var vendors: Map<String, GvlVendor>? = null
    var purposes: Map<String, GvlItem>? = null
    var specialPurposes: Map<String, GvlItem>? = null
    var features: Map<String, GvlItem>? = null
    var specialFeatures: Map<String, GvlItem>? = null
    var dataCategories: Map<String, GvlItem>? = null
    var stacks: Map<String, GvlStack>? = null
    private var english: JSONObject? = null

    val vendorIds: Set<Int> get() = vendors?.values?.map { it.id }?.toSet() ?: emptySet()

    fun readVendorList(json: JSONObject) {
        vendorListVersion = json.getInt("vendorListVersion")
        vendors = entries(json, "vendors") { GvlVendor(it) }
        english = json
        readTexts(json)
    }

    private fun readTexts(json: JSONObject) {
        purposes = entries(json, "purposes") { GvlItem(it) }
        specialPurposes = entries(json, "specialPurposes") { GvlItem(it) }
        features = entries(json, "features") { GvlItem(it) }
        specialFeatures = entries(json, "specialFeatures") { GvlItem(it) }
        dataCategories = entries(json, "dataCategories") { GvlItem(it) }
        stacks = entries(json, "stacks") { GvlStack(it) }
    }

    private fun <T> entries(json: JSONObject, key: String, read: (JSONObject) -> T): Map<String, T> {
        val entries = json.optJSONObject(key) ?: return emptyMap()
        return entries.keys().asSequence().associateWith { read(entries.getJSONObject(it)) }
    }

    fun narrowVendorsTo(vendorIds: List<Int>) {
        vendors = vendors?.filterValues { it.id in vendorIds }
    }

    /** Puts the texts of the GVL in the language ("en" is the vendor list's own). */
    fun changeLanguage(language: String, success: () -> Unit, failure: (TcfException) -> Unit) {
        if (language.equals("en", ignoreCase = true)) {
            readTexts(english!!)
            this.language = "EN"
            success()
            return
        }
        facade.loadTranslation(language, { json ->
            readTexts(JSONObject(json))
            this.language = language.uppercase()
            success()
        }, failure)
    }
}

/** Reads the loaded vendor list into the GVL, then hands on to the InitCallback. */
class GvlInit(private val gvl: GvlData, private val callback: InitCallback) : (String) -> Unit {
    override fun invoke(json: String) {
        try {
            gvl.readVendorList(JSONObject(json))
        } catch (exception: Exception) {
            callback.onFailure(TcfException("Unable to read the vendor list", exception))
            return
        }
        callback()
    }
}

/** Runs once the vendor list has loaded: narrows it to the selected vendors, restores the stored vendor snapshot, and calls back. */
class InitCallback(
    private val manager: TcfConsentManager,
    val onFailure: (TcfException) -> Unit,
    private val settings: TCF2Settings,
    private val storageTCF: StorageTCF,
    private val callback: () -> Unit
) : () -> Unit {
    override fun invoke() {
        manager.tcModel?.gvl?.narrowVendorsTo(settings.selectedVendorIds)
        manager.storageVendors = storageTCF.vendorsDisclosedMap.toMutableMap()
        callback()
    }
}
