// Stand-in for the maker's reactive library (com.jetbrains.rd.util): a property and a list that tell their handlers of each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

open class Property<T>(initial: T) {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  var value: T = initial
    private set

  fun set(newValue: T) {
    value = newValue
    handlers.forEach { it(newValue) }
  }

  /**
   * Ignores the lifetime and, unlike the library, does not first call the handler with the current
   * value.
   */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
  }
}

class OptProperty<T>(initial: T) : Property<T>(initial)

class ViewableList<T> : AbstractMutableList<T>() {
  /** A change at [index]: [oldValue] is null for an addition, [newValue] null for a removal. */
  data class Event<T>(val index: Int, val oldValue: T?, val newValue: T?)

  private val items = ArrayList<T>()
  private val handlers = CopyOnWriteArrayList<(Event<T>) -> Unit>()

  override val size: Int get() = items.size

  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    fire(Event(index, null, element))
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also { fire(Event(index, it, null)) }

  override fun set(index: Int, element: T): T = items.set(index, element).also { fire(Event(index, it, element)) }

  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    handlers.add(handler)
  }

  private fun fire(event: Event<T>) = handlers.forEach { it(event) }
}
