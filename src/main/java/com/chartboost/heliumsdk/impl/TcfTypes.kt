/*
 * Shared types for the TCF flow: the exception, the enums, and the decision records a caller
 * passes to updateChoices. It also holds converters to the stored vendor form. A TCFVendor is cut
 * down to StorageVendor's three id lists and keyed by vendor id, and contains tells whether one
 * stored vendor's lists hold every id of another.
 */
package com.chartboost.heliumsdk.impl

import com.usercentrics.sdk.services.deviceStorage.models.StorageVendor
import com.usercentrics.sdk.services.tcf.interfaces.IdAndConsent
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor

class TcfException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The layer a choice was made on; its value is the TC string's consentScreen. */
enum class ConsentLayer(val value: Int) {
    /**
     * The values start at 1, so they differ from the ordinals 0 and 1.
     */
    FIRST_LAYER(1), SECOND_LAYER(2)
}

enum class RestrictionScope {
    PURPOSES, LEGITIMATE_INTERESTS
}

object TcfVendorIds {
    /** Vendor ids that the accept-all of the TCF leaves alone; none by default. */
    val nonTCFVendors: Set<Int> = emptySet()
}

object SupportedLanguages {
    /** The languages the GVL is translated into. */
    val languages = setOf(
        "AR", "BG", "BS", "CA", "CS", "DA", "DE", "EL", "EN", "ES", "ET", "EU", "FI", "FR", "GL", "HR", "HU", "IT",
        "JA", "LT", "LV", "MT", "NL", "NO", "PL", "PT-BR", "PT-PT", "RO", "RU", "SK", "SL", "SR-LATN", "SR-CYRL",
        "SV", "SW", "TR", "UK", "ZH"
    )
}

interface ConsentDecision {
    val id: Int
    val consent: Boolean?
    val legitimateInterestConsent: Boolean?
}

data class ChoiceDecisionPurposeOverride(
    override val id: Int,
    override val consent: Boolean?,
    override val legitimateInterestConsent: Boolean?
) : ConsentDecision

data class ChoiceDecisionVendorOverride(
    override val id: Int,
    override val consent: Boolean?,
    override val legitimateInterestConsent: Boolean?
) : ConsentDecision

/** A special feature's opt-in. */
data class ChoiceDecisionLegitimateInterestDecision(val id: Int, val consent: Boolean?)

/**
 * Every part is nullable except adTechProviders, which defaults to an empty list and so is never
 * null.
 */
data class ChoiceDecisions(
    val purposes: List<ChoiceDecisionPurposeOverride>?,
    val specialFeatures: List<ChoiceDecisionLegitimateInterestDecision>?,
    val vendors: List<ChoiceDecisionVendorOverride>?,
    val adTechProviders: List<IdAndConsent> = emptyList()
)

/**
 * The field order differs from ConsentDecision, with consent before id, which matters for
 * positional arguments and destructuring.
 */
data class MergedConsent(val consent: Boolean?, val id: Int, val legitimateInterestConsent: Boolean?)

/**
 * Keeps only the ids of the vendor's consent purposes, legitimate-interest purposes and special
 * features, in the vendor's order; names and flags are dropped.
 */
fun TCFVendor.toStorageVendor() = StorageVendor(
    purposes.map { it.id },
    legitimateInterestPurposes.map { it.id },
    specialFeatures.map { it.id }
)

/**
 * Keys each vendor by its id; when two vendors share an id, associate keeps the later one.
 */
fun List<TCFVendor>.toStorageVendorMap(): Map<Int, StorageVendor> = associate { it.id to it.toStorageVendor() }

/** Whether this stored vendor already covered all the purposes and special features of the other. */
fun StorageVendor.contains(other: StorageVendor) = consentPurposeIds.containsAll(other.consentPurposeIds) &&
    legitimateInterestPurposeIds.containsAll(other.legitimateInterestPurposeIds) &&
    specialFeatureIds.containsAll(other.specialFeatureIds)
