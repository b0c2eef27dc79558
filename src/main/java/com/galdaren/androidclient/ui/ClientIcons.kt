/*
 * Defines a 24 by 24 vector icon for the personal assistant, built once when the property is
 * initialised. Its paths are stroked with a 1.5-unit black line with round caps and joins and no
 * fill. The outline is a rounded square, with a closed curved shape on the left and three
 * horizontal strokes.
 */
package com.galdaren.androidclient.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/** Icon for the personal assistant. */
val PersonalAssistantIcon: ImageVector = ImageVector.Builder(
    name = "PersonalAssistant",
    defaultWidth = 24.dp, defaultHeight = 24.dp,
    viewportWidth = 24f, viewportHeight = 24f
).addPath(
    pathData = PathBuilder().apply {
        // The outer square spans 3 to 21 on both axes; each corner is a cubic curve that rounds
        // off 2 units.
        moveTo(5f, 3f); horizontalLineTo(19f); curveTo(20.1f, 3f, 21f, 3.9f, 21f, 5f)
        verticalLineTo(19f); curveTo(21f, 20.1f, 20.1f, 21f, 19f, 21f); horizontalLineTo(5f)
        curveTo(3.9f, 21f, 3f, 20.1f, 3f, 19f); verticalLineTo(5f); curveTo(3f, 3.9f, 3.9f, 3f, 5f, 3f); close()
        // Two curves leave (8.5, 8.5), meet at (8.5, 13) and return, closing one shape between
        // roughly x 5 and 12.
        moveTo(8.5f, 8.5f); curveTo(5.7f, 5.8f, 3.9f, 9.4f, 8.5f, 13f); curveTo(13.1f, 9.4f, 11.3f, 5.8f, 8.5f, 8.5f); close()
        // Each moveTo starts a separate stroke: short lines at y 8 and 12 from x 14 to 18, then a
        // wider line at y 17 from x 6 to 18.
        moveTo(14f, 8f); horizontalLineTo(18f); moveTo(14f, 12f); horizontalLineTo(18f); moveTo(6f, 17f); horizontalLineTo(18f)
    }.nodes, name = "", fill = null, fillAlpha = 1f,
    stroke = SolidColor(Color.Black),
    strokeAlpha = 1f, strokeLineWidth = 1.5f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round, strokeLineMiter = 4f
).build()
