/*
 * Supplies one fixed light Material 3 colour scheme to every composable inside the wrapper; there
 * is no dark or dynamic variant.
 */
package com.example.andrewselectricalplanner.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's colours (res/values/colors.xml): light purple buttons with black text.
private val AppColors = lightColorScheme(
    primary = Color(0xFFBB86FC),
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF3700B3),
    secondary = Color(0xFF03DAC5),
    onSecondary = Color.Black,
    tertiary = Color(0xFF018786)
)

@Composable
fun AndrewsElectricalPlannerMobileTheme(content: @Composable () -> Unit) {
    // Colour roles not passed to lightColorScheme keep that function's defaults.
    MaterialTheme(colorScheme = AppColors, content = content)
}
