// Stand-in of the host platform's UI toolkit: geometry.
package androidx.compose.ui.geometry

data class Size(val width: Float, val height: Float)
