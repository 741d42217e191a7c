/*
 * Holds spell-checker settings as a protocol extension: two reactive string sets and two reactive
 * properties that the rd framework keeps in step across the protocol. The companion creates
 * instances and prints fields. The init blocks register the four members as bindable children, so
 * binding the extension binds them too. deepClone copies each member into a fresh instance through
 * the private primary constructor, and print renders the members through the companion's
 * printFields.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSet
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableSet
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.string.PrettyPrinter

class SpellCheckerSettingsModel private constructor(
    private val _userDictionaries: RdSet<String>,
    private val _userWords: RdSet<String>,
    private val _initialized: RdProperty<Boolean>,
    private val _version: RdProperty<Int>
) : RdExtBase() {
    
    companion object : ISerializersOwner {
        
        override fun registerSerializersCore(serializers: ISerializers)  {
        }
        
        
        /**
         * Constant handed out by the serializationHash override below, so changing it changes the
         * hash this extension reports to the framework.
         */
        const val serializationHash = 3374337788854572262L
        
        @Deprecated("Use create instead", ReplaceWith("create(lifetime, protocol)"))
        @JvmStatic
        @JvmName("internalCreateModel")
        fun internalCreateModel(lifetime: Lifetime, protocol: IProtocol): SpellCheckerSettingsModel  {
            // Only delegates to create; JvmName keeps this entry point reachable from Java under
            // the same name.
            return SpellCheckerSettingsModel.create(lifetime, protocol)
        }
        
        @Deprecated("Use protocol.spellCheckerSettingsModel or revise the extension scope instead", ReplaceWith("protocol.spellCheckerSettingsModel"))
        @JvmStatic
        fun create(lifetime: Lifetime, protocol: IProtocol): SpellCheckerSettingsModel  {
            // Registers the ExternalServicesRoot serializers on the protocol before the model is
            // built, so they are in place when the model is used.
            ExternalServicesRoot.register(protocol.serializers)
            return SpellCheckerSettingsModel()
        }
        
        
        
        /**
         * Each field gets a label written through indent, then its value written through printer,
         * then a line break, in the order userDictionaries, userWords, initialized, version.
         */
        private fun printFields(model: SpellCheckerSettingsModel, printer: PrettyPrinter, indent: PrettyPrinter) {
            indent.print("userDictionaries = ")
            model._userDictionaries.print(printer)
            indent.println()
            indent.print("userWords = ")
            model._userWords.print(printer)
            indent.println()
            indent.print("initialized = ")
            model._initialized.print(printer)
            indent.println()
            indent.print("version = ")
            model._version.print(printer)
            indent.println()
        }
    }
    override val serializersOwner: ISerializersOwner get() = SpellCheckerSettingsModel
    override val serializationHash: Long get() = SpellCheckerSettingsModel.serializationHash
    
    /**
     * These views expose the backing RdSet and RdProperty members through reactive interfaces, so
     * callers can change and observe them without touching the rd types.
     */
    val userDictionaries: IMutableViewableSet<String> get() = _userDictionaries
    val userWords: IMutableViewableSet<String> get() = _userWords
    val initialized: IProperty<Boolean> get() = _initialized
    
    val version: IProperty<Int> get() = _version
    
    /**
     * A fresh model starts with empty sets, initialized set to false and version set to 0, and
     * each member gets the marshaller for its element type.
     */
    private constructor() : this(
        RdSet<String>(FrameworkMarshallers.String),
        RdSet<String>(FrameworkMarshallers.String),
        RdProperty<Boolean>(false, FrameworkMarshallers.Bool),
        RdProperty<Int>(0, FrameworkMarshallers.Int)
    )
    
    init {
        // Runs during construction, so every member is flagged before any binding can happen,
        // whether it was built here or cloned.
        _userDictionaries.optimizeNested = true
        _userWords.optimizeNested = true
        _initialized.optimizeNested = true
        _version.optimizeNested = true
    }
    
    init {
        // Each member is added under its field name, and binding this extension binds every entry
        // in this list, so a member left out would stay unbound.
        bindableChildren.add("userDictionaries" to _userDictionaries)
        bindableChildren.add("userWords" to _userWords)
        bindableChildren.add("initialized" to _initialized)
        bindableChildren.add("version" to _version)
    }
    
    override fun print(printer: PrettyPrinter) {
        printer.println("SpellCheckerSettingsModel (")
        printer.indent {
            SpellCheckerSettingsModel.printFields(this@SpellCheckerSettingsModel, printer, this)
        }
        printer.print(")")
    }
    override fun deepClone(): SpellCheckerSettingsModel   {
        // The copy goes through the primary constructor, so it gets its own cloned members and
        // runs the same init blocks as the source.
        return SpellCheckerSettingsModel(
            _userDictionaries.deepClonePolymorphic(),
            _userWords.deepClonePolymorphic(),
            _initialized.deepClonePolymorphic(),
            _version.deepClonePolymorphic()
        )
    }
    /**
     * Default threading kind for this extension.
     */
    override val extThreading: ExtThreadingKind get() = ExtThreadingKind.Default
}
