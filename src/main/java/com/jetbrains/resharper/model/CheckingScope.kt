/*
 * Models a reactive, bindable checking scope: a set of disabled languages plus three optional
 * boolean switches for string literals, comments and documentation. Each of the four parts is its
 * own rd reactive entity registered as a bindable child, so binding the scope binds them all and
 * changes sync per part. The companion marshaller writes the scope's rd id followed by the four
 * parts in a fixed order, and read restores them with that id. The no-argument constructor builds
 * empty parts, and deepClone copies each part.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSet
import com.jetbrains.rd.ide.model.RdLanguage
import com.jetbrains.rd.util.reactive.IMutableViewableSet
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

/**
 * The primary constructor is private: callers use the no-argument constructor, while read and
 * deepClone pass in parts that are already built.
 */
class CheckingScope private constructor(
    private val _disabledPsiLanguages: RdSet<RdLanguage>,
    private val _checkInStringLiterals: RdOptionalProperty<Boolean>,
    private val _checkInComments: RdOptionalProperty<Boolean>,
    private val _checkInDocumentation: RdOptionalProperty<Boolean>
) : RdBindableBase() {
    //companion

    companion object : IMarshaller<CheckingScope> {
        override val _type: KClass<CheckingScope> = CheckingScope::class

        override val id: RdId get() = RdId(2925927927045674823)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CheckingScope {
            // The id comes first because write emits it first, and withId reattaches it to the new
            // instance.
            val _id = RdId.read(buffer)
            val _disabledPsiLanguages = RdSet.read(ctx, buffer, RdLanguage)
            val _checkInStringLiterals = RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool)
            val _checkInComments = RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool)
            val _checkInDocumentation = RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool)
            val res = CheckingScope(_disabledPsiLanguages, _checkInStringLiterals, _checkInComments, _checkInDocumentation).withId(_id)
            return res
        }

        /**
         * Writes in the order read expects: the id, then the language set, then the three options
         * as string literals, comments and documentation.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CheckingScope)  {
            value.rdid.write(buffer)
            RdSet.write(ctx, buffer, value._disabledPsiLanguages)
            RdOptionalProperty.write(ctx, buffer, value._checkInStringLiterals)
            RdOptionalProperty.write(ctx, buffer, value._checkInComments)
            RdOptionalProperty.write(ctx, buffer, value._checkInDocumentation)
        }


    }
    //fields
    val disabledPsiLanguages: IMutableViewableSet<RdLanguage> get() = _disabledPsiLanguages
    /**
     * These are read-only references typed as reactive interfaces; values change through the
     * properties themselves, not by reassignment.
     */
    val checkInStringLiterals: IOptProperty<Boolean> get() = _checkInStringLiterals
    val checkInComments: IOptProperty<Boolean> get() = _checkInComments
    val checkInDocumentation: IOptProperty<Boolean> get() = _checkInDocumentation
    //initializer
    init {
        _disabledPsiLanguages.optimizeNested = true
        _checkInStringLiterals.optimizeNested = true
        _checkInComments.optimizeNested = true
        _checkInDocumentation.optimizeNested = true

        // Registering the parts as named bindable children lets binding the scope bind each part
        // under that name; a part left out here would not be bound along with the scope.
        bindableChildren.add("disabledPsiLanguages" to _disabledPsiLanguages)
        bindableChildren.add("checkInStringLiterals" to _checkInStringLiterals)
        bindableChildren.add("checkInComments" to _checkInComments)
        bindableChildren.add("checkInDocumentation" to _checkInDocumentation)
    }
    //secondary constructor
    constructor(): this(
        RdSet<RdLanguage>(RdLanguage),
        RdOptionalProperty<Boolean>(FrameworkMarshallers.Bool),
        RdOptionalProperty<Boolean>(FrameworkMarshallers.Bool),
        RdOptionalProperty<Boolean>(FrameworkMarshallers.Bool)
    )
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("CheckingScope (")
        printer.indent {
            print("disabledPsiLanguages = "); _disabledPsiLanguages.print(printer); println()
            print("checkInStringLiterals = "); _checkInStringLiterals.print(printer); println()
            print("checkInComments = "); _checkInComments.print(printer); println()
            print("checkInDocumentation = "); _checkInDocumentation.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): CheckingScope   {
        // Each part is deep-cloned separately; unlike read, this does not give the result this
        // scope's id.
        return CheckingScope(
            _disabledPsiLanguages.deepClonePolymorphic(),
            _checkInStringLiterals.deepClonePolymorphic(),
            _checkInComments.deepClonePolymorphic(),
            _checkInDocumentation.deepClonePolymorphic()
        )
    }
}
