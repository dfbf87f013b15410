/*
 * Lists the restriction types; PurposeRestriction's hash carries their ordinals, 0 to 2.
 */
package com.usercentrics.tcf.core.model

/** A publisher restriction's type; its ordinal is the value the TC string carries. */
enum class RestrictionType {
    NOT_ALLOWED, REQUIRE_CONSENT, REQUIRE_LI
}
