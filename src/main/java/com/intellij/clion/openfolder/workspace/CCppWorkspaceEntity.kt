package com.intellij.clion.openfolder.workspace

import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage

object CCppPropertiesEntitySource : EntitySource

/**
 * The workspace model's record of the applied c_cpp_properties.json: the chosen configuration,
 * the ids of the merged configurations by the id of the configuration each was made from, and the
 * default toolchain that the last standalone update used.
 */
class CCppWorkspaceEntity(
  var version: Int,
  var resolveConfigIdByMergedId: Map<String, String>?,
  var entitySource: EntitySource,
  initializer: CCppWorkspaceEntity.() -> Unit = {},
) {
  var configuration: CCppPropertiesConfiguration? = null
  var lastUsedDefaultToolchainName: String? = null

  init {
    initializer()
  }
}

/**
 * Puts a modified copy of entity in its place, so a committed snapshot never changes.
 */
fun MutableEntityStorage.modifyCCppWorkspaceEntity(
  entity: CCppWorkspaceEntity,
  modification: CCppWorkspaceEntity.() -> Unit,
): CCppWorkspaceEntity {
  removeEntity(entity)
  return addEntity(CCppWorkspaceEntity(entity.version, entity.resolveConfigIdByMergedId, entity.entitySource) {
    configuration = entity.configuration
    lastUsedDefaultToolchainName = entity.lastUsedDefaultToolchainName
    modification()
  })
}

fun EntityStorage.getCCppWorkspaceEntity(): CCppWorkspaceEntity? = entities(CCppWorkspaceEntity::class.java).firstOrNull()

fun WorkspaceModel.getCCppWorkspaceEntity(): CCppWorkspaceEntity? = currentSnapshot.getCCppWorkspaceEntity()
