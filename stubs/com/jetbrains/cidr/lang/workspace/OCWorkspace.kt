// Plain stand-in for the host IDE's API: the OC workspace, whose modifiable model replaces the configurations of its key on commit.
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File
import java.util.concurrent.ConcurrentHashMap

open class OCCompilerSettings {
  var compilerKind: OCCompilerKind? = null
  var compilerExecutable: File? = null
  var compilerWorkingDir: File? = null
  var compilerSwitches: CidrCompilerSwitches? = null

  class ModifiableModel : OCCompilerSettings() {
    fun setCompiler(kind: OCCompilerKind?, executable: File?, workingDir: File?) {
      compilerKind = kind
      compilerExecutable = executable
      compilerWorkingDir = workingDir
    }
  }
}

open class OCResolveConfiguration(val uniqueId: String, val name: String, val variant: String?) {
  var toolchainName: String? = null
  protected val languageSettings = LinkedHashMap<OCLanguageKind, OCCompilerSettings.ModifiableModel>()
  protected val sourceSettings = LinkedHashMap<String, Pair<OCLanguageKind, OCCompilerSettings.ModifiableModel>>()
  val enabledLanguageKinds: Set<OCLanguageKind> get() = languageSettings.keys
  val sources: Set<String> get() = sourceSettings.keys

  fun getDeclaredLanguageKind(source: String) = sourceSettings[source]?.first

  fun getCompilerSettings(kind: OCLanguageKind): OCCompilerSettings = languageSettings.getValue(kind)

  fun getCompilerSettings(kind: OCLanguageKind, source: String): OCCompilerSettings = sourceSettings.getValue(source).second

  class ModifiableModel(uniqueId: String, name: String, variant: String?) : OCResolveConfiguration(uniqueId, name, variant) {
    fun getLanguageCompilerSettings(kind: OCLanguageKind) = languageSettings.getOrPut(kind) { OCCompilerSettings.ModifiableModel() }

    fun addSource(source: String, kind: OCLanguageKind) = OCCompilerSettings.ModifiableModel().also { sourceSettings[source] = kind to it }
  }
}

open class OCWorkspace {
  private val configurationsByKey = ConcurrentHashMap<String, List<OCResolveConfiguration>>()
  val configurations: List<OCResolveConfiguration> get() = configurationsByKey.values.flatten()

  fun getConfigurations(key: String): List<OCResolveConfiguration> = configurationsByKey[key].orEmpty()

  fun getConfigurationById(id: String) = configurations.find { it.uniqueId == id }

  class ModifiableModel internal constructor(
    private val workspace: OCWorkspace,
    private val key: String,
    kept: List<OCResolveConfiguration>,
  ) : Disposable {
    private val configurations = ArrayList(kept)
    private var prepared: List<OCResolveConfiguration>? = null

    fun addConfiguration(id: String, name: String, variant: String? = null) =
      OCResolveConfiguration.ModifiableModel(id, name, variant).also { configurations += it }

    fun preCommit() {
      prepared = configurations.toList()
    }

    fun commit() {
      // The prepared list is only stored under the key, and no workspace listeners are told,
      // unlike IntelliJ's commit.
      workspace.configurationsByKey[key] = checkNotNull(prepared) { "preCommit was not called" }
    }

    fun commitAndContribute() = commit()

    override fun dispose() = configurations.clear()
  }

  companion object {
    fun getInstance(project: Project): OCWorkspace = OCWorkspaceImpl.getInstanceImpl(project)
  }
}

class OCWorkspaceImpl : OCWorkspace() {
  fun getModifiableModel(key: String, clear: Boolean) = ModifiableModel(this, key, if (clear) emptyList() else getConfigurations(key))

  companion object {
    fun getInstanceImpl(project: Project): OCWorkspaceImpl = project.service()
  }
}

object OCWorkspaceInitializationUtil {
  suspend fun awaitOCWorkspaceInitialization(project: Project) {
    // Only creates the service and returns at once, whereas IntelliJ suspends until the workspace
    // has been initialized.
    OCWorkspaceImpl.getInstanceImpl(project)
  }
}
