// Stand-in of the host platform: usage analytics of one workspace.
package fleet.frontend.fus

import fleet.api.WorkspaceId
import fleet.reporting.fus.api.FusApi

class FleetWorkspaceAnalytics(fusApi: FusApi, workspaceId: WorkspaceId)
