/*
 * Reports whether the default locale uses metric units. On API 28 and above it asks ICU. When that
 * throws, or on older versions, every region except US, LR and MM counts as metric, including an
 * empty region.
 */
package com.rensarix.sdk.models

import android.icu.util.LocaleData
import android.icu.util.ULocale
import android.os.Build
import java.util.Locale

internal fun usesMetricSystem(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        try {
            LocaleData.getMeasurementSystem(ULocale.getDefault()) == LocaleData.MeasurementSystem.SI
        } catch (e: Exception) {
            Locale.getDefault().country !in setOf("US", "LR", "MM")
        }
    } else {
        // Pre-API 28 fallback using region-based lookup
        // US/Liberia/Myanmar use imperial; everyone else uses metric.
        Locale.getDefault().country !in setOf("US", "LR", "MM")
    }
}
