/*
 * Renders an image-generation screen whose state, apart from the prompt text and two menu-open
 * flags, all comes from the view model. The user picks a model from the view model's list, types a
 * prompt, then starts, cancels, resumes or forgets a job, with each control enabled or hidden by
 * the view model's busy, loading, generating and pending-job flags. Once a preview bitmap exists,
 * the screen offers to save it as a PNG or into one of the listed projects.
 */
package digital.vmstudio.code.feature.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel

@Composable
fun ImageStudioScreen(viewModel: ImageStudioViewModel = hiltViewModel()) {
    // rememberSaveable keeps the typed prompt across configuration changes, while the menu flags
    // use plain remember and so start closed again.
    var prompt by rememberSaveable { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    var projectMenuOpen by remember { mutableStateOf(false) }
    // The result callback receives the chosen document's Uri; if the user backs out, result.data
    // is null and save is never called.
    val saveDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> result.data?.data?.let(viewModel::save) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row {
            TextButton(
                onClick = { menuOpen = true },
                enabled = viewModel.models.isNotEmpty() && !viewModel.isBusy,
            ) {
                Text(
                    viewModel.selectedModel ?: "Choose an image model",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                viewModel.models.forEach { id ->
                    DropdownMenuItem(text = { Text(id) }, onClick = { viewModel.selectModel(id); menuOpen = false })
                }
            }
        }
        TextButton(
            onClick = viewModel::refresh,
            enabled = !viewModel.isBusy,
        ) { Text(if (viewModel.isLoading) "Loading models\u2026" else "Refresh image models") }
        OutlinedTextField(
            value = prompt,
            onValueChange = { if (it.length <= 4_000) prompt = it },
            Modifier.fillMaxWidth(),
            label = { Text("Prompt") },
            minLines = 3,
            enabled = !viewModel.isBusy,
        )
        Text("One image per request. Your gateway key\u2019s pricing and limits apply.", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { viewModel.generate(prompt) },
                enabled = !viewModel.isBusy && !viewModel.hasPendingJob && viewModel.selectedModel != null && prompt.isNotBlank(),
            ) { Text(if (viewModel.isGenerating) "Generating\u2026" else "Generate image") }
            // Cancel exists only while a generation is running, so it cannot be pressed at any
            // other time.
            if (viewModel.isGenerating) {
                TextButton(onClick = viewModel::cancel) { Text("Cancel") }
            }
        }
        // Resume and Forget appear only when a pending job exists and nothing is running. Because
        // a pending job also disables Generate, the user has to resolve it before starting a new
        // one.
        if (viewModel.hasPendingJob && !viewModel.isBusy) {
            Row {
                TextButton(onClick = viewModel::resumeJob) { Text("Resume") }
                TextButton(onClick = viewModel::forgetJob) { Text("Forget") }
            }
        }
        viewModel.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        viewModel.preview?.let { preview ->
            val bitmap = remember(preview) { preview.asImageBitmap() }
            Image(
                bitmap = bitmap,
                contentDescription = "Generated image",
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { viewModel.createSaveIntent()?.let(saveDocument::launch) },
                enabled = !viewModel.isBusy,
            ) { Text("Save PNG") }
            // The Box anchors the project dropdown to its button, and the whole option is hidden
            // when there are no projects.
            if (viewModel.projects.isNotEmpty()) {
                Box {
                    TextButton(onClick = { projectMenuOpen = true }, enabled = !viewModel.isBusy) {
                        Text("Save to project")
                    }
                    DropdownMenu(
                        expanded = projectMenuOpen,
                        onDismissRequest = { projectMenuOpen = false },
                    ) {
                        viewModel.projects.forEach { project ->
                            DropdownMenuItem(
                                text = { Text(project.name) },
                                onClick = {
                                    projectMenuOpen = false
                                    viewModel.saveToProject(project.id)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
