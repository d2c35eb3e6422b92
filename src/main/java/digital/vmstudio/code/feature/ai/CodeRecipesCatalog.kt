/*
 * Defines a fixed, ordered catalog of preset AI prompt recipes that callers read through one
 * shared list. Each entry pairs a string id with a title, a short description, the prompt text
 * itself, a category string, a Material filled icon, an opaque ARGB color and a list of tags.
 * Entries are grouped by category in list order, so anything that walks the list in sequence meets
 * every Beginner recipe first, then Debug, Features, Testing and Release. Nothing here changes at
 * run time: the catalog is built once and then only read.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Source
import androidx.compose.ui.graphics.Color

/**
 * As a Kotlin object, the catalog is a single instance created on first access and shared by every
 * caller. Because of that, ALL and every recipe inside it are built exactly once, and later reads
 * never rebuild them.
 */
object CodeRecipesCatalog {
    /**
     * A read-only List that keeps the order written here. Each category value matches the section
     * comment heading its group, and every id is distinct as written, so an id picks out one
     * recipe. A new recipe belongs inside its category's group, or the grouping breaks for
     * anything that shows the list in sequence. Two prompts open with an at-sign token instead of
     * plain prose. Several icons, and one color, appear on more than one recipe. Nothing in the
     * catalog checks the category spelling, so a typo creates a new category for any reader.
     */
    val ALL = listOf(
        // ── 1. CODEBASE ONBOARDING & UNDERSTANDING ──
        CodeRecipe(
            id = "explain_project",
            title = "Explain Project Architecture",
            description = "High-level overview of tech stack, module structure, and entry points",
            prompt = "Walk me through this project: what does it do, what modules and architecture patterns are used, and where are the main entry points?",
            category = "Beginner",
            icon = Icons.Default.Folder,
            accentColor = Color(0xFF10B981),
            tags = listOf("explain", "architecture", "overview")
        ),
        CodeRecipe(
            id = "explain_screen",
            title = "Explain Current Screen / Logic",
            description = "Step-by-step breakdown of how state, ViewModel, and UI compose",
            prompt = "Explain how this screen or component works step-by-step in plain English: how is state managed, where do events go, and how is data fetched?",
            category = "Beginner",
            icon = Icons.Default.Code,
            accentColor = Color(0xFF38BDF8),
            tags = listOf("explain", "state", "ui")
        ),
        CodeRecipe(
            id = "how_to_run",
            title = "How Do I Build & Test This?",
            description = "Step-by-step instructions for running, building APK, and testing",
            prompt = "Provide exact commands and step-by-step instructions to compile, test, and package this project into a release APK.",
            category = "Beginner",
            icon = Icons.Default.PlayArrow,
            accentColor = Color(0xFFA855F7),
            tags = listOf("build", "run", "guide")
        ),

        // ── 2. DEBUGGING & FIXING ERRORS ──
        CodeRecipe(
            id = "fix_stacktrace",
            title = "Fix Crash or Runtime Error",
            description = "Trace root cause of a crash and apply minimal, non-breaking fix",
            prompt = "Analyze the recent error or stack trace, identify the exact root cause, explain why it happened, and apply a minimal and correct fix.",
            category = "Debug",
            icon = Icons.Default.BugReport,
            accentColor = Color(0xFFEF4444),
            tags = listOf("fix", "crash", "error")
        ),
        CodeRecipe(
            id = "find_memory_leaks",
            title = "Audit Memory & Coroutine Leaks",
            description = "Detect unclosed streams, memory leaks, and uncancelled scopes",
            prompt = "Inspect this module for memory leaks, unclosed streams or cursors, unnecessary Compose recompositions, and uncancelled CoroutineScopes.",
            category = "Debug",
            icon = Icons.Default.AutoAwesome,
            accentColor = Color(0xFFF97316),
            tags = listOf("leak", "memory", "coroutines")
        ),
        CodeRecipe(
            id = "fix_ui_glitches",
            title = "Fix Compose UI Layout Glitches",
            description = "Resolve padding overlaps, keyboard scrolling issues, and jank",
            prompt = "Inspect this Jetpack Compose layout for UI glitches, keyboard overlap, clipping issues, and ensure smooth Material 3 scrolling.",
            category = "Debug",
            icon = Icons.Default.Build,
            accentColor = Color(0xFFEC4899),
            tags = listOf("compose", "ui", "layout")
        ),

        // ── 3. FEATURE IMPLEMENTATION ──
        CodeRecipe(
            id = "create_m3_screen",
            title = "Create Material 3 Screen",
            description = "Modern screen with loading, empty, and error states",
            prompt = "Implement a modern Material 3 Jetpack Compose screen with StateFlow state handling, smooth animations, empty/loading states, and dark mode support.",
            category = "Features",
            icon = Icons.Default.Code,
            accentColor = Color(0xFF6366F1),
            tags = listOf("screen", "compose", "m3")
        ),
        CodeRecipe(
            id = "add_room_cache",
            title = "Add Room Database Offline Cache",
            description = "Entity, DAO, and repository with Flow updates",
            prompt = "Implement an offline-first Room database entity, DAO, and repository pattern with Flow streaming updates for this data model.",
            category = "Features",
            icon = Icons.Default.Folder,
            accentColor = Color(0xFF14B8A6),
            tags = listOf("room", "database", "offline")
        ),
        CodeRecipe(
            id = "input_validation",
            title = "Form Input Validation & Errors",
            description = "Add real-time validation, error helpers, and haptic feedback",
            prompt = "Add robust form input validation with inline helper texts, error borders, sanitized input handling, and subtle haptic feedback.",
            category = "Features",
            icon = Icons.Default.Check,
            accentColor = Color(0xFFEAB308),
            tags = listOf("validation", "form", "input")
        ),

        // ── 4. TESTING & QUALITY ASSURANCE ──
        CodeRecipe(
            id = "write_unit_tests",
            title = "Write Unit Tests with MockK",
            description = "Comprehensive JUnit 4/5 tests covering happy paths and edge cases",
            prompt = "Write comprehensive unit tests with MockK and Kotlin Coroutines Test covering happy paths, edge cases, error states, and boundary conditions.",
            category = "Testing",
            icon = Icons.Default.Security,
            accentColor = Color(0xFF06B6D4),
            tags = listOf("test", "mockk", "junit")
        ),
        CodeRecipe(
            id = "security_credential_audit",
            title = "Audit Credentials & Hardcoded Keys",
            description = "Strict scan for leaked tokens, cleartext secrets, and vulnerabilities",
            prompt = "Run a strict security audit on this module. Check for hardcoded API keys, exposed credentials, plaintext secrets, and insecure endpoints.",
            category = "Testing",
            icon = Icons.Default.Security,
            accentColor = Color(0xFFF43F5E),
            tags = listOf("security", "audit", "secrets")
        ),

        // ── 5. TOOLS & PRODUCTIVITY ──
        CodeRecipe(
            id = "review_git_diff",
            title = "Review Git Diff for Regressions",
            description = "Pre-commit review of all modified files and potential bugs",
            prompt = "@git-diff Review all uncommitted changes in detail. Highlight any potential regressions, style inconsistencies, or missing imports before committing.",
            category = "Release",
            icon = Icons.Default.Source,
            accentColor = Color(0xFFF59E0B),
            tags = listOf("diff", "git", "review")
        ),
        CodeRecipe(
            id = "audit_release_apk",
            title = "Audit Gradle Release Build & R8",
            description = "Verify shrinker rules, Proguard configuration, and APK readiness",
            prompt = "Audit the Gradle release configuration, Proguard/R8 rules, and asset packaging to ensure clean, shrink-optimized APK compilation without runtime crashes.",
            category = "Release",
            icon = Icons.Default.Build,
            accentColor = Color(0xFF8B5CF6),
            tags = listOf("gradle", "r8", "release")
        ),
        CodeRecipe(
            id = "dispatch_paperclip",
            title = "Dispatch 24/7 Background Task to Paperclip",
            description = "Hand off heavy refactoring to VPS developer fleet",
            prompt = "@paperclip Dispatch this autonomous development task to the Paperclip fleet on dispatch.example: plan architecture, apply fixes, and report diff.",
            category = "Release",
            icon = Icons.Default.PlayArrow,
            accentColor = Color(0xFF6366F1),
            tags = listOf("paperclip", "vps", "fleet")
        )
    )
}
