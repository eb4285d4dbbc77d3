// Stand-in of the host platform: the dock's coroutine-context elements, each read by fromContext().
package fleet.dock.api

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

abstract class DockElementKey<E : CoroutineContext.Element> : CoroutineContext.Key<E> {
  fun fromContext(context: CoroutineContext): E = context[this] ?: error("${this::class.qualifiedName} is not in the coroutine context")
  suspend fun fromContext(): E = fromContext(coroutineContext)
}

/** Ships running in this dock; their coroutines run in [scope]. */
class ShipScope(
  val scope: CoroutineScope,
  val recentShips: RecentShips,
  val defaultShipDescriptor: ShipDescriptor,
) : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> get() = Key
  private val running = MutableStateFlow<Map<ShipId, RunningShipInfo>>(emptyMap())
  val ships: StateFlow<Map<ShipId, RunningShipInfo>> get() = running

  fun register(shipId: ShipId, info: RunningShipInfo) = running.update { it + (shipId to info) }
  fun unregister(shipId: ShipId) = running.update { it - shipId }

  companion object Key : DockElementKey<ShipScope>()
}

/** Ships opened in this dock before, by id; the frontend's recent workspaces follow it. */
class RecentShips : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> get() = Key
  private val recents = MutableStateFlow<Map<ShipId, RecentShipInfo>>(emptyMap())
  val state: StateFlow<Map<ShipId, RecentShipInfo>> get() = recents

  fun add(shipId: ShipId, info: RecentShipInfo) = recents.update { it + (shipId to info) }

  /** Replaces an existing entry by [f]'s result; null removes it. */
  fun update(shipId: ShipId, f: (RecentShipInfo) -> RecentShipInfo?) = recents.update { map ->
    val old = map[shipId] ?: return@update map
    f(old)?.let { map + (shipId to it) } ?: (map - shipId)
  }

  companion object Key : DockElementKey<RecentShips>()
}

class KeyValueStorage {
  private val values = MutableStateFlow<Map<String, String>>(emptyMap())
  operator fun get(key: String): String? = values.value[key]
  operator fun set(key: String, value: String) = values.update { it + (key to value) }
}

class LocalStorage(val global: KeyValueStorage = KeyValueStorage()) : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> get() = Key

  fun wasRecruitBannerShown(): Boolean = global[RECRUIT] == "true"
  fun setRecruitBannerShown() { global[RECRUIT] = "true" }
  fun wasCustomizeFleetBannerShown(): Boolean = global[CUSTOMIZE] == "true"
  fun setCustomizeFleetBannerShown() { global[CUSTOMIZE] = "true" }

  companion object Key : DockElementKey<LocalStorage>() {
    private const val RECRUIT = "recruitBannerShown"
    private const val CUSTOMIZE = "customizeFleetBannerShown"
  }
}

class DockPathKey<T>(name: String)

class DockPaths(private val paths: Map<DockPathKey<*>, Any>) : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> get() = Key

  @Suppress("UNCHECKED_CAST")
  fun <T> getPath(key: DockPathKey<T>): T? = paths[key] as T?

  companion object Key : DockElementKey<DockPaths>()
}

/** The theme the user picked; null until one is picked. */
class SelectedThemeState(val themeId: MutableStateFlow<String?> = MutableStateFlow(null)) : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> get() = Key

  companion object Key : DockElementKey<SelectedThemeState>()
}

/** [quit] completes [exitCode]; the host's main waits for it and ends the process. */
class DockExit : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> get() = Key
  val exitCode: CompletableDeferred<Int> = CompletableDeferred()

  fun quit(code: Int) {
    exitCode.complete(code)
  }

  companion object Key : DockElementKey<DockExit>()
}
