/*
 * Defines a settings model shared over an rd protocol. It holds a map of per-language states,
 * string sets for enabled languages, user-enabled rules, user-disabled rules and exceptions, three
 * remote calls, and properties for initialization, settings version and checking scope. Models are
 * obtained through create, which registers ExternalServicesRoot serializers and builds the model
 * with default children. The primary constructor, bindableChildren, print and deepClone all walk
 * the same eleven children in the same order. Callers reach the children only through reactive
 * interfaces, while the concrete RdMap, RdSet, RdCall and property objects stay private.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdEndpoint
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.LazyCompanionMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSet
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IMutableViewableSet
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.string.PrettyPrinter

class GrazieSettingsModel private constructor(
    private val _languageStates: RdMap<String, GrazieLanguageState>,
    private val _enabledLanguages: RdSet<String>,
    private val _userEnabledRules: RdSet<String>,
    private val _userDisabledRules: RdSet<String>,
    private val _exceptions: RdSet<String>,
    private val _languagesAreAvailableLocally: RdCall<List<String>, List<Boolean>>,
    private val _downloadLanguage: RdCall<String, Boolean>,
    private val _specifyBundlesLocation: RdCall<List<String>, List<Boolean>>,
    private val _initialized: RdProperty<Boolean>,
    private val _grazieSettingsVersion: RdProperty<Int>,
    private val _scope: RdOptionalProperty<CheckingScope>
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        /**
         * These list marshallers are shared by both list-to-list calls, so the two calls don't
         * each build their own.
         */
        private val __StringListSerializer = FrameworkMarshallers.String.list()
        private val __BoolListSerializer = FrameworkMarshallers.Bool.list()
        
        /**
         * Registers lazy marshallers for GrazieLanguageState and CheckingScope, the value types of
         * languageStates and scope. Each one resolves its class by name through the class loader
         * on first use.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
            val classLoader = this.javaClass.classLoader
            serializers.register(LazyCompanionMarshaller(RdId(-3078580919884481946), classLoader, "com.jetbrains.resharper.model.GrazieLanguageState"))
            serializers.register(LazyCompanionMarshaller(RdId(2925927927045674823), classLoader, "com.jetbrains.resharper.model.CheckingScope"))
        }
        
        
        
        
        //fields
        const val serializationHash = 1057465585002226850L
        
        //methods
        @JvmStatic
        @JvmName("internalCreateModel")
        @Deprecated("Use create instead", ReplaceWith("create(lifetime, protocol)"))
        internal fun internalCreateModel(lifetime: Lifetime, protocol: IProtocol): GrazieSettingsModel  {
            // Forwards to create unchanged.
            return create(lifetime, protocol)
        }
        
        @JvmStatic
        @Deprecated("Use protocol.grazieSettingsModel or revise the extension scope instead", ReplaceWith("protocol.grazieSettingsModel"))
        fun create(lifetime: Lifetime, protocol: IProtocol): GrazieSettingsModel  {
            // Serializers are registered on the protocol before the model is created, so the value
            // types above are already known to the protocol's serializers.
            ExternalServicesRoot.register(protocol.serializers)
            
            return GrazieSettingsModel()
        }
    }
    /**
     * The companion serves as the serializer owner and supplies the hash that identifies this
     * model's shape to the base class.
     */
    override val serializersOwner: ISerializersOwner get() = GrazieSettingsModel
    override val serializationHash: Long get() = GrazieSettingsModel.serializationHash
    
    //fields
    val languageStates: IMutableViewableMap<String, GrazieLanguageState> get() = _languageStates
    /**
     * The four string sets are independent of one another, and nothing in this model relates
     * entries in userEnabledRules to those in userDisabledRules.
     */
    val enabledLanguages: IMutableViewableSet<String> get() = _enabledLanguages
    val userEnabledRules: IMutableViewableSet<String> get() = _userEnabledRules
    val userDisabledRules: IMutableViewableSet<String> get() = _userDisabledRules
    val exceptions: IMutableViewableSet<String> get() = _exceptions
    /**
     * The calls are exposed through IRdEndpoint. languagesAreAvailableLocally and
     * specifyBundlesLocation both take a list of strings and return a list of booleans.
     */
    val languagesAreAvailableLocally: IRdEndpoint<List<String>, List<Boolean>> get() = _languagesAreAvailableLocally
    val downloadLanguage: IRdEndpoint<String, Boolean> get() = _downloadLanguage
    val specifyBundlesLocation: IRdEndpoint<List<String>, List<Boolean>> get() = _specifyBundlesLocation
    /**
     * initialized starts false and grazieSettingsVersion starts at 0, as set by the secondary
     * constructor. scope holds no value until one is set.
     */
    val initialized: IProperty<Boolean> get() = _initialized
    val grazieSettingsVersion: IProperty<Int> get() = _grazieSettingsVersion
    val scope: IOptProperty<CheckingScope> get() = _scope
    //initializer
    init {
        // Every stored-state child except scope gets optimizeNested; none of the three calls is
        // flagged.
        _languageStates.optimizeNested = true
        _enabledLanguages.optimizeNested = true
        _userEnabledRules.optimizeNested = true
        _userDisabledRules.optimizeNested = true
        _exceptions.optimizeNested = true
        _initialized.optimizeNested = true
        _grazieSettingsVersion.optimizeNested = true
    }
    
    init {
        // Only downloadLanguage and specifyBundlesLocation are marked async;
        // languagesAreAvailableLocally keeps the default.
        _downloadLanguage.async = true
        _specifyBundlesLocation.async = true
    }
    
    init {
        // The string keys name each child when the model binds, so they must match the names the
        // other side of the protocol uses. A child binds with the model only if it is added here.
        bindableChildren.add("languageStates" to _languageStates)
        bindableChildren.add("enabledLanguages" to _enabledLanguages)
        bindableChildren.add("userEnabledRules" to _userEnabledRules)
        bindableChildren.add("userDisabledRules" to _userDisabledRules)
        bindableChildren.add("exceptions" to _exceptions)
        bindableChildren.add("languagesAreAvailableLocally" to _languagesAreAvailableLocally)
        bindableChildren.add("downloadLanguage" to _downloadLanguage)
        bindableChildren.add("specifyBundlesLocation" to _specifyBundlesLocation)
        bindableChildren.add("initialized" to _initialized)
        bindableChildren.add("grazieSettingsVersion" to _grazieSettingsVersion)
        bindableChildren.add("scope" to _scope)
    }
    
    //secondary constructor
    private constructor(
    ) : this(
        RdMap<String, GrazieLanguageState>(FrameworkMarshallers.String, GrazieLanguageState.marshaller),
        RdSet<String>(FrameworkMarshallers.String),
        RdSet<String>(FrameworkMarshallers.String),
        RdSet<String>(FrameworkMarshallers.String),
        RdSet<String>(FrameworkMarshallers.String),
        RdCall<List<String>, List<Boolean>>(__StringListSerializer, __BoolListSerializer),
        RdCall<String, Boolean>(FrameworkMarshallers.String, FrameworkMarshallers.Bool),
        RdCall<List<String>, List<Boolean>>(__StringListSerializer, __BoolListSerializer),
        RdProperty<Boolean>(false, FrameworkMarshallers.Bool),
        RdProperty<Int>(0, FrameworkMarshallers.Int),
        RdOptionalProperty<CheckingScope>(CheckingScope)
    )
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // Prints each child on its own indented line between the parentheses, in the same order as
        // bindableChildren.
        printer.println("GrazieSettingsModel (")
        printer.indent {
            print("languageStates = "); _languageStates.print(printer); println()
            print("enabledLanguages = "); _enabledLanguages.print(printer); println()
            print("userEnabledRules = "); _userEnabledRules.print(printer); println()
            print("userDisabledRules = "); _userDisabledRules.print(printer); println()
            print("exceptions = "); _exceptions.print(printer); println()
            print("languagesAreAvailableLocally = "); _languagesAreAvailableLocally.print(printer); println()
            print("downloadLanguage = "); _downloadLanguage.print(printer); println()
            print("specifyBundlesLocation = "); _specifyBundlesLocation.print(printer); println()
            print("initialized = "); _initialized.print(printer); println()
            print("grazieSettingsVersion = "); _grazieSettingsVersion.print(printer); println()
            print("scope = "); _scope.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): GrazieSettingsModel   {
        // Builds a new model positionally from clones of all eleven children. The argument order
        // must track the primary constructor's parameters, because the four same-typed string sets
        // and the two same-typed list calls would silently swap places if they were misordered.
        return GrazieSettingsModel(
            _languageStates.deepClonePolymorphic(),
            _enabledLanguages.deepClonePolymorphic(),
            _userEnabledRules.deepClonePolymorphic(),
            _userDisabledRules.deepClonePolymorphic(),
            _exceptions.deepClonePolymorphic(),
            _languagesAreAvailableLocally.deepClonePolymorphic(),
            _downloadLanguage.deepClonePolymorphic(),
            _specifyBundlesLocation.deepClonePolymorphic(),
            _initialized.deepClonePolymorphic(),
            _grazieSettingsVersion.deepClonePolymorphic(),
            _scope.deepClonePolymorphic()
        )
    }
    //threading
    override val extThreading: ExtThreadingKind get() = ExtThreadingKind.Default
}
