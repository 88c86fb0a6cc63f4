/*
 * Holds the SDK's look as one immutable set of values: colors, text styles, map camera settings
 * and corner radii, each with a default so a theme can be built with no arguments. As a data
 * class, a caller can keep the defaults and change only some fields with copy, and two themes with
 * equal values compare equal. The accent and claim-button colors both default to the shared orange
 * constant in the companion object, so changing that constant moves both defaults at once.
 */
package com.rensarix.sdk

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.model.MapStyleOptions

/**
 * Theme configuration for the Rensarix SDK.
 */
data class RensarixTheme(
    // ── Colors ──────────────────────────────────────────────────────
    val accentColor: Color = RENSARIX_ORANGE,
    val claimButtonColor: Color = RENSARIX_ORANGE,
    val claimButtonTextColor: Color = Color.White,
    val textColor: Color = Color.Black,
    val secondaryTextColor: Color = Color(0xFF999999),
    val errorColor: Color = Color(0xFFFF0000),
    val successColor: Color = Color(0xFF00CC00),
    val usesMaterialBackground: Boolean = true,
    val cardBackgroundColor: Color = Color.White,

    // ── Typography ──────────────────────────────────────────────────
    val headlineStyle: TextStyle = TextStyle(
        fontSize = 34.sp,
        fontWeight = FontWeight.Bold
    ),
    val sectionTitleStyle: TextStyle = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold
    ),
    val bodyStyle: TextStyle = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.Normal
    ),
    val captionStyle: TextStyle = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    ),
    val buttonStyle: TextStyle = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold
    ),
    val secondaryStyle: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    ),

    // ── Map ─────────────────────────────────────────────────────────
    val mapStyleOptions: MapStyleOptions? = null,
    val initialZoom: Float = 17f,
    val initialTilt: Float = 65f,

    // ── Radius ──────────────────────────────────────────────────────
    val cornerRadius: Dp = 20.dp,
    val buttonCornerRadius: Dp = 12.dp,
) {
    /**
     * The constant sits in the companion so the constructor's default parameters can refer to it
     * before any theme exists, and callers can reuse it as RensarixTheme.RENSARIX_ORANGE.
     */
    companion object {
        /**
         * Written as a 32-bit ARGB value, where the leading FF alpha byte makes the color fully
         * opaque.
         */
        val RENSARIX_ORANGE = Color(0xFFFF5116)
    }
}
