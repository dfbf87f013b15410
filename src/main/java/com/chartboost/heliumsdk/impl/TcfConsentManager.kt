/*
 * Keeps the IAB TCF consent state for the SDK. It builds a TcModel over the Global Vendor List,
 * applies accept-all, deny-all and granular choices to the model's consent vectors, encodes the
 * model into a TC string, and persists both the string and the IABTCF_ key values. initialize must
 * run before anything else, because the other methods read tcModel and most of them dereference it
 * with !!. Views of vendors, purposes and UI data derived from the GVL and the TCF2 settings are
 * cached in vendors, purposes and tcData. Every change to choices or to the vendor list empties
 * those caches, so the next read rebuilds them. Encoding holds the semaphore that getTcfData also
 * acquires around its lazy build. storageVendors records the vendor snapshot last written and
 * drives the resurface checks.
 */
package com.chartboost.heliumsdk.impl

import com.usercentrics.sdk.models.settings.UsercentricsConsentAction
import com.usercentrics.sdk.services.deviceStorage.models.StorageTCF
import com.usercentrics.sdk.services.deviceStorage.models.StorageVendor
import com.usercentrics.sdk.services.tcf.interfaces.IdAndConsent
import com.usercentrics.sdk.services.tcf.interfaces.IdAndName
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.services.tcf.interfaces.TCFFeature
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFStack
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendorRestriction
import com.usercentrics.sdk.v2.settings.data.TCF2Settings
import com.usercentrics.tcf.core.model.RestrictionType
import com.usercentrics.tcf.core.model.gvl.DataRetention
import com.usercentrics.tcf.core.model.gvl.RetentionPeriod
import java.util.Locale

/**
 * Implements TcfApi over the injected settings, storage, location and consent services. State
 * lives only in the fields below, so a single instance must see every call for the caches to stay
 * consistent.
 */
class TcfConsentManager(
    private val logger: Logger,
    private val settingsService: SettingsService,
    private val storage: StorageInstance,
    private val consentsService: ConsentsService,
    private val locationService: LocationService,
    private val additionalConsentModeService: AdditionalConsentModeService,
    private val tcfFacade: TcfFacade,
    private val dispatcher: Dispatcher,
    private val semaphore: Semaphore
) : TcfApi {

    /**
     * Created by initialize and replaced when a stored TC string decodes. While it is null, the
     * methods that use !! throw; inside runCatching blocks that failure is only logged.
     */
    var tcModel: TcModel? = null
    /**
     * Cached UI view. Null means stale: getTcfData rebuilds it on demand, and updateTcString
     * rebuilds it at the end of a successful encode.
     */
    var tcData: TCFData? = null
    /**
     * Cache filled by getVendors. An empty list means "not built yet", which is why every
     * invalidation clears it rather than replacing it.
     */
    private val vendors = mutableListOf<TCFVendor>()
    /**
     * Purpose cache filled by buildTcData. preprocessDecisions reads it directly, so purpose
     * decisions take effect only for ids present here when updateChoices runs.
     */
    private val purposes = mutableListOf<TCFPurpose>()
    /**
     * Vendor snapshot keyed by vendor id. updateStorageVendors replaces it wholesale, and
     * updateTcString saves it with the TC string. Whether it is empty decides if legitimate
     * interest states are reported or left null.
     */
    var storageVendors: MutableMap<Int, StorageVendor> = mutableMapOf()

    // Registers one publisher restriction per purpose, covering every vendor of the GVL
    fun addPublisherRestrictions(purposeIds: List<Int>, scope: RestrictionScope) {
        // PURPOSES scope yields REQUIRE_CONSENT; every other scope yields REQUIRE_LI.
        val type = if (scope == RestrictionScope.PURPOSES) RestrictionType.REQUIRE_CONSENT else RestrictionType.REQUIRE_LI
        for (purposeId in purposeIds) {
            val restriction = PurposeRestriction(purposeId, type)
            // Without a model or a GVL with vendor ids, each purpose is skipped silently, so
            // calling this before initialize has no effect.
            val restrictions = tcModel?.publisherRestrictions ?: continue
            val vendorIds = restrictions.gvl?.vendorIds ?: continue
            // The hash identifies the purpose and type pair. Adding the same pair twice keeps the
            // first tree and adds nothing new.
            val hash = restriction.getHash()
            if (!restrictions.hashes.contains(hash)) {
                restrictions.hashes.add(hash)
                // The tree holds every GVL vendor id, so the restriction applies to all vendors
                // known at the time of the call. Vendors added to the GVL later are not included.
                val tree = IdTree<Int>()
                for (vendorId in vendorIds) {
                    tree.add(vendorId)
                }
                restrictions.restrictionMap[hash] = tree
                // Zeroes the vector's stored bit length whenever a new restriction is stored.
                restrictions.bitLength = 0
            }
        }
    }

    /**
     * Returns true when the settings flag is false or missing, or when the location is in the EU.
     * It returns false only when the flag is true and the location is outside the EU.
     */
    override fun isGdprApplicable(): Boolean {
        val gdprAppliesInSettings = getTcf2Settings()?.gdprApplies ?: false
        val isInEU = locationService.getLocation().isInEU()
        return !gdprAppliesInSettings || isInEU
    }

    /**
     * Grants consent and legitimate interest for every disclosed TCF vendor, then re-encodes. Any
     * exception, including a null model or missing settings, is logged and not rethrown, and the
     * steps already applied stay applied.
     */
    override fun acceptAllDisclosed(fromLayer: ConsentLayer) {
        val exception = runCatching {
            val model = tcModel!!

            val purposeConsentsAllowedByGvl = LinkedHashSet<Int>()
            val vendorConsentsAllowedByGvl = ArrayList<Int>()
            val vendorConsentsDeniedByGvl = ArrayList<Int>()
            val vendorLegitimateInterestsAllowedByGvl = ArrayList<Int>()
            val purposeLegitimateInterestsAllowedByGvl = LinkedHashSet<Int>()

            val tcfVendors = getVendors()
            // Vendors in this id set are skipped entirely. They get no bits here and keep whatever
            // consent bits they already had.
            val nonTCFVendors = TcfVendorIds.nonTCFVendors
            for (vendor in tcfVendors) {
                if (nonTCFVendors.contains(vendor.id)) {
                    continue
                }
                // A vendor with consent purposes [2, 4] gets its consent bit, and purposes 2 and 4
                // are queued for purpose consent. A vendor with no consent purposes has its
                // consent bit unset instead.
                if (vendor.purposes.isNotEmpty()) {
                    vendorConsentsAllowedByGvl.add(vendor.id)
                    purposeConsentsAllowedByGvl.addAll(vendor.purposes.map { it.id })
                } else {
                    vendorConsentsDeniedByGvl.add(vendor.id)
                }
                // Every vendor that is not skipped gets the legitimate interest bit, even when its
                // legitimate interest purpose list is empty.
                vendorLegitimateInterestsAllowedByGvl.add(vendor.id)
                purposeLegitimateInterestsAllowedByGvl.addAll(vendor.legitimateInterestPurposes.map { it.id })
            }

            val tcf2Settings = getTcf2Settings()!!

            // Records the current vendor list as shown before the vectors change. When the
            // settings are not service-specific, this also marks those vendors as disclosed.
            updateStorageVendors(
                tcf2Settings,
                tcfVendors.toStorageVendorMap()
            )

            model.vendorConsents.setAll(vendorConsentsAllowedByGvl)
            model.vendorConsents.unsetAll(vendorConsentsDeniedByGvl)
            model.vendorLegitimateInterests.setAll(vendorLegitimateInterestsAllowedByGvl)
            // Unsetting an empty list leaves the vector unchanged; only the setAll above has an
            // effect.
            model.vendorLegitimateInterests.unsetAll(ArrayList<Int>())
            model.purposeConsents.setAll(purposeConsentsAllowedByGvl.toList())
            model.purposeLegitimateInterests.setAll(purposeLegitimateInterestsAllowedByGvl.toList())

            val settings = getTcf2Settings()!!

            // With legitimate interest toggles hidden, all vendor and purpose legitimate interest
            // bits are cleared, which overrides the grants just made.
            if (settings.hideLegitimateInterestToggles) {
                model.clearVendorLegitimateInterests()
                model.purposeLegitimateInterests.values.clear()
            }

            // Opts into every special feature offered by vendors or selected stacks, excluding
            // those disabled in settings.
            model.specialFeatureOptins.setAll(getSpecialFeatureIds())

            // Runs last, because it clears the caches and encodes the model as it stands now.
            updateTcString(fromLayer)
        }.exceptionOrNull()
        if (exception != null) {
            logger.error("Something went wrong with TCF acceptAllDisclosed method: $exception", exception)
        }
    }

    /**
     * Withdraws consent and re-encodes, logging rather than rethrowing any failure.
     */
    override fun denyAllDisclosed(fromLayer: ConsentLayer) {
        val exception = runCatching {
            val model = tcModel!!

            // Clears every vendor consent bit, not only those of the currently listed vendors.
            model.vendorConsents.values.clear()
            model.clearVendorLegitimateInterests()
            // Unsets only enabled purpose ids. When purposeOneTreatment is on, purpose 1 is not in
            // that list, so its bits are left as they were.
            model.purposeConsents.unsetAll(getEnabledPurposeIds())
            model.purposeLegitimateInterests.unsetAll(getEnabledPurposeIds())
            model.specialFeatureOptins.unsetAll(getSpecialFeatureIds())

            val settings = getTcf2Settings()!!

            // Saves the current vendors as the shown snapshot, so the resurface checks treat them
            // as already seen.
            updateStorageVendors(
                settings,
                getVendors().toStorageVendorMap()
            )

            updateTcString(fromLayer)
        }.exceptionOrNull()
        if (exception != null) {
            logger.error("Something went wrong with TCF denyAllDisclosed method: $exception", exception)
        }
    }

    override fun shouldHideNonIabOnFirstLayer(): Boolean {
        // Defaults to false when the TCF2 settings are missing.
        return getTcf2Settings()?.hideNonIabOnFirstLayer ?: false
    }

    override fun getTcfVersion(): Int {
        // Returns 4 only when the settings version string is exactly "2.2"; any other string
        // yields 2. Throws if the settings are missing.
        return if (getTcf2Settings()!!.version == "2.2") {
            4
        } else {
            2
        }
    }

    /**
     * Creates a fresh model, starts loading the vendor list, then overlays any stored TC string
     * and the CMP settings. Both callbacks are passed on to the GVL load; only missing settings
     * are reported here directly.
     */
    override fun initialize(callback: () -> Unit, onFailure: (exception: TcfException) -> Unit) {
        val tcf2Settings = getTcf2Settings()
        // Fails fast and leaves any existing tcModel untouched when the TCF2 settings are absent.
        if (tcf2Settings == null) {
            onFailure(TcfException("TCF Options are empty", IllegalStateException()))
            return
        }

        val storageTCF = storage.getTCFData()

        val gvlInitCallback = InitCallback(
            this,
            onFailure,
            tcf2Settings,
            storageTCF,
            callback
        )

        val gvlData = GvlData(tcfFacade)
        // Replaces any previous model, so state decoded earlier is dropped before the stored
        // string is decoded again below.
        tcModel = TcModel(gvlData)

        // Passes onFailure both to the facade and to InitCallback. This method does not wait on
        // the load before continuing with the steps below.
        gvlData.facade.loadVendorList(GvlInit(gvlData, gvlInitCallback), onFailure)

        // A blank stored string skips decoding, so the model keeps its defaults.
        val storedTcString = storageTCF.tcString
        if (!storedTcString.isBlank()) {
            try {
                // A decode failure is logged, and the undecoded model created above stays in
                // place.
                tcModel = TCString.decode(storedTcString, tcModel!!)
            } catch (exception: Throwable) {
                logger.error("Usercentrics: Unable to init TCF", exception)
            }
        }

        // Runs after decoding, so these settings override the CMP id, version, service-specific
        // flag, country code and purpose-one treatment read from the stored string.
        tcModel?.let { model ->
            model.setCmpId(StringOrNumber.Int(tcf2Settings.cmpId))
            model.setCmpVersion(StringOrNumber.Int(tcf2Settings.cmpVersion))
            model.isServiceSpecific = tcf2Settings.isServiceSpecific
            model.setPublisherCountryCode(tcf2Settings.publisherCountryCode)
            model.purposeOneTreatment = tcf2Settings.purposeOneTreatment
        }
    }

    /**
     * Walks the model's fields for the chosen segments and writes the IABTCF_ storage keys. The
     * given string is stored as is and never parsed. A null model returns early. EncodingException
     * is not caught here, so a failure inside updateTcString reaches its failure handler.
     */
    override fun applyTcString(tcString: String) {
        ThreadCheck.check()
        val model = tcModel ?: return
        val isGdprApplicableInt = if (isGdprApplicable()) 1 else 0
        var publisherRestrictions: Map<Int, String> = emptyMap()

        val encodedModel = TcModelPreEncoder.process(model)
        val version = encodedModel.version
        // Only model version 2 is accepted.
        if (version != 2) {
            throw EncodingException("Error encoding TCF String. Invalid version: $version")
        }
        // The core segment is always present. Service-specific models add PUBLISHER_TC; otherwise
        // a model that discloses vendors adds VENDORS_DISCLOSED. Both are never added together.
        // For example, a non-service-specific model with disclosed vendors gives [CORE,
        // VENDORS_DISCLOSED].
        var sequence: SequenceVersionMapType = SequenceVersionMapType.List(listOf(Segment.CORE))
        if (encodedModel.isServiceSpecific) {
            val segmentList = (sequence as SequenceVersionMapType.List).value.toMutableList()
            segmentList.add(Segment.PUBLISHER_TC)
            sequence = SequenceVersionMapType.List(segmentList.toList())
        } else if (encodedModel.disclosesVendors) {
            val segmentList = (sequence as SequenceVersionMapType.List).value.toMutableList()
            segmentList.add(Segment.VENDORS_DISCLOSED)
            sequence = SequenceVersionMapType.List(segmentList.toList())
        }
        val segmentTypes = (sequence as SequenceVersionMapType.List).value

        var customPurposeLegitimateInterests = ""
        var customPurposeConsents = ""
        var publisherCC = "AA"
        var cmpId: Int? = null
        var cmpVersion: Int? = null
        var policyVersion: Int? = null
        var purposeOneTreatment: Int? = null
        var useNonStandardStacks: Int? = null
        var vendorConsents = ""
        var vendorLegitimateInterests = ""
        var purposeConsents = ""
        var purposeLegitimateInterests = ""
        var specialFeatureOptIns = ""
        var publisherConsent = ""
        var publisherLegitimateInterests = ""

        for (segmentType in segmentTypes) {
            // Field names come from FieldSequence per segment. A segment with no entry contributes
            // no fields.
            val fields = (FieldSequence.instance.sequence as SequenceVersionMapType.SVMItemMap).map[segmentType]
            if (fields != null) {
                for (field in fields) {
                    val fieldValue = model.getProperty(field)
                    val propertyKey = PropertyKey.fromKey(field)
                    // The bit length comes from PropertyKey. Fields without a key use the custom
                    // purpose count when FieldSequence says so, and 0 otherwise.
                    val bitLength = if (propertyKey == null) {
                        if (FieldSequence.usesCustomPurposeCount(field)) {
                            (model.getNumCustomPurposes() as StringOrNumber.Int).value
                        } else {
                            0
                        }
                    } else {
                        propertyKey.bitLength
                    }
                    try {
                        // Branches whose results feed storage keys assign to the matching local.
                        // Vector fields are encoded as fixed vectors with a null length. A cast to
                        // the wrong TCModelPropType throws and is wrapped below.
                        when (field) {
                            "vendorConsents" -> {
                                vendorConsents = FixedVectorEncoder.encode((fieldValue as TCModelPropType.Vector).value, null)
                            }
                            "cmpId", "cmpVersion", "policyVersion", "consentScreen", "vendorListVersion" -> {
                                val number = (fieldValue as TCModelPropType.StringOrNumber).value as StringOrNumber.Int
                                if (field == "cmpId") {
                                    cmpId = number.value
                                }
                                if (field == "cmpVersion") {
                                    cmpVersion = number.value
                                }
                                if (field == "consentScreen") {
                                    IntEncoder.encode(StringOrNumber.Int(number.value), bitLength)
                                }
                                if (field == "vendorListVersion") {
                                    IntEncoder.encode(StringOrNumber.Int(number.value), bitLength)
                                }
                                if (field == "policyVersion") {
                                    policyVersion = number.value
                                }
                            }
                            "numCustomPurposes", "version" -> {
                                val number = fieldValue as TCModelPropType.Int
                                if (field != "version") {
                                    IntEncoder.encode(StringOrNumber.Int(number.value), bitLength)
                                }
                            }
                            "segmentType" -> {
                                IntEncoder.encode((fieldValue as TCModelPropType.StringOrNumber).value, bitLength)
                            }
                            "purposeConsents" -> {
                                purposeConsents = FixedVectorEncoder.encode((fieldValue as TCModelPropType.Vector).value, null)
                            }
                            "publisherCountryCode", "consentLanguage" -> {
                                val text = fieldValue as TCModelPropType.String
                                if (field == "publisherCountryCode") {
                                    // Stays "AA" unless a segment provides publisherCountryCode.
                                    publisherCC = text.value
                                }
                            }
                            "publisherCustomConsents" -> {
                                customPurposeConsents = FixedVectorEncoder.encode((fieldValue as TCModelPropType.Vector).value, null)
                            }
                            "isServiceSpecific", "useNonStandardStacks", "purposeOneTreatment" -> {
                                val flag = fieldValue as TCModelPropType.Boolean
                                if (field == "isServiceSpecific") {
                                    BooleanEncoder.encode(flag.value)
                                }
                                if (field == "useNonStandardStacks") {
                                    useNonStandardStacks = BooleanEncoder.encode(flag.value).toInt()
                                }
                                if (field == "purposeOneTreatment") {
                                    purposeOneTreatment = BooleanEncoder.encode(flag.value).toInt()
                                }
                            }
                            "publisherRestrictions" -> {
                                // Yields one encoded string per purpose id, which becomes one
                                // storage key per restricted purpose below.
                                publisherRestrictions = PublisherRestrictionsEncoder.encode(
                                    (fieldValue as TCModelPropType.PurposeRestrictionVector).value
                                )
                            }
                            "purposeLegitimateInterests" -> {
                                purposeLegitimateInterests = FixedVectorEncoder.encode((fieldValue as TCModelPropType.Vector).value, null)
                            }
                            "publisherConsents" -> {
                                publisherConsent = FixedVectorEncoder.encode((fieldValue as TCModelPropType.Vector).value, null)
                            }
                            "vendorLegitimateInterests" -> {
                                vendorLegitimateInterests = FixedVectorEncoder.encode((fieldValue as TCModelPropType.Vector).value, null)
                            }
                            "created", "lastUpdated" -> {
                                val date = fieldValue as TCModelPropType.Date
                                if (field == "created") {
                                    DateEncoder.encode(date.value!!, bitLength)
                                }
                                if (field == "lastUpdated") {
                                    DateEncoder.encode(date.value!!, bitLength)
                                }
                            }
                            "publisherCustomLegitimateInterests" -> {
                                customPurposeLegitimateInterests = FixedVectorEncoder.encode((fieldValue as TCModelPropType.Vector).value, null)
                            }
                            "publisherLegitimateInterests" -> {
                                publisherLegitimateInterests = FixedVectorEncoder.encode((fieldValue as TCModelPropType.Vector).value, null)
                            }
                            "specialFeatureOptins" -> {
                                specialFeatureOptIns = FixedVectorEncoder.encode((fieldValue as TCModelPropType.Vector).value, null)
                            }
                            "vendorsDisclosed", "vendorsAllowed" -> {
                                FixedVectorEncoder.encode((fieldValue as TCModelPropType.Vector).value, null)
                            }
                            else -> throw EncodingException("Error encoding $segmentType->$field, value: $fieldValue")
                        }
                    } catch (exception: Throwable) {
                        // Rewraps every failure with the segment and field name and keeps only the
                        // original message.
                        throw EncodingException("Error encoding $segmentType->$field: ${exception.message}")
                    }
                }
            }
        }

        // Persist the IAB TCF values
        val values = linkedMapOf<String, String>()
        // Three typed maps keep each key with its type. They are merged at the end, and their key
        // names never overlap.
        val integers = linkedMapOf<String, Int>()
        val booleans = linkedMapOf<String, Boolean>()
        // These integer keys are written only when the matching field appeared in a processed
        // segment; otherwise the key is omitted from this save.
        cmpId?.let { integers["IABTCF_CmpSdkID"] = it }
        cmpVersion?.let { integers["IABTCF_CmpSdkVersion"] = it }
        policyVersion?.let { integers["IABTCF_PolicyVersion"] = it }
        // Stored as 1 or 0 from isGdprApplicable.
        integers["IABTCF_gdprApplies"] = isGdprApplicableInt
        purposeOneTreatment?.let { integers["IABTCF_PurposeOneTreatment"] = it }
        values["IABTCF_TCString"] = tcString
        values["IABTCF_PublisherCC"] = publisherCC
        useNonStandardStacks?.let { integers["IABTCF_UseNonStandardStacks"] = it }
        values["IABTCF_VendorConsents"] = vendorConsents
        values["IABTCF_VendorLegitimateInterests"] = vendorLegitimateInterests
        values["IABTCF_PurposeConsents"] = purposeConsents
        values["IABTCF_PurposeLegitimateInterests"] = purposeLegitimateInterests
        values["IABTCF_SpecialFeaturesOptIns"] = specialFeatureOptIns
        values["IABTCF_PublisherConsent"] = publisherConsent
        values["IABTCF_PublisherLegitimateInterests"] = publisherLegitimateInterests
        values["IABTCF_PublisherCustomPurposesConsents"] = customPurposeConsents
        values["IABTCF_PublisherCustomPurposesLegitimateInterests"] = customPurposeLegitimateInterests
        // Written as true on every call.
        booleans["IABTCF_EnableAdvertiserConsentMode"] = true
        // For example, a restriction entry for purpose 3 becomes the key
        // IABTCF_PublisherRestrictions3.
        for ((purposeId, restriction) in publisherRestrictions) {
            values["IABTCF_PublisherRestrictions$purposeId"] = restriction
        }
        // The merge builds a map with values of mixed types. Because no key repeats across the
        // three maps, nothing is overwritten.
        storage.saveTCFValues(integers + values + booleans)
    }

    /**
     * Returns the cached UI data and builds it under the semaphore when it is stale. If the build
     * throws, the semaphore is still released and the exception propagates.
     */
    override fun getTcfData(): TCFData {
        ThreadCheck.check()
        semaphore.acquire()
        try {
            if (tcData == null) {
                buildTcData()
            }
        } finally {
            semaphore.release()
        }
        // Non-null here unless buildTcData returned without assigning, which it does not do on a
        // normal return.
        return tcData!!
    }

    /**
     * Returns true only when the resurface-on-purpose-change setting is on and at least one
     * selected vendor's stored entry does not contain its current snapshot. A vendor with no
     * stored entry counts as changed. Throws if the settings are missing.
     */
    override fun shouldResurfacePurposes(): Boolean {
        val settings = getTcf2Settings()!!
        if (settings.resurfacePurposeChanged) {
            // all() over an empty selection is true, so with no selected vendors this returns
            // false.
            val allStored = getSelectedVendors().all { vendor ->
                storageVendors[vendor.id]?.contains(vendor.toStorageVendor()) ?: false
            }
            if (!allStored) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true only when the resurface-on-vendor-added setting is on and some selected vendor
     * id is missing from storageVendors. For example, with selected ids [1, 2] and stored keys
     * {1}, the result is true.
     */
    override fun shouldResurfaceVendors(): Boolean {
        val settings = getTcf2Settings()!!
        var resurface = false
        if (settings.resurfaceVendorAdded) {
            val vendorIds = getSelectedVendors().map { it.id }
            val allStored = vendorIds.all { storageVendors.keys.contains(it) }
            if (!allStored) {
                resurface = true
            }
        }
        return resurface
    }

    /**
     * Clears the stored resurface state when the period-ended setting is on, and returns that
     * setting either way.
     */
    override fun resurfaceIfPeriodEnded(): Boolean {
        if (getTcf2Settings()!!.resurfacePeriodEnded) {
            storage.clearResurfaceState()
        }
        return getTcf2Settings()!!.resurfacePeriodEnded
    }

    override fun getCmpStatus(): Int {
        return tcModel!!.policyVersion.value
    }

    /**
     * Merges the user's decisions with the cached toggles, applies them to the model and
     * re-encodes. Errors are logged, not rethrown.
     */
    override fun updateChoices(decisions: ChoiceDecisions, fromLayer: ConsentLayer) {
        val exception = runCatching {
            val tcf2Settings = getTcf2Settings()!!

            // The purposes and vendors returned here are always non-null lists. They hold only ids
            // from the cached purposes and vendors, so decisions for ids not cached are dropped.
            val decisionsToUpdate = preprocessDecisions(decisions)

            // Purposes, special features and vendors are applied in that order before the snapshot
            // is saved. Each list touches different vectors.
            decisionsToUpdate.purposes?.let { applyPurposeConsents(it) }
            decisionsToUpdate.specialFeatures?.let { applyPurposeOverrides(it) }
            decisionsToUpdate.vendors?.let { applyLegitimateInterestDecisions(it) }

            // Replaces the shown-vendor snapshot with the current vendor list.
            updateStorageVendors(
                getTcf2Settings()!!,
                getVendors().toStorageVendorMap()
            )

            // Hidden legitimate interest toggles clear all legitimate interest bits after the
            // decisions, so any granted by the decisions are removed.
            if (tcf2Settings.hideLegitimateInterestToggles) {
                tcModel!!.clearVendorLegitimateInterests()
                tcModel!!.purposeLegitimateInterests.values.clear()
            }

            if (decisionsToUpdate.purposes != null
                || decisionsToUpdate.specialFeatures != null
                || decisionsToUpdate.vendors != null
            ) {
                updateTcString(fromLayer)
            }
        }.exceptionOrNull()
        if (exception != null) {
            logger.error("Something went wrong with TCF updateChoices method: $exception", exception)
        }
    }

    /**
     * Switches the GVL language. A null model or GVL makes the !! throw, and that exception, like
     * any other thrown synchronously, reaches failure wrapped in a TcfException.
     */
    fun resetGvl(
        language: String,
        success: () -> Unit,
        failure: (exception: TcfException) -> Unit
    ) {
        try {
            tcModel?.gvl!!.changeLanguage(language, success) { exception -> failure(exception) }
        } catch (exception: Throwable) {
            failure(TcfException("Usercentrics: Unable to reset Global Vendor List: ${exception.message}", exception))
        }
    }

    /**
     * Loads the GVL in a supported language, or in "en" as a fallback. On success it narrows the
     * vendors and invalidates the caches before calling onSuccess.
     */
    override fun loadVendorList(
        language: String,
        onSuccess: () -> Unit,
        onError: (exception: TcfException) -> Unit
    ) {
        resetGvl(normalizeLanguage(language), {
            tcModel?.gvl?.let {
                // Keeps only the vendor ids selected in settings. Throws inside the success
                // callback if the settings are missing.
                it.narrowVendorsTo(getTcf2Settings()!!.selectedVendorIds)
            }

            // Emptying these makes the next getVendors, buildTcData or getTcfData rebuild from the
            // narrowed GVL.
            vendors.clear()
            purposes.clear()
            tcData = null

            onSuccess()
        }, onError)
    }

    /**
     * Stamps the model with the layer and update time, empties the caches, then encodes, stores
     * and rebuilds inside the dispatcher. The semaphore taken in the block is released by
     * whichever result handler runs.
     */
    private fun updateTcString(fromLayer: ConsentLayer) {
        // The consent screen is the layer's value. markUpdated runs on the model before encoding.
        tcModel?.setConsentScreen(StringOrNumber.Int(fromLayer.value))
        tcModel?.markUpdated()
        // Cleared before encoding so that buildTcData at the end recomputes from the updated
        // model.
        vendors.clear()
        purposes.clear()
        tcData = null

        val tcStringResult = dispatcher.dispatch {
            // Acquired inside the block and released in onSuccess or onFailure below. This keeps
            // getTcfData from building while the model is encoded and stored.
            semaphore.acquire()
            // Forces the policy version to 4 when it differs, so both the encoded string and
            // applyTcString read 4.
            if (tcModel!!.policyVersion.value != 4) {
                tcModel!!.setPolicyVersion(StringOrNumber.Int(4))
            }
            val encodedModel = TcModelPreEncoder.process(tcModel!!)
            val version = encodedModel.version
            if (version != 2) {
                throw EncodingException("Unsupported TCF version: $version")
            }
            // Same segment choice as in applyTcString: CORE, plus at most one of PUBLISHER_TC or
            // VENDORS_DISCLOSED.
            var sequence: SequenceVersionMapType = SequenceVersionMapType.List(listOf(Segment.CORE))
            if (encodedModel.isServiceSpecific) {
                val segmentList = (sequence as SequenceVersionMapType.List).value.toMutableList()
                segmentList.add(Segment.PUBLISHER_TC)
                sequence = SequenceVersionMapType.List(segmentList.toList())
            } else if (encodedModel.disclosesVendors) {
                val segmentList = (sequence as SequenceVersionMapType.List).value.toMutableList()
                segmentList.add(Segment.VENDORS_DISCLOSED)
                sequence = SequenceVersionMapType.List(segmentList.toList())
            }
            val segmentTypes = (sequence as SequenceVersionMapType.List).value

            var tcString = ""
            for ((index, segmentType) in segmentTypes.withIndex()) {
                // Segments are joined with "." and no separator follows the last. Two segments
                // give "coreChars.secondChars".
                val separator = if (index < segmentTypes.size - 1) "." else ""

                val segmentVersion = encodedModel.version
                if (segmentVersion != 2) {
                    throw EncodingException("Unsupported TCF version: $segmentVersion")
                }
                // A failure to read the field map is reported as an unsupported segment.
                val fields = try {
                    (FieldSequence.instance.sequence as SequenceVersionMapType.SVMItemMap).map[segmentType]
                } catch (exception: Throwable) {
                    throw EncodingException("Unable to encode version $segmentVersion, segment: $segmentType")
                }

                // Every segment except CORE opens with its segment type id, encoded with the
                // segmentType bit length. A segment with no known key aborts encoding.
                var segmentBitField = if (segmentType != Segment.CORE) {
                    val segmentKey = SegmentIds.segmentKeys[segmentType]
                        ?: throw EncodingException("Unable to find segment key for $segmentType")
                    IntEncoder.encode(StringOrNumber.Int(segmentKey), PropertyKey.fromKey("segmentType")?.bitLength!!)
                } else {
                    ""
                }

                if (fields != null) {
                    for (field in fields) {
                        val fieldValue = encodedModel.getProperty(field)
                        val propertyKey = PropertyKey.fromKey(field)
                        try {
                            // Same rule as in applyTcString: the PropertyKey length, else the
                            // custom purpose count, else 0.
                            val bitLength = if (propertyKey == null) {
                                if (FieldSequence.usesCustomPurposeCount(field)) {
                                    (encodedModel.getNumCustomPurposes() as StringOrNumber.Int).value
                                } else {
                                    0
                                }
                            } else {
                                propertyKey.bitLength
                            }
                            // Each field's bits are appended in FieldSequence order, so that order
                            // fixes the layout of the string.
                            segmentBitField += when (field) {
                                "segmentType" ->
                                    IntEncoder.encode((fieldValue as TCModelPropType.StringOrNumber).value, bitLength)
                                "publisherRestrictions" ->
                                    PurposeRestrictionVectorEncoder.encode((fieldValue as TCModelPropType.PurposeRestrictionVector).value)
                                "created", "lastUpdated" ->
                                    DateEncoder.encode((fieldValue as TCModelPropType.Date).value!!, bitLength)
                                "isServiceSpecific", "useNonStandardStacks", "purposeOneTreatment" ->
                                    BooleanEncoder.encode((fieldValue as TCModelPropType.Boolean).value)
                                "publisherCountryCode", "consentLanguage" ->
                                    StringEncoder.encode((fieldValue as TCModelPropType.String).value, bitLength)
                                "purposeConsents", "publisherCustomConsents", "purposeLegitimateInterests",
                                "publisherConsents", "publisherCustomLegitimateInterests",
                                "publisherLegitimateInterests", "specialFeatureOptins" ->
                                    FixedVectorEncoder.encode((fieldValue as TCModelPropType.Vector).value, bitLength)
                                "numCustomPurposes", "version" ->
                                    IntEncoder.encode(StringOrNumber.Int((fieldValue as TCModelPropType.Int).value), bitLength)
                                "cmpVersion", "policyVersion", "consentScreen", "cmpId", "vendorListVersion" -> {
                                    val number = (fieldValue as TCModelPropType.StringOrNumber).value as StringOrNumber.Int
                                    IntEncoder.encode(StringOrNumber.Int(number.value), bitLength)
                                }
                                "vendorConsents", "vendorLegitimateInterests", "vendorsDisclosed", "vendorsAllowed" ->
                                    VendorVectorEncoder.encode((fieldValue as TCModelPropType.Vector).value)
                                else -> throw EncodingException("Error encoding $segmentType->$field, value: $fieldValue")
                            }
                        } catch (exception: Throwable) {
                            throw EncodingException("Error encoding $segmentType->$field: ${exception.message}")
                        }
                    }
                }

                // Pad the bit field to a multiple of 24 bits and map each 6 bits to a base64url character
                val bitFieldRegex = Regex("[0-1]+")
                // Pads with zeros to a multiple of 24 bits. For example, a 30-bit field has
                // remainder 6, gets 18 zeros, and becomes 48 bits, which is 8 characters.
                val remainder = segmentBitField.length % 24
                if (remainder > 0) {
                    segmentBitField += "0".repeat(24 - remainder)
                }
                var encoded = ""
                // Each 6-bit slice indexes the base64url alphabet. The padding above keeps every
                // slice a full 6 bits.
                for (start in 0 until segmentBitField.length step 6) {
                    val sixBits = segmentBitField.substring(start, start + 6)
                    if (!bitFieldRegex.matches(sixBits)) {
                        throw EncodingException("Invalid bitField")
                    }
                    // For example, "000001" parses to 1 and gives 'B', and "111111" parses to 63
                    // and gives '_'.
                    val charIndex = sixBits.toInt(2)
                    encoded += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"[charIndex]
                }

                tcString = tcString + encoded + separator
            }

            // Storage keys are written first, then the string and vendor snapshot are saved.
            // buildTcData runs last because it reads the TC string back from storage.
            applyTcString(tcString)

            storage.saveTCFData(
                StorageTCF(
                    tcString,
                    storageVendors
                )
            )

            buildTcData()
        }

        // Consents are saved only after a successful encode, and the semaphore is released
        // afterward.
        tcStringResult.onSuccess {
            consentsService.saveConsents(
                UsercentricsConsentAction.TCF_STRING_CHANGE
            )
            semaphore.release()
        }
        // On failure the string and caches stay as they were before the block failed, and the
        // semaphore is still released.
        tcStringResult.onFailure { throwable ->
            logger.error("Failed while trying to updateTCString method", throwable)
            semaphore.release()
        }
    }

    /**
     * Assembles the TCFData view from the GVL, settings and model. The purpose list is rebuilt
     * only when its cache is empty.
     */
    private fun buildTcData() {
        ThreadCheck.check()
        val featureIds = mutableListOf<Int>()
        // Collects feature ids from all vendors. Duplicates are removed below, and ids missing
        // from the GVL are skipped.
        for (vendor in getVendors()) {
            featureIds.addAll(vendor.features.map { it.id })
        }
        val allFeatures = mutableListOf<TCFFeature>()
        for (featureId in featureIds.distinct()) {
            val feature = tcModel?.gvl?.features?.get(featureId.toString())
            if (feature != null) {
                allFeatures.add(TCFFeature(feature.description, feature.illustrations, feature.id, feature.name))
            }
        }
        val features = allFeatures.sortedBy { it.id }

        // Reuses the cached purposes when present, so purpose consent states can be stale until
        // something clears the cache.
        if (purposes.isEmpty()) {
            val enabledPurposes = getEnabledPurposeIds()
            val stacks = getSelectedStacks()
            val tcfVendors = getVendors()
            val tcf2Settings = getTcf2Settings()!!
            val purposeIds = mutableListOf<Int>()
            val legitimateInterestPurposeIds = mutableListOf<Int>()
            val purposeList = mutableListOf<TCFPurpose>()

            // Purposes that any vendor declares under legitimate interest, after restrictions have
            // been applied in getVendors.
            tcfVendors.map { vendor ->
                vendor.legitimateInterestPurposes.map { it.id }
            }.forEach { legitimateInterestPurposeIds.addAll(it) }
            val legitimateInterestPurposesAllowed = legitimateInterestPurposeIds.distinct().toMutableList()

            tcfVendors.map { vendor ->
                vendor.purposes.map { it.id }
            }.forEach { purposeIds.addAll(it) }
            val purposeConsentsAllowed = purposeIds.distinct().toMutableList()

            // Walks enabled purpose ids in their order. Ids that the GVL does not know are
            // dropped.
            for (purposeId in enabledPurposes) {
                val purpose = tcModel?.gvl?.purposes?.get(purposeId.toString())
                val purposeStack = stacks.firstOrNull { stack ->
                    stack.purposeIds.contains(purposeId)
                }

                if (purpose != null) {
                    // Null when the model is null; otherwise whether the purpose consent bit is
                    // set.
                    val consent = tcModel?.purposeConsents?.has(purposeId)
                    val partOfStack = purposeStack != null
                    // Stays null until a vendor snapshot exists, so a first-time user sees no
                    // legitimate interest state.
                    val legitimateInterest = if (storageVendors.isNotEmpty()) {
                        tcModel?.purposeLegitimateInterests?.has(purposeId)
                    } else {
                        null
                    }
                    // A consent toggle is required only when some vendor asks consent for the
                    // purpose and granular choice is on.
                    val requiredConsent = purposeConsentsAllowed.contains(purposeId) && tcf2Settings.useGranularChoice
                    // Purpose 1 never gets a legitimate interest toggle. Other purposes need a
                    // vendor claiming legitimate interest, granular choice on, and toggles not
                    // hidden.
                    val requiredLegitimateInterest = purpose.id != 1
                        && legitimateInterestPurposesAllowed.contains(purposeId)
                        && tcf2Settings.useGranularChoice
                        && !tcf2Settings.hideLegitimateInterestToggles
                    val stackId = purposeStack?.id
                    // Counts occurrences across each vendor's consent and legitimate interest
                    // lists. A vendor with purposes [2] and legitimate interest [2] adds 2 for
                    // purpose 2.
                    var vendorCount = 0
                    for (vendor in tcfVendors) {
                        vendorCount += vendor.purposes.plus(vendor.legitimateInterestPurposes).count { it.id == purposeId }
                    }

                    purposeList.add(
                        TCFPurpose(
                            purpose.description,
                            purpose.illustrations,
                            purpose.id,
                            purpose.name,
                            consent,
                            partOfStack,
                            legitimateInterest,
                            requiredConsent,
                            requiredLegitimateInterest,
                            stackId,
                            vendorCount
                        )
                    )
                }
            }
            purposes.clear()
            purposes.addAll(purposeList.sortedBy { it.id })
        }
        // A copy, so later cache clears do not change the TCFData list.
        val sortedPurposes = purposes.toList().toMutableList()

        val specialFeatureIds = getSpecialFeatureIds()
        val selectedStacks = getSelectedStacks()
        val tcf2Settings = getTcf2Settings()!!
        val specialFeatureList = mutableListOf<TCFSpecialFeature>()
        // Special features not known to the GVL are skipped. Stack membership uses the first
        // selected stack that lists the id.
        for (specialFeatureId in specialFeatureIds) {
            val specialFeature = tcModel?.gvl?.specialFeatures?.get(specialFeatureId.toString())
            val purposeStack = selectedStacks.firstOrNull { stack ->
                stack.specialFeatureIds.contains(specialFeatureId)
            }
            if (specialFeature != null) {
                val consent = tcModel?.specialFeatureOptins?.has(specialFeatureId)
                specialFeatureList.add(
                    TCFSpecialFeature(
                        specialFeature.description,
                        specialFeature.illustrations,
                        specialFeature.id,
                        specialFeature.name,
                        consent,
                        purposeStack != null,
                        purposeStack?.id,
                        tcf2Settings.useGranularChoice
                    )
                )
            }
        }
        val specialFeatures = specialFeatureList.sortedBy { it.id }

        // Special purposes come only from vendors, not from stacks, and are de-duplicated.
        val specialPurposeIds = mutableListOf<Int>()
        for (vendor in getVendors()) {
            specialPurposeIds.addAll(vendor.specialPurposes.map { it.id })
        }
        val specialPurposeList = mutableListOf<TCFSpecialPurpose>()
        for (specialPurposeId in specialPurposeIds.distinct()) {
            val specialPurpose = tcModel?.gvl?.specialPurposes?.get(specialPurposeId.toString())
            if (specialPurpose != null) {
                specialPurposeList.add(
                    TCFSpecialPurpose(
                        specialPurpose.description,
                        specialPurpose.illustrations,
                        specialPurpose.id,
                        specialPurpose.name
                    )
                )
            }
        }
        val specialPurposes = specialPurposeList.sortedBy { it.id }
        val stacks = getSelectedStacks().sortedBy { it.id }
        val sortedVendors = getVendors().sortedBy { it.name }
        // Read from storage, so this is the last saved string rather than one derived from the
        // current model.
        val tcString = storage.getTCFData().tcString
        val servicesCount = settingsService.getSettings()?.servicesCount ?: 0
        val additionalConsentProviders = additionalConsentModeService.getAdTechProviders()?.size ?: 0
        // Sums TCF vendors, non-TCF services and ad-tech providers. For example, 40 vendors, 5
        // services and no providers gives 45.
        val totalCount = vendors.size + servicesCount + additionalConsentProviders

        tcData = TCFData(
            features,
            sortedPurposes,
            specialFeatures,
            specialPurposes,
            stacks,
            sortedVendors,
            tcString,
            totalCount
        )
    }

    /**
     * Maps items to id and consent pairs. A shown consent toggle yields the stored consent or
     * false; a hidden one yields null. A shown legitimate interest toggle yields the stored value
     * or true; a hidden one yields null.
     */
    fun <T> mapConsents(
        list: List<T>,
        getId: (T) -> Int,
        hasConsent: (T) -> Boolean,
        hasLegitimateInterest: (T) -> Boolean,
        getConsent: (T) -> Boolean?,
        getLegitimateInterestConsent: (T) -> Boolean?
    ): List<IdAndConsent> {
        return list.map { item ->
            val id = getId(item)
            val consent = if (hasConsent(item)) getConsent(item) ?: false else null
            val legitimateInterestConsent = if (hasLegitimateInterest(item)) {
                getLegitimateInterestConsent(item) ?: true
            } else {
                null
            }
            IdAndConsent(id, consent, legitimateInterestConsent)
        }
    }

    /**
     * For each listed id, a decision's non-null fields replace the listed values. With several
     * decisions for one id, the first wins. Decisions whose id is not in the list are dropped.
     */
    fun mergeConsents(list: List<IdAndConsent>, decisions: List<ConsentDecision>): List<MergedConsent> {
        val merged = ArrayList<MergedConsent>()
        for (consent in list) {
            // Linear search per item, so cost grows with list size times decision count.
            val decision = decisions.firstOrNull { it.id == consent.id }
            merged.add(
                MergedConsent(
                    decision?.consent ?: consent.consent,
                    consent.id,
                    decision?.legitimateInterestConsent ?: consent.legitimateInterestConsent
                )
            )
        }
        return merged
    }

    /**
     * Builds complete override lists from the cached purposes and vendors, with the caller's
     * decisions layered on top. Special features pass through unchanged.
     */
    fun preprocessDecisions(decisions: ChoiceDecisions): ChoiceDecisions {
        val purposeDecisions = decisions.purposes ?: emptyList()
        val vendorDecisions = decisions.vendors ?: emptyList()
        val purposeConsents = mapConsents(
            purposes,
            { it.id },
            { it.showConsentToggle },
            { it.showLegitimateInterestToggle },
            { it.consent },
            { it.legitimateInterestConsent }
        )
        val vendorConsents = mapConsents(
            vendors,
            { it.id },
            { it.showConsentToggle },
            { it.showLegitimateInterestToggle },
            { it.consent },
            { it.legitimateInterestConsent }
        )
        val mergedPurposeConsents = mergeConsents(purposeConsents, purposeDecisions)
        val mergedVendorConsents = mergeConsents(vendorConsents, vendorDecisions)
        val purposeOverrides = mergedPurposeConsents.map {
            ChoiceDecisionPurposeOverride(it.id, it.consent, it.legitimateInterestConsent)
        }
        val vendorOverrides = mergedVendorConsents.map {
            ChoiceDecisionVendorOverride(it.id, it.consent, it.legitimateInterestConsent)
        }

        return ChoiceDecisions(
            purposeOverrides,
            decisions.specialFeatures,
            vendorOverrides,
            emptyList()
        )
    }

    /**
     * Union of vendor consent purposes, vendor legitimate interest purposes and selected stack
     * purposes, in first-seen order. For example, vendors [1, 2] with stack [2, 3] give [1, 2, 3],
     * or [2, 3] when purposeOneTreatment is on.
     */
    fun getEnabledPurposeIds(): List<Int> {
        val vendorPurposeIds = mutableListOf<Int>()
        val stackPurposeIds = mutableListOf<Int>()
        for (vendor in getVendors()) {
            vendorPurposeIds.addAll(vendor.purposes.map { it.id })
            vendorPurposeIds.addAll(vendor.legitimateInterestPurposes.map { it.id })
        }

        for (stack in getSelectedStacks()) {
            stackPurposeIds.addAll(stack.purposeIds)
        }

        val purposeIds = mutableListOf<Int>()
        purposeIds.addAll(vendorPurposeIds)
        purposeIds.addAll(stackPurposeIds)
        val distinctPurposeIds = purposeIds.distinct()

        return if (getTcf2Settings()!!.purposeOneTreatment) {
            distinctPurposeIds.filter { it != 1 }
        } else {
            distinctPurposeIds
        }
    }

    /**
     * Vendors from getVendors whose ids are selected in settings. Throws if the settings are
     * missing.
     */
    fun getSelectedVendors(): List<TCFVendor> {
        val selectedVendorIds = getTcf2Settings()!!.selectedVendorIds.toSet()
        return getVendors().filter { vendor ->
            selectedVendorIds.contains(vendor.id)
        }
    }

    /**
     * Special feature ids from vendors and selected stacks, minus disabled ones, de-duplicated in
     * first-seen order.
     */
    fun getSpecialFeatureIds(): List<Int> {
        val tcf2Settings = getTcf2Settings()!!
        val vendorSpecialFeatureIds = mutableListOf<Int>()
        val stackSpecialFeatureIds = mutableListOf<Int>()

        for (vendor in getVendors()) {
            vendorSpecialFeatureIds.addAll(
                vendor.specialFeatures.filter {
                    !tcf2Settings.disabledSpecialFeatures.contains(it.id)
                }.map { it.id }
            )
        }
        for (stack in getSelectedStacks()) {
            stackSpecialFeatureIds.addAll(
                stack.specialFeatureIds.filter {
                    !tcf2Settings.disabledSpecialFeatures.contains(it)
                }
            )
        }

        val specialFeatureIds = mutableListOf<Int>()
        specialFeatureIds.addAll(vendorSpecialFeatureIds)
        specialFeatureIds.addAll(stackSpecialFeatureIds)
        return specialFeatureIds.distinct()
    }

    /**
     * Selected stack ids that the GVL knows, with disabled special features removed. Returns empty
     * when there is no GVL; unknown stack ids are skipped.
     */
    fun getSelectedStacks(): List<TCFStack> {
        val gvl = tcModel?.gvl
        val disabledSpecialFeatures = getTcf2Settings()!!.disabledSpecialFeatures
        val stacks = mutableListOf<TCFStack>()

        if (gvl != null) {
            for (stackId in getTcf2Settings()!!.selectedStacks) {
                val stack = gvl.stacks?.get(stackId.toString())
                if (stack != null) {
                    stacks.add(
                        TCFStack(
                            stack.description,
                            stack.id,
                            stack.name,
                            stack.purposes,
                            stack.specialFeatures.filter {
                                !disabledSpecialFeatures.contains(it)
                            }
                        )
                    )
                }
            }
        }
        return stacks
    }

    /**
     * Null whenever settings, their inner settings, or the TCF2 block is absent.
     */
    fun getTcf2Settings(): TCF2Settings? = settingsService.getSettings()?.settings?.tcf2

    /**
     * Builds the vendor list once per cache fill and returns a copy. If the GVL has no vendors,
     * the empty result means it is recomputed on every call. Missing settings throw even when the
     * cache is full.
     */
    fun getVendors(): List<TCFVendor> {
        if (vendors.isEmpty()) {
            val model = tcModel
            val settings = getTcf2Settings()!!
            val vendorList = ArrayList<TCFVendor>()
            val gvl = model?.gvl
            val gvlVendors = gvl?.vendors
            if (model != null && gvl != null && gvlVendors != null) {
                for ((key, vendor) in gvlVendors) {
                    // Names missing from the GVL become empty strings rather than dropping the id.
                    val legitimateInterestPurposes = vendor.legIntPurposes.map { purposeId ->
                        IdAndName(purposeId, gvl.purposes?.get(purposeId.toString())?.name ?: "")
                    }
                    var vendorPurposes: List<IdAndName> = vendor.purposes.map { purposeId ->
                        IdAndName(purposeId, gvl.purposes?.get(purposeId.toString())?.name ?: "")
                    }
                    // purposeOneTreatment removes purpose 1 from consent purposes only; it can
                    // remain under legitimate interest.
                    if (settings.purposeOneTreatment) {
                        vendorPurposes = vendorPurposes.filter { it.id != 1 }.toMutableList()
                    }

                    val vendorId = key.toInt()
                    val restrictions = ArrayList<TCFVendorRestriction>()
                    val restrictionVector = tcModel?.publisherRestrictions
                    if (restrictionVector != null) {
                        // Only restrictions that carry a purpose id are kept.
                        for (restriction in restrictionVector.getRestrictions(vendorId)) {
                            val restrictedPurposeId = restriction.purposeId
                            if (restrictedPurposeId != null) {
                                restrictions.add(TCFVendorRestriction(restrictedPurposeId, restriction.getRestrictionType()))
                            }
                        }
                    }

                    var legitimateInterestList = legitimateInterestPurposes.toMutableList()
                    var purposeList = vendorPurposes.toMutableList()

                    // NOT_ALLOWED removes the purpose, REQUIRE_CONSENT moves it to consent and REQUIRE_LI moves
                    // it to legitimate interest
                    for (restriction in restrictions) {
                        // Restrictions apply in order. For example, a vendor with purposes [2],
                        // legitimate interest [3], flexible [3] and REQUIRE_CONSENT on 3 ends with
                        // purposes [2, 3] and no legitimate interest purposes. Without 3 in
                        // flexible, purpose 3 would simply be removed.
                        when (restriction.restrictionType) {
                            RestrictionType.NOT_ALLOWED -> {
                                purposeList = purposeList.filter { it.id != restriction.purposeId }.toMutableList()
                                legitimateInterestList = legitimateInterestList.filter { it.id != restriction.purposeId }.toMutableList()
                            }
                            RestrictionType.REQUIRE_CONSENT -> {
                                legitimateInterestList = legitimateInterestList.filter { purpose ->
                                    if (purpose.id == restriction.purposeId) {
                                        if (vendor.flexiblePurposes.contains(purpose.id)) {
                                            purposeList.add(purpose)
                                        }
                                        false
                                    } else {
                                        true
                                    }
                                }.toMutableList()
                            }
                            RestrictionType.REQUIRE_LI -> {
                                purposeList = purposeList.filter { purpose ->
                                    if (purpose.id == restriction.purposeId) {
                                        if (vendor.flexiblePurposes.contains(purpose.id)) {
                                            legitimateInterestList.add(IdAndName(purpose.id, purpose.name))
                                        }
                                        false
                                    } else {
                                        true
                                    }
                                }.toMutableList()
                            }
                        }
                    }

                    val features = vendor.features.map { featureId ->
                        IdAndName(featureId, gvl.features?.get(featureId.toString())?.name ?: "")
                    }
                    val flexiblePurposes = vendor.flexiblePurposes.map { purposeId ->
                        IdAndName(purposeId, gvl.purposes?.get(purposeId.toString())?.name ?: "")
                    }
                    val specialFeatures = vendor.specialFeatures.filter {
                        !settings.disabledSpecialFeatures.contains(it)
                    }.map { specialFeatureId ->
                        IdAndName(specialFeatureId, gvl.specialFeatures?.get(specialFeatureId.toString())?.name ?: "")
                    }
                    val specialPurposes = vendor.specialPurposes.map { specialPurposeId ->
                        IdAndName(specialPurposeId, gvl.specialPurposes?.get(specialPurposeId.toString())?.name ?: "")
                    }
                    val dataCategories = vendor.dataDeclaration?.map { categoryId ->
                        IdAndName(categoryId, gvl.dataCategories?.get(categoryId.toString())?.name ?: "")
                    }

                    val dataRetention = vendor.dataRetention
                    // Consent comes straight from the model's vendor vector. Legitimate interest
                    // below is reported only once the vendor is in the snapshot.
                    val hasConsent = model.vendorConsents.has(vendor.id)
                    val legitimateInterestConsent = if (storageVendors[vendor.id] != null) {
                        model.vendorLegitimateInterests.has(vendor.id)
                    } else {
                        null
                    }
                    // Toggles depend on the lists after restrictions, so a vendor whose purposes
                    // were all removed shows no consent toggle.
                    val showConsentToggle = purposeList.isNotEmpty() && settings.useGranularChoice
                    val showLegitimateInterestToggle = legitimateInterestList.isNotEmpty()
                        && settings.useGranularChoice
                        && !settings.hideLegitimateInterestToggles
                    // Taken from the settings list, not from the GVL.
                    val dataSharedOutsideEU = settings.vendorIdsOutsideEUList.contains(vendor.id)
                    val retention = DataRetention(
                        dataRetention?.stdRetention,
                        RetentionPeriod.fromMap(dataRetention?.purposes),
                        RetentionPeriod.fromMap(dataRetention?.specialPurposes)
                    )

                    vendorList.add(
                        TCFVendor(
                            hasConsent,
                            features,
                            flexiblePurposes,
                            vendor.id,
                            legitimateInterestConsent,
                            legitimateInterestList,
                            vendor.name,
                            vendor.policyUrl,
                            purposeList,
                            restrictions,
                            specialFeatures,
                            specialPurposes,
                            showConsentToggle,
                            showLegitimateInterestToggle,
                            vendor.cookieMaxAgeSeconds,
                            vendor.usesNonCookieAccess,
                            vendor.deviceStorageDisclosureUrl,
                            usesCookies = vendor.usesCookies,
                            cookieRefresh = vendor.cookieRefresh,
                            dataSharedOutsideEU = dataSharedOutsideEU,
                            dataRetention = retention,
                            dataCategories = dataCategories ?: emptyList(),
                            vendorUrls = vendor.urls ?: emptyList()
                        )
                    )
                }
            }
            vendors.clear()
            // The cache is sorted by vendor name; buildTcData sorts by name again.
            vendors.addAll(vendorList.sortedBy { it.name })
        }
        return vendors.toList()
    }

    /**
     * Sets or unsets the purpose consent and legitimate interest bits per decision. A null or
     * false value unsets, so a decision with no value withdraws.
     */
    fun applyPurposeConsents(
        list: List<ChoiceDecisionPurposeOverride>
    ) {
        list.forEach { decision ->
            if (decision.consent == true) {
                tcModel?.purposeConsents?.set(decision.id)
            } else {
                tcModel?.purposeConsents?.unset(decision.id)
            }
            if (decision.legitimateInterestConsent == true) {
                tcModel?.purposeLegitimateInterests?.set(decision.id)
            } else {
                tcModel?.purposeLegitimateInterests?.unset(decision.id)
            }
        }
    }

    /**
     * Applies special feature opt-ins. Only true sets; false or null unsets.
     */
    fun applyPurposeOverrides(
        list: List<ChoiceDecisionLegitimateInterestDecision>
    ) {
        list.forEach { decision ->
            if (decision.consent == true) {
                tcModel?.specialFeatureOptins?.set(decision.id)
            } else {
                tcModel?.specialFeatureOptins?.unset(decision.id)
            }
        }
    }

    /**
     * Splits vendor decisions into set and unset lists. Null counts as denied. Each id lands in
     * exactly one list per vector, so the order of setAll and unsetAll does not change the
     * outcome.
     */
    fun applyLegitimateInterestDecisions(
        list: List<ChoiceDecisionVendorOverride>
    ) {
        val model = tcModel!!
        val vendorConsentGranted = mutableListOf<Int>()
        val vendorConsentDenied = mutableListOf<Int>()
        val vendorLegitimateInterestsGranted = mutableListOf<Int>()
        val vendorLegitimateInterestsDenied = mutableListOf<Int>()
        list.forEach {
            if (it.consent == true) {
                vendorConsentGranted.add(it.id)
            } else {
                vendorConsentDenied.add(it.id)
            }
            if (it.legitimateInterestConsent == true) {
                vendorLegitimateInterestsGranted.add(it.id)
            } else {
                vendorLegitimateInterestsDenied.add(it.id)
            }
        }
        model.vendorConsents.setAll(vendorConsentGranted)
        model.vendorConsents.unsetAll(vendorConsentDenied)
        model.vendorLegitimateInterests.setAll(vendorLegitimateInterestsGranted)
        model.vendorLegitimateInterests.unsetAll(vendorLegitimateInterestsDenied)
    }

    /**
     * Replaces the snapshot with vendorMap. Outside service-specific mode it also marks every map
     * key as disclosed, adding to any earlier disclosed ids.
     */
    fun updateStorageVendors(settings: TCF2Settings, vendorMap: Map<Int, StorageVendor>) {
        storageVendors.clear()
        storageVendors.putAll(vendorMap)

        if (!settings.isServiceSpecific) {
            tcModel!!.vendorsDisclosed.setAll(vendorMap.keys.toList())
        }
    }

    companion object {
        /**
         * Checks the upper-cased code against the supported set but returns the caller's original
         * casing. For example, "de" returns "de" if "DE" is supported; anything unsupported
         * returns "en".
         */
        fun normalizeLanguage(language: String): String {
            val supported = SupportedLanguages.languages
            val normalized = language.uppercase(Locale.ROOT)
            return if (supported.contains(normalized)) {
                language
            } else {
                "en"
            }
        }
    }
}
