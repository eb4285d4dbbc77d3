// Stand-in of the host platform's UI toolkit: text styles and speed-search matching.
package fleet.compose.theme.text

enum class NoriaParagraphStyle { SingleLine, Multiline }

object TextMatching {
  /** Matches text containing [query], ignoring case. */
  class Matcher(query: String)
}
