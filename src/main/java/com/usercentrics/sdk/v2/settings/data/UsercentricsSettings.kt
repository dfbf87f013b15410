/*
 * Holds the app's consent settings as data classes. TCF2Settings has mutable fields with defaults,
 * among them version 2.2 and country code AA, the same country default TcModel uses, so settings
 * can still be changed after construction.
 */
package com.usercentrics.sdk.v2.settings.data

/** The app's consent settings; tcf2 holds the TCF options, and without them TCF can't start. */
data class UsercentricsSettings(val tcf2: TCF2Settings?)

/** The TCF options; every one has a default, so a caller sets just those it needs. */
data class TCF2Settings(
    var cmpId: Int = 0,
    var cmpVersion: Int = 1,
    var version: String = "2.2",
    var gdprApplies: Boolean = true,
    var publisherCountryCode: String = "AA",
    var isServiceSpecific: Boolean = false,
    var purposeOneTreatment: Boolean = false,
    var selectedVendorIds: List<Int> = emptyList(),
    var selectedStacks: List<Int> = emptyList(),
    var disabledSpecialFeatures: List<Int> = emptyList(),
    var vendorIdsOutsideEUList: List<Int> = emptyList(),
    var useGranularChoice: Boolean = true,
    var hideLegitimateInterestToggles: Boolean = false,
    var hideNonIabOnFirstLayer: Boolean = false,
    var firstLayerHideToggles: Boolean = false,
    var firstLayerShowDescriptions: Boolean = false,
    var resurfacePurposeChanged: Boolean = false,
    var resurfaceVendorAdded: Boolean = false,
    var resurfacePeriodEnded: Boolean = false
)

/**
 * Pairs a category's slug with the label to show.
 */
data class UsercentricsCategory(val categorySlug: String, val label: String)
