/*
 * Checks that connecting to a remote workspace server registers that server's providers in the
 * topology. Each test starts a WorkspaceServer on this machine with a flow of providers, runs
 * remoteFsdWorker, and creates a RemoteFsdEndpointsEntity with the server's address and secret. It
 * then runs the body inside runRemoteFsdConnection. The body watches the endpoints, service
 * providers, services and implementations that appear, change with the provider flow, and go when
 * the holder is deleted.
 */
package fleet.supervisor.impl.ship

import fleet.api.topology.HostId
import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.api.topology.Route
import fleet.api.topology.ServiceDescription
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.impl.Implementation
import fleet.common.topology.impl.ImplementationContainer
import fleet.kernel.change
import fleet.kernel.resetStore
import fleet.kernel.waitFor
import fleet.kernel.withKernel
import fleet.net.HttpClientApi
import fleet.rpc.core.WorkspaceServer
import fleet.rpc.core.WorkspaceServers
import fleet.supervisor.api.util.RemoteFsdConnectionInput
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import fleet.supervisor.api.util.runRemoteFsdConnection
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds

class RemoteFsdTest {
  /**
   * Used as both host ids of every provider in these tests.
   */
  private val host = HostId("this machine")

  // A workspace server on this machine serves the provider; its endpoints holder is connected while body runs.
  private fun remoteFsdTest(provider: Provider, body: suspend CoroutineScope.(RemoteFsdEndpointsEntity) -> Unit) =
    remoteFsdTest(MutableStateFlow(mapOf(ProviderId(UID.random()) to provider)), body)

  private fun remoteFsdTest(providers: MutableStateFlow<Map<ProviderId, Provider>>,
                            body: suspend CoroutineScope.(RemoteFsdEndpointsEntity) -> Unit) = runBlocking {
    // Clears the store first, so entities left by an earlier test are not counted here.
    resetStore()
    // Bounds the whole test, including every wait in the body, to 30 seconds.
    withTimeout(30.seconds) {
      withKernel {
        val input = RemoteFsdConnectionInput("localhost:8421", "secret")
        val server = launch { WorkspaceServers.serve(WorkspaceServer(input.address, input.secret, providers)) }
        val worker = launch { remoteFsdWorker(HttpClientApi()) }
        // The holder gets the same address and secret that the server was started with.
        val holder = change {
          new(RemoteFsdEndpointsEntity) {
            it[RemoteFsdEndpointsEntity.AddressAttr] = input.address
            it[RemoteFsdEndpointsEntity.SecretAttr] = input.secret
          }
        }
        // The body runs while the connection is up, and the steps below run only after this call
        // returns.
        runRemoteFsdConnection(MutableStateFlow(input), input, holder, body)
        // The server and the worker are children launched in this scope and would keep it from
        // completing while they run; cancelling them lets withKernel and runBlocking finish.
        worker.cancel()
        server.cancel()
      }
    }
  }

  @Test
  fun `an endpoints holder gets the providers of its server registered, and they go with it`() =
    remoteFsdTest(Provider(Route("fsd"), host, host, "files", capabilities = mapOf("fleet.fs.FsApi" to ServiceDescription("fs")))) { holder ->
      waitFor { ImplementationContainer.all().isNotEmpty() }
      val endpoint = holder.endpoints.single()
      assertEquals(Route("fsd"), endpoint.route)
      val serviceProvider = ServiceProviderEntity.all().single()
      assertEquals(endpoint to "files", serviceProvider.endpoint to serviceProvider.presentableName)
      val service = ServiceEntity.all().single()
      assertEquals(Triple("fleet.fs.FsApi", "fs", serviceProvider), Triple(service.apiFqn, service.id, service.provider))
      // The implementation registered for the remote service is a proxy.
      assertIs<Implementation.Proxy>(ImplementationContainer.all().single { it.service == service }.impl)

      // Deleting the holder removes everything registered for it, in the same change: endpoints,
      // service providers, services and implementations.
      change { holder.delete() }
      assertEquals(emptyList(), listOf(TopologyEndpointEntity, ServiceProviderEntity, ServiceEntity, ImplementationContainer).flatMap { it.all() })
    }

  @Test
  fun `a provider without capabilities registers no service`() =
    remoteFsdTest(Provider(Route("fsd"), host, host)) { holder ->
      waitFor { ServiceProviderEntity.all().isNotEmpty() }
      assertEquals(holder.endpoints.single(), ServiceProviderEntity.all().single().endpoint)
      assertEquals(emptySet(), ServiceEntity.all())
    }

  @Test
  fun `a provider the server no longer serves loses its endpoint`() {
    val providers = MutableStateFlow(mapOf(ProviderId(UID.random()) to Provider(Route("fsd"), host, host)))
    remoteFsdTest(providers) { holder ->
      waitFor { holder.endpoints.isNotEmpty() }
      // Replacing the map drops the provider on route fsd and adds one on fsd2.
      providers.value = mapOf(ProviderId(UID.random()) to Provider(Route("fsd2"), host, host))
      waitFor { holder.endpoints.map { it.route } == listOf(Route("fsd2")) }
      // The service provider of the old route goes along with its endpoint.
      assertEquals(setOf(Route("fsd2")), ServiceProviderEntity.all().mapTo(HashSet()) { it.endpoint.route })
    }
  }
}
