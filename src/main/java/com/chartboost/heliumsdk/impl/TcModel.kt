/*
 * Holds the fields of a TC string in memory. Fields that are sets of ids live in Vector objects,
 * which keep the ids sorted. Every other field lives in a map of tagged TCModelPropType values,
 * keyed by field name. getProperty reads any field by that name: vectors and publisherRestrictions
 * come from their own objects, and numCustomPurposes is recomputed on each read. setProperty
 * writes only the scalar map, so vectors change through their own set and unset calls. Typed
 * getters and setters wrap the map with casts, and markUpdated stamps the timestamps.
 */
package com.chartboost.heliumsdk.impl

import com.usercentrics.tcf.core.model.RestrictionType
import java.util.TreeSet

/**
 * Lets a field hold an integer or a text. Inside this class the nested names shadow kotlin.Int and
 * kotlin.String, which is why the properties spell out the kotlin types in full.
 */
sealed class StringOrNumber {
    data class Int(val value: kotlin.Int) : StringOrNumber()
    data class String(val value: kotlin.String) : StringOrNumber()
}

/** The ids (of purposes, vendors, ...) whose bit is set. */
class Vector {
    /**
     * A TreeSet keeps the ids ascending and drops duplicates, so setting an id that is already
     * present returns false and changes nothing.
     */
    val values: MutableSet<Int> = TreeSet()
    /**
     * The highest set id, or 0 when the vector is empty; for ids 2, 5 and 9 it is 9.
     */
    val maxId get() = values.maxOrNull() ?: 0

    fun has(id: Int) = id in values
    fun set(id: Int) = values.add(id)
    fun unset(id: Int) = values.remove(id)
    fun setAll(ids: List<Int>) = values.addAll(ids)
    fun unsetAll(ids: List<Int>) = values.removeAll(ids.toSet())
}

/** Vendor ids in order. */
class IdTree<T> : TreeSet<T>()

/**
 * Pairs a purpose id with a restriction type; two restrictions with the same pair produce the same
 * hash.
 */
class PurposeRestriction(val purposeId: Int?, private val restrictionType: RestrictionType) {
    fun getRestrictionType() = restrictionType

    /**
     * Writes the purpose id, a dash, then the type's ordinal; purpose 3 with REQUIRE_CONSENT gives
     * 3-1.
     */
    fun getHash() = "$purposeId-${restrictionType.ordinal}"

    companion object {
        fun unHash(hash: String): PurposeRestriction {
            // Splits at the dash and reads both parts back, using the ordinal as an index into
            // RestrictionType.values(), so 3-1 becomes purpose 3 with REQUIRE_CONSENT. A hash with
            // no dash throws, because the destructuring needs two parts.
            val (purposeId, type) = hash.split("-")
            return PurposeRestriction(purposeId.toInt(), RestrictionType.values()[type.toInt()])
        }
    }
}

/** The publisher's restrictions: for each restriction hash, the vendors it applies to. */
class PurposeRestrictionVector(val gvl: GvlData?) {
    val hashes = mutableSetOf<String>()
    /**
     * Maps each restriction hash to the vendor ids it covers; the linked map keeps the hashes in
     * insertion order.
     */
    val restrictionMap = linkedMapOf<String, IdTree<Int>>()
    var bitLength = 0

    /**
     * Scans every entry and decodes the hashes whose vendor set holds this vendor, in map order; a
     * vendor under no restriction gets an empty list.
     */
    fun getRestrictions(vendorId: Int) =
        restrictionMap.filterValues { vendorId in it }.keys.map { PurposeRestriction.unHash(it) }
}

/** A TC model field's value, by the kind of value. */
sealed class TCModelPropType {
    class Int(val value: kotlin.Int) : TCModelPropType()
    class String(val value: kotlin.String) : TCModelPropType()
    class Boolean(val value: kotlin.Boolean) : TCModelPropType()
    class Date(val value: Long?) : TCModelPropType()
    class StringOrNumber(val value: com.chartboost.heliumsdk.impl.StringOrNumber) : TCModelPropType()
    class Vector(val value: com.chartboost.heliumsdk.impl.Vector) : TCModelPropType()
    class PurposeRestrictionVector(val value: com.chartboost.heliumsdk.impl.PurposeRestrictionVector) : TCModelPropType()
}

/** The fields of a TC string (IAB TCF v2.2), under the names FieldSequence gives them. */
class TcModel(val gvl: GvlData?) {
    val purposeConsents = Vector()
    val purposeLegitimateInterests = Vector()
    val specialFeatureOptins = Vector()
    val vendorConsents = Vector()
    val vendorLegitimateInterests = Vector()
    val vendorsDisclosed = Vector()
    val vendorsAllowed = Vector()
    val publisherConsents = Vector()
    val publisherLegitimateInterests = Vector()
    val publisherCustomConsents = Vector()
    val publisherCustomLegitimateInterests = Vector()
    val publisherRestrictions = PurposeRestrictionVector(gvl)

    /**
     * Lets getProperty find each vector by its field name. It holds the same Vector objects as the
     * properties above, so a change made through either one is seen through both.
     */
    private val vectors = mapOf(
        "purposeConsents" to purposeConsents, "purposeLegitimateInterests" to purposeLegitimateInterests,
        "specialFeatureOptins" to specialFeatureOptins, "vendorConsents" to vendorConsents,
        "vendorLegitimateInterests" to vendorLegitimateInterests, "vendorsDisclosed" to vendorsDisclosed,
        "vendorsAllowed" to vendorsAllowed, "publisherConsents" to publisherConsents,
        "publisherLegitimateInterests" to publisherLegitimateInterests,
        "publisherCustomConsents" to publisherCustomConsents,
        "publisherCustomLegitimateInterests" to publisherCustomLegitimateInterests
    )

    /**
     * Defaults for the fields that are not vectors. setProperty replaces entries here, and the
     * typed getters cast them back, so a value stored under a different TCModelPropType subclass
     * makes its getter throw ClassCastException.
     */
    private val scalars = mutableMapOf(
        "version" to TCModelPropType.Int(2),
        "created" to TCModelPropType.Date(null),
        "lastUpdated" to TCModelPropType.Date(null),
        "cmpId" to number(0),
        "cmpVersion" to number(0),
        "consentScreen" to number(0),
        "consentLanguage" to TCModelPropType.String("EN"),
        "vendorListVersion" to number(0),
        "policyVersion" to number(4),
        "isServiceSpecific" to TCModelPropType.Boolean(false),
        "useNonStandardStacks" to TCModelPropType.Boolean(false),
        "purposeOneTreatment" to TCModelPropType.Boolean(false),
        "publisherCountryCode" to TCModelPropType.String("AA"),
        "numCustomPurposes" to TCModelPropType.Int(0)
    )

    /**
     * Wraps an integer twice, as a StringOrNumber inside a TCModelPropType, the form the numeric
     * fields take in the map.
     */
    private fun number(value: Int) = TCModelPropType.StringOrNumber(StringOrNumber.Int(value))

    /**
     * Checks the name in this order: numCustomPurposes is recomputed, publisherRestrictions and
     * the vectors come from their own objects, and any other name must be a scalar key or
     * EncodingException is thrown.
     */
    fun getProperty(name: String): TCModelPropType = when (name) {
        "numCustomPurposes" -> TCModelPropType.Int((getNumCustomPurposes() as StringOrNumber.Int).value)
        "publisherRestrictions" -> TCModelPropType.PurposeRestrictionVector(publisherRestrictions)
        in vectors -> TCModelPropType.Vector(vectors.getValue(name))
        else -> scalars[name] ?: throw EncodingException("Unknown TC model field $name")
    }

    /** Sets a field that is not a vector, as TCString.decode reads it. */
    fun setProperty(name: String, value: TCModelPropType) {
        // Adds or overwrites the entry without checking the name or the type; vector names are
        // never read from this map, because getProperty answers them first.
        scalars[name] = value
    }

    val version get() = (scalars.getValue("version") as TCModelPropType.Int).value
    /**
     * Expects an integer inside the wrapper, because only StringOrNumber.Int passes the inner
     * cast.
     */
    val policyVersion get() = (scalars.getValue("policyVersion") as TCModelPropType.StringOrNumber).value as StringOrNumber.Int
    /**
     * True as soon as vendorsDisclosed holds any id.
     */
    val disclosesVendors get() = vendorsDisclosed.values.isNotEmpty()

    var isServiceSpecific: Boolean
        get() = (scalars.getValue("isServiceSpecific") as TCModelPropType.Boolean).value
        set(value) = setProperty("isServiceSpecific", TCModelPropType.Boolean(value))

    var purposeOneTreatment: Boolean
        get() = (scalars.getValue("purposeOneTreatment") as TCModelPropType.Boolean).value
        set(value) = setProperty("purposeOneTreatment", TCModelPropType.Boolean(value))

    fun setCmpId(value: StringOrNumber) = setProperty("cmpId", TCModelPropType.StringOrNumber(value))
    fun setCmpVersion(value: StringOrNumber) = setProperty("cmpVersion", TCModelPropType.StringOrNumber(value))
    fun setConsentScreen(value: StringOrNumber) = setProperty("consentScreen", TCModelPropType.StringOrNumber(value))
    fun setPolicyVersion(value: StringOrNumber) = setProperty("policyVersion", TCModelPropType.StringOrNumber(value))
    fun setVendorListVersion(value: StringOrNumber) = setProperty("vendorListVersion", TCModelPropType.StringOrNumber(value))
    /**
     * Stored upper-cased, so en and En both become EN.
     */
    fun setConsentLanguage(value: String) = setProperty("consentLanguage", TCModelPropType.String(value.uppercase()))
    fun setPublisherCountryCode(value: String) = setProperty("publisherCountryCode", TCModelPropType.String(value.uppercase()))

    /** The custom purposes the publisher TC segment carries: at least the highest custom purpose id. */
    fun getNumCustomPurposes(): StringOrNumber = StringOrNumber.Int(maxOf(
        (scalars.getValue("numCustomPurposes") as TCModelPropType.Int).value,
        publisherCustomConsents.maxId, publisherCustomLegitimateInterests.maxId
    ))

    /** Stamps the change: lastUpdated is now, and created too when the model is new. */
    fun markUpdated() {
        // One clock reading feeds both stamps, so a new model's created and lastUpdated are equal.
        val now = System.currentTimeMillis()
        setProperty("lastUpdated", TCModelPropType.Date(now))
        // created is set only while it is still null, so later calls move only lastUpdated.
        if ((scalars.getValue("created") as TCModelPropType.Date).value == null) {
            setProperty("created", TCModelPropType.Date(now))
        }
    }

    fun clearVendorLegitimateInterests() {
        // Empties the set in place, so anyone holding the vendorLegitimateInterests object sees it
        // empty too.
        vendorLegitimateInterests.values.clear()
    }
}
