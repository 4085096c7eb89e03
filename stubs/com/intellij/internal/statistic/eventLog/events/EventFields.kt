// Plain stand-in for the host IDE's API: usage statistics fields and events.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

class EventField<T>(val name: String) {
  fun with(data: T) = EventPair(this, data)
}

class EventPair<T>(val field: EventField<T>, val data: T)

object EventFields {
  fun Boolean(name: String) = EventField<Boolean>(name)

  fun Int(name: String) = EventField<Int>(name)
}

class VarargEventId(private val group: EventLogGroup, private val eventId: String) {
  fun log(project: Project?, vararg pairs: EventPair<*>) =
    println("FUS ${group.id}.$eventId v${group.version} in ${project?.name}: " + pairs.joinToString { "${it.field.name}=${it.data}" })
}
