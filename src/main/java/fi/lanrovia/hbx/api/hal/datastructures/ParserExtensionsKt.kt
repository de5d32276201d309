/*
 * Turns untyped values from HAL parsing into typed lists and maps, maps a suspend function over an
 * iterable in parallel, and splits HAL link lists. The list and map conversions drop elements of
 * the wrong type instead of throwing. The link splitters pass the matching links to a callback and
 * return the other links in their original order.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import app.util.helpers.MiscHelpers
import com.theoryinpractise.halbuilder.api.Link
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * HAL parser internal extensions/utility methods that don't really fit to anywhere else.
 */

@Suppress("UNCHECKED_CAST")
inline fun <reified T> Any?.asListOfType(): List<T> =
    this.let {
        // Reuse the list as is when every element already has the wanted type
        return (this as? List<*>)?.let { list ->
            if (list.all { it is T }) list as List<T> else list.filterIsInstance<T>()
        } ?: listOf()
    }

/**
 * When every entry matches, the same map is cast and returned. Otherwise only matching entries are
 * copied into the map returned by logWarnToMap. For example, {"a":1,"b":"x"} as Map<String, Int>
 * gives {"a":1}.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified K, reified V> Map<*, *>.asMapOfType(): Map<K, V> =
    if (this.all { it.key is K && it.value is V }) {
        this as Map<K, V>
    } else {
        MiscHelpers.logWarnToMap("asMapOfType", "Type check failed, filtering map content").let { map ->
            this.forEach {
                if (it.key is K && it.value is V) {
                    map[it.key as K] = it.value as V
                }
            }
            map as Map<K, V>
        }
    }

/**
 * Null or any non-map value yields an empty map.
 */
inline fun <reified K, reified V> Any?.asMapOfType(): Map<K, V> =
    this.let { __this ->
        return (__this as? Map<*, *>)?.asMapOfType<K, V>() ?: mapOf()
    }

/**
 * toMutableMap copies the entries, so edits to the result do not reach the source map.
 */
inline fun <reified K, reified V> Any?.asMutableMapOfType(): MutableMap<K, V> =
    this.let { __this ->
        return __this?.asMapOfType<K, V>()?.toMutableMap() ?: mutableMapOf()
    }

// Parallel iterator

@ExperimentalCoroutinesApi
suspend fun <A> Deferred<A>.getResult() =
    await().run {
        // Once await returns, the deferred is complete, so getCompleted returns the same value
        // without suspending.
        getCompleted()
    }

suspend fun <A, B> Iterable<A>.pmap(function: suspend (A) -> B): List<B> =
    withContext(Dispatchers.Default) {
        // Every call is started before any is awaited, so they run concurrently. Results keep
        // input order, and a failure in any call fails the whole pmap.
        map { async { function(it) } }
            .map { it.await() } // Will resume execution when value of async block is present
    }

// List<Link>

fun List<Link>.takeKey(
    key: String,
    applyToResult: (List<Link>) -> Unit
): List<Link> =
    takeKeys(listOf(key), applyToResult)

/**
 * The callback runs once, even with an empty list. For example, rels [self, item, next] with keys
 * [item] pass [item] and return [self, next].
 */
fun List<Link>.takeKeys(
    keys: List<String>,
    applyToResult: (List<Link>) -> Unit
): List<Link> =
    mutableListOf<Link>().let { result ->
        mutableListOf<Link>().let { listOfLinks ->
            this.forEach {
                if (keys.contains(it.rel))
                    result.add(it)
                else
                    listOfLinks.add(it)
            }
            applyToResult(result)
            listOfLinks
        }
    }

// List<Link> profile link utility extensions

fun List<Link>.takeProfile(
    profile: String,
    name: String,
    applyToResult: (List<Link>) -> Unit
): List<Link> =
    takeProfile(profile, listOf(name), applyToResult)

fun List<Link>.takeProfile(
    profile: String,
    names: List<String>,
    applyToResult: (List<Link>) -> Unit
): List<Link> =
    mutableListOf<Link>().let { result ->
        mutableListOf<Link>().let { listOfLinks ->
            this.forEach {
                // A link is taken only if its profile matches and its rel is among names.
                if (it.profile == profile && names.contains(it.rel))
                    result.add(it)
                else
                    listOfLinks.add(it)
            }
            applyToResult(result)
            listOfLinks
        }
    }
