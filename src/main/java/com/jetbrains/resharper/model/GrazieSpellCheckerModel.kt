/*
 * Defines a spell-checking endpoint set that is shared over an rd protocol. It has one boolean
 * property and five remote calls, and each call carries its own request and response serializers.
 * The companion registers marshallers for the model's data types. create registers the shared root
 * serializers and then builds an instance, and the private constructor gives each member its
 * serializers. Two init blocks set per-member flags and attach every member to bindableChildren
 * under a fixed name, while print and deepClone walk the same six members in the same order.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdEndpoint
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.LazyCompanionMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.string.PrettyPrinter

/**
 * The primary constructor takes members that are already built, so deepClone can pass in copies;
 * fresh instances come through the no-argument constructor below.
 */
class GrazieSpellCheckerModel private constructor(
    private val _initialized: RdProperty<Boolean>,
    private val _load: RdCall<Unit, Unit>,
    private val _checkPhrases: RdCall<List<PhraseWithDomain>, List<List<SpellCheckingResultItem>>?>,
    private val _checkWords: RdCall<List<String>, List<Boolean>?>,
    private val _getSuggestionsForWord: RdCall<String, List<String>?>,
    private val _detectLanguages: RdCall<List<PhraseWithDomain>, List<DetectedLanguage>>
) : RdExtBase() {
    
    companion object : ISerializersOwner {
        
        /**
         * Each registration pairs a fixed RdId with a fully qualified class name, and the loader
         * resolves that name when the marshaller is first used, so each string must match the real
         * class name and package.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
            // Model classes are resolved lazily by name through this class loader
            val classLoader = javaClass.classLoader
            // The !! throws if this class has no class loader; once it passes, the later
            // registrations reuse classLoader as a non-null value.
            serializers.register(LazyCompanionMarshaller(RdId(-6835234786185783216), classLoader!!, "com.jetbrains.resharper.model.SuppressionPattern"))
            serializers.register(LazyCompanionMarshaller(RdId(-3195949340847973195), classLoader, "com.jetbrains.resharper.model.LanguageToolCheckResultItem"))
            serializers.register(LazyCompanionMarshaller(RdId(659463204510920936), classLoader, "com.jetbrains.resharper.model.LanguageToolIncorrectExample"))
            serializers.register(LazyCompanionMarshaller(RdId(2632376202282453747), classLoader, "com.jetbrains.resharper.model.PhrasePartKind"))
            serializers.register(LazyCompanionMarshaller(RdId(7816685975924086206), classLoader, "com.jetbrains.resharper.model.PhrasePartRange"))
            serializers.register(LazyCompanionMarshaller(RdId(2509784239893195510), classLoader, "com.jetbrains.resharper.model.PhraseWithDomain"))
            serializers.register(LazyCompanionMarshaller(RdId(17883414225670340), classLoader, "com.jetbrains.resharper.model.TextDomain"))
            serializers.register(LazyCompanionMarshaller(RdId(3283517771464452653), classLoader, "com.jetbrains.resharper.model.DetectedLanguage"))
            serializers.register(LazyCompanionMarshaller(RdId(8743179741595835370), classLoader, "com.jetbrains.resharper.model.SpellCheckingResultItem_Unknown"))
        }
        
        const val serviceName: String = "GrazieSpellChecker"
        
        /**
         * The same value is exposed again through the instance-level serializationHash override
         * below.
         */
        const val serializationHash: Long = -1502603232683051039L
        
        /**
         * These are built once in the companion and shared by all instances; the PhraseWithDomain
         * list serializer is the argument serializer for both checkPhrases and detectLanguages.
         */
        private val __PhraseWithDomainListSerializer = list(PhraseWithDomain)
        /**
         * Each result item is written through AbstractPolymorphic, so SpellCheckingResultItem
         * subtypes keep their concrete type; the whole nested list may also be null.
         */
        private val __SpellCheckingResultItemListListNullableSerializer = nullable(list(list(AbstractPolymorphic(SpellCheckingResultItem))))
        private val __StringListSerializer = list(FrameworkMarshallers.String)
        private val __BoolListNullableSerializer = nullable(list(FrameworkMarshallers.Bool))
        private val __StringListNullableSerializer = nullable(list(FrameworkMarshallers.String))
        private val __DetectedLanguageListSerializer = list(DetectedLanguage)
        /**
         * Only forwards to create; on the JVM it keeps the name internalCreateModel.
         */
        @Deprecated("Use create instead", ReplaceWith("create(lifetime, protocol)"))
        @JvmStatic
        @JvmName("internalCreateModel")
        fun internalCreateModel(lifetime: Lifetime, protocol: IProtocol): GrazieSpellCheckerModel  {
            @Suppress("DEPRECATION")
            return create(lifetime, protocol)
        }
        
        @Deprecated("Use protocol.grazieSpellCheckerModel or revise the extension scope instead", ReplaceWith("protocol.grazieSpellCheckerModel"))
        @JvmStatic
        fun create(lifetime: Lifetime, protocol: IProtocol): GrazieSpellCheckerModel  {
            ExternalServicesRoot.register(protocol.serializers)
            
            return GrazieSpellCheckerModel()
        }
    }
    override val serializersOwner: ISerializersOwner get() = GrazieSpellCheckerModel
    override val serializationHash: Long get() = GrazieSpellCheckerModel.serializationHash
    
    val initialized: IProperty<Boolean> get() = _initialized
    val load: IRdEndpoint<Unit, Unit> get() = _load
    val checkPhrases: IRdEndpoint<List<PhraseWithDomain>, List<List<SpellCheckingResultItem>>?> get() = _checkPhrases
    val checkWords: IRdEndpoint<List<String>, List<Boolean>?> get() = _checkWords
    val getSuggestionsForWord: IRdEndpoint<String, List<String>?> get() = _getSuggestionsForWord
    val detectLanguages: IRdEndpoint<List<PhraseWithDomain>, List<DetectedLanguage>> get() = _detectLanguages
    /**
     * The flags are set before any binding, and they are set on every construction path, deepClone
     * included; load is the only call that is not marked async.
     */
    init {
        _initialized.optimizeNested = true
        _checkPhrases.async = true
        _checkWords.async = true
        _getSuggestionsForWord.async = true
        _detectLanguages.async = true
    }
    
    /**
     * Each member is attached under a string key, and the order here matches print and deepClone;
     * a new member needs an entry in all three places and in the constructors.
     */
    init {
        bindableChildren.add("initialized" to _initialized)
        bindableChildren.add("load" to _load)
        bindableChildren.add("checkPhrases" to _checkPhrases)
        bindableChildren.add("checkWords" to _checkWords)
        bindableChildren.add("getSuggestionsForWord" to _getSuggestionsForWord)
        bindableChildren.add("detectLanguages" to _detectLanguages)
    }
    
    /**
     * initialized starts as false. load uses Void for both argument and result, so it carries no
     * data and only reports completion.
     */
    private constructor(): this(
        RdProperty<Boolean>(false, FrameworkMarshallers.Bool),
        RdCall<Unit, Unit>(FrameworkMarshallers.Void, FrameworkMarshallers.Void),
        RdCall<List<PhraseWithDomain>, List<List<SpellCheckingResultItem>>?>(__PhraseWithDomainListSerializer, __SpellCheckingResultItemListListNullableSerializer),
        RdCall<List<String>, List<Boolean>?>(__StringListSerializer, __BoolListNullableSerializer),
        RdCall<String, List<String>?>(FrameworkMarshallers.String, __StringListNullableSerializer),
        RdCall<List<PhraseWithDomain>, List<DetectedLanguage>>(__PhraseWithDomainListSerializer, __DetectedLanguageListSerializer)
    )
    
    /**
     * Inside indent the printer is the receiver, so the bare print and println calls write to the
     * same printer one level deeper. The output is a header line, one "name = value" line per
     * member, and a closing parenthesis.
     */
    override fun print(printer: PrettyPrinter)  {
        printer.println("GrazieSpellCheckerModel (")
        printer.indent {
            print("initialized = "); _initialized.print(printer); println()
            print("load = "); _load.print(printer); println()
            print("checkPhrases = "); _checkPhrases.print(printer); println()
            print("checkWords = "); _checkWords.print(printer); println()
            print("getSuggestionsForWord = "); _getSuggestionsForWord.print(printer); println()
            print("detectLanguages = "); _detectLanguages.print(printer); println()
        }
        printer.print(")")
    }
    /**
     * The copy goes through the primary constructor, so both init blocks run again and the clone
     * gets the same async flags and child registrations as the source.
     */
    override fun deepClone(): GrazieSpellCheckerModel   {
        return GrazieSpellCheckerModel(
            _initialized.deepClonePolymorphic(),
            _load.deepClonePolymorphic(),
            _checkPhrases.deepClonePolymorphic(),
            _checkWords.deepClonePolymorphic(),
            _getSuggestionsForWord.deepClonePolymorphic(),
            _detectLanguages.deepClonePolymorphic()
        )
    }
    override val extThreading: ExtThreadingKind get() = ExtThreadingKind.Default
}
