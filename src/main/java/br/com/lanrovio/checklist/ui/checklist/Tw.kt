/*
 * Fixed color constants that the checklist and login composables reference directly, so changing
 * one here recolors every screen that uses that shade.
 */
package br.com.lanrovio.checklist.ui.checklist

import androidx.compose.ui.graphics.Color

/** Cores da paleta Tailwind usadas nas telas (as mesmas do PDF). */
object Tw {
    val blue50 = Color(0xFFEFF6FF)
    val blue300 = Color(0xFF93C5FD)
    val blue700 = Color(0xFF1D4ED8)
    val blue800 = Color(0xFF1E40AF)
    val blue900 = Color(0xFF1E3A8A)
    val blue950 = Color(0xFF172554)
    val gray100 = Color(0xFFF3F4F6)
    val gray500 = Color(0xFF6B7280)
    val gray800 = Color(0xFF1F2937)
    val green500 = Color(0xFF22C55E)
    val orange50 = Color(0xFFFFF7ED)
    val orange700 = Color(0xFFC2410C)
    val red100 = Color(0xFFFEE2E2)
    val red600 = Color(0xFFDC2626)
}
