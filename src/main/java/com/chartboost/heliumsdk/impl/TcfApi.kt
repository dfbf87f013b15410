/*
 * Declares what an app can ask of the TCF consent manager: starting up with success and failure
 * callbacks, reading the data to show, recording choices made on a given consent layer, applying a
 * TC string, loading the vendor list in a language, and checks on whether the layers must be shown
 * again.
 */
package com.chartboost.heliumsdk.impl

import com.usercentrics.sdk.services.tcf.interfaces.TCFData

/** What the app asks of the TCF consent manager. */
interface TcfApi {
    fun initialize(callback: () -> Unit, onFailure: (exception: TcfException) -> Unit)
    fun getTcfData(): TCFData
    fun acceptAllDisclosed(fromLayer: ConsentLayer)
    fun denyAllDisclosed(fromLayer: ConsentLayer)
    fun updateChoices(decisions: ChoiceDecisions, fromLayer: ConsentLayer)
    fun applyTcString(tcString: String)
    fun loadVendorList(language: String, onSuccess: () -> Unit, onError: (exception: TcfException) -> Unit)
    fun isGdprApplicable(): Boolean
    fun getTcfVersion(): Int
    fun getCmpStatus(): Int
    fun shouldHideNonIabOnFirstLayer(): Boolean
    fun shouldResurfacePurposes(): Boolean
    fun shouldResurfaceVendors(): Boolean
    fun resurfaceIfPeriodEnded(): Boolean
}
