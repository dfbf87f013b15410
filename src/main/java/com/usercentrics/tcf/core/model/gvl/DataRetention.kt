/*
 * Records how long a vendor keeps data, in general and per purpose; fromMap turns a map keyed by
 * string ids into entries sorted by purpose id.
 */
package com.usercentrics.tcf.core.model.gvl

data class DataRetention(
    val stdRetention: Int?,
    val purposes: List<RetentionPeriod>,
    val specialPurposes: List<RetentionPeriod>
)

/** How many days a vendor keeps data for one purpose. */
data class RetentionPeriod(val purposeId: Int, val retentionPeriod: Int) {
    /**
     * A null map gives an empty list, and a key that is not a number throws NumberFormatException;
     * the keys 10 and 2 come out as purpose 2, then purpose 10.
     */
    companion object {
        /** The GVL's map of purpose id to days, as a list sorted by purpose id. */
        fun fromMap(periods: Map<String, Int>?): List<RetentionPeriod> =
            periods.orEmpty().map { RetentionPeriod(it.key.toInt(), it.value) }.sortedBy { it.purposeId }
    }
}

data class VendorUrl(val langId: String, val privacy: String?, val legIntClaim: String?)
