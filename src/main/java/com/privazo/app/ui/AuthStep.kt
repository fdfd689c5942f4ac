/*
 * Sealed states of the sign-in flow; later steps carry the token and phone gathered earlier, and
 * account selection also carries the bound accounts.
 */
package com.privazo.app.ui

import com.privazo.app.data.BoundAccount

/** Auth flow state. */
sealed class AuthStep {
    data object NewOrLogin : AuthStep()
    data object Sms : AuthStep()
    data class NewAccount(val token: String, val phone: String) : AuthStep()
    data class Select(val token: String, val phone: String, val accounts: List<BoundAccount>) : AuthStep()
    data class Profile(val phone: String) : AuthStep()
}
