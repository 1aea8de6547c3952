/*
 * Reads resource bytes or builds resource URIs by adding this module's fixed resource folder in
 * front of each given path.
 */
package telrerex.composeapp.generated.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
object Res {
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/telrerex.composeapp.generated.resources/" + path)

  /**
   * Can throw URISyntaxException when the joined path does not form a valid URI.
   */
  @Throws(URISyntaxException::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/telrerex.composeapp.generated.resources/" + path)

  object drawable {
  }

  object string {
  }

  object array {
  }

  object plurals {
  }

  object font {
  }
}
