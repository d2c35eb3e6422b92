/*
 * Lists the kinds of check, each carrying a display label such as "Type check".
 */
package digital.vmstudio.code.feature.ai

enum class CheckKind(val label: String) {
    TEST("Tests"),
    LINT("Lint"),
    BUILD("Build"),
    TYPE_CHECK("Type check"),
}
