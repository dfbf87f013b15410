/*
 * Immutable records of the TCF content shown to the user. TCFData bundles features, purposes,
 * special features, special purposes, stacks and vendors with the TC string and a count of third
 * parties. Purposes, special features and vendors also carry the user's current choice as nullable
 * Booleans, plus flags for which toggles to show. Stacks refer to purposes and special features by
 * id, and vendors refer to purposes and features through IdAndName pairs.
 */
package com.usercentrics.sdk.services.tcf.interfaces

import com.usercentrics.tcf.core.model.RestrictionType
import com.usercentrics.tcf.core.model.gvl.DataRetention
import com.usercentrics.tcf.core.model.gvl.VendorUrl

/** What the consent layers show: the GVL entries in use, with the current choices. */
data class TCFData(
    val features: List<TCFFeature>,
    val purposes: List<TCFPurpose>,
    val specialFeatures: List<TCFSpecialFeature>,
    val specialPurposes: List<TCFSpecialPurpose>,
    val stacks: List<TCFStack>,
    val vendors: List<TCFVendor>,
    val tcString: String,
    val thirdPartyCount: Int
)

/**
 * Carries only text and an id; like TCFSpecialPurpose, it has no choice field.
 */
data class TCFFeature(val description: String, val illustrations: List<String>, val id: Int, val name: String)

data class TCFSpecialPurpose(val description: String, val illustrations: List<String>, val id: Int, val name: String)

/**
 * consent and legitimateInterestConsent are nullable, so each answer can be true, false or absent.
 */
data class TCFPurpose(
    val description: String,
    val illustrations: List<String>,
    val id: Int,
    val name: String,
    val consent: Boolean?,
    val isPartOfASelectedStack: Boolean,
    val legitimateInterestConsent: Boolean?,
    val showConsentToggle: Boolean,
    val showLegitimateInterestToggle: Boolean,
    val stackId: Int?,
    val numberOfVendors: Int
)

data class TCFSpecialFeature(
    val description: String,
    val illustrations: List<String>,
    val id: Int,
    val name: String,
    val consent: Boolean?,
    val isPartOfASelectedStack: Boolean,
    val stackId: Int?,
    val showConsentToggle: Boolean
)

/**
 * Groups purposes and special features by id only; their text lives in TCFPurpose and
 * TCFSpecialFeature.
 */
data class TCFStack(
    val description: String,
    val id: Int,
    val name: String,
    val purposeIds: List<Int>,
    val specialFeatureIds: List<Int>
)

/**
 * The fields after deviceStorageDisclosureUrl have defaults, so a vendor can be built from the
 * first seventeen alone. toStorageVendor reads purposes, legitimateInterestPurposes and
 * specialFeatures from here.
 */
data class TCFVendor(
    val consent: Boolean?,
    val features: List<IdAndName>,
    val flexiblePurposes: List<IdAndName>,
    val id: Int,
    val legitimateInterestConsent: Boolean?,
    val legitimateInterestPurposes: List<IdAndName>,
    val name: String,
    val policyUrl: String,
    val purposes: List<IdAndName>,
    val restrictions: List<TCFVendorRestriction>,
    val specialFeatures: List<IdAndName>,
    val specialPurposes: List<IdAndName>,
    val showConsentToggle: Boolean,
    val showLegitimateInterestToggle: Boolean,
    val cookieMaxAgeSeconds: Double?,
    val usesNonCookieAccess: Boolean,
    val deviceStorageDisclosureUrl: String?,
    val usesCookies: Boolean = false,
    val cookieRefresh: Boolean? = null,
    val dataSharedOutsideEU: Boolean = false,
    val dataRetention: DataRetention? = null,
    val dataCategories: List<IdAndName> = emptyList(),
    val vendorUrls: List<VendorUrl> = emptyList()
)

/**
 * Same shape as PurposeRestriction, except that the purpose id is not nullable.
 */
data class TCFVendorRestriction(val purposeId: Int, val restrictionType: RestrictionType)

/**
 * An id with a display name, the form TCFVendor uses for its purpose, feature and category lists.
 */
data class IdAndName(val id: Int, val name: String)

/**
 * A consent pair for one id with both answers nullable; ChoiceDecisions.adTechProviders carries
 * these.
 */
data class IdAndConsent(val id: Int, val consent: Boolean?, val legitimateInterestConsent: Boolean?)
