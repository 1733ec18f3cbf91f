// Stand-in for the carrier one-click login SDK's prefetch listener (a sign-in service; no registry
// here serves it).
package com.mobile.auth.gatewayauth

interface PreLoginResultListener {
    fun onTokenSuccess(vendor: String?)
    fun onTokenFailed(vendor: String?, error: String?)
}
