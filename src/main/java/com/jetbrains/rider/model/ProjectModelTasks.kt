/*
 * Declares a solution-level rd extension with four calls and a map from Int id to
 * RdProjectTargetFrameworks. Three calls take a command struct and answer Unit, while
 * dumpProjectModel answers a String. The calls and the map are registered as bindable children, so
 * binding the extension binds them all. Solution.projectModelTasks gives getOrCreateExtension a
 * fresh instance. Printing lists the four calls but not the map, and cloning yields a new empty
 * instance.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print


/**
 * Project-model changes the front end asks of the backend: add files, exclude items, rename items.
 */
class ProjectModelTasks private constructor(
    private val _addItems: RdCall<RdAddItemsCommand, Unit>,
    private val _exclude: RdCall<RdExcludeItemsCommand, Unit>,
    private val _rename: RdCall<RdRenameItemsCommand, Unit>,
    private val _dumpProjectModel: RdCall<RdProjectModelDumpParams, String>
) : RdExtBase() {
    //companion

    companion object : ISerializersOwner {

        /**
         * Registers nothing: each call and the map receive their marshallers directly in the
         * constructors.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
        }


        const val serializationHash = -4511286474906330547L

    }
    override val serializersOwner: ISerializersOwner get() = ProjectModelTasks
    override val serializationHash: Long get() = ProjectModelTasks.serializationHash

    //fields
    val addItems: RdCall<RdAddItemsCommand, Unit> get() = _addItems
    val exclude: RdCall<RdExcludeItemsCommand, Unit> get() = _exclude
    val rename: RdCall<RdRenameItemsCommand, Unit> get() = _rename
    /**
     * Answers the backend's project model as text.
     */
    val dumpProjectModel: RdCall<RdProjectModelDumpParams, String> get() = _dumpProjectModel

    /**
     * The map is created in the class body rather than passed to the constructor, so it always
     * starts empty, including in a clone.
     */
    private val _targetFrameworks = RdMap(FrameworkMarshallers.Int, RdProjectTargetFrameworks)
    /**
     * The target frameworks of each project, by project-model id.
     */
    val targetFrameworks: IMutableViewableMap<Int, RdProjectTargetFrameworks> get() = _targetFrameworks

    /**
     * The map is added as a child before the calls, and each key is the name its child is
     * registered under.
     */
    init {
        bindableChildren.add("targetFrameworks" to _targetFrameworks)
        bindableChildren.add("addItems" to _addItems)
        bindableChildren.add("exclude" to _exclude)
        bindableChildren.add("rename" to _rename)
        bindableChildren.add("dumpProjectModel" to _dumpProjectModel)
    }

    //secondary constructor
    internal constructor(
    ) : this(
        RdCall<RdAddItemsCommand, Unit>(RdAddItemsCommand, FrameworkMarshallers.Void),
        RdCall<RdExcludeItemsCommand, Unit>(RdExcludeItemsCommand, FrameworkMarshallers.Void),
        RdCall<RdRenameItemsCommand, Unit>(RdRenameItemsCommand, FrameworkMarshallers.Void),
        RdCall<RdProjectModelDumpParams, String>(RdProjectModelDumpParams, FrameworkMarshallers.String)
    )

    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // Only the four calls are printed; the targetFrameworks map does not appear in the output.
        printer.println("ProjectModelTasks (")
        printer.indent {
            print("addItems = "); _addItems.print(printer); println()
            print("exclude = "); _exclude.print(printer); println()
            print("rename = "); _rename.print(printer); println()
            print("dumpProjectModel = "); _dumpProjectModel.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): ProjectModelTasks   {
        // Builds new calls and a new empty map rather than copying them, so no bound state or map
        // entries carry over.
        return ProjectModelTasks()
    }
}

/**
 * Passes getOrCreateExtension a factory that uses the internal no-argument constructor.
 */
val Solution.projectModelTasks get() = getOrCreateExtension(ProjectModelTasks::class) { ProjectModelTasks() }
