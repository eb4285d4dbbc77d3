// Stand-in of the host platform: the in-memory entity store (one per process, durable entities also in a file when
// the system property fleet.store names one), its entity types and write scope.
package com.jetbrains.rhizomedb

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.companionObjectInstance

typealias EID = Int

interface Entity {
  val eid: EID
}

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

enum class RefFlags { CASCADE_DELETE, UNIQUE }

class EntityDoesNotExistException(e: Entity) : IllegalStateException("entity $e does not exist")

internal enum class Kind { REQUIRED, OPTIONAL, MANY }

abstract class Attribute<out E : Entity, V> internal constructor(
  val name: String,
  internal val kind: Kind,
  internal val unique: Boolean = false,
  internal val ref: Boolean = false,
  internal val cascade: Boolean = false,
  internal val default: (() -> Any?)? = null,
  internal val serializer: KSerializer<*>? = null,
) {
  override fun toString(): String = name
}

open class EntityType<E : Entity>(val entityClass: KClass<E>, internal val ctor: (EID) -> E) {
  internal val attrs = mutableListOf<Attribute<E, *>>()
  internal open val durable: Boolean get() = false

  inner class Required<V> internal constructor(name: String, unique: Boolean, ref: Boolean, cascade: Boolean, default: (() -> V)?,
                                               serializer: KSerializer<V>? = null) :
    Attribute<E, V>(name, Kind.REQUIRED, unique, ref, cascade, default, serializer) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): V = Db.read(thisRef, this) as V
  }

  inner class Optional<V> internal constructor(name: String, unique: Boolean, ref: Boolean, default: (() -> V)?, serializer: KSerializer<V>? = null) :
    Attribute<E, V?>(name, Kind.OPTIONAL, unique, ref, false, default, serializer) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): V? = Db.read(thisRef, this) as V?
  }

  inner class Many<V> internal constructor(name: String, ref: Boolean, cascade: Boolean) :
    Attribute<E, V>(name, Kind.MANY, false, ref, cascade) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): Set<V> = (Db.read(thisRef, this) as Set<V>?) ?: emptySet()
  }

  private fun <A : Attribute<E, *>> reg(a: A): A = a.also { attrs += it }

  fun <V> requiredValue(name: String, serializer: KSerializer<V>, indexing: Indexing = Indexing.NOT_INDEXED, default: (() -> V)? = null): Required<V> =
    reg(Required(name, indexing == Indexing.UNIQUE, false, false, default, serializer))

  fun <V> optionalValue(name: String, serializer: KSerializer<V>, indexing: Indexing = Indexing.NOT_INDEXED, default: (() -> V)? = null): Optional<V> =
    reg(Optional(name, indexing == Indexing.UNIQUE, false, default, serializer))

  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<T> =
    reg(Required(name, RefFlags.UNIQUE in flags, true, RefFlags.CASCADE_DELETE in flags, null))

  fun <T : Entity> manyRef(name: String, vararg flags: RefFlags): Many<T> =
    reg(Many(name, true, RefFlags.CASCADE_DELETE in flags))

  fun <V> requiredTransient(name: String, default: (() -> V)? = null): Required<V> = reg(Required(name, false, false, false, default))

  fun <V> optionalTransient(name: String): Optional<V> = reg(Optional(name, false, false, null))

  fun all(): Set<E> = Db.view().recs.entries.filter { it.value.type === this }.mapTo(LinkedHashSet()) { ctor(it.key) }

  fun single(): E = all().single()

  override fun toString(): String = entityClass.simpleName ?: "EntityType"
}

fun <E : Entity, V> entities(attr: Attribute<E, V>, value: V): Set<E> = Db.find(attr, value)

fun <E : Entity, V> entity(attr: Attribute<E, V>, value: V): E? = entities(attr, value).firstOrNull()

fun Entity.exists(): Boolean = Db.view().recs.containsKey(eid)

internal object NullValue

internal class Rec(val type: EntityType<*>, val values: PersistentMap<Attribute<*, *>, Any>)

internal class Snap(val recs: PersistentMap<EID, Rec>)

internal class DisposeHandler(val scope: CoroutineScope, val action: suspend CoroutineScope.() -> Unit)

/** One write in progress; reads made on its thread see its state. */
internal class Tx(var snap: Snap) {
  val created = mutableListOf<Entity>()
  val deleted = LinkedHashSet<EID>()
  val disposers = mutableListOf<Pair<EID, DisposeHandler>>()
}

internal object Db {
  private val lock = Any()
  private var nextEid = 1
  val state = MutableStateFlow(Snap(persistentMapOf()))
  private val disposers = HashMap<EID, MutableList<DisposeHandler>>()
  private val txLocal = ThreadLocal<Tx?>()
  private val readLocal = ThreadLocal<Snap?>()

  fun view(): Snap = txLocal.get()?.snap ?: readLocal.get() ?: state.value

  fun <T> read(snap: Snap, f: () -> T): T {
    val old = readLocal.get()
    readLocal.set(snap)
    try { return f() } finally { readLocal.set(old) }
  }

  fun read(e: Entity, attr: Attribute<*, *>): Any? {
    val rec = view().recs[e.eid] ?: throw EntityDoesNotExistException(e)
    return when (val v = rec.values[attr]) {
      NullValue -> null
      null -> if (attr.default != null) attr.default.invoke()
      else if (attr.kind == Kind.REQUIRED) error("$e has no value for ${attr.name}") else null
      else -> v
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> find(attr: Attribute<E, *>, value: Any?, snap: Snap = view()): Set<E> =
    snap.recs.entries.filter { (_, rec) ->
      val v = rec.values[attr]
      when {
        attr.kind == Kind.MANY -> (v as Set<*>?)?.contains(value) == true
        v == null -> attr.default != null && attr.default.invoke() == value
        else -> (if (v === NullValue) null else v) == value
      }
    }.mapTo(LinkedHashSet()) { it.value.type.ctor(it.key) as E }

  fun newEid(): EID = synchronized(lock) { nextEid++ }

  /** Runs [f] as one atomic write; returns its result and the dispose handlers of the entities it deleted. */
  fun <T> transact(f: (Tx) -> T): Pair<T, List<DisposeHandler>> = synchronized(lock) {
    check(txLocal.get() == null) { "change { } inside change { }" }
    val tx = Tx(state.value)
    txLocal.set(tx)
    try {
      val r = f(tx)
      for (e in tx.created) if (e.exists()) {
        val rec = tx.snap.recs.getValue(e.eid)
        rec.type.attrs.firstOrNull { it.kind == Kind.REQUIRED && it.default == null && it !in rec.values }
          ?.let { error("$e is created without required ${it.name}") }
      }
      tx.disposers.forEach { (eid, h) -> disposers.getOrPut(eid) { mutableListOf() } += h }
      val toRun = tx.deleted.flatMap { disposers.remove(it).orEmpty() }
      state.value = tx.snap
      DurableFile.write(tx.snap)
      r to toRun
    }
    finally {
      txLocal.set(null)
    }
  }

  fun addDisposer(e: Entity, h: DisposeHandler): Boolean = synchronized(lock) {
    if (!e.exists()) return false
    disposers.getOrPut(e.eid) { mutableListOf() } += h
    true
  }

  fun reset() = synchronized(lock) {
    disposers.clear()
    state.value = Snap(persistentMapOf())
  }
}

/** The receiver of `change { }`: every write of one atomic transaction. */
open class ChangeScope internal constructor(internal val tx: Tx) {
  val defaultPart: Int get() = 1

  fun <T> withPartOf(entity: Entity, body: ChangeScope.() -> T): T = body()

  fun <E : Entity> new(type: EntityType<E>, init: EntityBuilder<E>.(EntityBuilder<E>) -> Unit = {}): E {
    val e = type.ctor(Db.newEid())
    tx.snap = Snap(tx.snap.recs.put(e.eid, Rec(type, persistentMapOf())))
    tx.created += e
    EntityBuilder(this, e).let { it.init(it) }
    return e
  }

  @JvmName("newOf")
  fun <E : Entity> EntityType<E>.new(init: EntityBuilder<E>.(EntityBuilder<E>) -> Unit = {}): E = new(this, init)

  fun <V> set(entity: Entity, attr: Attribute<*, V>, value: V) {
    val rec = tx.snap.recs[entity.eid] ?: throw EntityDoesNotExistException(entity)
    if (attr.unique && value != null) {
      Db.find(attr, value, tx.snap).firstOrNull { it.eid != entity.eid }
        ?.let { error("${attr.name} = $value is already held by $it") }
    }
    if (attr.ref && value is Entity && !value.exists()) throw EntityDoesNotExistException(value)
    val values = when {
      value == null && attr.kind == Kind.OPTIONAL -> rec.values.remove(attr)
      attr.kind == Kind.MANY -> rec.values.put(attr, setOf(value))
      else -> rec.values.put(attr, value ?: NullValue)
    }
    tx.snap = Snap(tx.snap.recs.put(entity.eid, Rec(rec.type, values)))
  }

  @JvmName("setOf")
  operator fun <V> Entity.set(attr: Attribute<*, V>, value: V) = set(this, attr, value)

  fun <V> add(entity: Entity, attr: Attribute<*, V>, value: V) {
    val rec = tx.snap.recs[entity.eid] ?: throw EntityDoesNotExistException(entity)
    val old = rec.values[attr] as Set<*>? ?: emptySet<Any?>()
    tx.snap = Snap(tx.snap.recs.put(entity.eid, Rec(rec.type, rec.values.put(attr, old + value))))
  }

  @JvmName("deleteThis")
  fun Entity.delete() = delete(this)

  /** Deletes the entity, what it references through cascading refs, and every entity whose required ref points at it. */
  fun delete(entity: Entity) {
    val rec = tx.snap.recs[entity.eid] ?: return
    tx.snap = Snap(tx.snap.recs.remove(entity.eid))
    tx.deleted += entity.eid
    for ((attr, v) in rec.values) if (attr.cascade) {
      (if (v is Set<*>) v else setOf(v)).forEach { if (it is Entity) delete(it) }
    }
    for ((eid, other) in tx.snap.recs) for ((attr, v) in other.values) {
      if (!attr.ref) continue
      when {
        attr.kind == Kind.REQUIRED && v == entity -> delete(other.type.ctor(eid))
        attr.kind == Kind.OPTIONAL && v == entity -> tx.snap.recs[eid]?.let { tx.snap = Snap(tx.snap.recs.put(eid, Rec(it.type, it.values.remove(attr)))) }
        attr.kind == Kind.MANY && (v as Set<*>).contains(entity) -> tx.snap.recs[eid]?.let {
          tx.snap = Snap(tx.snap.recs.put(eid, Rec(it.type, it.values.put(attr, (it.values[attr] as Set<*>) - entity))))
        }
      }
    }
  }
}

class EntityBuilder<E : Entity> internal constructor(private val scope: ChangeScope, val entity: E) {
  operator fun <V> set(attr: Attribute<*, V>, value: V) = scope.set(entity, attr, value)
}

/** Keeps the value attributes of durable entities in the file that the system property fleet.store names; without it all stays in memory. */
internal object DurableFile {
  private val file = System.getProperty("fleet.store")?.let(::File)
  // the durable records last written; a commit that leaves them all the same objects writes nothing
  private var written: Map<EID, Rec>? = null

  @Suppress("UNCHECKED_CAST")
  fun write(snap: Snap) {
    if (file == null) return
    val durable = snap.recs.filterValues { it.type.durable }
    if (durable == written) return
    written = durable
    file.writeText(JsonArray(durable.values.map { rec ->
      buildJsonObject {
        put("type", rec.type.entityClass.java.name)
        for ((attr, v) in rec.values) if (attr.serializer != null && v !== NullValue) put(attr.name, Json.encodeToJsonElement(attr.serializer as KSerializer<Any>, v))
      }
    }).toString())
  }

  /** Adds the entities of the file to the store. */
  fun read() {
    if (file?.exists() != true) return
    var recs = Db.state.value.recs
    for (obj in Json.parseToJsonElement(file.readText()).jsonArray.map { it.jsonObject }) {
      val type = Class.forName(obj.getValue("type").jsonPrimitive.content).kotlin.companionObjectInstance as EntityType<*>
      val values = type.attrs.filter { it.serializer != null && it.name in obj }
        .associateWith { Json.decodeFromJsonElement(it.serializer!!, obj.getValue(it.name))!! }
      recs = recs.put(Db.newEid(), Rec(type, values.toPersistentMap()))
    }
    Db.state.value = Snap(recs)
  }
}
