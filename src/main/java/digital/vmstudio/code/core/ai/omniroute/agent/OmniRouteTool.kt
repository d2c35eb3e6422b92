/*
 * Catalogs the agent's tools as a fixed enum, pairing each snake_case wire name with a
 * plain-English description of what the tool does and which arguments it expects. The companion
 * lookup turns an incoming name string back into its constant. It gives null for anything
 * unrecognised, so callers decide how to treat an unknown tool.
 */
package digital.vmstudio.code.core.ai.omniroute.agent

/**
 * toolName is the exact string fromToolName compares against, so each one must stay unique and
 * keep its spelling. description is free text carried with it, and argument names written in it
 * (file_id, repo, run_id and so on) appear nowhere else in this enum.
 */
enum class OmniRouteTool(val toolName: String, val description: String) {
    /**
     * Declaration order is the order of entries, which is also the order fromToolName scans;
     * reordering constants changes no lookup result while all names stay distinct.
     */
    READ_FILE(
        "read_file",
        "Read a text file's contents from the project. Fails if the file is too large or does not exist."
    ),
    LIST_DIRECTORY(
        "list_directory",
        "List the files and subdirectories at a path in the project."
    ),
    /**
     * WRITE_FILE and EDIT_FILE split whole-file replacement from in-place substitution: the first
     * takes complete content, while the second names target_content and replacement_content.
     */
    WRITE_FILE(
        "write_file",
        "Create or overwrite a text file with the given content. Always writes the complete file."
    ),
    EDIT_FILE(
        "edit_file",
        "Perform a targeted search-and-replace edit on an existing file. Replaces target_content with replacement_content."
    ),
    GREP_SEARCH(
        "grep_search",
        "Search for a pattern or regular expression across files in the project. Returns matching files and lines."
    ),
    WEB_FETCH(
        "web_fetch",
        "Fetch a public web page or text URL (http or https) and return its readable text, up to about 20,000 characters. Use it for documentation, changelogs and API references."
    ),
    /**
     * RUN_COMMAND's description says its commands get the same safety review as typed ones, while
     * RUN_BUILD below names one fixed Gradle task instead of taking a command.
     */
    RUN_COMMAND(
        "run_command",
        "Run a shell command on the server and return its output. Subject to the same safety review as a command a person types."
    ),
    RUN_BUILD(
        "run_build",
        "Build the project (run ./gradlew assembleRelease) from the working directory and return the artifact path plus build output."
    ),
    LIST_APKS(
        "list_apks",
        "List APK files under a directory (defaults to the working directory)."
    ),
    GOOGLE_SHEET_READ(
        "google_sheet_read",
        "Read rows and cells from a Google Spreadsheet by spreadsheet_id and range (e.g. Sheet1!A1:D10)."
    ),
    GOOGLE_SHEET_APPEND(
        "google_sheet_append",
        "Append a row of comma-separated or tab-separated values to a Google Spreadsheet by spreadsheet_id and range."
    ),
    GOOGLE_DRIVE_LIST(
        "google_drive_list",
        "Search and list files and folders in Google Drive. Optionally provide folder_id (e.g. 'root' or specific ID) or query (e.g. name contains 'plan')."
    ),
    GOOGLE_DRIVE_READ(
        "google_drive_read",
        "Read contents of a Google Drive file, code file, or export a Google Doc/Sheet to text/markdown/CSV. Requires file_id."
    ),
    XBRAIN_DRIVE_LIST(
        "xbrain_drive_list",
        "List folders and files in the X-Brain shared Drive. Omit folder_id for the shared root."
    ),
    /**
     * The role examples exist only inside this description; nothing in this enum restricts role to
     * those values.
     */
    INVOKE_SUBAGENT(
        "invoke_subagent",
        "Launch an autonomous specialized subagent in the background or parallel loop (e.g. role='research', 'architect', 'coder', 'auditor', 'tester'). The subagent performs the given prompt and returns its findings and execution report."
    ),
    WORDPRESS_FILE_LIST(
        "wordpress_file_list",
        "List files and folders inside a remote WordPress site (themes, plugins, wp-content) via HTTPS REST API without VPS or SSH root access."
    ),
    WORDPRESS_FILE_READ(
        "wordpress_file_read",
        "Read contents of a PHP, CSS, JS, HTML, or JSON file on a remote WordPress site via HTTPS REST API."
    ),
    WORDPRESS_FILE_WRITE(
        "wordpress_file_write",
        "Create or overwrite a file on a remote WordPress site (themes, plugins, templates) via HTTPS REST API."
    ),
    /**
     * Each of the three MCP entries names its arguments in its description, as the agent loop's
     * schema names them: server, tool and arguments here, none for listing, and uri for reading
     * resources.
     */
    MCP_CALL(
        "mcp_call",
        "Execute an action/tool on a connected Model Context Protocol (MCP) server (e.g. WordPress, external API, custom app, database). Requires tool, and optionally server and arguments (a JSON object string)."
    ),
    MCP_LIST_TOOLS(
        "mcp_list_tools",
        "List all tools and capabilities advertised by connected Model Context Protocol (MCP) servers."
    ),
    MCP_RESOURCE_READ(
        "mcp_resource_read",
        "Read content from a Model Context Protocol (MCP) resource URI (e.g. database schema, project spec, API docs). Requires uri."
    ),
    PLAY_STORE_STATUS(
        "play_store_status",
        "Check Google Play Console release tracks (Internal, Alpha, Beta, Production), active rollout status, and version codes for Android apps."
    ),
    KAGGLE_STATUS(
        "kaggle_status",
        "Check Kaggle Cloud compute connection, GPU/TPU compute quota, and account status."
    ),
    KAGGLE_DISPATCH(
        "kaggle_dispatch",
        "Dispatch a batch AI training or compute script/notebook to Kaggle Cloud GPU/TPU."
    ),
    HUB_SYSTEM_STATUS(
        "hub_system_status",
        "Query VM Project Hub companion server diagnostics, connected microservices, and active cloud infrastructure."
    ),
    /**
     * Of the GitHub entries, only this description states a default: ref falls back to 'main' when
     * it is omitted.
     */
    GITHUB_DISPATCH_ACTION(
        "github_dispatch_action",
        "Trigger a GitHub Actions workflow (CI/CD build, deployment, or tests) on a repository via workflow_dispatch. Requires repo (owner/repo), workflow_id (e.g. 'deploy.yml' or 'build.yml'), and optionally ref (branch name, defaults to 'main')."
    ),
    GITHUB_LIST_WORKFLOWS(
        "github_list_workflows",
        "List all GitHub Actions CI/CD workflows configured for a repository. Requires repo (owner/repo)."
    ),
    GITHUB_LIST_RUNS(
        "github_list_runs",
        "List recent workflow execution runs with conclusion statuses (success, failure, in_progress, queued). Requires repo (owner/repo) and optional workflow_id."
    ),
    GITHUB_GET_RUN_JOBS(
        "github_get_run_jobs",
        "Inspect individual job steps, execution statuses, and failure details for a specific GitHub Actions workflow run. Requires repo (owner/repo) and run_id."
    ),
    GITHUB_GET_JOB_LOGS(
        "github_get_job_logs",
        "Fetch the build and execution logs for a specific GitHub Actions job to diagnose test failures, compilation errors, or build issues. Requires repo (owner/repo) and job_id."
    ),
    GITHUB_CREATE_WORKFLOW(
        "github_create_workflow",
        "Create or update a GitHub Actions CI/CD workflow YAML file under .github/workflows/. Requires repo (owner/repo), file_name (e.g. 'android.yml'), and yaml_content."
    ),
    GITHUB_SYNC_LOCAL(
        "github_sync_local",
        "Scan local file modifications in a phone-cloned GitHub repository and commit + push them directly to GitHub without requiring a VPS or Git CLI."
    ),
    /**
     * ASK_USER is the last constant, so the semicolon after it ends the entry list and lets the
     * companion object follow.
     */
    ASK_USER(
        "ask_user",
        "Ask the user a question, prompt for setup credentials (e.g. WordPress Application Password, MCP server configuration, API keys), or request explicit user decisions during execution."
    );

    companion object {
        /**
         * Scans entries with case-sensitive equality on toolName and returns the first match, or
         * null when none matches. "read_file" gives READ_FILE, while "READ_FILE", or "read_file"
         * with a trailing space, gives null.
         */
        fun fromToolName(name: String): OmniRouteTool? =
            entries.firstOrNull { it.toolName == name }
    }
}
