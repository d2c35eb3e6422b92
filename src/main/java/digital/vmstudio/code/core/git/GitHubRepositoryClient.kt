package digital.vmstudio.code.core.git

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

fun GitHubRepository.codespacesUrl(): String {
    require(Regex("").matches(fullName)) {
        "GitHub returned an invalid repository name."
    }
    val encoded = URLEncoder.encode(fullName, StandardCharsets.UTF_8.name())
    return "https://github.com/codespaces/new?repo=$encoded"
}
