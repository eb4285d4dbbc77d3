/*
 * Layout helpers for the welcome screen: a list with a custom header, a full-width column of
 * detail sections, and a fixed-height title row. The detail column's gap comes from the shared
 * welcomeScreenDetailSpacing value.
 */
package fleet.supervisor.api.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import noria.NoriaContext
import noria.ui.components.list.ListModel
import noria.ui.components.list.listView
import noria.ui.core.boundary

@Composable
fun <T> NoriaContext.WelcomeScreenListContent(listModel: ListModel<T>, modifier: Modifier = Modifier, headerContent: NoriaContext.() -> Unit) {
  boundary {
    // The header lambda runs headerContent with this same context, and the list always hides its
    // horizontal scroll bar.
    listView(listModel = listModel, modifier = modifier, header = { headerContent() }, hideHorizontalScrollBar = true)
  }
}

@Composable
fun NoriaContext.WelcomeScreenDetailView(modifier: Modifier = Modifier, content: ColumnScope.() -> Unit) {
  boundary {
    // Gaps of welcomeScreenDetailSpacing go between children only, not before the first or after
    // the last.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(welcomeScreenDetailSpacing)) { content() }
  }
}

@Composable
fun NoriaContext.WelcomeScreenDetailTitle(modifier: Modifier = Modifier, content: BoxScope.() -> Unit) {
  // The row is always 28dp tall; wrapContentHeight lets shorter content be centred vertically
  // inside it, and contentAlignment pins it to the start edge.
  Box(modifier = modifier.height(28.dp).wrapContentHeight(Alignment.CenterVertically), contentAlignment = Alignment.CenterStart, propagateMinConstraints = true) { content() }
}

/**
 * Used as the gap between children in WelcomeScreenDetailView.
 */
val welcomeScreenDetailSpacing = 24.dp
