package com.drasanor.kerf

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dimension tokens for consistent spacing, sizing, and corner radii.
 * Use these instead of hardcoded dp/sp values.
 */
object KerfDimens {
    // Padding
    val paddingSmall: Dp = 8.dp
    /**
     * paddingLarge is twice paddingSmall, 8dp to 16dp.
     */
    val paddingLarge: Dp = 16.dp

    // Shapes
    val cornerRadiusAlert: Dp = 7.dp

    // Text sizes
    val textSizeSmall: TextUnit = 12.sp
    /**
     * Text sizes climb in 2sp steps, from 12sp up to 18sp.
     */
    val textSizeMedium: TextUnit = 14.sp
    val textSizeLarge: TextUnit = 16.sp
    val textSizeTitle: TextUnit = 18.sp
}
