/*
 * Recognises verification work: it spots prompts asking whether the workspace is reachable,
 * classifies a lone shell command as a test, lint, build or type-check run, and grades transcript
 * tool calls into outcomes. Classification and lookup both key on command text, and the latest
 * matching tool call is graded against whether the run is still active. Nothing here keeps state
 * beyond the constant regex and flag set.
 */
package digital.vmstudio.code.feature.ai

import java.util.Locale

/**
 * Used with matches(), so the whole normalized prompt must fit: "can you see my vps folder"
 * matches, "can you see my vps folder now" does not.
 */
private val workspaceAccessQuestion = Regex(
    "(?:can you (?:see|access|read)|(?:check|verify)(?: access to)?) " +
        "(?:my |the |this |our )?" +
        "(?:vps(?: folder| workspace)?|(?:selected |current )?(?:workspace|project folder))",
)

internal fun isWorkspaceAccessQuestion(prompt: String): Boolean {
    // "Can you access the workspace?" becomes "can you access the workspace", which matches.
    val normalized = prompt.trim().trimEnd('?', '.', '!').lowercase(Locale.ROOT)
    return normalized == "/verify workspace" || workspaceAccessQuestion.matches(normalized)
}

private val NON_VERIFICATION_FLAGS = setOf(
    "--exclude-task",
    "--dry-run",
    "--help",
    "-h",
    "--version",
    "--listTests",
    "--collect-only",
)

internal fun checkKind(command: String): CheckKind? {
    // Compound or redirected shell commands are never treated as a single check.
    if (command.any { it in "&|;<>\n\r`$" }) return null

    // An empty command splits to a single empty string, so first() cannot throw and the empty
    // executable falls to null.
    val parts = Regex("\\s+").split(command.trim())
    // Both separator styles and Windows suffixes are stripped, so "./gradlew.bat test" yields
    // "gradlew".
    val executable = parts.first().substringAfterLast('/').substringAfterLast('\\')
        .removeSuffix(".bat")
        .removeSuffix(".cmd")
        .removeSuffix(".exe")
    val arguments = parts.drop(1)
    if (arguments.any { it in NON_VERIFICATION_FLAGS || it.startsWith("--exclude-task=") }) return null
    // "-m" is rejected only for Gradle, because other tools use it differently, as in "python -m
    // pytest".
    if (executable in setOf("gradle", "gradlew") && (arguments.contains("-m") || arguments.contains("-x"))) return null

    // For npm, pnpm, yarn and bun, leading "run" tokens are skipped, so "npm run test" and "npm
    // test" both give TEST. tsc counts only with "--noEmit".
    return when (executable) {
        // All non-flag tasks must map to the same kind, otherwise the command is not classified.
        "gradle", "gradlew" -> arguments
            .filterNot { it.startsWith('-') }
            .map { task ->
                val name = task.substringAfterLast(':')
                // "gradlew clean test" maps to [null, TEST]; distinct keeps both, so singleOrNull
                // gives null. ":app:testDebugUnitTest" reduces to "testDebugUnitTest" and gives
                // TEST. "tests" gives null because an uppercase letter must follow "test".
                when {
                    name == "test" || name.matches(Regex("test[A-Z][A-Za-z0-9]*")) -> CheckKind.TEST
                    name == "lint" || name.matches(Regex("lint[A-Z][A-Za-z0-9]*")) -> CheckKind.LINT
                    name == "build" || name == "assemble" ||
                        name.matches(Regex("(?:assemble|bundle)[A-Z][A-Za-z0-9]*")) -> CheckKind.BUILD
                    else -> null
                }
            }
            .distinct()
            .singleOrNull()

        "npm", "pnpm", "yarn", "bun" -> when (arguments.dropWhile { it == "run" }.firstOrNull()) {
            "test" -> CheckKind.TEST
            "lint" -> CheckKind.LINT
            "build" -> CheckKind.BUILD
            "typecheck", "type-check" -> CheckKind.TYPE_CHECK
            else -> null
        }

        "tsc" -> CheckKind.TYPE_CHECK.takeIf { arguments.contains("--noEmit") }
        "eslint", "shellcheck", "golangci-lint" -> CheckKind.LINT
        "vitest", "jest", "pytest" -> CheckKind.TEST
        "python", "python3" -> CheckKind.TEST.takeIf { arguments.take(2) == listOf("-m", "pytest") }
        "ruff" -> CheckKind.LINT.takeIf { arguments.firstOrNull() == "check" }

        "go", "cargo", "flutter", "dotnet" -> when (arguments.firstOrNull()) {
            "test" -> CheckKind.TEST
            "build" -> CheckKind.BUILD
            "clippy", "analyze" -> CheckKind.LINT
            else -> null
        }

        else -> null
    }
}

/**
 * Order matters: the pending and running states count only while the run is active, and the
 * rejection and blocked messages are checked before the generic FAILED.
 */
internal fun commandOutcome(tool: TranscriptItem.ToolCall, runActive: Boolean): CommandOutcome {
    return when {
        runActive && tool.isPendingApproval -> CommandOutcome.BLOCKED
        runActive && tool.isRunning -> CommandOutcome.RUNNING
        tool.isError && (
            tool.output == "Rejected by user" ||
                tool.output == "The ${tool.name} tool call was not approved." ||
                tool.output == "Command not run: You did not approve it." ||
                tool.output == "Command not run\nYou did not approve it."
            ) -> CommandOutcome.SKIPPED

        tool.isError && (
            tool.output == "This command is blocked" ||
                tool.output?.startsWith("This command is blocked:") == true ||
                tool.output?.startsWith("This command is blocked\n") == true
            ) -> CommandOutcome.BLOCKED
        tool.completed && tool.isError -> CommandOutcome.FAILED
        tool.completed -> CommandOutcome.PASSED
        else -> CommandOutcome.UNKNOWN
    }
}

/**
 * Both sides are trimmed, and a call with a null command never matches. The last match wins, so a
 * re-run supersedes earlier attempts, and an empty list gives null.
 */
internal fun latestCheckEvidence(
    command: String,
    evidence: List<TranscriptItem.ToolCall>,
): TranscriptItem.ToolCall? = evidence.lastOrNull { it.command?.trim() == command.trim() }
