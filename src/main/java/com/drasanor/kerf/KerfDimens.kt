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
    val PaddingSmall: Dp = 8.dp
    /**
     * PaddingLarge is twice PaddingSmall, 8dp to 16dp.
     */
    val PaddingLarge: Dp = 16.dp

    // Shapes
    val CornerRadiusAlert: Dp = 7.dp

    // Text sizes
    val TextSizeSmall: TextUnit = 12.sp
    /**
     * Text sizes climb in 2sp steps, from 12sp up to 18sp.
     */
    val TextSizeMedium: TextUnit = 14.sp
    val TextSizeLarge: TextUnit = 16.sp
    val TextSizeTitle: TextUnit = 18.sp
}
