/*
 * Builds the data for a TCF consent layer: stacks are sorted and marked consented from their
 * purposes and special features, buildSection lists the purpose and special-feature groups outside
 * any stack, and buildGroup turns one stack's in-stack groups into entries. Toggle visibility
 * comes from the TCF settings read at construction.
 */
package com.chartboost.heliumsdk.impl

import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.v2.settings.data.UsercentricsCategory
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings

class ConsentLayerData(
    val settings: UsercentricsSettings,
    val tcfData: TCFData,
    val customization: ConsentCustomization,
    val categories: List<UsercentricsCategory>,
    val services: List<ConsentService>
) {

    /**
     * Both flags are read eagerly, so a null tcf2 makes construction throw.
     */
    val showFirstLayerToggles = !settings.tcf2!!.firstLayerHideToggles
    val hideLegitimateInterestToggles = settings.tcf2!!.hideLegitimateInterestToggles

    // A stack counts as consented when any of its purposes or special features has consent.
    val stacks by lazy {
        tcfData.stacks.sortedWith(TcfStackComparator()).map { stack ->
            val purposeItems = tcfData.purposes.filter { stack.purposeIds.contains(it.id) }
            val specialFeatureItems =
                tcfData.specialFeatures.filter { stack.specialFeatureIds.contains(it.id) }

            // A null consent counts as not given, so a stack whose items are all null or false is
            // unconsented.
            val stackConsent = purposeItems.any { it.consent == true } ||
                    specialFeatureItems.any { it.consent == true }

            StackConsent(stackConsent, stack)
        }
    }

    fun buildSection(
        header: String,
        purposeGroups: List<ConsentGroup>,
        specialFeatureGroups: List<ConsentGroup>
    ): ConsentSection {
        val groups = purposeGroups + specialFeatureGroups
        val items = mutableListOf<ConsentGroupItem>()

        for (group in groups) {
            // In-stack groups are left to buildGroup instead.
            if (group.isPartOfStack) continue

            val description = if (settings.tcf2!!.firstLayerShowDescriptions) {
                ConsentDescription("", "", group.description)
            } else null

            items += ConsentGroupItem(group, description, null)
        }

        return ConsentSection(header, items)
    }

    fun buildGroup(
        stack: StackConsent,
        purposeIds: List<Int>,
        features: List<ConsentGroup>
    ): ConsentGroup {
        // For purposeIds [1, 3] and in-stack groups with ids 1, 2, 3, only groups 1 and 3 become
        // entries.
        val entries = features.filter { it.isPartOfStack && it.id in purposeIds }
            .map { ConsentEntry(it.key, ConsentState("consent", null, false, it.consent)) }

        return ConsentGroup(stack, showFirstLayerToggles, entries)
    }

    companion object
}
