package com.usercentrics.sdk.services.deviceStorage.models

/** What is stored of TCF: the last TC string and the vendors disclosed with it. */
data class StorageTCF(
    val tcString: String = "",
    val vendorsDisclosedMap: Map<Int, StorageVendor> = emptyMap()
)

/** A vendor's purposes and special features as they were when the user's choice was stored. */
data class StorageVendor(
    val consentPurposeIds: List<Int>,
    val legitimateInterestPurposeIds: List<Int>,
    val specialFeatureIds: List<Int>
)
