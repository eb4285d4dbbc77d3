// Stand-in of the host platform's UI toolkit: Modifier and Alignment.
package androidx.compose.ui

import noria.NoriaContext
import noria.impl.UiNode

/** A chain of elements; the ones that matter to the recorded tree apply themselves to the element they are on. */
interface Modifier {
  val elements: List<Element>
  fun then(other: Modifier): Modifier = if (other.elements.isEmpty()) this else Chain(elements + other.elements)

  interface Element : Modifier { override val elements: List<Element> get() = listOf(this) }
  fun interface Applier : Element { fun applyTo(node: UiNode) }
  class Composed(val factory: (NoriaContext) -> Modifier) : Element
  class Weight(weight: Float) : Element

  companion object : Modifier { override val elements: List<Element> = emptyList() }
}

private class Chain(override val elements: List<Modifier.Element>) : Modifier

/** Builds a modifier during composition, with the element's context (remember, locals). */
fun Modifier.noriaComposed(factory: (NoriaContext) -> Modifier): Modifier = then(Modifier.Composed(factory))

interface Alignment {
  interface Horizontal
  interface Vertical
  private data class Named(val name: String) : Alignment, Horizontal, Vertical

  companion object {
    val TopStart: Alignment = Named("TopStart")
    val CenterStart: Alignment = Named("CenterStart")
    val BottomEnd: Alignment = Named("BottomEnd")
    val Start: Horizontal = Named("Start")
    val CenterHorizontally: Horizontal = Named("CenterHorizontally")
    val Top: Vertical = Named("Top")
    val CenterVertically: Vertical = Named("CenterVertically")
  }
}
