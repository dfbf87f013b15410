package com.chartboost.heliumsdk.impl

import com.usercentrics.sdk.services.tcf.interfaces.TCFStack

/** The first layer's look, as the app gives it. */
class ConsentCustomization

/** A non-TCF service the first layer lists. */
class ConsentService

/** One toggle row of the first layer: a purpose, a special feature, or a whole stack. */
class ConsentGroup(
    val id: Int,
    val key: String,
    val title: String,
    val description: String,
    val isPartOfStack: Boolean,
    val consent: Boolean?,
    val showToggle: Boolean,
    val entries: List<ConsentEntry> = emptyList()
) {
    constructor(stack: StackConsent, showToggle: Boolean, entries: List<ConsentEntry>) : this(
        stack.stack.id, "stack-${stack.stack.id}", stack.stack.name, stack.stack.description,
        false, stack.consent, showToggle, entries
    )
}

data class ConsentSection(val header: String, val items: List<ConsentGroupItem>)

data class ConsentGroupItem(val group: ConsentGroup, val description: ConsentDescription?, val link: String?)

data class ConsentDescription(val title: String, val link: String, val text: String)

data class ConsentEntry(val key: String, val state: ConsentState)

data class ConsentState(val type: String, val label: String?, val isLocked: Boolean, val value: Boolean?)

data class StackConsent(val consent: Boolean, val stack: TCFStack)

/** Orders stacks by id. */
class TcfStackComparator : Comparator<TCFStack> {
    override fun compare(a: TCFStack, b: TCFStack) = a.id.compareTo(b.id)
}
