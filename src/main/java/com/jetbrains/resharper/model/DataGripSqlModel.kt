/*
 * Declares a protocol model holding twelve remote calls, each an RdCall with its own argument and
 * result serializers, on top of the rd framework's RdExtBase. The companion does two jobs. It
 * registers lazy marshallers for the model's argument and result types, and it keeps shared list
 * and nullable serializers that the private no-argument constructor uses to build every call. Both
 * init blocks run for each instance, whether it comes from that constructor or from deepClone.
 * They set the async flag on the calls and add every call to bindableChildren under its name.
 * Callers reach the calls only through read-only IRdEndpoint properties, and create registers
 * ExternalServicesRoot serializers on the protocol before constructing the model.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.AbstractPolymorphic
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
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.PrettyPrinter

/**
 * The primary constructor is private and takes ready-made calls, so there are only two ways to get
 * an instance: the no-argument constructor, which builds fresh calls, and deepClone, which passes
 * in cloned ones.
 */
class DataGripSqlModel private constructor(
    private val _warmupCompletion: RdCall<Unit, Unit>,
    private val _getLexerHighlighting: RdCall<SqlRequestArgs, List<SqlSyntaxHighlightingResultItem>>,
    private val _getAnnotations: RdCall<SqlRequestArgs, List<SqlSyntaxHighlightingResultItem>>,
    private val _getInspectionResults: RdCall<SqlRequestArgs, List<SqlInspectionHighlightingResultItem>>,
    private val _getCompleteAnalysisResults: RdCall<SqlInspectionRequestArgs, SqlCompleteAnalysisResult?>,
    private val _executeContextAction: RdCall<SqlContextActionArgs, SqlContextActionResult?>,
    private val _getCompletionResults: RdCall<SqlCompletionArgs, SqlCompletionResult?>,
    private val _applyCompletion: RdCall<SqlCompletionApplicationArgs, AfterSqlCompletionAppliedResult?>,
    private val _getLookupElementDocumentation: RdCall<Int, String?>,
    private val _getDialectSuggestions: RdCall<SqlRequestArgs, List<String>>,
    private val _getReformattedText: RdCall<SqlReformatActionArgs, SqlReformatActionResult?>,
    private val _getCompletionDisabledRanges: RdCall<SqlCompletionDisabledRangesArgs, List<RdTextRange>>
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        
        /**
         * Registers one LazyCompanionMarshaller per model type, each pairing a fixed RdId with a
         * fully qualified class name. The id written on the wire selects the type, so an id must
         * stay tied to the same class name on both sides of the protocol.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
            // This is the class loader of the companion object's class; each marshaller receives
            // it so that it can look up its class by name.
            val classLoader = javaClass.classLoader
            serializers.register(LazyCompanionMarshaller(RdId(1754684981647878782L), classLoader, "com.jetbrains.resharper.model.SqlContextActionKind"))
            serializers.register(LazyCompanionMarshaller(RdId(-7208128636339704196L), classLoader, "com.jetbrains.resharper.model.SqlLookupItemKind"))
            serializers.register(LazyCompanionMarshaller(RdId(1754684981647823768L), classLoader, "com.jetbrains.resharper.model.SqlContextActionInfo"))
            serializers.register(LazyCompanionMarshaller(RdId(-26529569072003699L), classLoader, "com.jetbrains.resharper.model.SqlInspectionHighlightingResultItem"))
            serializers.register(LazyCompanionMarshaller(RdId(-1451745192205747140L), classLoader, "com.jetbrains.resharper.model.SqlSyntaxHighlightingResultItem"))
            serializers.register(LazyCompanionMarshaller(RdId(-4927608386092220851L), classLoader, "com.jetbrains.resharper.model.SqlCompleteAnalysisResult"))
            serializers.register(LazyCompanionMarshaller(RdId(-4429815270423430147L), classLoader, "com.jetbrains.resharper.model.SqlInspectionRequestArgs"))
            serializers.register(LazyCompanionMarshaller(RdId(1754684981647589319L), classLoader, "com.jetbrains.resharper.model.SqlContextActionArgs"))
            serializers.register(LazyCompanionMarshaller(RdId(-5652081406022439820L), classLoader, "com.jetbrains.resharper.model.SqlCompletionArgs"))
            serializers.register(LazyCompanionMarshaller(RdId(-8265814402141359530L), classLoader, "com.jetbrains.resharper.model.SqlCompletionApplicationArgs"))
            serializers.register(LazyCompanionMarshaller(RdId(7598556656239191175L), classLoader, "com.jetbrains.resharper.model.SqlContextActionResult"))
            serializers.register(LazyCompanionMarshaller(RdId(-8307473516481439244L), classLoader, "com.jetbrains.resharper.model.SqlCompletionResult"))
            serializers.register(LazyCompanionMarshaller(RdId(8964377748800023749L), classLoader, "com.jetbrains.resharper.model.SqlLookupResultItem"))
            serializers.register(LazyCompanionMarshaller(RdId(-1942903406933626055L), classLoader, "com.jetbrains.resharper.model.AfterSqlCompletionAppliedResult"))
            serializers.register(LazyCompanionMarshaller(RdId(-6572856019390428670L), classLoader, "com.jetbrains.resharper.model.SqlLookupItemPresentation"))
            serializers.register(LazyCompanionMarshaller(RdId(-6485056854311750232L), classLoader, "com.jetbrains.resharper.model.SqlLookupItemTailFragment"))
            serializers.register(LazyCompanionMarshaller(RdId(-6475207444979140135L), classLoader, "com.jetbrains.resharper.model.SqlBasicRequestArgs"))
            serializers.register(LazyCompanionMarshaller(RdId(-7746046436748102006L), classLoader, "com.jetbrains.resharper.model.SqlIndentSettings"))
            serializers.register(LazyCompanionMarshaller(RdId(2593361714479392718L), classLoader, "com.jetbrains.resharper.model.SqlCaseSettings"))
            serializers.register(LazyCompanionMarshaller(RdId(1176016073838551637L), classLoader, "com.jetbrains.resharper.model.SqlQueryFormattingSettings"))
            serializers.register(LazyCompanionMarshaller(RdId(7202813842701588440L), classLoader, "com.jetbrains.resharper.model.SqlReformatActionArgs"))
            serializers.register(LazyCompanionMarshaller(RdId(4375075195619687512L), classLoader, "com.jetbrains.resharper.model.SqlReformatActionResult"))
            serializers.register(LazyCompanionMarshaller(RdId(-2273277748417606714L), classLoader, "com.jetbrains.resharper.model.SqlCompletionDisabledRangesArgs"))
            serializers.register(LazyCompanionMarshaller(RdId(-8959623648154533212L), classLoader, "com.jetbrains.resharper.model.SqlHighlightingResultItem_Unknown"))
            serializers.register(LazyCompanionMarshaller(RdId(4147888303635951164L), classLoader, "com.jetbrains.resharper.model.SqlRequestArgs_Unknown"))
        }
        
        
        /**
         * Exists for callers that use the JVM name internalCreateModel; it adds nothing and only
         * forwards to create.
         */
        @JvmStatic
        @JvmName("internalCreateModel")
        @Deprecated("Use create instead", ReplaceWith("create(lifetime, protocol)"))
        fun internalCreateModel(lifetime: Lifetime, protocol: IProtocol): DataGripSqlModel  {
            // The suppression is needed because create is itself marked deprecated, and calling it
            // would otherwise raise a deprecation warning here.
            @Suppress("DEPRECATION")
            return create(lifetime, protocol)
        }
        
        /**
         * The lifetime parameter is not passed on; the only steps are serializer registration and
         * construction.
         */
        @JvmStatic
        @Deprecated("Use protocol.dataGripSqlModel or revise the extension scope instead", ReplaceWith("protocol.dataGripSqlModel"))
        fun create(lifetime: Lifetime, protocol: IProtocol): DataGripSqlModel  {
            // Registration on the protocol's serializers happens before the model is built, so the
            // types handled by ExternalServicesRoot are already known when calls that use them are
            // serialized.
            ExternalServicesRoot.register(protocol.serializers)
            
            // This goes through the private no-argument constructor, which creates all twelve
            // calls with their serializers.
            return DataGripSqlModel()
        }
        
        /**
         * These wrapped serializers live in the companion, so every instance and clone shares one
         * list or nullable serializer per result type rather than building a new one per call.
         */
        private val __SqlSyntaxHighlightingResultItemListSerializer = SqlSyntaxHighlightingResultItem.list()
        private val __SqlInspectionHighlightingResultItemListSerializer = SqlInspectionHighlightingResultItem.list()
        private val __SqlCompleteAnalysisResultNullableSerializer = SqlCompleteAnalysisResult.nullable()
        private val __SqlContextActionResultNullableSerializer = SqlContextActionResult.nullable()
        private val __SqlCompletionResultNullableSerializer = SqlCompletionResult.nullable()
        private val __AfterSqlCompletionAppliedResultNullableSerializer = AfterSqlCompletionAppliedResult.nullable()
        /**
         * String results are handled by the framework's built-in String marshaller, wrapped as
         * nullable for the documentation lookup and as a list for dialect suggestions.
         */
        private val __StringNullableSerializer = FrameworkMarshallers.String.nullable()
        private val __StringListSerializer = FrameworkMarshallers.String.list()
        private val __SqlReformatActionResultNullableSerializer = SqlReformatActionResult.nullable()
        private val __RdTextRangeListSerializer = RdTextRange.list()
        
        /**
         * A fixed fingerprint of this model's shape, exposed through the serializationHash
         * override. It should only change together with the model's calls and types on the other
         * side.
         */
        const val serializationHash = -6196335777687615725L
        
    }
    /**
     * Points the framework at the companion, so that registerSerializersCore above is the
     * registration step used for this extension.
     */
    override val serializersOwner: ISerializersOwner get() = DataGripSqlModel
    override val serializationHash: Long get() = DataGripSqlModel.serializationHash
    
    //fields
    val warmupCompletion: IRdEndpoint<Unit, Unit> get() = _warmupCompletion
    /**
     * Each public property hands out its private RdCall typed as IRdEndpoint, which limits callers
     * to that interface's operations while the model keeps the concrete call.
     */
    val getLexerHighlighting: IRdEndpoint<SqlRequestArgs, List<SqlSyntaxHighlightingResultItem>> get() = _getLexerHighlighting
    val getAnnotations: IRdEndpoint<SqlRequestArgs, List<SqlSyntaxHighlightingResultItem>> get() = _getAnnotations
    val getInspectionResults: IRdEndpoint<SqlRequestArgs, List<SqlInspectionHighlightingResultItem>> get() = _getInspectionResults
    val getCompleteAnalysisResults: IRdEndpoint<SqlInspectionRequestArgs, SqlCompleteAnalysisResult?> get() = _getCompleteAnalysisResults
    val executeContextAction: IRdEndpoint<SqlContextActionArgs, SqlContextActionResult?> get() = _executeContextAction
    val getCompletionResults: IRdEndpoint<SqlCompletionArgs, SqlCompletionResult?> get() = _getCompletionResults
    val applyCompletion: IRdEndpoint<SqlCompletionApplicationArgs, AfterSqlCompletionAppliedResult?> get() = _applyCompletion
    /**
     * The argument here is a plain Int serialized by FrameworkMarshallers.Int, not a model type. A
     * call with a given value gets back a String or null.
     */
    val getLookupElementDocumentation: IRdEndpoint<Int, String?> get() = _getLookupElementDocumentation
    val getDialectSuggestions: IRdEndpoint<SqlRequestArgs, List<String>> get() = _getDialectSuggestions
    val getReformattedText: IRdEndpoint<SqlReformatActionArgs, SqlReformatActionResult?> get() = _getReformattedText
    val getCompletionDisabledRanges: IRdEndpoint<SqlCompletionDisabledRangesArgs, List<RdTextRange>> get() = _getCompletionDisabledRanges
    //initializer
    init {
        // The async flag is set on eleven of the twelve calls, and warmupCompletion keeps the
        // RdCall default. Since init blocks run for every constructor path, clones made by
        // deepClone get the same flags.
        _getLexerHighlighting.async = true
        _getAnnotations.async = true
        _getInspectionResults.async = true
        _getCompleteAnalysisResults.async = true
        _executeContextAction.async = true
        _getCompletionResults.async = true
        _applyCompletion.async = true
        _getLookupElementDocumentation.async = true
        _getDialectSuggestions.async = true
        _getReformattedText.async = true
        _getCompletionDisabledRanges.async = true
    }
    
    /**
     * Every call is added as a bindable child under a string name matching its property. The model
     * binds its children under these names, so renaming one entry changes how that call is matched
     * with its counterpart.
     */
    init {
        bindableChildren.add("warmupCompletion" to _warmupCompletion)
        bindableChildren.add("getLexerHighlighting" to _getLexerHighlighting)
        bindableChildren.add("getAnnotations" to _getAnnotations)
        bindableChildren.add("getInspectionResults" to _getInspectionResults)
        bindableChildren.add("getCompleteAnalysisResults" to _getCompleteAnalysisResults)
        bindableChildren.add("executeContextAction" to _executeContextAction)
        bindableChildren.add("getCompletionResults" to _getCompletionResults)
        bindableChildren.add("applyCompletion" to _applyCompletion)
        bindableChildren.add("getLookupElementDocumentation" to _getLookupElementDocumentation)
        bindableChildren.add("getDialectSuggestions" to _getDialectSuggestions)
        bindableChildren.add("getReformattedText" to _getReformattedText)
        bindableChildren.add("getCompletionDisabledRanges" to _getCompletionDisabledRanges)
    }
    
    //secondary constructor
    private constructor(
    ) : this(
        RdCall<Unit, Unit>(FrameworkMarshallers.Void, FrameworkMarshallers.Void),
        RdCall<SqlRequestArgs, List<SqlSyntaxHighlightingResultItem>>(AbstractPolymorphic(SqlRequestArgs), __SqlSyntaxHighlightingResultItemListSerializer),
        RdCall<SqlRequestArgs, List<SqlSyntaxHighlightingResultItem>>(AbstractPolymorphic(SqlRequestArgs), __SqlSyntaxHighlightingResultItemListSerializer),
        RdCall<SqlRequestArgs, List<SqlInspectionHighlightingResultItem>>(AbstractPolymorphic(SqlRequestArgs), __SqlInspectionHighlightingResultItemListSerializer),
        RdCall<SqlInspectionRequestArgs, SqlCompleteAnalysisResult?>(SqlInspectionRequestArgs, __SqlCompleteAnalysisResultNullableSerializer),
        RdCall<SqlContextActionArgs, SqlContextActionResult?>(SqlContextActionArgs, __SqlContextActionResultNullableSerializer),
        RdCall<SqlCompletionArgs, SqlCompletionResult?>(SqlCompletionArgs, __SqlCompletionResultNullableSerializer),
        RdCall<SqlCompletionApplicationArgs, AfterSqlCompletionAppliedResult?>(SqlCompletionApplicationArgs, __AfterSqlCompletionAppliedResultNullableSerializer),
        RdCall<Int, String?>(FrameworkMarshallers.Int, __StringNullableSerializer),
        RdCall<SqlRequestArgs, List<String>>(AbstractPolymorphic(SqlRequestArgs), __StringListSerializer),
        RdCall<SqlReformatActionArgs, SqlReformatActionResult?>(SqlReformatActionArgs, __SqlReformatActionResultNullableSerializer),
        RdCall<SqlCompletionDisabledRangesArgs, List<RdTextRange>>(SqlCompletionDisabledRangesArgs, __RdTextRangeListSerializer)
    )
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // Prints a header, then each call on its own indented line as name = the call's own
        // printout, and closes with a bare parenthesis.
        printer.println("DataGripSqlModel (")
        // The indent block has the printer as its receiver, so the unqualified print and println
        // calls inside it write to that printer at the increased indent.
        printer.indent {
            print("warmupCompletion = "); _warmupCompletion.print(printer); println()
            print("getLexerHighlighting = "); _getLexerHighlighting.print(printer); println()
            print("getAnnotations = "); _getAnnotations.print(printer); println()
            print("getInspectionResults = "); _getInspectionResults.print(printer); println()
            print("getCompleteAnalysisResults = "); _getCompleteAnalysisResults.print(printer); println()
            print("executeContextAction = "); _executeContextAction.print(printer); println()
            print("getCompletionResults = "); _getCompletionResults.print(printer); println()
            print("applyCompletion = "); _applyCompletion.print(printer); println()
            print("getLookupElementDocumentation = "); _getLookupElementDocumentation.print(printer); println()
            print("getDialectSuggestions = "); _getDialectSuggestions.print(printer); println()
            print("getReformattedText = "); _getReformattedText.print(printer); println()
            print("getCompletionDisabledRanges = "); _getCompletionDisabledRanges.print(printer); println()
        }
        // The closing parenthesis uses print rather than println, so the caller decides what
        // follows on that line.
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): DataGripSqlModel   {
        // Each call is deep-cloned on its own and passed to the private primary constructor in the
        // same order as its parameters. Swapping two positions would silently attach a call to the
        // wrong property, since several parameters share the same type, such as the two
        // SqlRequestArgs to List of SqlSyntaxHighlightingResultItem calls.
        return DataGripSqlModel(
            _warmupCompletion.deepClonePolymorphic(),
            _getLexerHighlighting.deepClonePolymorphic(),
            _getAnnotations.deepClonePolymorphic(),
            _getInspectionResults.deepClonePolymorphic(),
            _getCompleteAnalysisResults.deepClonePolymorphic(),
            _executeContextAction.deepClonePolymorphic(),
            _getCompletionResults.deepClonePolymorphic(),
            _applyCompletion.deepClonePolymorphic(),
            _getLookupElementDocumentation.deepClonePolymorphic(),
            _getDialectSuggestions.deepClonePolymorphic(),
            _getReformattedText.deepClonePolymorphic(),
            _getCompletionDisabledRanges.deepClonePolymorphic()
        )
    }
    //threading
    override val extThreading: ExtThreadingKind get() = ExtThreadingKind.Default
}
