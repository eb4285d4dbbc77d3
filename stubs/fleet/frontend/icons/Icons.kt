// Stand-in of the host platform's UI toolkit: icon keys by name.
package fleet.frontend.icons

import fleet.compose.theme.ThemeKey

private fun icon(name: String) = ThemeKey<String>("icons.$name")

object IconKeys {
  val add = icon("add")
  val arrowLeft = icon("arrowLeft")
  val checkmark = icon("checkmark")
  val closeSmall = icon("closeSmall")
  val folder = icon("folder")
  val moreVertical = icon("moreVertical")
  val remoteMachineError = icon("remoteMachineError")
  val remoteMachineOffline = icon("remoteMachineOffline")
  val remoteMachineOnline = icon("remoteMachineOnline")
  val search = icon("search")
  val terminal = icon("terminal")
  val warningOutline = icon("warningOutline")

  object Vcs { val vcs = icon("vcs") }
  object Ai { val assistant = icon("aiAssistant") }
}
