// Stand-in of the host platform's UI toolkit: progress spinner.
package fleet.compose.theme.components.progressIndicators

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.impl.Ui

fun NoriaContext.ProgressSpinner(modifier: Modifier = Modifier) = Ui.root().element("spinner", modifier) {}
