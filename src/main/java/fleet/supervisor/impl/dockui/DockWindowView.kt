/*
 * Opens a themed dock window once its icons have loaded, and reports the user's choice through the
 * shared dockWindowResult cell. The exit action, the confirm action and window close requests each
 * write a result into that cell, while the focus actions move focus among traversable targets. The
 * composable enters a named Noria scope before building the window and exits it afterwards, so the
 * two calls must stay paired around everything in between.
 */
package fleet.supervisor.impl.dockui

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

import fleet.api.Os
import fleet.api.isMacos
import fleet.compose.foundation.skia.toSkija
import fleet.compose.theme.Window
import fleet.compose.theme.getTheme
import fleet.compose.theme.localPreferredRenderingApi
import fleet.compose.theme.localResourceReader
import fleet.compose.theme.localTheme
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.ui.root.LocalWindowHeaderHeight

import noria.NoriaContext
import noria.StateCell
import noria.impl.enterScope
import noria.impl.exitScope
import noria.model.Action
import noria.model.ActionPresentation
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.state
import noria.ui.ResourceReader
import noria.ui.withModifier
import noria.ui.core.boundary
import noria.ui.core.contextActions
import noria.ui.core.focusData
import noria.ui.core.toWindowManagementUnit
import noria.ui.events.DEFAULT_KEYMAP
import noria.ui.events.WindowEvent
import noria.ui.events.subscription
import noria.windowManagement.api.Size
import noria.windowManagement.extensions.RenderApis

@Composable
fun NoriaContext.dockWindow(
  title: String,
  initialSize: Size,
  actionOwner: DockActionOwner,
  dockWindowResult: StateCell<DockWindowResult>,
  withCustomTitleBar: Boolean = false,
  canBeConfirmed: Boolean = true,
  body: @Composable NoriaContext.() -> Unit,
) {
  // When noriaState is null, no scope is entered, and the matching exitScope at the end is skipped
  // too.
  noriaState?.enterScope("Fleet")

  val background = localTheme.current.getOrNull(ThemeKeys.backgroundPrimary)?.toSkija()

  // A null height is passed when no custom title bar is requested. Otherwise the header height is
  // converted with a scale factor of 1f.
  val customTitleBarHeight = if (withCustomTitleBar) {
    LocalWindowHeaderHeight.current.toWindowManagementUnit(1f)
  }
  else {
    null
  }

  // The cell starts as null, so nothing is rendered until the icon list has been stored.
  val iconsState = state<List<ByteArray>?> { null }
  val resourceReader = localResourceReader.current

  // A Unit key makes this effect run once per composition entry. Recomposition does not reload the
  // icons, and a changed resourceReader does not trigger a reload either.
  LaunchedEffect(Unit) {
    val icons = fleetIconsProvider(resourceReader)
    iconsState.update { icons }
  }

  // The window is created only after the icons are stored. A list that comes back empty is still
  // non-null, so the window still opens.
  iconsState.read()?.let { icons ->
    // an absent preferred rendering API falls back to the default one
    val preferredRenderingApi = RenderApis.fromStringOrDefault(localPreferredRenderingApi.current ?: "")
    Window(
      initialSize,
      null,
      null,
      title,
      icons,
      background,
      false,
      customTitleBarHeight = customTitleBarHeight,
      keymap = DEFAULT_KEYMAP,
      preferredRenderingApi = preferredRenderingApi,
    ) {
      // The focusData modifier lets actionOwner supply the data that actions in this window read.
      withModifier(
        Modifier
          .focusData { actionOwner.provideData(this) }
          .background(getTheme()[ThemeKeys.backgroundPrimary])
          .windowContextActions(dockWindowResult, canBeConfirmed),
      ) {
        subscription { event ->
          dockWindowResult.onWindowEvent(event)
        }

        boundary {
          this.body()
        }
      }
    }
  }

  noriaState?.exitScope()
}

/**
 * Any resource that read returns null for is dropped, so the list holds zero to two entries in the
 * order given.
 */
private suspend fun fleetIconsProvider(resourceReader: ResourceReader): List<ByteArray> =
  listOf(
    "fleet-window-icon.png",
    "fleet-header-logo.png",
  ).mapNotNull { resourceReader.read(it) }

@Composable
private fun Modifier.windowContextActions(
  dockWindowResult: StateCell<DockWindowResult>,
  canBeConfirmed: Boolean,
): Modifier {
  // The action list is rebuilt each time this modifier is composed.
  return contextActions(
    mutableListOf<Action>().apply {
      // Only the label depends on the OS; on every platform the callback stores Exit.
      add(
        buildAction(
          DockActionId.Exit.id,
          if (Os.local().isMacos) "Quit Fleet" else "Exit"
        ) {
          shortcut(CommonTrigger.Exit)
          callback { dockWindowResult.update { DockWindowResult.Exit } }
        }
      )

      // The declared data key is the one that perform reads to find the focus targets.
      add(
        Action(
          DockActionId.FocusNextControl.id,
          setOf(CommonDataKeys.traversableFocusTargets),
          ActionPresentation("Focus Next"),
          triggers = setOf(CommonTrigger.FocusNext),
          perform = { data, _ -> data[CommonDataKeys.traversableFocusTargets].focusNext() },
        )
      )

      add(
        Action(
          DockActionId.FocusPreviousControl.id,
          setOf(CommonDataKeys.traversableFocusTargets),
          ActionPresentation("Focus Previous"),
          triggers = setOf(CommonTrigger.FocusPrev),
          perform = { data, _ -> data[CommonDataKeys.traversableFocusTargets].focusPrevious() },
        )
      )

      // When this is false, no confirm action exists, so the ConfirmDialog shortcut never stores
      // Confirm from this window.
      if (canBeConfirmed) {
        add(
          buildAction(DockActionId.ConfirmDialog.id, "Confirm Dialog") {
            shortcut(CommonTrigger.ConfirmDialog)
            callback { dockWindowResult.update { DockWindowResult.Confirm } }
          }
        )
      }
    },
  )
}

// Closing the window declines, like the dialogs' Close.
private fun StateCell<DockWindowResult>.onWindowEvent(event: WindowEvent) = when (event) {
  // The update replaces whatever value the cell held before, including an earlier Confirm.
  WindowEvent.CloseRequest -> update { DockWindowResult.CANCEL }
}
