/*
 * Names the consent actions; a change of the TC string is the only one.
 */
package com.usercentrics.sdk.models.settings

enum class UsercentricsConsentAction {
    TCF_STRING_CHANGE
}
