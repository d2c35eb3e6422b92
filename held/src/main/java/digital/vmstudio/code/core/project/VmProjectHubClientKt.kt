/*
 * Private shorthands that read a key from a JsonObject as a loose string, Int or Long through the
 * shared json helpers, each nullable.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.network.json.jsonInt
import digital.vmstudio.code.core.network.json.jsonLong
import digital.vmstudio.code.core.network.json.jsonLooseString
import kotlinx.serialization.json.JsonObject

private fun JsonObject.str(key: String): String? = jsonLooseString(key)

private fun JsonObject.int(key: String): Int? = jsonInt(key)

private fun JsonObject.long(key: String): Long? = jsonLong(key)
