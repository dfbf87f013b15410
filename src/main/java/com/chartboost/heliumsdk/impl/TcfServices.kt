/*
 * Small services the TCF code relies on: logging to the Android log, holders for the settings, the
 * location and the ad-tech providers, saving consents with the current time, and threading
 * helpers. Dispatcher runs blocks on one daemon thread and waits for each result, Semaphore hands
 * out a single permit, and ThreadCheck rejects calls made on Android's main thread.
 */
package com.chartboost.heliumsdk.impl

import android.os.Looper
import android.util.Log
import com.usercentrics.sdk.models.settings.UsercentricsConsentAction
import com.usercentrics.sdk.services.tcf.interfaces.IdAndName
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class Logger(private val tag: String = "TCF") {
    fun error(message: String, cause: Throwable? = null) {
        Log.e(tag, message, cause)
    }
}

/** Holds the app's settings and how many non-TCF services it has; getSettings() hands them on. */
class SettingsService(val settings: UsercentricsSettings?, val servicesCount: Int = 0) {
    fun getSettings(): SettingsService? = this
}

class LocationService(countryCode: String) {
    /**
     * Upper-cases the country code once, so isInEU matches the upper-case EU_COUNTRIES entries
     * whatever case the caller used; de becomes DE, which is in the set.
     */
    private val location = Location(countryCode.uppercase())

    fun getLocation() = location

    class Location(val countryCode: String) {
        fun isInEU() = countryCode in EU_COUNTRIES
    }

    companion object {
        val EU_COUNTRIES = setOf(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE"
        )
    }
}

/** The Google Additional Consent ad-tech providers the app shows beside the GVL vendors. */
class AdditionalConsentModeService(private val adTechProviders: List<IdAndName>? = null) {
    fun getAdTechProviders() = adTechProviders
}

class ConsentsService(private val storage: StorageInstance) {
    fun saveConsents(action: UsercentricsConsentAction) {
        // Stamps the saved consents with the wall-clock time in milliseconds at the moment of the
        // call.
        storage.saveConsents(action, System.currentTimeMillis())
    }
}

/** Runs each block on its own worker thread, one at a time, and returns its Result when done. */
class Dispatcher {
    /**
     * A single thread serves every dispatch, so blocks run in the order they were submitted and
     * never overlap; the daemon flag keeps this thread from holding the JVM open.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "tcf-dispatcher").apply { isDaemon = true } }

    /**
     * runCatching turns an exception thrown by the block into a failed Result, and get() blocks
     * the caller until the block ends.
     */
    fun <T> dispatch(block: () -> T): Result<T> = executor.submit(Callable { runCatching(block) }).get()
}

/** One permit: whoever holds it may change or read the TCF data. */
class Semaphore {
    /**
     * With one permit, a second acquire waits until release is called; release is not tied to the
     * thread that acquired, so each acquire needs exactly one matching release.
     */
    private val permits = java.util.concurrent.Semaphore(1)

    fun acquire() = permits.acquire()

    fun release() = permits.release()
}

object ThreadCheck {
    /** The calls behind this block on the semaphore, so they may not run on Android's main thread. */
    fun check() {
        // On the main thread myLooper equals the main looper; a background thread without a looper
        // gets null and passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("This TCF call blocks and may not run on the main thread")
        }
    }
}
