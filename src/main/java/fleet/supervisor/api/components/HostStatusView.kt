/*
 * Derives one of four display states for a supervised ship host and draws a status icon for it.
 * The hostStatus extension reads the host's failure entity and then its connection to pick the
 * state. Both icon views turn that state into an icon key inside a boundary. canBeConnected checks
 * the same connection field on its own.
 */
package fleet.supervisor.api.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.rhizomedb.entity

import fleet.compose.theme.components.Icon
import fleet.frontend.icons.IconKeys
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.impl.ship.ShipHostFailureEntity

import noria.NoriaContext
import noria.ui.core.boundary

/**
 * Connecting means a connection exists whose status is not yet Ready.
 */
enum class HostStatus { Connected, Failed, Disconnected, Connecting }

@Composable
fun NoriaContext.HostStatusView(status: HostStatus, modifier: Modifier = Modifier) {
  boundary {
    val iconKey = when (status) {
      HostStatus.Connected -> IconKeys.remoteMachineOnline
      HostStatus.Failed -> IconKeys.remoteMachineError
      // Connecting and Disconnected share the offline icon, so the icon does not tell them apart.
      HostStatus.Disconnected, HostStatus.Connecting -> IconKeys.remoteMachineOffline
    }
    Icon(iconKey, modifier = modifier)
  }
}

@Composable
fun NoriaContext.LargeHostStatusView(status: HostStatus, modifier: Modifier = Modifier) {
  boundary {
    val iconKey = when (status) {
      HostStatus.Connected -> IconKeys.remoteMachineOnline
      HostStatus.Failed -> IconKeys.remoteMachineError
      // Same mapping as HostStatusView, so a change to one must be copied here to keep them in
      // step.
      HostStatus.Disconnected, HostStatus.Connecting -> IconKeys.remoteMachineOffline
    }
    Icon(iconKey, modifier = modifier)
  }
}

val ShipHostEntity.hostStatus: HostStatus
  get() {
    // A failure record wins over any connection: a host with a failure entity and a Ready
    // connection still reports Failed.
    return if (entity(ShipHostFailureEntity.host, this) != null) {
      HostStatus.Failed
    }
    else {
      val connection = connection
      if (connection == null) {
        HostStatus.Disconnected
      }
      else {
        if (connection.status == HostConnectionStatus.Ready) {
          HostStatus.Connected
        }
        else {
          HostStatus.Connecting
        }
      }
    }
  }

val ShipHostEntity.canBeConnected: Boolean
  get() = connection == null


// Rounded triangle drawn in unit coordinates, then moved and scaled to the shape size.
private val TriangleShape = object : Shape {
  // The three cubicTo calls round the corners between the three straight edges of the triangle.
  override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
    val path = Path().apply {
      moveTo(1.36105f, 0.0799059f)
      cubicTo(1.41457f, -0.017809f, 1.55436f, -0.0193862f, 1.61007f, 0.0770966f)
      lineTo(2.01917f, 0.785688f)
      cubicTo(2.07416f, 0.880926f, 2.00543f, 0.999974f, 1.89546f, 0.999974f)
      lineTo(1.09829f, 0.999974f)
      cubicTo(0.989747f, 0.999974f, 0.920855f, 0.883699f, 0.972993f, 0.788497f)
      lineTo(1.36105f, 0.0799059f)
      close()
    }
    val matrix = Matrix().apply {
      translate(x = -size.width)
      scale(size.width, size.height)
    }
    path.transform(matrix)
    return Outline.Generic(path)
  }
}
