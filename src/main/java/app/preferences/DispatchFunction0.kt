/*
 * Packs many unrelated zero-argument computations into one Function0 whose invoke switches on kind
 * and casts target to the type that branch expects, so pairing a target with the wrong kind fails
 * with ClassCastException at call time. Callers build an instance from a receiver and a branch
 * number and pass it wherever a Function0 is taken; PreferenceCache, for example, submits kind 0
 * to its executor to load stored preferences in the background. Most branches wrap target or
 * forward one call to it. The longer ones gather inherited callables for override resolution,
 * collect member names from supertypes and class protos, copy renderer options field by field, and
 * hash a map with arrays hashed by content.
 */
package app.preferences

import activities.ActivityHolder
import androidx.lifecycle.e0_2
import builtins.Builtins
import builtins.BuiltinsHolder
import com.amplitude.android.internal.locators.ComposeViewTargetLocator
import compaction.SmartLists
import components.ComponentSet
import deserialization.AnnotationLoader
import deserialization.ClassFilters
import deserialized.DeserializedClass
import deserialized.DeserializedMemberScope
import deserialized.DeserializedParameter
import descriptorimpl.DeclarationImpl
import descriptorimpl.FunctionImpl
import descriptorimpl.PropertyImpl
import descriptors.CallableMember
import descriptors.Classifier
import descriptors.FunctionMember
import descriptors.ScopeHolder
import handles.Handle
import handles.HandleView
import java.lang.reflect.Modifier
import java.util.Arrays
import kotlin.jvm.internal.Lambda
import logging.Logger
import lookup.ProtoNames
import lookups.ClassLookup
import naming.ClassId
import naming.Name
import nametables.NameTable
import org.json.JSONException
import overrides.OverrideResolver
import packages.PackagePart
import placeholders.UnavailableValue
import protos.FunctionProto
import protos.PropertyProto
import providers.ValueProvider
import reflection.ExtensionPropertyRef
import reflection.ExtensionPropertyRefGetter
import reflection.MemberPropertyRef
import reflection.MemberPropertyRefGetter
import reflection.PropertyRef
import reflection.PropertyRefGetter
import reflection.ReflectedCallable
import reflection.ReflectedType
import reflection.ReflectedTypeParameter
import reflection.ReflectionSupport
import refinement.DefaultRefiner
import refinement.SupertypeComputation
import rendering.OptionProperty
import rendering.Renderer
import rendering.RendererLambdas
import rendering.RendererOptions
import scopes.ClassMemberScope
import scopes.FilteredMemberScope
import scopes.MemberScope
import scopes.OverrideCollector
import scopes.StaticMemberScope
import screens.ClassNames
import screens.ScreenTracker
import serialization.PreferenceJson
import sync.SyncSource
import sync.SyncSourceView
import synthetic.SyntheticFunctions
import types.ClassifierTypeSource
import types.DeferredType
import types.TypeArgument
import types.TypeFactory
import types.TypeModel
import types.WrappedType
import unnamed.ComposeTargetScanner

/**
 * Runs one of several small computations on [target], selected by [kind].
 */
class DispatchFunction0(val target: Any?, val kind: Int) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Wraps another zero-argument function as kind 10, whose branch invokes it and copies the
     * returned iterable into a Set; the cast to Lambda means the argument must be a Lambda
     * instance or this constructor throws.
     */
    constructor(function: Function0<*>) : this(function as Lambda<*>, 10)

    /**
     * Each branch returns its own value, and a branch with nothing to return gives Unit. Any kind
     * not matched below, including negatives and values above 28, falls to the else branch and
     * treats target as a ClassLookup.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // Loads the persisted preferences into the cache, then opens the read gate.
                val preferences = target as PreferenceCache
                val cache = preferences.permanentCache
                // read gives null when nothing is stored, and an empty string is handled the same
                // way, so a first run skips parsing and only opens the gate.
                val bytes = cache.read(cache.entryName)
                val json = if (bytes != null) String(bytes, Charsets.UTF_8) else null
                if (!json.isNullOrEmpty()) {
                    // Holding the map's monitor keeps put, remove and the getters' lookups off
                    // values while fillMap writes into it.
                    synchronized(preferences.values) {
                        try {
                            PreferenceJson.fillMap(json, preferences.values)
                        } catch (e: JSONException) {
                            // flush() waits on readGuard, so it must be open first.
                            preferences.readGuard.open()
                            // On malformed JSON, whatever fillMap already put into values stays
                            // there, and flush then serializes that map and hands it to the
                            // storage write.
                            preferences.flush()
                            Logger.log(
                                null,
                                "Preferences",
                                "deserializeAndFillMap(): Failed to deserialize a String due to " + e.message + "!"
                            )
                        }
                    }
                }
                // Reached on every path (stored data, no data, or a failed parse after the catch
                // branch already opened it), so no thread stays blocked in readGuard.await.
                preferences.readGuard.open()
                return Unit
            }
            1 -> return SyncSourceView(target as SyncSource)
            2 -> {
                // The changes are applied to a fresh copy, so this code leaves the renderer's own
                // options object untouched.
                val changeOptions = RendererLambdas.defaultChanges
                val renderer = target as Renderer
                val current = renderer.options
                val copy = RendererOptions()
                // Copies each instance field holding an OptionProperty by reflection, rebinding
                // every new property to the copy; fields of other types keep whatever
                // RendererOptions() gave them.
                for (field in RendererOptions::class.java.declaredFields) {
                    // Skip static fields.
                    if (Modifier.isStatic(field.modifiers)) {
                        continue
                    }
                    // Needed because declared fields may be private.
                    field.isAccessible = true
                    val option = field.get(current) as? OptionProperty ?: continue
                    field.set(copy, OptionProperty(option.value, copy))
                }
                changeOptions.invoke(copy)
                // Set only after changeOptions has run, so the lambda's edits land while the copy
                // is still unlocked.
                copy.isLocked = true
                return Renderer(copy)
            }
            3 -> return (target as TypeArgument).type()
            4 -> {
                // The cast runs first, so a target of another type throws ClassCastException; a
                // matching target always ends in NullPointerException.
                target as UnavailableValue
                throw NullPointerException()
            }
            5 -> {
                // Builds the scope's function list. Inherited callables from every direct
                // supertype are grouped by name and then split into functions and other callables.
                // Each group goes to OverrideResolver with the declared functions of that name,
                // and OverrideCollector gathers the resolver's output into result.
                val scope = target as ClassMemberScope
                val declaredFunctions = scope.declaredFunctions()
                val result = ArrayList<Any?>(3)
                val containingClass = scope.containingClass
                val supertypes = containingClass.typeConstructor().supertypes()
                val inherited = ArrayList<Any?>()
                for (supertype in supertypes as Iterable<TypeModel>) {
                    inherited.addAll(supertype.memberScope().declarations)
                }
                val callables = ArrayList<CallableMember>()
                // Declarations that are not CallableMember are dropped before grouping.
                for (item in inherited) {
                    if (item is CallableMember) {
                        callables.add(item)
                    }
                }
                // LinkedHashMap keeps names in first-seen order, so resolution follows the order
                // of supertypes and their declarations.
                val byName = LinkedHashMap<Name, MutableList<CallableMember>>()
                for (callable in callables) {
                    byName.getOrPut((callable as DeclarationImpl).name) { ArrayList() }.add(callable)
                }
                for ((name, members) in byName) {
                    // Functions and other callables are resolved separately.
                    val byKind = LinkedHashMap<Boolean, MutableList<CallableMember>>()
                    for (member in members) {
                        byKind.getOrPut(member is FunctionMember) { ArrayList() }.add(member)
                    }
                    for ((isFunction, sameKind) in byKind) {
                        val resolver = OverrideResolver.DEFAULT
                        // Only function groups get declared members to match against; groups of
                        // other callables are resolved against an empty list.
                        val declared: Collection<Any?> = if (isFunction) {
                            val matching = ArrayList<Any?>()
                            for (function in declaredFunctions as Iterable<FunctionMember>) {
                                if ((function as DeclarationImpl).name == name) {
                                    matching.add(function)
                                }
                            }
                            matching
                        } else {
                            emptyList()
                        }
                        resolver.resolve(name, sameKind, declared, containingClass, OverrideCollector(result, scope))
                    }
                }
                // The compacted resolver output comes first, and all declared functions are
                // appended after it.
                return (SmartLists.compact(result) as Iterable<Any?>) + (declaredFunctions as Collection<Any?>)
            }
            6 -> {
                val scope = target as StaticMemberScope
                // Always two entries, primary then secondary, both built from the scope's owner.
                return listOf(SyntheticFunctions.primaryFunction(scope.owner), SyntheticFunctions.secondaryFunction(scope.owner))
            }
            7 -> {
                val scope = target as FilteredMemberScope
                // Applies the scope's filter to the delegate's full declaration list.
                return scope.filter(scope.delegate.declarations)
            }
            8 -> {
                val classIds = (target as PackagePart).classIndex.classesById.keys
                val visible = ArrayList<ClassId>()
                // For example, Outer.Inner has parent Outer, which is not root, so it is skipped;
                // Outer has a root parent and is kept unless HIDDEN contains it.
                for (classId in classIds) {
                    // Keeps only top-level classes (no outer class) that are not in
                    // ClassFilters.HIDDEN.
                    if (classId.relativeClassName.parent().isRoot() && !ClassFilters.HIDDEN.contains(classId)) {
                        visible.add(classId)
                    }
                }
                // Only short names are returned, in key-set iteration order; the keys' mapped
                // values are not read.
                val names = ArrayList<Any?>(visible.size)
                for (classId in visible) {
                    names.add(classId.shortName())
                }
                return names
            }
            9 -> {
                val holder = target as com.google.firebase.messaging.t_2
                // A HashSet drops duplicates, so a name that is both inherited and declared, or
                // shared by a function and a property, appears once.
                val names = HashSet<Any?>()
                val deserializedClass = holder.d as DeserializedClass
                val supertypes = (deserializedClass.typeConstructor.supertypes() as Collection<*>).iterator()
                while (supertypes.hasNext()) {
                    val members = (supertypes.next() as TypeModel).memberScope().declarations
                    for (declaration in members) {
                        // Only function and property declarations add names from supertypes.
                        if (declaration !is FunctionImpl && declaration !is PropertyImpl) {
                            continue
                        }
                        names.add(declaration.name)
                    }
                }
                val classProto = deserializedClass.classProto
                val context = deserializedClass.context
                // Declared names come from the class proto rather than from resolved members: each
                // nameIndex is looked up in the context's NameTable through ProtoNames.
                for (function in classProto.functionList as Iterable<FunctionProto>) {
                    names.add(ProtoNames.nameOf(context.nameResolver as NameTable, function.nameIndex))
                }
                for (property in classProto.propertyList as List<PropertyProto>) {
                    names.add(ProtoNames.nameOf(context.nameResolver as NameTable, property.nameIndex))
                }
                return names
            }
            10 -> {
                return (((target as Lambda<*>) as Function0<*>).invoke() as Iterable<*>).toSet()
            }
            11 -> {
                val scope = target as DeserializedMemberScope
                val classifierNames = scope.extraClassifierNames()
                // A null extra-names result makes the whole branch return null. Otherwise declared
                // class names, type alias names and the extra names are joined in that order.
                return if (classifierNames != null) {
                    scope.declaredClassNames() + scope.memberIndex.typeAliasesByName.keys + classifierNames
                } else {
                    null
                }
            }
            12 -> {
                val parameter = target as DeserializedParameter
                val context = parameter.context
                val loader = (context.components as ComponentSet).annotationLoader as AnnotationLoader
                // Annotations are loaded through the loader in the parameter's component set, with
                // names resolved through the context's NameTable, and then copied into a new list.
                return loader.loadAnnotations(parameter.proto, context.nameResolver as NameTable).toList()
            }
            13 -> {
                return WrappedType((target as DeferredType).type())
            }
            14 -> {
                return TypeFactory.defaultType((target as ClassifierTypeSource).classifier as Classifier)
            }
            15 -> {
                val compute = (target as SupertypeComputation).compute
                // A null compute yields null rather than an empty list; otherwise the lambda's
                // result must be a List or the cast throws.
                return if (compute != null) compute.invoke() as List<*> else null
            }
            16 -> {
                return ComposeTargetScanner((target as ComposeViewTargetLocator).a)
            }
            17 -> {
                return ReflectionSupport.wrap((target as ReflectedCallable).descriptor())
            }
            18 -> {
                // Each property-reference kind gets its matching getter wrapper, plain here and
                // member or extension in the next two branches.
                return PropertyRefGetter(target as PropertyRef)
            }
            19 -> {
                return MemberPropertyRefGetter(target as MemberPropertyRef)
            }
            20 -> {
                return ExtensionPropertyRefGetter(target as ExtensionPropertyRef)
            }
            21 -> {
                // Each upper bound of the descriptor becomes a ReflectedType with a null second
                // argument, and the bounds keep their order.
                val upperBounds = (target as ReflectedTypeParameter).descriptor.upperBounds
                val bounds = ArrayList<Any?>(upperBounds.size)
                for (bound in upperBounds) {
                    bounds.add(ReflectedType(bound, null))
                }
                return bounds
            }
            22 -> {
                // Hash code of a name-to-value map, with arrays hashed by content.
                var hash = 0
                // Adding per-entry hashes makes the result independent of iteration order, so two
                // maps with equal contents hash alike.
                for (entry in (target as Map<*, *>).entries) {
                    val key = entry.key as String
                    val value = entry.value
                    // A null value fails the non-null assertion in the else branch. Array<*> goes
                    // through Arrays.hashCode, which hashes each element with its own hashCode.
                    val valueHash = when (value) {
                        is BooleanArray -> Arrays.hashCode(value)
                        is CharArray -> Arrays.hashCode(value)
                        is ByteArray -> Arrays.hashCode(value)
                        is ShortArray -> Arrays.hashCode(value)
                        is IntArray -> Arrays.hashCode(value)
                        is FloatArray -> Arrays.hashCode(value)
                        is LongArray -> Arrays.hashCode(value)
                        is DoubleArray -> Arrays.hashCode(value)
                        is Array<*> -> Arrays.hashCode(value)
                        else -> value!!.hashCode()
                    }
                    // With key hash 1 and value hash 5, an entry adds 5 xor 127 = 122; overflow in
                    // the sum wraps silently.
                    hash += valueHash xor (key.hashCode() * 127)
                }
                return hash
            }
            23 -> {
                return androidx.lifecycle.S_2.e(target as e0_2)
            }
            24 -> {
                // Compares by class name, so the FragmentActivity class itself is never referenced
                // here.
                return ClassNames.isInstanceOf(
                    "androidx.fragment.app.FragmentActivity",
                    ((target as ScreenTracker).activityHolder as ActivityHolder).current()
                )
            }
            25 -> {
                return (target as ValueProvider).provide()
            }
            26 -> {
                return HandleView(target as Handle)
            }
            27 -> {
                val holder = target as BuiltinsHolder
                // One-shot: a second invocation on the same holder finds the initializer cleared
                // and throws this AssertionError.
                val initializer = holder.initializer
                    ?: throw AssertionError("JvmBuiltins instance has not been initialized properly")
                val builtins = initializer.invoke() as Builtins
                // Cleared only after invoke returns, so an exception from the initializer leaves
                // it in place for another try.
                holder.initializer = null
                return builtins
            }
            28 -> {
                // The scope factory is called with the default refiner, and its result must be a
                // MemberScope or the cast fails.
                return ((target as ScopeHolder).scopeFactory as Function1<Any?, Any?>).invoke(DefaultRefiner.INSTANCE) as MemberScope
            }
            else -> {
                val lookup = target as ClassLookup
                // Resolves the lookup's classId in its module and returns that class's default
                // type.
                return lookup.module.resolve(lookup.classId).defaultType()
            }
        }
    }
}
