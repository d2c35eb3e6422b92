/*
 * Packs the artifact list, downloading flag and note into one Triple, unchanged.
 */
package digital.vmstudio.code.feature.projects

class ProjectDetailArtifactsCombiner {
    operator fun invoke(
        list: List<ApkArtifact>,
        downloading: Boolean,
        note: String?
    ): Triple<List<ApkArtifact>, Boolean, String?> = Triple(list, downloading, note)
}
