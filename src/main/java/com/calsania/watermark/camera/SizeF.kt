/*
 * Immutable float width and height pair returned by the PreviewFit sizing helpers.
 */
package com.calsania.watermark.camera

data class SizeF(val width: Float, val height: Float)
