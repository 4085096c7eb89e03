// Plain stand-in for the host IDE's API: entity storages; a builder records its changes to apply them elsewhere.
package com.intellij.platform.workspace.storage

interface EntitySource

open class EntityStorage internal constructor(entities: List<Any>) {
  internal val contents = entities.toMutableList()

  fun <E : Any> entities(entityClass: Class<E>): Sequence<E> = contents.asSequence().filterIsInstance(entityClass)
}

class ImmutableEntityStorage internal constructor(entities: List<Any>) : EntityStorage(entities)

class MutableEntityStorage internal constructor(entities: List<Any>) : EntityStorage(entities) {
  private val changes = ArrayList<Pair<Any, Boolean>>()

  /**
   * The object passed in is returned unchanged, whereas IntelliJ takes an entity builder and
   * returns a new stored entity.
   */
  fun <E : Any> addEntity(entity: E): E = entity.also {
    contents += it
    changes += it to true
  }

  fun removeEntity(entity: Any) {
    contents.remove(entity)
    changes += entity to false
  }

  fun applyChangesFrom(builder: MutableEntityStorage) {
    for ((entity, added) in builder.changes) if (added) addEntity(entity) else removeEntity(entity)
  }

  fun toSnapshot() = ImmutableEntityStorage(contents)
}

fun ImmutableEntityStorage.toBuilder() = MutableEntityStorage(contents)
