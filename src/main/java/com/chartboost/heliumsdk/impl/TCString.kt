package com.chartboost.heliumsdk.impl

import com.usercentrics.tcf.core.model.RestrictionType

// The TC string of the IAB TCF v2.2: segments, field order, bit lengths, encoders and the decoder.

class EncodingException(message: String) : Exception(message)

enum class Segment {
    CORE, VENDORS_DISCLOSED, VENDORS_ALLOWED, PUBLISHER_TC
}

object SegmentIds {
    /** The segment-type ids the spec gives each segment. */
    val segmentKeys = mapOf(
        Segment.CORE to 0, Segment.VENDORS_DISCLOSED to 1, Segment.VENDORS_ALLOWED to 2, Segment.PUBLISHER_TC to 3
    )
}

sealed class SequenceVersionMapType {
    class List(val value: kotlin.collections.List<Segment>) : SequenceVersionMapType()
    class SVMItemMap(val map: Map<Segment, kotlin.collections.List<String>>) : SequenceVersionMapType()
}

/** The fields of each segment in the spec's order; a non-core segment's type id comes before them. */
class FieldSequence private constructor() {
    val sequence: SequenceVersionMapType = SequenceVersionMapType.SVMItemMap(mapOf(
        Segment.CORE to listOf(
            "version", "created", "lastUpdated", "cmpId", "cmpVersion", "consentScreen", "consentLanguage",
            "vendorListVersion", "policyVersion", "isServiceSpecific", "useNonStandardStacks",
            "specialFeatureOptins", "purposeConsents", "purposeLegitimateInterests", "purposeOneTreatment",
            "publisherCountryCode", "vendorConsents", "vendorLegitimateInterests", "publisherRestrictions"
        ),
        Segment.VENDORS_DISCLOSED to listOf("vendorsDisclosed"),
        Segment.VENDORS_ALLOWED to listOf("vendorsAllowed"),
        Segment.PUBLISHER_TC to listOf(
            "publisherConsents", "publisherLegitimateInterests", "numCustomPurposes",
            "publisherCustomConsents", "publisherCustomLegitimateInterests"
        )
    ))

    companion object {
        val instance = FieldSequence()

        /** The custom-purpose vectors are as long as numCustomPurposes says. */
        fun usesCustomPurposeCount(field: String) =
            field == "publisherCustomConsents" || field == "publisherCustomLegitimateInterests"
    }
}

/** The spec's bit length of each fixed-length field, and of the parts of vendor and restriction entries. */
@Suppress("EnumEntryName")
enum class PropertyKey(val bitLength: Int) {
    version(6), created(36), lastUpdated(36), cmpId(12), cmpVersion(12), consentScreen(6), consentLanguage(12),
    vendorListVersion(12), policyVersion(6), isServiceSpecific(1), useNonStandardStacks(1),
    specialFeatureOptins(12), purposeConsents(24), purposeLegitimateInterests(24), purposeOneTreatment(1),
    publisherCountryCode(12), segmentType(3), publisherConsents(24), publisherLegitimateInterests(24),
    numCustomPurposes(6), maxId(16), isRange(1), numEntries(12), vendorId(16), purposeId(6), restrictionType(2);

    companion object {
        fun fromKey(key: String) = values().firstOrNull { it.name == key }
    }
}

object TcModelPreEncoder {
    /** Fills the fields the GVL decides: its language and version. */
    fun process(model: TcModel): TcModel {
        model.gvl?.let {
            model.setConsentLanguage(it.language.take(2))
            model.setVendorListVersion(StringOrNumber.Int(it.vendorListVersion))
        }
        return model
    }
}

object IntEncoder {
    fun encode(value: StringOrNumber, bitLength: Int): String {
        val number = when (value) {
            is StringOrNumber.Int -> value.value.toLong()
            is StringOrNumber.String -> value.value.toLong()
        }
        return bits(number, bitLength)
    }

    internal fun bits(number: Long, bitLength: Int): String {
        val bits = java.lang.Long.toBinaryString(number)
        if (number < 0 || bits.length > bitLength) {
            throw EncodingException("$number does not fit in $bitLength bits")
        }
        return bits.padStart(bitLength, '0')
    }
}

object BooleanEncoder {
    fun encode(value: Boolean) = if (value) "1" else "0"
}

object DateEncoder {
    /** Epoch milliseconds as deciseconds. */
    fun encode(value: Long, bitLength: Int) = IntEncoder.bits(value / 100, bitLength)
}

object StringEncoder {
    /** Two letters, each A to Z as 0 to 25 in half the bits. */
    fun encode(value: String, bitLength: Int): String {
        val letters = value.uppercase()
        if (!Regex("[A-Z]{2}").matches(letters)) {
            throw EncodingException("Invalid two-letter code: $value")
        }
        return letters.map { IntEncoder.bits((it - 'A').toLong(), bitLength / 2) }.joinToString("")
    }
}

object FixedVectorEncoder {
    /** One bit a position, the first for id 1; without a length, as long as the highest id. */
    fun encode(value: Vector, bitLength: Int?) =
        (1..(bitLength ?: value.maxId)).joinToString("") { if (value.has(it)) "1" else "0" }
}

object VendorVectorEncoder {
    /** The highest id, then a bit field or a list of ranges, whichever is shorter. */
    fun encode(value: Vector): String {
        val maxId = value.maxId
        val ranges = encodeRanges(value.values)
        return IntEncoder.bits(maxId.toLong(), PropertyKey.maxId.bitLength) +
            if (ranges.length < maxId) "1$ranges" else "0" + FixedVectorEncoder.encode(value, maxId)
    }

    /** The number of entries, then each entry: a single id or the first and last id of a run. */
    internal fun encodeRanges(ids: Collection<Int>): String {
        val runs = mutableListOf<IntRange>()
        for (id in ids.sorted()) {
            val last = runs.lastOrNull()
            if (last != null && last.last + 1 == id) runs[runs.size - 1] = last.first..id else runs.add(id..id)
        }
        val vendorIdBits = PropertyKey.vendorId.bitLength
        return IntEncoder.bits(runs.size.toLong(), PropertyKey.numEntries.bitLength) + runs.joinToString("") {
            if (it.first == it.last) "0" + IntEncoder.bits(it.first.toLong(), vendorIdBits)
            else "1" + IntEncoder.bits(it.first.toLong(), vendorIdBits) + IntEncoder.bits(it.last.toLong(), vendorIdBits)
        }
    }
}

object PurposeRestrictionVectorEncoder {
    /** The number of restrictions, then each: purpose id, restriction type, and its vendors as ranges. */
    fun encode(value: PurposeRestrictionVector): String {
        val restrictions = value.restrictionMap.filterValues { it.isNotEmpty() }
        return IntEncoder.bits(restrictions.size.toLong(), PropertyKey.numEntries.bitLength) +
            restrictions.entries.joinToString("") { (hash, vendors) ->
                val restriction = PurposeRestriction.unHash(hash)
                IntEncoder.bits(restriction.purposeId!!.toLong(), PropertyKey.purposeId.bitLength) +
                    IntEncoder.bits(restriction.getRestrictionType().ordinal.toLong(), PropertyKey.restrictionType.bitLength) +
                    VendorVectorEncoder.encodeRanges(vendors)
            }
    }
}

object PublisherRestrictionsEncoder {
    /** For each restricted purpose, the IABTCF_PublisherRestrictions value: a vendor's restriction type at its position, "_" where none. */
    fun encode(value: PurposeRestrictionVector): Map<Int, String> {
        val byPurpose = sortedMapOf<Int, MutableMap<Int, Int>>()
        for ((hash, vendors) in value.restrictionMap) {
            val restriction = PurposeRestriction.unHash(hash)
            val types = byPurpose.getOrPut(restriction.purposeId!!) { mutableMapOf() }
            vendors.forEach { types[it] = restriction.getRestrictionType().ordinal }
        }
        return byPurpose.mapValues { (_, types) ->
            (1..(types.keys.maxOrNull() ?: 0)).joinToString("") { types[it]?.toString() ?: "_" }
        }
    }
}

object TCString {
    const val BASE64_URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /** Reads every segment of a TC string into the model it is given; a malformed string throws and leaves the model as it was. */
    fun decode(encodedString: String, model: TcModel): TcModel {
        val sequence = (FieldSequence.instance.sequence as SequenceVersionMapType.SVMItemMap).map
        val updates = mutableListOf<() -> Unit>()
        var numCustomPurposes = 0
        for ((index, encodedSegment) in encodedString.split(".").withIndex()) {
            val bits = BitReader(encodedSegment)
            val segment = if (index == 0) Segment.CORE else {
                val id = bits.int(PropertyKey.segmentType.bitLength)
                SegmentIds.segmentKeys.entries.firstOrNull { it.value == id && it.key != Segment.CORE }?.key
                    ?: throw EncodingException("Unknown segment type $id")
            }
            for (field in sequence.getValue(segment)) {
                val length = PropertyKey.fromKey(field)?.bitLength
                    ?: if (FieldSequence.usesCustomPurposeCount(field)) numCustomPurposes else 0
                val value = when (val property = model.getProperty(field)) {
                    is TCModelPropType.Int -> {
                        val number = bits.int(length)
                        if (field == "version" && number != 2) throw EncodingException("Unsupported TC string version $number")
                        if (field == "numCustomPurposes") numCustomPurposes = number
                        TCModelPropType.Int(number)
                    }
                    is TCModelPropType.Date -> TCModelPropType.Date(bits.long(length) * 100)
                    is TCModelPropType.Boolean -> TCModelPropType.Boolean(bits.int(1) == 1)
                    is TCModelPropType.String -> TCModelPropType.String(String(CharArray(2) { 'A' + bits.int(length / 2) }))
                    is TCModelPropType.StringOrNumber -> TCModelPropType.StringOrNumber(StringOrNumber.Int(bits.int(length)))
                    is TCModelPropType.Vector -> {
                        val ids = if (length > 0) bits.fixed(length) else bits.vendors()
                        updates += { property.value.values.apply { clear(); addAll(ids) } }
                        continue
                    }
                    is TCModelPropType.PurposeRestrictionVector -> {
                        val restrictions = List(bits.int(PropertyKey.numEntries.bitLength)) {
                            val purposeId = bits.int(PropertyKey.purposeId.bitLength)
                            val type = RestrictionType.values()[bits.int(PropertyKey.restrictionType.bitLength)]
                            PurposeRestriction(purposeId, type).getHash() to bits.ranges()
                        }
                        updates += {
                            for ((hash, vendorIds) in restrictions) {
                                property.value.hashes.add(hash)
                                property.value.restrictionMap[hash] = IdTree<Int>().apply { addAll(vendorIds) }
                            }
                        }
                        continue
                    }
                }
                updates += { model.setProperty(field, value) }
            }
        }
        updates.forEach { it() }
        return model
    }

    private class BitReader(segment: String) {
        private val bits = segment.map { char ->
            val value = BASE64_URL.indexOf(char)
            if (value < 0) throw EncodingException("Invalid TC string character '$char'")
            Integer.toBinaryString(value).padStart(6, '0')
        }.joinToString("")
        private var position = 0

        fun long(length: Int): Long {
            if (position + length > bits.length) throw EncodingException("TC string segment ends too early")
            position += length
            return if (length == 0) 0 else bits.substring(position - length, position).toLong(2)
        }

        fun int(length: Int) = long(length).toInt()

        fun fixed(length: Int) = (1..length).filter { int(1) == 1 }

        fun ranges() = (1..int(PropertyKey.numEntries.bitLength)).flatMap {
            val isRange = int(PropertyKey.isRange.bitLength) == 1
            val first = int(PropertyKey.vendorId.bitLength)
            first..(if (isRange) int(PropertyKey.vendorId.bitLength) else first)
        }

        fun vendors(): List<Int> {
            val maxId = int(PropertyKey.maxId.bitLength)
            return if (int(PropertyKey.isRange.bitLength) == 1) ranges() else fixed(maxId)
        }
    }
}
