/*
 * Wraps a no-argument lambda as a function object that runs it.
 */
package com.chartboost.heliumsdk.impl

class UnitActionWrapper(val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        action()
    }
}
