/*
 * Matches a repo-relative path against a longer display path, either by exact equality or by a
 * suffix that starts at a slash.
 */
package digital.vmstudio.code.feature.ai

/**
 * Checks whether a repo-relative path (e.g. `app/src/Main.kt`) names the same file as this
 * display path (e.g. `projects/myapp/app/src/Main.kt`). "Same file" holds when the two are
 * identical after removing a leading `./` from [repoRelative], OR when this path ends with
 * it at a segment boundary.
 *
 * Uses the leading-slash guard so we never match by a bare trailing *string* alone
 * (e.g. `moduleA/Foo.kt` must not match `mymoduleA/Foo.kt`). A null or blank
 * [repoRelative] never matches.
 */
internal fun String.isSamePath(repoRelative: String?): Boolean {
    if (repoRelative.isNullOrBlank()) return false
    val normalised = repoRelative.removePrefix("./")
    // For example, `a/b/Foo.kt` matches `./b/Foo.kt` through the suffix `/b/Foo.kt`, while
    // `ab/Foo.kt` does not match `b/Foo.kt`.
    return this == normalised || this.endsWith("/$normalised")
}
