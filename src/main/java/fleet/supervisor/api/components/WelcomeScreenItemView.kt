/*
 * Lays out welcome-screen list entries from caller-supplied slots. The item view places the title
 * and an extra slot in one row above a subtitle. The title and subtitle views build their text
 * with an optional matcher, each inside a boundary.
 */
package fleet.supervisor.api.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.TextMatching

import noria.NoriaContext
import noria.ui.core.boundary

@Composable
internal fun NoriaContext.WelcomeScreenListItemView(
  title: @Composable RowScope.() -> Unit,
  subtitle: @Composable ColumnScope.() -> Unit,
  modifier: Modifier = Modifier,
  more: @Composable RowScope.() -> Unit,
) {
  boundary {
    // 6 dp separates the title row from the subtitle below it.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // The more slot follows the title in the same row, and both are centered vertically and 6 dp
      // apart.
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        title()
        more()
      }
      subtitle()
    }
  }
}

@Composable
internal fun NoriaContext.WelcomeScreenListItemTitleView(
  text: String,
  color: Color,
  modifier: Modifier = Modifier,
  matcher: TextMatching.Matcher? = null,
) {
  boundary {
    // The text and the optional matcher go through buildStringWithMatcher before rendering, and
    // the semi-bold style sets the title apart from the subtitle.
    UiText(buildStringWithMatcher(text, matcher), color = color, style = TextStyleKeys.defaultSemiBold, modifier = modifier)
  }
}

@Composable
internal fun NoriaContext.WelcomeScreenListItemSubtitleView(
  text: String,
  color: Color,
  modifier: Modifier = Modifier,
  matcher: TextMatching.Matcher? = null,
) {
  boundary {
    // This view differs from the title view only in using the default style instead of semi-bold.
    UiText(buildStringWithMatcher(text, matcher), color = color, style = TextStyleKeys.default, modifier = modifier)
  }
}
