/*
 * Describes one external service the app can link to: its metadata and status, plus suspending
 * actions to configure, test and disconnect it, each reporting back through a ConnectorResult.
 */
package digital.vmstudio.code.core.connectors

interface Connector {
    val info: ConnectorInfo
    /**
     * Readable without suspending, unlike status() below.
     */
    val status: ConnectorStatus

    suspend fun status(): ConnectorStatus
    suspend fun testConnection(): ConnectorResult
    suspend fun disconnect(): ConnectorResult

    /** Values to show when the settings screen (re)opens; empty by default. */
    suspend fun currentFieldValues(): Map<String, String> = emptyMap()

    /**
     * Configure the connector with the given settings/credentials.
     */
    suspend fun configure(settings: Map<String, String>): ConnectorResult

    /**
     * The connector's one-click OAuth action, if it has one. Connectors with no
     * such action return null.
     *
     * @param openUrl invoked with a URL to open in a browser.
     */
    suspend fun startOneClickOAuth(openUrl: (String) -> Unit): ConnectorResult? = null
}
