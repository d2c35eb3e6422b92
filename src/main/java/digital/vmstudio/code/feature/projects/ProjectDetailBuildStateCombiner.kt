/*
 * Packs the android flag, building flag and message into a Triple, unchanged.
 */
package digital.vmstudio.code.feature.projects

class ProjectDetailBuildStateCombiner {
    operator fun invoke(
        android: Boolean,
        building: Boolean,
        msg: String?
    ): Triple<Boolean, Boolean, String?> = Triple(android, building, msg)
}
