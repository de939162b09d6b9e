/*
 * Stand-in for the consent SDK (com.google.ads.consent, not served): the members Option calls.
 * load() reports the form loaded at once; show() opens a plain dialog with the options that the
 * builder enabled, and the choice reaches onConsentFormClosed.
 */
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context

import java.net.URL

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormOpened() {}
    open fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {}
    open fun onConsentFormError(reason: String?) {}
}

class ConsentForm private constructor(private val context: Context, private val listener: ConsentFormListener?,
                                      private val choices: List<Pair<String, ConsentStatus?>>) {

    fun load() {
        listener?.onConsentFormLoaded()
    }

    fun show() {
        AlertDialog.Builder(context)
            .setItems(choices.map { it.first }.toTypedArray()) { _, which ->
                val status = choices[which].second
                listener?.onConsentFormClosed(status ?: ConsentStatus.UNKNOWN, status == null)
            }
            .show()
        listener?.onConsentFormOpened()
    }

    class Builder(private val context: Context, privacyPolicy: URL) {
        private var listener: ConsentFormListener? = null
        private val choices = ArrayList<Pair<String, ConsentStatus?>>()

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }
        fun withPersonalizedAdsOption() = apply { choices.add(Pair("Personalized ads", ConsentStatus.PERSONALIZED)) }
        fun withNonPersonalizedAdsOption() = apply { choices.add(Pair("Non-personalized ads", ConsentStatus.NON_PERSONALIZED)) }
        // The ad-free choice has no consent status of its own.
        fun withAdFreeOption() = apply { choices.add(Pair("Ad-free version", null)) }
        fun build() = ConsentForm(context, listener, choices)
    }
}
