/*
 * Auth and version endpoints of the server stand-in (see StandInServer.kt).
 */
package standin.server

import io.ktor.server.routing.Route

internal fun Route.authRoutes(state: ServerState) {
}
