/*
 * Reports an update of c_cpp_properties.json as the "applied" event of the
 * cidr.openfolder.ccppproperties group, version 1. The event carries whether the update succeeded,
 * how many problems it had, how many configurations the parsed file held, and whether the chosen
 * configuration asks for merging.
 */
package com.intellij.clion.openfolder.fus

import com.intellij.clion.openfolder.diagnostics.ProblemSet
import com.intellij.clion.openfolder.json.CCppProperties
import com.intellij.clion.openfolder.workspace.CCppWorkspaceEntity
import com.intellij.internal.statistic.eventLog.CounterUsagesCollector
import com.intellij.internal.statistic.eventLog.EventFields
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

/**
 * Usage statistics of c_cpp_properties.json: one event for each update, on success and on failure.
 */
object CCppPropertiesStatisticsCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("cidr.openfolder.ccppproperties", 1)
  private val SUCCESS = EventFields.Boolean("success")
  private val PROBLEMS = EventFields.Int("problems")
  private val CONFIGURATIONS = EventFields.Int("configurations")
  private val MERGE = EventFields.Boolean("merge")
  private val APPLIED = GROUP.registerVarargEvent("applied", SUCCESS, PROBLEMS, CONFIGURATIONS, MERGE)

  /**
   * A null properties counts as zero configurations, and a null entity or configuration counts as
   * no merge. This lets a failed update still be logged.
   */
  fun logApplied(project: Project, success: Boolean, problems: ProblemSet, properties: CCppProperties?, entity: CCppWorkspaceEntity?) {
    APPLIED.log(
      project,
      SUCCESS.with(success),
      PROBLEMS.with(problems.problems.size),
      CONFIGURATIONS.with(properties?.configurations?.size ?: 0),
      MERGE.with(entity?.configuration?.merge == true),
    )
  }
}
