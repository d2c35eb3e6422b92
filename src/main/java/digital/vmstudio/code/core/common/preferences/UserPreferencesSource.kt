/*
 * Contract for supplying user preferences as a Flow that callers collect.
 */
package digital.vmstudio.code.core.common.preferences

import kotlinx.coroutines.flow.Flow

interface UserPreferencesSource {
    val preferences: Flow<UserPreferences>
}
