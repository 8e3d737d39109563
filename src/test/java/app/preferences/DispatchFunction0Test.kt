/*
 * Tests for DispatchFunction0, which evaluates a target according to a kind number. The helpers
 * build names, functions, classifiers and types, and f runs one kind on one target. Most checks
 * use assertSame, so a wrapping kind must pass the very same object through, and each failing kind
 * is checked by the exact exception type it raises.
 */
package app.preferences

import activities.ActivityHolder
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.e0_2
import builtins.*
import com.amplitude.android.internal.locators.ComposeViewTargetLocator
import com.google.firebase.messaging.t_2
import components.ComponentSet
import deserialization.AnnotationLoader
import deserialized.*
import descriptorimpl.*
import descriptors.*
import handles.*
import lookups.ClassLookup
import naming.*
import nametables.NameTable
import org.junit.Assert.*
import org.junit.Test
import packages.*
import placeholders.UnavailableValue
import protos.*
import providers.ValueProvider
import reflection.*
import refinement.*
import rendering.*
import scopes.*
import screens.ScreenTracker
import sync.*
import types.*
import unnamed.ComposeTargetScanner

class DispatchFunction0Test {
    /**
     * Builds a DispatchFunction0 for the target and kind and invokes it once.
     */
    private fun f(t: Any?, k: Int) = DispatchFunction0(t, k).invoke()
    private fun n(s: String) = Name(s)
    private fun fn(s: String) = FunctionImpl(n(s), null)
    /**
     * A classifier with the given supertypes, whose member scope lists the declarations in order.
     */
    private fun cls(vararg d: Declaration, sup: List<TypeModel> = listOf()) = Classifier(sup, MemberScope(d.toList()))
    private fun t(vararg d: Declaration) = TypeModel(cls(*d))
    /**
     * Asserts that f throws exactly c and returns the exception for further checks.
     */
    private fun <T : Throwable> fails(c: Class<T>, k: Int, t: Any?) = assertThrows(c) { f(t, k) }

    @Test
    fun kindsThatWrapOrUnwrapTheTarget() {
        val t = t()
        val c = cls()
        val s = SyncSource()
        // Each of these kinds either wraps the target in a view holding that same object or
        // returns the value inside it, and none makes a copy.
        assertSame(s, (f(s, 1) as SyncSourceView).source)
        assertSame(t, f(TypeArgument(t), 3))
        assertSame(t, (f(DeferredType { t }, 13) as WrappedType).type)
        assertSame(c, (f(ClassifierTypeSource(c), 14) as TypeModel).classifier)
        assertSame(t, (f(ComposeViewTargetLocator(t), 16) as ComposeTargetScanner).source)
        assertSame(t, (f(ReflectedCallable(t), 17) as ReflectedCallable).descriptor())
        val p = PropertyRef()
        assertSame(p, (f(p, 18) as PropertyRefGetter).property)
        val m = MemberPropertyRef()
        assertSame(m, (f(m, 19) as MemberPropertyRefGetter).property)
        val e = ExtensionPropertyRef()
        assertSame(e, (f(e, 20) as ExtensionPropertyRefGetter).property)
        assertSame(t, f(e0_2(t), 23))
        assertSame(t, f(ValueProvider { t }, 25))
        val h = Handle()
        assertSame(h, (f(h, 26) as HandleView).handle)
        val id = ClassId(n("p"), n("C"))
        // Kinds 29 and -1 both resolve the class id through the index and return a type over c.
        for (k in listOf(29, -1)) assertSame(c, (f(ClassLookup(ClassIndex(linkedMapOf(id to c)), id), k) as TypeModel).classifier)
    }

    @Test
    fun kind2CopiesChangesAndLocksTheOptions() {
        val r = Renderer(RendererOptions())
        // Kind 2 gives a renderer whose options are a new, locked copy with verbose set to true,
        // while the original options stay unlocked and false.
        val o = (f(r, 2) as Renderer).options
        assertNotSame(r.options, o)
        assertNotSame(r.options.verbose, o.verbose)
        assertTrue(o.isLocked)
        assertEquals(true, o.verbose.value)
        // Setting a value on locked options throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { o.verbose.value = false }
        assertFalse(r.options.isLocked)
        assertEquals(false, r.options.verbose.value)
    }

    @Test
    fun kind5KeepsUnoverriddenInheritedCallablesFirst() {
        val foo = PropertyImpl(n("foo"))
        val p = PropertyImpl(n("p"))
        val bar = fn("bar")
        val own = fn("foo")
        // The first supertype has function foo, property p and plain declaration N. The second has
        // bar, another function foo and property foo. The class itself declares function foo.
        val c = cls(sup = listOf(t(fn("foo"), p, DeclarationImpl(n("N"))), t(bar, fn("foo"), foo)))
        // The result keeps property foo, p and bar, drops both inherited functions named foo and
        // the non-callable N, and ends with the class's own foo.
        assertEquals(listOf(foo, p, bar, own), f(ClassMemberScope(c, listOf(own)), 5))
    }

    @Test
    fun scopeAndNameKinds() {
        val c = cls()
        // Kind 6 yields values and then valueOf, both owned by the scope's classifier.
        val fs = f(StaticMemberScope(c), 6) as List<FunctionImpl>
        assertEquals(listOf("values", "valueOf"), fs.map { it.name.value })
        assertEquals(listOf(c, c), fs.map { it.owner })
        val (a, b, d) = listOf(fn("a"), fn("b"), fn("d"))
        // Kind 7 keeps only the declarations that pass the filter, in scope order.
        assertEquals(listOf(a, d), f(FilteredMemberScope(MemberScope(listOf(a, b, d))) { it !== b }, 7))
        val ids = listOf("x.y" to "A", "x" to "O.B", "kotlin" to "Cloneable", "z" to "C").map { ClassId(n(it.first), n(it.second)) to c }
        // Only A and C come back: O.B has a dot in its relative name, and kotlin's Cloneable is
        // left out.
        assertEquals(listOf(n("A"), n("C")), f(PackagePart(ClassIndex(linkedMapOf(*ids.toTypedArray()))), 8))
        val sup = t(fn("run"), PropertyImpl(n("x")), DeclarationImpl(n("N")))
        val proto = ClassProto(listOf(FunctionProto(0)), listOf(PropertyProto(1)))
        val dc = DeserializedClass(TypeConstructor(listOf(sup)), proto, DeserializationContext(null, NameTable(listOf("run", "size"))))
        // Kind 9 unites the callable names from the supertype, run and x, with the proto's
        // function and property names looked up by index, run and size. N is not callable, and the
        // duplicate run collapses.
        assertEquals(setOf(n("run"), n("x"), n("size")), f(t_2(dc), 9))
        val mi = MemberIndex(mapOf(n("T") to null))
        // Kind 11 unites the index's names with both sets, giving T, A and E with A only once.
        assertEquals(setOf(n("A"), n("T"), n("E")), f(DeserializedMemberScope(mi, setOf(n("A")), setOf(n("A"), n("E"))), 11))
        // When the second set is null, kind 11 returns null without asking for declared class
        // names.
        assertNull(f(object : DeserializedMemberScope(mi, setOf(), null) {
            override fun declaredClassNames(): Set<Name> = throw AssertionError()
        }, 11))
        val ctx = DeserializationContext(ComponentSet(AnnotationLoader()), NameTable(listOf("Foo", "Bar")))
        // Kind 12 maps the parameter's name indices through the name table, so index 1 gives Bar.
        assertEquals(listOf(n("Bar")), f(DeserializedParameter(ctx, ParameterProto(listOf(1))), 12))
    }

    @Test
    fun kind10AndTheSecondaryConstructorMakeAnOrderedSet() {
        // The lambda constructor evaluates on invoke into an insertion-ordered set, so b, a, b
        // becomes b, a.
        val w = DispatchFunction0(@JvmSerializableLambda { listOf("b", "a", "b") })
        assertEquals(listOf("b", "a"), (w.invoke() as Set<*>).toList())
        // A lambda typed to return a List of Any is already rejected at construction.
        assertThrows(ClassCastException::class.java) { DispatchFunction0 { listOf<Any>() } }
    }

    @Test
    fun typeKinds() {
        val (t1, t2) = listOf(t(), t())
        // Kind 15 returns the computed supertypes, or null when there is no computation.
        assertEquals(listOf(t1), f(SupertypeComputation { listOf(t1) }, 15))
        assertNull(f(SupertypeComputation(null), 15))
        // Kind 21 wraps each upper bound in a ReflectedType, keeping the order and giving no Java
        // type.
        val r = f(ReflectedTypeParameter(TypeParameter(listOf(t1, t2))), 21) as List<ReflectedType>
        assertEquals(listOf(t1, t2), r.map { it.type })
        assertEquals(listOf(null, null), r.map { it.javaType })
        val s = MemberScope(listOf())
        var got: Any? = null
        // Kind 28 calls the holder's function with DefaultRefiner.INSTANCE and returns its scope,
        // and a result that is not a scope fails the cast.
        assertSame(s, f(ScopeHolder { x: Any? -> got = x; s }, 28))
        assertSame(DefaultRefiner.INSTANCE, got)
        fails(ClassCastException::class.java, 28, ScopeHolder { _: Any? -> 1 })
    }

    @Test
    fun kind22HashesEntriesByContent() {
        // One entry hashes as 127 times the key's hash xor the value's hash: "a" hashes to 97, 97
        // times 127 is 12319, and 12319 xor 2 is 12317.
        assertEquals(("a".hashCode() * 127) xor 2, f(mapOf("a" to 2), 22))
        // Entry order does not matter, and separate but equal int arrays hash alike, so these two
        // maps give the same value.
        assertEquals(f(linkedMapOf("x" to intArrayOf(1, 2), "y" to "s"), 22), f(linkedMapOf("y" to "s", "x" to intArrayOf(1, 2)), 22))
        // A null value fails with NullPointerException.
        fails(NullPointerException::class.java, 22, mapOf("a" to null))
    }

    @Test
    fun kind4Throws() {
        // UnavailableValue fails with NullPointerException, and any other object fails the cast.
        fails(NullPointerException::class.java, 4, UnavailableValue)
        fails(ClassCastException::class.java, 4, Any())
    }

    @Test
    fun kind24ChecksForAFragmentActivity() {
        // Only a FragmentActivity gives true; any other object, or a null activity, gives false.
        assertEquals(true, f(ScreenTracker(ActivityHolder(object : FragmentActivity() {})), 24))
        assertEquals(false, f(ScreenTracker(ActivityHolder(Any())), 24))
        assertEquals(false, f(ScreenTracker(ActivityHolder(null)), 24))
    }

    @Test
    fun kind27InitializesOnce() {
        val b = Builtins()
        val h = BuiltinsHolder { b }
        // The first call returns the built value and clears the initializer.
        assertSame(b, f(h, 27))
        assertNull(h.initializer)
        // With no initializer left, the call fails with this AssertionError message.
        assertEquals("JvmBuiltins instance has not been initialized properly", fails(AssertionError::class.java, 27, h).message)
        val e = IllegalStateException()
        val init = { throw e }
        h.initializer = init
        // A failing initializer's exception passes through unchanged and the initializer stays
        // set, so a later call tries it again.
        assertSame(e, fails(IllegalStateException::class.java, 27, h))
        assertSame(init, h.initializer)
    }
}
