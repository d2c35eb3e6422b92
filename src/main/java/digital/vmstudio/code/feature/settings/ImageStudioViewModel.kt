/*
 * Lists image models from a gateway, submits prompts, waits for the result and keeps it as a
 * preview that can be saved to a user-chosen document or into a project folder. generate and
 * resumeJob both hand a gateway result to followJob, which polls while the job is pending and
 * stores it in SharedPreferences, so a new instance resumes that job instead of loading models.
 * showImage sets the preview, imageBytes and mimeType together, and createSaveIntent, save and
 * saveToProject read them. isBusy combines the loading, generating and saving flags, so each
 * action refuses to start while another runs.
 */
package digital.vmstudio.code.feature.settings

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.ai.omniroute.ImageGenerationResult
import digital.vmstudio.code.core.ai.omniroute.OmniRouteImageClient
import digital.vmstudio.code.core.ai.omniroute.PendingImageJob
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.ProjectLocation
import digital.vmstudio.code.core.project.Project
import digital.vmstudio.code.core.project.ProjectRepository
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.sftp.fs.TransferEvent
import java.io.File
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class ImageStudioViewModel @Inject constructor(
    private val gateway: OmniRouteImageClient,
    private val projectRepository: ProjectRepository,
    private val fileSystem: RemoteFileSystem,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    var models by mutableStateOf(emptyList<String>())
        private set
    var projects by mutableStateOf(emptyList<Project>())
        private set
    var selectedModel by mutableStateOf<String?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isGenerating by mutableStateOf(false)
        private set
    /**
     * Compose state like the public flags, so readers of isBusy recompose when a save starts or
     * ends.
     */
    private var isSaving by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
        private set
    var preview by mutableStateOf<Bitmap?>(null)
        private set

    /** The pending job is kept in SharedPreferences so it can be resumed later. */
    private val jobPreferences = context.getSharedPreferences("image_studio_job", Context.MODE_PRIVATE)
    /**
     * Read once at construction, which needs jobPreferences to be initialized first, so it must
     * stay declared above this line.
     */
    private var pendingJob by mutableStateOf(readPendingJob())
    val hasPendingJob: Boolean get() = pendingJob != null
    /**
     * Holds the bytes exactly as the gateway returned them, not the downsampled preview, so saves
     * write the full image.
     */
    private var imageBytes: ByteArray? = null
    private var mimeType: String? = null
    /**
     * Kept so cancel can stop whichever of generate or resumeJob launched last.
     */
    private var generation: Job? = null

    val isBusy: Boolean get() = isLoading || isGenerating || isSaving

    init {
        // Only one of these starts, because each returns early while the other has set isBusy.
        if (hasPendingJob) {
            resumeJob()
        } else {
            refresh()
        }
        viewModelScope.launch {
            // Keeps only projects with a usable remotePath outside the /github/ and /vmhub/ trees,
            // so saveToProject can write into them.
            projectRepository.observeAll().collect { found ->
                projects = found.filter { project ->
                    project.remotePath.isNotBlank() &&
                        !project.remotePath.startsWith("/github/") &&
                        !project.remotePath.startsWith("/vmhub/") &&
                        when (project.location) {
                            // Connector projects are never offered as upload targets.
                            ProjectLocation.CONNECTOR -> false
                            // A local project counts only when it has no server or the "local"
                            // server, which saveToProject also uses when serverId is null.
                            ProjectLocation.LOCAL -> project.serverId == null || project.serverId == "local"
                            ProjectLocation.REMOTE_SSH -> !RemoteFileSystem.isLocalServer(project.serverId)
                        }
                }
            }
        }
    }

    fun refresh() {
        if (isBusy) return
        isLoading = true
        message = null
        viewModelScope.launch {
            try {
                when (val result = gateway.listModels()) {
                    is VmResult.Success -> {
                        models = result.value
                        // Keeps the current choice if it is still advertised, otherwise takes the
                        // first model; e.g. selected "a" with models ["b", "c"] becomes "b", and
                        // an empty list gives null.
                        selectedModel = selectedModel?.takeIf(models::contains) ?: models.firstOrNull()
                        if (models.isEmpty()) message = "The gateway did not advertise image models."
                    }
                    is VmResult.Failure -> message = result.error.summary
                }
            } finally {
                // Runs on failure and cancellation too, so isBusy cannot stay stuck true.
                isLoading = false
            }
        }
    }

    fun selectModel(model: String) {
        if (!isBusy && model in models) selectedModel = model
    }

    fun generate(prompt: String) {
        val model = selectedModel ?: return
        // A stored pending job blocks new prompts until it finishes or forgetJob clears it;
        // prompts are limited to 1 to 4000 characters.
        if (isBusy || hasPendingJob || prompt.isBlank() || prompt.length > 4000) return
        isGenerating = true
        message = null
        generation = viewModelScope.launch {
            try {
                followJob(gateway.generate(model, prompt))
            } finally {
                isGenerating = false
            }
        }
    }

    fun cancel() {
        // Only stops local waiting; a job already saved as pending stays stored, so hasPendingJob
        // remains true until resumeJob or forgetJob.
        generation?.cancel()
        message = "Stopped waiting. The gateway may still complete or charge for this request."
    }

    /** Resumes polling the persisted pending job. */
    fun resumeJob() {
        val job = pendingJob ?: return
        if (isBusy) return
        isGenerating = true
        generation = viewModelScope.launch {
            try {
                followJob(gateway.poll(job))
                // The model list was not loaded while a job was pending; load it now.
                if (!hasPendingJob && preview != null && models.isEmpty()) {
                    // Cleared here because refresh returns at once while isBusy is true.
                    isGenerating = false
                    refresh()
                }
            } finally {
                isGenerating = false
            }
        }
    }

    fun forgetJob() {
        if (isBusy) return
        // Skipped while busy, so it cannot erase a job that followJob is still polling and saving.
        savePendingJob(null)
        message = "Stopped tracking this job. The gateway may still finish it."
    }

    /**
     * Loops over gateway results: a failure shows its summary, Ready shows the image, and Pending
     * saves the job and polls again after 3 seconds. Up to MAX_STATUS_CHECKS polls follow the
     * first result, so with 20 checks the loop waits about 60 seconds before giving up.
     */
    private suspend fun followJob(initial: VmResult<ImageGenerationResult>) {
        var result = initial
        var checks = 0
        while (true) {
            when (val current = result) {
                is VmResult.Failure -> {
                    message = current.error.summary
                    return
                }
                is VmResult.Success -> when (val value = current.value) {
                    is ImageGenerationResult.Ready -> {
                        // The job is forgotten only after the image decodes; if showImage rejects
                        // it, the stored job remains.
                        if (showImage(value.bytes)) savePendingJob(null)
                        return
                    }
                    is ImageGenerationResult.Pending -> {
                        savePendingJob(value.job)
                        message = "The gateway is processing your image. Reopen Image Studio to resume checking."
                        // Stops polling after the limit; the job stays saved for a later resume.
                        if (checks == MAX_STATUS_CHECKS) return
                        checks++
                        delay(3_000)
                        result = gateway.poll(value.job)
                    }
                }
            }
        }
    }

    private fun readPendingJob(): PendingImageJob? {
        // Returns null unless all three keys are stored, so a partly written entry counts as no
        // job.
        val gateway = jobPreferences.getString(PREF_GATEWAY, null) ?: return null
        val credential = jobPreferences.getString(PREF_CREDENTIAL, null) ?: return null
        val statusPath = jobPreferences.getString(PREF_STATUS_PATH, null) ?: return null
        return PendingImageJob(gateway, credential, statusPath)
    }

    private fun savePendingJob(job: PendingImageJob?) {
        // Skips the write when the same job, compared with ==, is already stored, as happens on
        // every Pending poll.
        if (pendingJob == job) return
        // Clears first, so passing null removes every key and readPendingJob then returns null.
        jobPreferences.edit().clear().apply {
            if (job != null) {
                putString(PREF_GATEWAY, job.gateway)
                putString(PREF_CREDENTIAL, job.credentialId)
                putString(PREF_STATUS_PATH, job.statusPath)
            }
        }.apply()
        pendingJob = job
    }

    private suspend fun showImage(bytes: ByteArray): Boolean {
        val (decoded, detectedMime) = withContext(Dispatchers.Default) {
            // The first decode only fills in the size and MIME type, with no pixels allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val detected = bounds.outMimeType
            val longestEdge = maxOf(bounds.outWidth, bounds.outHeight)
            // Rejects formats other than PNG, JPEG and WebP, and any image whose longer edge is 0
            // or above 16384 pixels.
            if (detected !in SUPPORTED_FORMATS || longestEdge !in 1..<16_385) {
                return@withContext null to null
            }
            // Downsamples by the highest power of two not above longestEdge / 512; e.g. 3000 px
            // gives 5, then 4, so the preview's longer edge is 750; below 1024 px the factor is 1.
            bounds.inSampleSize = Integer.highestOneBit(maxOf(1, longestEdge / 512))
            bounds.inJustDecodeBounds = false
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds) to detected
        }
        // The full decode can still return null, which falls through to the error message.
        if (decoded != null && detectedMime != null) {
            preview = decoded
            imageBytes = bytes
            mimeType = detectedMime
            return true
        }
        message = "The gateway returned an unsupported or oversized image."
        return false
    }

    fun createSaveIntent(): Intent? {
        // Returns null until an image has been shown. getValue finds the key because mimeType is
        // only set to a type that passed the SUPPORTED_FORMATS check.
        val detected = mimeType ?: return null
        return Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = detected
            putExtra(Intent.EXTRA_TITLE, "xcodes-image.${SUPPORTED_FORMATS.getValue(detected)}")
        }
    }

    fun save(uri: Uri) {
        val bytes = imageBytes ?: return
        if (isBusy) return
        isSaving = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // A null stream is turned into IOException, so it gets the same message as a
                    // failed write.
                    context.contentResolver.openOutputStream(uri)
                        ?.use { output -> output.write(bytes) }
                        ?: throw IOException()
                }
                message = "Image saved."
            } catch (_: IOException) {
                message = "Could not save the image at that location."
            } catch (_: SecurityException) {
                message = "Permission to save at that location was denied."
            } finally {
                isSaving = false
            }
        }
    }

    /** Uploads to a staging path, then renames it to the final name in the project. */
    fun saveToProject(projectId: String) {
        val bytes = imageBytes ?: return
        val project = projects.firstOrNull { it.id == projectId } ?: return
        val detected = mimeType ?: return
        val extension = SUPPORTED_FORMATS.getValue(detected)
        // Checked after the lookups, so a missing image, project or type returns silently even
        // when not busy.
        if (isBusy) return
        isSaving = true
        // A random UUID in the name keeps each save from overwriting an earlier image.
        val name = "xcodes-image-${UUID.randomUUID()}.$extension"
        val destination = "${project.remotePath.trimEnd('/')}/$name"
        val staging = "$destination.part"
        // Projects without a server go to the "local" server id.
        val serverId = project.serverId ?: "local"
        viewModelScope.launch {
            var temporary: File? = null
            var hasStagedRemoteFile = false
            try {
                val source = withContext(Dispatchers.IO) {
                    // The upload takes a File, so the bytes are first written to a temporary file
                    // in the cache directory.
                    File.createTempFile("xcodes-image-", ".$extension", context.cacheDir)
                        .also { file ->
                            temporary = file
                            file.writeBytes(bytes)
                        }
                }
                // Set before the upload starts, so a failed or partial upload still removes the
                // .part file in finally.
                hasStagedRemoteFile = true
                // lastOrNull collects the whole transfer flow and acts only on its final event.
                when (val uploadResult = fileSystem.upload(serverId, source, staging, false).lastOrNull()) {
                    is TransferEvent.Completed -> when (val rename = fileSystem.rename(serverId, staging, destination)) {
                        is VmResult.Success -> {
                            // After a successful rename the staging path no longer exists, so no
                            // remote delete is attempted.
                            hasStagedRemoteFile = false
                            message = "Saved $name in ${project.name}."
                        }
                        is VmResult.Failure -> message = rename.error.summary
                    }
                    is TransferEvent.Failed -> message = uploadResult.error.summary
                    else -> message = "The project upload did not complete."
                }
            } catch (_: IOException) {
                message = "Could not write the image to the project."
            } catch (_: SecurityException) {
                message = "Permission to write to the project was denied."
            } finally {
                // NonCancellable lets the cleanup finish even when viewModelScope is cancelled
                // during the save.
                withContext(NonCancellable + Dispatchers.IO) {
                    temporary?.delete()
                    if (hasStagedRemoteFile) fileSystem.delete(serverId, staging)
                }
                isSaving = false
            }
        }
    }

    private companion object {
        /**
         * Number of polls after the first result before followJob stops.
         */
        const val MAX_STATUS_CHECKS = 20
        const val PREF_GATEWAY = "gateway"
        const val PREF_CREDENTIAL = "credential"
        const val PREF_STATUS_PATH = "status_path"
        /**
         * Maps each accepted MIME type to the file extension used in saved names.
         */
        val SUPPORTED_FORMATS = mapOf(
            "image/png" to "png",
            "image/jpeg" to "jpg",
            "image/webp" to "webp",
        )
    }
}
