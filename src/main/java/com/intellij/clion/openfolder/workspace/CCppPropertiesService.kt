/*
 * Mirrors a c_cpp_properties.json configuration into the project's workspace model, as a
 * CCppWorkspaceEntity, and into a separate set of OC resolve configurations stored under
 * MODEL_KEY. start() subscribes listeners for file, workspace, toolchain and module-import
 * changes, and each of them calls update(). update() runs on updateScope: it resolves the
 * properties, rewrites the entity in a storage builder, builds a modifiable OC model, collects
 * compiler info and then commits both. Problems gathered along the way go into a replaying flow
 * that is debounced before problemCollector handles them. The cache of expanded recursive include
 * paths is shared state guarded by a mutex, and it is cleared whenever the watched files change.
 */
package com.intellij.clion.openfolder.workspace

import com.intellij.clion.openfolder.CCppPropertiesOptions
import com.intellij.clion.openfolder.CLionOpenFolderBundle
import com.intellij.clion.openfolder.diagnostics.CompilerInfoProblem
import com.intellij.clion.openfolder.diagnostics.DiagnosticsError
import com.intellij.clion.openfolder.diagnostics.LimitedRemoteToolchainFunctionalityProblem
import com.intellij.clion.openfolder.diagnostics.MacFrameworkUsageWithIncorrectToolchain
import com.intellij.clion.openfolder.diagnostics.ProblemSet
import com.intellij.clion.openfolder.diagnostics.ProblemSetBuilder
import com.intellij.clion.openfolder.diagnostics.UnsupportedRemoteDefaultToolchainProblem
import com.intellij.clion.openfolder.fus.CCppPropertiesStatisticsCollector
import com.intellij.clion.openfolder.isValidCCppPropertiesFile
import com.intellij.clion.openfolder.json.CCppProperties
import com.intellij.clion.openfolder.json.CCppPropertiesResolver
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.ide.trustedProjects.TrustedProjectsListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.toBuilder
import com.intellij.util.containers.FileCollectionFactory
import com.intellij.util.containers.MultiMap
import com.intellij.util.system.OS
import com.jetbrains.cidr.CidrWorkspaceSettings
import com.jetbrains.cidr.ReactiveBulkFileListener
import com.jetbrains.cidr.coroutines.PreemptiveCoroutineScope
import com.jetbrains.cidr.cpp.external.system.service.ExternalModuleImportListener
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsListener
import com.jetbrains.cidr.cpp.toolchains.project.OCResolveConfigurationToolchainProvider
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInitializationUtil
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceInstantaneousStateChangeListener
import com.jetbrains.cidr.system.MappedHost
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlin.io.path.name
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/**
 * Project-level service that owns the c_cpp_properties integration; every listener created in
 * start() reaches back to this instance through project.service.
 */
@Service(Service.Level.PROJECT)
class CCppPropertiesService(
  internal val project: Project,
  private val scope: CoroutineScope,
) : Disposable.Default {
  /**
   * Every update job is launched here, so FileWatcher can call cancelAllChildren to stop a running
   * update before it starts a fresh one.
   */
  private val updateScope = PreemptiveCoroutineScope("CCppPropertiesService - update", scope)
  /**
   * With replay = 1 and DROP_OLDEST, tryEmit never suspends or fails, and only the newest problem
   * set is kept for the collector.
   */
  private val notifyProblems = MutableSharedFlow<ProblemSet>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  internal val resolver = CCppPropertiesResolver(project)
  /**
   * Maps a recursive include path to the header paths it expands to. It is read and written only
   * under includedHeadersCacheLock and is cleared when the config file or a watched directory
   * structure changes.
   */
  private val includedHeadersCache = HashMap<HeadersSearchPath, List<HeadersSearchPath>>()
  private val includedHeadersCacheLock = Mutex()
  /**
   * Parented to the service scope's Job, so awaiting it is cancelled together with the service. It
   * is completed after the first update attempt, whether that attempt succeeds, fails or is
   * skipped for an untrusted project, so awaitFirstUpdate cannot hang on an error.
   */
  private val firstUpdateIndicator = CompletableDeferred<Unit>(scope.coroutineContext[Job])

  val workingDirectory: Path
    get() = resolver.workspaceDirectory

  val properties: CCppWorkspaceEntity?
    get() = WorkspaceModel.getInstance(project).getCCppWorkspaceEntity()

  fun getConfigurations(): List<OCResolveConfiguration> = OCWorkspace.getInstance(project).getConfigurations(MODEL_KEY)

  @TestOnly
  suspend fun awaitFirstUpdate() {
    firstUpdateIndicator.await()
  }

  /**
   * True once any update attempt has finished; this says nothing about whether the attempt
   * succeeded.
   */
  fun isFirstlyUpdated(): Boolean = firstUpdateIndicator.isCompleted

  /**
   * With the integration disabled, no listeners are registered, and the only work is to clear
   * configurations left under MODEL_KEY by an earlier session.
   */
  internal fun start() {
    if (!CCppPropertiesOptions.integrationEnabled) {
      //Discard configurations created by c_cpp_properties.json
      updateScope.launchCancelling {
        var ocWorkspaceModel: OCWorkspace.ModifiableModel? = null
        try {
          val workspaceModel = project.serviceAsync<WorkspaceModel>()
          val workspaceBuilder = workspaceModel.currentSnapshot.toBuilder()
          val currentEntity = workspaceBuilder.getCCppWorkspaceEntity()
          if (currentEntity != null) {
            workspaceBuilder.removeEntity(currentEntity)
          }
          // Wait for the OC workspace initialization
          OCWorkspaceInitializationUtil.awaitOCWorkspaceInitialization(project)
          // do nothing if there were not old configurations
          if (OCWorkspace.getInstance(project).getConfigurations(MODEL_KEY).isEmpty()) return@launchCancelling
          // Passing a null entity means no configuration is added to the fresh model, so
          // committing it leaves MODEL_KEY without configurations and applies the builder with the
          // entity removed.
          ocWorkspaceModel = updateOCWorkspaceModel(ProblemSetBuilder(), workspaceBuilder, null)
          commitChanges(ocWorkspaceModel, workspaceBuilder)
        }
        catch (e: Throwable) {
          // The modifiable model has not been committed, so it must be disposed here on failure or
          // cancellation before the exception propagates.
          ocWorkspaceModel?.let { Disposer.dispose(it) }
          throw e
        }
      }
      return
    }
    // UNDISPATCHED starts collecting at once. collectLatest cancels an unfinished problemCollector
    // run when a newer problem set arrives after the 500 ms quiet period.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
      notifyProblems
        .debounce(500.milliseconds)
        .collectLatest(problemCollector())
    }
    // Each connection is tied to the service scope, so every subscription ends when the scope is
    // cancelled.
    project.messageBus.connect(scope).subscribe(VirtualFileManager.VFS_CHANGES_BG, FileWatcher(project, this))
    project.messageBus.connect(scope).subscribe(CidrWorkspaceInstantaneousStateChangeListener.TOPIC, CidrWorkspaceWatcher(project))
    project.messageBus.connect(scope).subscribe(CPPToolchainsListener.TOPIC, DefaultToolchainListener(project))
    project.messageBus.connect(scope).subscribe(ExternalModuleImportListener.TOPIC, ExternalModuleImportWatcher(project))
    // Initial load; all later loads come only from the listeners above.
    update()
  }

  /**
   * Re-applies standalone configurations when the default toolchain changes. Merged copies take
   * the toolchain of the configuration they copy, so they are left alone here.
   */
  private class DefaultToolchainListener(private val project: Project) : CPPToolchainsListener {
    override fun toolchainCMakeEnvironmentChanged(toolchains: Set<CPPToolchains.Toolchain>) {
      val service = project.service<CCppPropertiesService>()
      val currentDefault = CPPToolchains.getInstance().defaultToolchain
      val lastUsedToolchain = service.properties?.lastUsedDefaultToolchainName
      // Triggers when the default's name differs from the one recorded at the last standalone
      // apply, or when the default itself is among the changed toolchains. Example: "GCC" was
      // recorded and the default is now "Clang", so the names differ and an update runs, provided
      // merge is false.
      if (currentDefault?.name != lastUsedToolchain || toolchains.contains(currentDefault)) {
        if (service.properties?.configuration?.merge == false) {
          service.update()
        }
      }
    }
  }

  /**
   * Turns bulk VFS events into updates; the service acts as the disposable that ends the listener.
   */
  private class FileWatcher(
    private val project: Project,
    disposable: Disposable,
  ) : ReactiveBulkFileListener(project.service<CCppPropertiesService>().scope, disposable) {

    /**
     * Two triggers. A valid c_cpp_properties.json among the changed paths forces a full reload and
     * returns. Otherwise, a structural change under a recursive include path forces a reload,
     * because the expansion cached for that path may now be stale.
     */
    private suspend fun updateIfNeeded(contentChangedFiles: Set<Path>, structureChangedFiles: Set<Path>) {
      val service = project.serviceAsync<CCppPropertiesService>()
      val projectDir = VirtualFileManager.getInstance().findFileByNioPath(service.resolver.workspaceDirectory)
      if (projectDir != null) {
        val isConfigurationChanged = (structureChangedFiles + contentChangedFiles).any {
          it.name == C_CPP_PROPERTIES && isValidCCppPropertiesFile(it, projectDir.toNioPath())
        }
        if (isConfigurationChanged) {
          // Cancelling the running update first means its stale results are never committed; the
          // cache is cleared so the next update expands recursive paths again.
          service.updateScope.cancelAllChildren()
          service.includedHeadersCacheLock.withLock {
            service.includedHeadersCache.clear()
          }
          service.update()
          return
        }
      }
      val entity = service.properties ?: return
      entity.configuration?.includePath?.forEach { rawPath ->
        val path = service.resolver.convertIncludePath(rawPath)
        val pathMatcher = FileSystems.getDefault().getPathMatcher("glob:${path.path}")
        val innerPath = path.path.takeIf { it.endsWith("**") }?.removeSuffix("**")
        val innerPathMatcher = innerPath?.let { FileSystems.getDefault().getPathMatcher("glob:$it") }
        if (path.isRecursive && structureChangedFiles.any {
            pathMatcher.matches(it) || innerPathMatcher?.matches(it) != false
          }) {
          service.updateScope.cancelAllChildren()
          service.includedHeadersCacheLock.withLock {
            service.includedHeadersCache.clear()
          }
          service.update()
        }
      }
    }

    /**
     * Content edits matter only for the config file itself, whereas creates, deletes, renames,
     * moves and copies can also change what a recursive include path expands to. The canonical
     * path sets drop duplicate paths.
     */
    override suspend fun processEventsInBackground(events: List<VFileEvent>) {
      val contentChanged = FileCollectionFactory.createCanonicalPathSet()
      val structureChanged = FileCollectionFactory.createCanonicalPathSet()
      for (e in events) {
        when (e) {
          is VFileContentChangeEvent -> {
            contentChanged += Paths.get(e.path)
          }
          is VFileCreateEvent,
          is VFileDeleteEvent,
          -> {
            structureChanged += Paths.get(e.path)
          }
          is VFilePropertyChangeEvent -> {
            // Only renames change a path; other property changes are ignored. Both the old and the
            // new path are recorded, so a file renamed to or from the config name is caught.
            if (e.isRename) {
              structureChanged += Paths.get(e.oldPath)
              structureChanged += Paths.get(e.file.path)
            }
          }
          is VFileMoveEvent -> {
            structureChanged += Paths.get(e.oldPath)
            structureChanged += Paths.get(e.newPath)
          }
          is VFileCopyEvent -> {
            // Copy events carry no new path, so it is built from the target parent and the new
            // child name.
            structureChanged += Paths.get(e.newParent.path).resolve(e.newChildName)
          }
        }
      }
      updateIfNeeded(contentChanged, structureChanged)
    }
  }

  /**
   * Any instantaneous change of a CIDR workspace triggers a full reload, because merged
   * configurations are copies of that workspace's configurations.
   */
  private class CidrWorkspaceWatcher(private val project: Project) : CidrWorkspaceInstantaneousStateChangeListener {
    override fun workspaceInstantaneousStateChanged() {
      val service = project.service<CCppPropertiesService>()
      service.update()
    }
  }

  private class ExternalModuleImportWatcher(private val project: Project) : ExternalModuleImportListener {
    /**
     * The stored project is used rather than the parameter, so the service always belongs to the
     * project this watcher was created for.
     */
    override fun onModulesImported(project: Project) {
      val service = this.project.service<CCppPropertiesService>()
      service.update()
    }
  }

  /**
   * Reloads once a project becomes trusted, because update() does nothing for untrusted projects.
   */
  class CCppPropertiesTrustedProjectListener : TrustedProjectsListener {
    override fun onProjectTrusted(project: Project) {
      val service = project.service<CCppPropertiesService>()
      service.update()
    }
  }

  /**
   * Runs the pipeline: resolve and write the entity, build the OC model, commit, then report the
   * problems. Only one pipeline is active at a time when a caller cancels updateScope first.
   */
  private fun update() {
    if (!TrustedProjects.isProjectTrusted(project)) {
      LOG.info("Skipping c_cpp_properties update for untrusted project: ${project.name}")
      // Completing here keeps awaitFirstUpdate from waiting forever on an untrusted project.
      firstUpdateIndicator.complete(Unit)
      return
    }
    updateScope.launchCancelling {
      val diagnostics = ProblemSetBuilder()
      var ocWorkspaceModel: OCWorkspace.ModifiableModel? = null
      var resultTriple: Triple<MutableEntityStorage, CCppWorkspaceEntity?, CCppProperties?>? = null
      try {
        // collect new info from c_cpp_properties paths
        resultTriple = updateWorkspaceEntity(diagnostics)
        // create new OCWorkspace.ModifiableModel and call preCommit
        ocWorkspaceModel = updateOCWorkspaceModel(diagnostics, resultTriple.first, resultTriple.second)
        // commit OCWorkspace.ModifiableModel and write CCppWorkspaceEntity
        commitChanges(ocWorkspaceModel, resultTriple.first)
        val problems = diagnostics.build()
        CCppPropertiesStatisticsCollector.logApplied(project, true, problems, resultTriple.third, resultTriple.second)
        firstUpdateIndicator.complete(Unit)
        notifyProblems.tryEmit(problems)
      }
      catch (e: Exception) {
        ocWorkspaceModel?.let { Disposer.dispose(it) }
        e.rethrowControlFlowException()
        // Unexpected failures are logged as errors and emit no problems. A DiagnosticsError, as
        // thrown by throwIfHasErrors, still saves the entity and publishes the collected problems
        // with applied = false.
        if (e !is DiagnosticsError) {
          LOG.error(e)
          firstUpdateIndicator.complete(Unit)
          return@launchCancelling
        }
        LOG.warnWithDebug(e)
        // Saving potentially changed workspace
        if (resultTriple != null) {
          commitCCppConfiguration(resultTriple.first, resultTriple.second)
        }
        val problems = diagnostics.build()
        CCppPropertiesStatisticsCollector.logApplied(project, false, problems, resultTriple?.third, resultTriple?.second)
        firstUpdateIndicator.complete(Unit)
        notifyProblems.tryEmit(problems)
      }
    }
  }

  /**
   * Used on the diagnostics failure path. The entity is rebuilt from its version, an empty map and
   * its entity source, plus its configuration, so the other values written by applyCCppProperties
   * are not carried into the stored entity.
   */
  private suspend fun commitCCppConfiguration(
    builder: MutableEntityStorage,
    entity: CCppWorkspaceEntity?,
  ) {
    // Recreate the entity keeping only its configuration
    if (entity != null) {
      builder.removeEntity(entity)
      builder.addEntity(
        CCppWorkspaceEntity(entity.version, emptyMap(), entity.entitySource) {
          this.configuration = entity.configuration
        }
      )
    }
    val workspaceModel = project.serviceAsync<WorkspaceModel>()
    workspaceModel.update("update CCppWorkspaceEntity") { storage ->
      storage.applyChangesFrom(builder)
    }
  }

  /**
   * The entity is written before the OC model is committed, and NonCancellable makes sure both
   * steps finish once they start, even if the update job is cancelled in between.
   */
  private suspend fun commitChanges(
    ocWorkspaceModel: OCWorkspace.ModifiableModel,
    builder: MutableEntityStorage,
  ) {
    withContext(NonCancellable) {
      project.serviceAsync<WorkspaceModel>().update("update CCppWorkspaceEntity") { storage ->
        storage.applyChangesFrom(builder)
      }
      // Without entity-backed resolve configurations, the OC model must be committed inside a
      // write action on the EDT; otherwise commitAndContribute is used.
      if (!CidrWorkspaceSettings.isOCResolveConfigurationEntityEnabled()) {
        edtWriteAction {
          ocWorkspaceModel.commit()
        }
      }
      else {
        ocWorkspaceModel.commitAndContribute()
      }
    }
  }

  /**
   * Three cases. With no resolved entity, any existing one is removed. With no current entity, the
   * new one is added. With both, the current entity is modified in place. The entity is read back
   * from the builder, so later modifyCCppWorkspaceEntity calls target the builder's own instance.
   */
  private suspend fun updateWorkspaceEntity(
    diagnostics: ProblemSetBuilder,
  ): Triple<MutableEntityStorage, CCppWorkspaceEntity?, CCppProperties?> {
    val resolveResult = resolver.resolveProperties(diagnostics)
    val newEntity = resolveResult.entity
    val workspaceModel = project.serviceAsync<WorkspaceModel>()
    val workspaceBuilder = workspaceModel.currentSnapshot.toBuilder()
    val currentEntity = workspaceBuilder.getCCppWorkspaceEntity()
    if (newEntity == null) {
      if (currentEntity != null) {
        workspaceBuilder.removeEntity(currentEntity)
      }
    }
    else {
      if (currentEntity == null) {
        workspaceBuilder.addEntity(newEntity)
      } else {
        workspaceBuilder.modifyCCppWorkspaceEntity(currentEntity) {
          version = newEntity.version
          configuration = newEntity.configuration
          entitySource = newEntity.entitySource
        }
      }
    }
    return Triple(workspaceBuilder, workspaceBuilder.getCCppWorkspaceEntity(), resolveResult.parsedProperties)
  }

  /**
   * The caller owns the returned model and must commit it or dispose it. preCommit runs even when
   * no entity exists, so an empty model can still replace old configurations.
   */
  private suspend fun updateOCWorkspaceModel(
    diagnostics: ProblemSetBuilder,
    workspaceBuilder: MutableEntityStorage,
    entity: CCppWorkspaceEntity?,
  ): OCWorkspace.ModifiableModel {
    // Wait for the OC workspace initialization
    OCWorkspaceInitializationUtil.awaitOCWorkspaceInitialization(project)
    val ocWorkspaceModel = OCWorkspaceImpl.getInstanceImpl(project).getModifiableModel(MODEL_KEY, true)
    if (entity != null) {
      withBackgroundProgress(project, CLionOpenFolderBundle.message("openfolder.loading.ccppproperties")) {
        val configs = applyCCppProperties(entity, ocWorkspaceModel, diagnostics, workspaceBuilder)
        collectCompilerInfo(configs, diagnostics)
      }
    }
    ocWorkspaceModel.preCommit()
    return ocWorkspaceModel
  }

  /**
   * Compiler info is collected through an indicator-based CompilerInfoCache session, bridged from
   * coroutines by coroutineToIndicator. Each configuration is scheduled under its uniqueId, with
   * the workspace directory as its working directory.
   */
  internal suspend fun collectCompilerInfo(
    configs: List<Pair<OCResolveConfiguration.ModifiableModel, CPPEnvironment>>,
    diagnostics: ProblemSetBuilder,
  ) {
    if (!TrustedProjects.isProjectTrusted(project)) {
      throw IllegalStateException("collectCompilerInfo should not be called for untrusted project: ${project.name}")
    }
    var session: CompilerInfoCache.Session? = null
    val messages = MultiMap<String, CompilerInfoCache.Message>()
    coroutineToIndicator { indicator ->
      var cancelled = false
      try {
        session = CompilerInfoCache().createSession(indicator)
        for ((config, env) in configs) {
          session.schedule(config.uniqueId, config, env, resolver.workspaceDirectory.toString())
        }
        session.waitForAll(messages)
      }
      catch (e: Throwable) {
        if (e is CancellationException) {
          cancelled = true
        }
        session?.dispose()
        throw e
      }
      finally {
        // Runs on success and on failure alike, so errors or warnings gathered before a failure or
        // a cancellation are still reported, flagged with whether the run was cancelled.
        if (messages.values().any { it.type == CompilerInfoCache.Message.Type.ERROR || it.type == CompilerInfoCache.Message.Type.WARNING }) {
          diagnostics.addProblem(CompilerInfoProblem(messages, cancelled))
        }
      }
    }
  }

  /**
   * configurations are defined in c_cpp_properties.json,
   * if the configuration has the merge flag, it is applied to copies of the other configurations of the workspace,
   * otherwise a standalone configuration is created
   */
  internal suspend fun applyCCppProperties(
    entity: CCppWorkspaceEntity,
    ocWorkspaceModel: OCWorkspace.ModifiableModel,
    diagnostics: ProblemSetBuilder,
    workspaceBuilder: MutableEntityStorage,
  ): List<Pair<OCResolveConfiguration.ModifiableModel, CPPEnvironment>> {
    // original configuration id -> id of its merged copy
    val newResolveConfigIdByMergedId = LinkedHashMap<String, String>()
    // the default toolchain of a standalone configuration, read by DefaultToolchainListener
    var newLastUsedDefaultToolchainName: String? = null
    // Collected pairs are handed to collectCompilerInfo. The list stays empty when there is no
    // configuration, or when the standalone branch finds an initialized workspace.
    val configs = ArrayList<Pair<OCResolveConfiguration.ModifiableModel, CPPEnvironment>>()
    entity.configuration?.let { properties ->
      if (properties.merge) {
        // The read action gives a consistent snapshot. This service's own configurations are
        // excluded, so copies are never made of earlier copies.
        val configsWithToolchains = readAction {
          val myConfigIds = getConfigurations().map { it.uniqueId }.toSet()
          // collecting the other configurations with their toolchains
          OCWorkspace.getInstance(project).configurations.filter {
            it.uniqueId !in myConfigIds
          }.map {
            it to OCResolveConfigurationToolchainProvider.getAssociatedToolchain(it)
          }
        }
        for ((config, toolchain) in configsWithToolchains) {
          if (toolchain == null) {
            LOG.info("Toolchain name for ${config.name} configuration is not found, skipping merge configuration creation")
            continue
          }
          val env = resolver.createEnvironment(diagnostics, toolchain.toolchainName)
          // Copy ids combine the properties name with the original id, and names join both with
          // "+": a configuration "Debug" merged with properties "Mac" is named "Debug+Mac".
          val newConfiguration = ocWorkspaceModel.addConfiguration(
            ResolveConfigurationId(properties.name, config.uniqueId).compose(),
            config.name + "+" + properties.name,
            config.variant
          )
          newResolveConfigIdByMergedId[config.uniqueId] = newConfiguration.uniqueId
          copyAndApplyCompilerInfoSettings(config, newConfiguration, properties, env, diagnostics)
          configs += newConfiguration to env
        }
      }
      else {
        // A standalone configuration is created only when no CIDR workspace is initialized;
        // otherwise nothing is added in this branch.
        if (CidrWorkspace.getInitializedWorkspaces(project).isEmpty()) {
          val env = resolver.createEnvironment(diagnostics)
          // A default toolchain on a remote file system is an error, and throwIfHasErrors aborts
          // the update through the DiagnosticsError path in update().
          if (env.hostMachine.hasRemoteFS()) {
            diagnostics.addProblem(UnsupportedRemoteDefaultToolchainProblem.INSTANCE)
            diagnostics.throwIfHasErrors()
          }
          newLastUsedDefaultToolchainName = env.toolchain.name
          val newConfiguration = ocWorkspaceModel.addConfiguration(
            ResolveConfigurationId(properties.name, "").compose(),
            properties.name
          )
          applyCompilerInfoSettings(newConfiguration, properties, env, diagnostics)
          configs += newConfiguration to env
        }
      }
    }
    // Written on every run, so when nothing is merged or created, an empty map and a null
    // toolchain name replace earlier values.
    workspaceBuilder.modifyCCppWorkspaceEntity(entity) {
      // applying collected resolve configuration ids info
      resolveConfigIdByMergedId = newResolveConfigIdByMergedId
      lastUsedDefaultToolchainName = newLastUsedDefaultToolchainName
    }
    return configs
  }

  /**
   * Non-recursive paths pass through unchanged, while recursive ones are expanded once and cached.
   * On a cache hit the resolver is not called, so problems it reported before are not added again.
   * The lock is held during expansion, so concurrent expansions run one after another.
   */
  private suspend fun resolveIncludedHeaders(
    paths: List<String>,
    diagnostics: ProblemSetBuilder,
  ): List<HeadersSearchPath> = paths.flatMap { rawPath ->
    val path = resolver.convertIncludePath(rawPath)
    if (!path.isRecursive) {
      listOf(path)
    }
    else {
      includedHeadersCacheLock.withLock {
        includedHeadersCache.getOrPut(path) {
          resolver.resolveRecursivePaths(path, diagnostics, rawPath)
        }
      }
    }
  }

  /**
   * Copies the language-level settings first, then the per-source settings; a source without a
   * declared language kind gets no copy.
   */
  private suspend fun copyAndApplyCompilerInfoSettings(
    configuration: OCResolveConfiguration,
    newConfiguration: OCResolveConfiguration.ModifiableModel,
    cCppProperties: CCppPropertiesConfiguration,
    env: CPPEnvironment,
    diagnostics: ProblemSetBuilder,
  ) {
    for (language in configuration.enabledLanguageKinds) {
      val compilerSettings = configuration.getCompilerSettings(language)
      val newCompilerSettings = newConfiguration.getLanguageCompilerSettings(language)
      applyCompilerSettings(compilerSettings, newCompilerSettings, cCppProperties, env, language, diagnostics)
    }
    for (source in configuration.sources) {
      val language = configuration.getDeclaredLanguageKind(source) ?: continue
      val compilerSettings = configuration.getCompilerSettings(language, source)
      val newCompilerSettings = newConfiguration.addSource(source, language)
      applyCompilerSettings(compilerSettings, newCompilerSettings, cCppProperties, env, language, diagnostics)
    }
  }

  private suspend fun applyCompilerSettings(
    settings: OCCompilerSettings,
    newSettings: OCCompilerSettings.ModifiableModel,
    cCppProperties: CCppPropertiesConfiguration,
    env: CPPEnvironment,
    lang: OCLanguageKind,
    diagnostics: ProblemSetBuilder,
  ) {
    // The compiler kind, executable and working directory are kept from the original. Switches are
    // rebuilt only when a compiler kind is known.
    newSettings.setCompiler(settings.compilerKind, settings.compilerExecutable, settings.compilerWorkingDir)
    settings.compilerKind?.let { kind ->
      newSettings.compilerSwitches = buildCompilerSwitches(kind, cCppProperties, env, lang, settings.compilerSwitches, diagnostics)
    }
  }

  /**
   * building compiler switches based on languageKind
   */
  private suspend fun buildCompilerSwitches(
    kind: OCCompilerKind,
    cCppProperties: CCppPropertiesConfiguration,
    env: CPPEnvironment,
    languageKind: OCLanguageKind,
    originalSwitches: CidrCompilerSwitches? = null,
    diagnostics: ProblemSetBuilder,
  ): CidrCompilerSwitches {
    val builder = kind.getSwitchBuilder(CidrSwitchBuilder())
    // Becomes false as soon as any forced include or header path is skipped because it cannot be
    // mapped to the remote host.
    var pathReplacement = true

    val mapper = (env.hostMachine as? MappedHost)?.pathMapper
    for (file in cCppProperties.forcedInclude) {
      if (mapper != null && !mapper.canReplaceLocal(file)) {
        pathReplacement = false
        continue
      }
      builder.withForceInclude(env.toEnvPath(file))
    }

    for ((macro, value) in resolver.resolveDefines(cCppProperties.defines)) {
      builder.withMacro(macro, value)
    }

    if (cCppProperties.macFrameworkPath.isNotEmpty()) {
      // Framework search paths apply only to a system Unix toolset running on macOS; any other
      // combination reports a problem and adds no framework switches.
      if (env.toolchain.toolSetKind == CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET && env.hostMachine.os == OS.macOS) {
        for (frameworkPath in cCppProperties.macFrameworkPath) {
          builder.withFrameworkSearchPath(frameworkPath)
        }
      }
      else {
        diagnostics.addProblem(MacFrameworkUsageWithIncorrectToolchain.INSTANCE)
      }
    }

    // Only C and C++ are accepted, and any other kind throws. A standard id that
    // findLanguageStandardById does not know yields null, so no standard switch is added.
    val languageStandard = when (languageKind) {
      CLanguageKind.C -> cCppProperties.cStandard
      CLanguageKind.CPP -> cCppProperties.cppStandard
      else -> error("Unsupported language kind: $languageKind")
    }?.let { name ->
      OCLanguageStandard.findLanguageStandardById(name)
    }

    if (languageStandard != null) {
      builder.withLanguageStandard(languageStandard)
    }

    builder.withSwitches(cCppProperties.compilerArgs)

    // restoring old compiler switches
    if (originalSwitches != null) {
      builder.withSwitches(originalSwitches)
    }

    for (p in resolveIncludedHeaders(cCppProperties.includePath, diagnostics)) {
      if (mapper != null && !mapper.canReplaceLocal(p.path)) {
        pathReplacement = false
        continue
      }
      builder.withHeaderSearchPath(HeadersSearchPath(env.toEnvPath(p.path), p.flags))
    }

    if (!pathReplacement) {
      diagnostics.addProblem(LimitedRemoteToolchainFunctionalityProblem.INSTANCE)
    }

    return builder.build()
  }

  /**
   * Builds the standalone configuration for C and then C++, skipping a language whose compiler
   * cannot be resolved. Every project source reported by the resolver is then added with its kind.
   */
  private suspend fun applyCompilerInfoSettings(
    configuration: OCResolveConfiguration.ModifiableModel,
    cCppProperties: CCppPropertiesConfiguration,
    env: CPPEnvironment,
    diagnostics: ProblemSetBuilder,
  ) {
    for (languageKind in listOf(CLanguageKind.C, CLanguageKind.CPP)) {
      val (compiler, compilerKind) = resolver.resolveCompiler(cCppProperties, env, languageKind, diagnostics) ?: continue
      val compilerSettings = configuration.getLanguageCompilerSettings(languageKind)
      compilerSettings.setCompiler(compilerKind, File(compiler.toString()), resolver.workspaceDirectory.toFile())
      compilerSettings.compilerSwitches = buildCompilerSwitches(compilerKind, cCppProperties, env, languageKind, null, diagnostics)
    }
    resolver.resolveProjectSources().forEach { (source, kind) ->
      configuration.addSource(source, kind)
    }
  }

  @ApiStatus.Internal
  fun findCCppPropertiesVariant(config: OCResolveConfiguration): OCResolveConfiguration? {
    val entity = properties ?: return null
    val mappedResolveConfigIds = entity.resolveConfigIdByMergedId ?: return null
    val variantId = mappedResolveConfigIds[config.uniqueId] ?: return null
    return OCWorkspace.getInstance(project).getConfigurationById(variantId)
  }

  companion object {
    @VisibleForTesting
    const val MODEL_KEY: String = "CCppPropertiesWorkspaceModel"
    /**
     * File name that FileWatcher compares against before validating a changed path as the config
     * file.
     */
    private const val C_CPP_PROPERTIES: String = "c_cpp_properties.json"
    private val LOG = logger<CCppPropertiesService>()
  }
}
