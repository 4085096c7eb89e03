// Plain stand-in for the host IDE's API: usage statistics events, printed as a line.
package com.intellij.internal.statistic.eventLog

import com.intellij.openapi.project.Project

class EventLogGroup(val id: String, val version: Int) {
  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>) = VarargEventId(this, eventId)
}

class EventField<T>(val name: String) {
  fun with(data: T) = EventPair(this, data)
}

class EventPair<T>(val field: EventField<T>, val data: T)

object EventFields {
  fun Boolean(name: String) = EventField<Boolean>(name)

  fun Int(name: String) = EventField<Int>(name)
}

class VarargEventId(private val group: EventLogGroup, private val eventId: String) {
  /**
   * This stub prints the event to standard output, whereas the platform writes it to its event
   * log.
   */
  fun log(project: Project?, vararg pairs: EventPair<*>) =
    println("FUS ${group.id}.$eventId v${group.version} in ${project?.name}: " + pairs.joinToString { "${it.field.name}=${it.data}" })
}

abstract class CounterUsagesCollector
