// Plain stand-in for the host IDE's API: topics and message buses whose publishers call every subscriber.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

data class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = ConcurrentHashMap<Topic<*>, MutableList<Any>>()

  fun connect(scope: CoroutineScope? = null) = MessageBusConnection(scope)

  /**
   * Only this bus's own subscribers are called, whereas IntelliJ's application bus also reaches
   * subscribers on project buses.
   */
  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      subscribers[topic]?.forEach { method.invoke(it, *args.orEmpty()) }
      null
    }
  )

  inner class MessageBusConnection(private val scope: CoroutineScope?) {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val handlers = subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }
      handlers += handler
      scope?.coroutineContext?.job?.invokeOnCompletion { handlers -= handler }
    }
  }
}
