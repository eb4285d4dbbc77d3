/*
 * Builds the welcome screen sidebar rows as Noria list items: entries keyed by a
 * WelcomeScreenItemKey, hosts with a status indicator, a section header and a spacer. KeyListItem
 * and HostListItem look up entities in the database and pass the resolved icon, name or display
 * text to the composable views. Those views draw each row with colors taken from
 * itemCellColors(opts), the ItemOpts the list supplies. The header and spacer items are built once
 * as top-level values with fixed custom keys.
 */
package fleet.supervisor.impl.welcomescreen.sidebar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.entity

import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.defaultIconSize
import fleet.compose.theme.theme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.dock.connectors.WelcomeScreenItemKey
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.WelcomeScreenItemExtensionEntity
import fleet.supervisor.api.components.HostStatus
import fleet.supervisor.api.components.HostStatusView
import fleet.supervisor.api.components.hostStatus
import fleet.supervisor.impl.ship.ShipHostSupervisorEntity
import fleet.supervisor.impl.welcomescreen.host.toWelcomeScreenItemKey

import noria.NoriaContext
import noria.memo
import noria.ui.components.list.ListItem
import noria.ui.core.boundary

@Composable
fun NoriaContext.SideBarItemView(icon: ThemeKey<String>?, text: String, opts: ItemOpts, modifier: Modifier = Modifier) {
  boundary {
    val colors = itemCellColors(opts)
    Row(modifier
          .background(colors.fill, RoundedCornerShape(4.dp))
          .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically) {
      // The icon box keeps its size even when icon is null, so labels line up across rows with and
      // without icons.
      Box(Modifier.size(defaultIconSize)) {
        if (icon != null) {
          Icon(icon, defaultIconSize, Modifier, mapOf("icon" to colors.text))
        }
      }

      // weight(1f) gives the label all row width left after the icon and spacing.
      UiText(text, colors.text, modifier = Modifier.weight(1f))
    }
  }
}

@Composable
fun NoriaContext.SideBarHostItemView(status: HostStatus, text: String, opts: ItemOpts, modifier: Modifier = Modifier) {
  boundary {
    val colors = itemCellColors(opts)
    // Same layout as SideBarItemView, but with 6dp corners and a HostStatusView in place of the
    // icon.
    Row(modifier
          .background(colors.fill, RoundedCornerShape(6.dp))
          .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically) {

      HostStatusView(status)
      boundary {
        UiText(text, colors.text, modifier = Modifier.weight(1f))
      }
    }
  }
}

@Composable
fun NoriaContext.SideBarSectionHeaderView(text: String, modifier: Modifier = Modifier) {
  UiText(
    text,
    theme[ThemeKeys.textSecondary], style = TextStyleKeys.header5SemiBold,
    modifier = modifier.wrapContentWidth(Alignment.Start)
      .padding(horizontal = 8.dp, vertical = 6.dp)
  )
}

/**
 * The key serves as key, identity key and match key. The entity lookup runs inside the render
 * lambda, so each render reads the current extension entity.
 */
fun KeyListItem(key: WelcomeScreenItemKey): ListItem<WelcomeScreenItemKey> = ListItem(
  key = key,
  identityKey = key,
  matchKey = key,
) { opts ->
  val item = entity(WelcomeScreenItemExtensionEntity.keyAttr, key)?.item
  // The extension's values win, with the key's own fields as fallback. With no extension entity
  // and a null iconKey, icon is null and the row shows an empty icon box.
  val icon = (item?.icon() ?: key.iconKey?.let(::ThemeKey))
  val name = item?.name() ?: key.defaultName
  SideBarItemView(
    icon,
    name,
    opts
  )
}

/**
 * Returns null when the host has no welcome-screen key, when no supervisor entity matches its
 * supervisorKey, or when that supervisor has no renderer. Callers must drop such hosts.
 */
fun HostListItem(host: ShipHostEntity): ListItem<WelcomeScreenItemKey>? {
  val key = host.toWelcomeScreenItemKey() ?: return null
  val shipHostSupervisor = entity(ShipHostSupervisorEntity.keyAttr, host.supervisorKey)?.let {
    val renderer = it.renderer
    if (renderer != null) {
      it.supervisor to renderer
    }
    else {
      null
    }
  } ?: return null
  return ListItem(
    key = key,
    identityKey = key,
    matchKey = key,
  ) { opts ->
    val (supervisor, renderer) = shipHostSupervisor
    // memo keeps the deserialized params across re-renders, so decoding with the supervisor's
    // serializer does not repeat each time.
    val hostParams = memo { host.hostParams.get(supervisor.hostParamsSerializer) }
    val hostId = memo { host.hostId.get(supervisor.hostIdSerializer) }
    // The row text becomes "<renderer name>: <short name>".
    val shortDisplayName = renderer.shortHostDisplayNameRenderer(hostId, hostParams)
    SideBarHostItemView(
      status = host.hostStatus,
      text = "${renderer.name}: $shortDisplayName",
      opts
    )
  }
}

/**
 * A distinct custom key, "collaboration-separator" versus "separator", keeps the header and spacer
 * apart as list keys.
 */
private val CollaborationSectionHeaderKey = WelcomeScreenItemKey.Custom("collaboration-separator")
val collaborationHeaderItem: ListItem<WelcomeScreenItemKey> = ListItem(
  key = CollaborationSectionHeaderKey,
  identityKey = CollaborationSectionHeaderKey,
  matchKey = CollaborationSectionHeaderKey,
  false,
) {
  SideBarSectionHeaderView(
    text = "COLLABORATION"
  )
}

private val SectionSpacerKey = WelcomeScreenItemKey.Custom("separator")
val sectionSeparatorItem: ListItem<WelcomeScreenItemKey> = ListItem(
  key = SectionSpacerKey,
  identityKey = SectionSpacerKey,
  matchKey = SectionSpacerKey,
  false,
) {
  // A fixed 20dp vertical gap between sidebar sections.
  Spacer(
    Modifier
      .height(20.dp)
  )
}
