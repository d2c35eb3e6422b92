package digital.vmstudio.code.core.connectors

/**
 * A single configuration input the settings screen renders for a connector.
 *
 * @param key the settings key, e.g. "client_id".
 * @param label human-friendly name, e.g. "GitHub OAuth Client ID".
 * @param placeholder example/hint text shown in an empty field.
 * @param isSecret whether the input holds a secret.
 * @param defaultValue initial value.
 * @param required whether the field is required.
 * @param helperText guidance shown under the field.
 */
data class ConnectorFieldSpec(
    val key: String,
    val label: String,
    val placeholder: String = "",
    val isSecret: Boolean = false,
    val defaultValue: String = "",
    val required: Boolean = true,
    val helperText: String = "",
)
