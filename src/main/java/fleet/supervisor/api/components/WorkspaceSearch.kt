/*
 * Composable pieces that connect a WorkspaceSearchViewModel to the UI: list speed-search options,
 * a search button and a search text input. The options pass the view model's active flag and query
 * to a custom speed search and forward typed text back to it. The button activates search. The
 * input shows the current query, a search icon and an optional close button, and both close paths
 * call cancelSearch.
 */
package fleet.supervisor.api.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.components.tinyGhostButtonStyle
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.icons.IconKeys
import fleet.supervisor.impl.welcomescreen.WelcomeScreenActionId
import noria.NoriaContext
import noria.model.PerformScope
import noria.model.Propagate
import noria.model.buildAction
import noria.model.components.editor.EditorDataKeys
import noria.remember
import noria.ui.components.TextInput
import noria.ui.components.largeTextInputStyle
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.list.overrideSpeedSearchActions
import noria.ui.components.textInputModel
import noria.ui.core.boundary
import noria.ui.core.overrideContextActions

@Composable
public fun NoriaContext.speedSearchOptions(
  viewModel: WorkspaceSearchViewModel,
): SpeedSearchOptions.Custom {
  // Both values are read through this context on each call, so the options always reflect the view
  // model's current state.
  val active = viewModel.isActive(this)
  val query = viewModel.query(this)

  // Typed text that is not blank is forwarded to the view model
  val onCreateObject: PerformScope.(String) -> Unit = remember(viewModel) {
    { typedText ->
      if (typedText.isNotBlank()) {
        // Only non-blank text goes to speedType, and STOP ends propagation. Input such as " "
        // returns CONTINUE, so other handlers still receive it.
        viewModel.speedType(typedText)
        Propagate.STOP
      }
      else {
        Propagate.CONTINUE
      }
    }
  }

  // The filter is the view model's query, and shouldFilterExternally is set to true instead of
  // letting the list apply its own text match.
  return SpeedSearchOptions.Custom(
    active = active,
    filter = query,
    shouldFilterExternally = true,
    onCreateObject = onCreateObject,
  )
}

@Composable
public fun NoriaContext.WorkspaceSearchButton(
  viewModel: WorkspaceSearchViewModel,
  modifier: Modifier = Modifier,
) {
  boundary {
    // A click only calls activate; the button's tooltip reads "Search".
    GhostButton(
      icon = IconKeys.search,
      onClick = { viewModel.activate() },
      modifier = modifier.tooltip(title = "Search"),
    )
  }
}

@Composable
public fun NoriaContext.WorkspaceSearchInputView(
  viewModel: WorkspaceSearchViewModel,
  modifier: Modifier = Modifier,
  closeable: Boolean = true,
) {
  boundary {
    // Customize the input style
    val inputStyle = let {
      val baseTextInputStyle = largeTextInputStyle()
      // Keeps the large input style but replaces its padding with 10 start, 6 top, 8 end and 6
      // bottom.
      baseTextInputStyle.copy(
        contentPadding = PaddingValues(start = 10.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
      )
    }

    // Tints the close button's icon with the theme's textSecondary, the same colour as the search
    // icon on the left.
    val buttonStyle = let {
      val buttonStyle = tinyGhostButtonStyle()
      val buttonDecorations = buttonStyle.decorations
      val theme = getTheme()
      val iconColor = theme[ThemeKeys.textSecondary]
      buttonStyle.copy(
        decorations = buttonDecorations.copy(
          iconTints = mapOf("icon" to iconColor)
        )
      )
    }

    // The text model starts from the current query.
    val textInputModel = textInputModel(text = viewModel.query(this))

    // When closeable is false, end is null and the input gets no right decoration.
    val end: (NoriaContext.() -> Unit)? = if (closeable) {
      {
        GhostButton(
          icon = IconKeys.closeSmall,
          style = buttonStyle,
          onClick = { viewModel.cancelSearch() },
        )
      }
    } else {
      null
    }

    // The CancelSearch context action runs the same cancelSearch as the close button. The
    // speed-search action for editorModel is replaced with an empty lambda.
    TextInput(
      model = textInputModel,
      modifier = modifier.overrideContextActions(
        buildAction(
          id = WelcomeScreenActionId.CancelSearch.id,
          name = "Cancel Search",
          perform = { viewModel.cancelSearch() },
        )
      ).overrideSpeedSearchActions(
        actions = setOf(EditorDataKeys.editorModel),
        newAction = { _, _ -> }
      ),
      style = inputStyle,
      placeholder = "Search",
      leftDecoration = { // add search icon as left decoration to input
        val theme = getTheme()
        Icon(
          key = IconKeys.search,
          colorOverrides = mapOf("icon" to theme[ThemeKeys.textSecondary]),
          modifier = Modifier.padding(end = 4.dp),
        )
      },
      rightDecoration = end, // add close button
    )
  }
}
