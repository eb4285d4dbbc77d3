/*
 * Parses nested tag markup into a tree. A stack of open elements collects their children, and each
 * run of text becomes a Text node. A closing tag pops its element off the stack and appends it to
 * the new top.
 */
package fleet.supervisor.impl.dockui.licensing.parser

internal sealed class Node {
  class Text(val text: String) : Node()
  class ParentNode(val tag: String, val children: List<Node>) : Node()
}

/**
 * Reads nested `<tag>…</tag>` elements and the text between them; whitespace runs become one space.
 */
internal fun parseAgreement(markup: String): Node.ParentNode {
  // The stack starts with an unnamed root frame. If a tag is left unclosed, single() at the end
  // throws because more than one frame remains.
  val open = mutableListOf("" to mutableListOf<Node>())
  Regex("<(/?)(\\w+)>|[^<]+").findAll(markup).forEach { match ->
    val (closing, tag) = match.destructured
    when {
      // A text example: "  a \n b " becomes "a b", and a run that is only whitespace adds no node.
      tag.isEmpty() -> match.value.replace(Regex("\\s+"), " ").trim().takeIf { it.isNotEmpty() }?.let { open.last().second.add(Node.Text(it)) }
      closing.isEmpty() -> open.add(tag to mutableListOf())
      else -> {
        val (openTag, children) = open.removeAt(open.lastIndex)
        // Tags must nest properly: "<a><b></a>" fails here because the frame being popped is b,
        // not a.
        check(openTag == tag) { "</$tag> closes <$openTag>" }
        open.last().second.add(Node.ParentNode(tag, children))
      }
    }
  }
  return Node.ParentNode("", open.single().second)
}
