// Stand-in of the host platform's UI toolkit: drag-and-drop transfer state (no pointer input in the stand-in).
package noria.ui.input.pointer

import androidx.compose.runtime.ProvidableCompositionLocal
import noria.StateCell

class DragAndDropTransferState(payload: Any? = null)

val localDragAndDropTransferState: ProvidableCompositionLocal<StateCell<DragAndDropTransferState>?> = ProvidableCompositionLocal { null }
