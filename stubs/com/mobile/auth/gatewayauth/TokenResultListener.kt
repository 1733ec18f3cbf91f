// Stand-in for the carrier one-click login SDK's token listener (a sign-in service; no registry
// here serves it).
package com.mobile.auth.gatewayauth

interface TokenResultListener {
    fun onTokenSuccess(token: String?)
    fun onTokenFailed(error: String?)
}
