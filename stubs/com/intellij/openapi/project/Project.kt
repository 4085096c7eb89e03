// Plain stand-in for the host IDE's API: a project with its services and message bus, and the host's opening of a folder.
package com.intellij.openapi.project

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element

class Project(val basePath: String) {
  val name: String get() = Path.of(basePath).fileName.toString()
  val messageBus = MessageBus()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = HashMap<Class<*>, Any>()

  /**
   * Any class is created on first request through its single constructor, with no registration in
   * plugin.xml, unlike IntelliJ, where a service must be registered.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) {
      val constructor = serviceClass.constructors.single()
      constructor.newInstance(*constructor.parameterTypes.map { if (it == Project::class.java) this else scope }.toTypedArray())
    })
  }
}

private val pluginXml by lazy {
  DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Project::class.java.getResourceAsStream("/META-INF/plugin.xml"))
}

private fun registered(tag: String): List<Element> = pluginXml.getElementsByTagName(tag).let { nodes -> List(nodes.length) { nodes.item(it) as Element } }

private fun instantiate(className: String): Any = Class.forName(className).getConstructor().newInstance()

private val applicationListeners by lazy {
  val connection = ApplicationManager.getApplication().messageBus.connect()
  for (listener in registered("listener")) {
    @Suppress("UNCHECKED_CAST")
    connection.subscribe(Topic(Class.forName(listener.getAttribute("topic")) as Class<Any>), instantiate(listener.getAttribute("class")))
  }
}

fun openProject(dir: Path, trusted: Boolean): Project {
  applicationListeners
  val project = Project(dir.toString())
  if (trusted) TrustedProjects.trusted += project
  // Each startup activity runs in turn here, and the call blocks until all are done, whereas
  // IntelliJ runs them in the background after the project opens.
  runBlocking {
    for (activity in registered("postStartupActivity")) {
      (instantiate(activity.getAttribute("implementation")) as ProjectActivity).execute(project)
    }
  }
  return project
}
