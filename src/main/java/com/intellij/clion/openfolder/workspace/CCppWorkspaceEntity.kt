package com.intellij.clion.openfolder.workspace

import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage

object CCppPropertiesEntitySource : EntitySource

/**
 * The applied c_cpp_properties.json in the workspace model: the chosen configuration, the merged
 * configuration ids by source configuration id, and the last standalone update's toolchain.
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
