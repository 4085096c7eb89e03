// The host's part of opening a folder: opens it trusted, waits for the first update and the problem
// debounce, and prints each resolve configuration.
package example

import com.intellij.clion.openfolder.workspace.CCppPropertiesService
import com.intellij.openapi.components.service
import com.intellij.openapi.project.openProject
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
  val service = openProject(Path.of(args[0]).toAbsolutePath().normalize(), trusted = true).service<CCppPropertiesService>()
  while (!service.isFirstlyUpdated()) delay(50)
  delay(700)
  for (configuration in service.getConfigurations()) {
    println("Configuration ${configuration.name}")
    for (language in configuration.enabledLanguageKinds) {
      val settings = configuration.getCompilerSettings(language)
      println("  $language: ${settings.compilerExecutable} (${settings.compilerKind}) ${settings.compilerSwitches?.list.orEmpty().joinToString(" ")}")
    }
    for (source in configuration.sources) println("  source $source (${configuration.getDeclaredLanguageKind(source)})")
  }
}
