/*
 * Models one compiler specification read from a plist dictionary. The constructor reads the
 * identity fields, collects the `Options` entries into an ordered settings map, and loads
 * localized `.strings` descriptions when a name is present. It also normalizes `InputFileTypes`.
 * Lookups for build settings, specifications, descriptions and category descriptions check this
 * compiler first. They then recurse into the base compiler named by `BasedOn`. That base is
 * resolved through the platform on every access rather than stored. Identity is the pair of
 * identifier and domain.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem

import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.xcode.Dictionary
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform
import com.jetbrains.cidr.xcode.plist.Plist
import org.jetbrains.annotations.NonNls
import java.nio.file.Path
import java.util.Collections

class AppleCompiler : BuildSettingValuesProvider, BuildSettingSpecificationProvider,
    BuildSettingDescriptionProvider, DomainAware {
    override fun getDomain(): String? {
        return domain
    }

    val id: String

    private val basedOnRef: String?

    private val domain: String?

    val name: String?
    val description: String?

    val isAbstract: Boolean

    val settings: Map<String, BuildSettingSpecification>

    val descriptions: BuildSettingDescriptions?

    val inputFileTypes: Set<InputFileType>

    private val settingValuesProvider: BuildSettingValuesProvider

    private val platform: ApplePlatform

    constructor(file: Path, plist: Plist, platform: ApplePlatform, domain: String?) {
        val settings = LinkedHashMap<String, BuildSettingSpecification>()

        this.platform = platform
        this.id = plist.getNotNullString("Identifier")
        this.basedOnRef = plist.getString("BasedOn")
        // A `Domain` key in the plist overrides the domain passed by the caller. The argument is
        // only the fallback.
        this.domain = plist.getString("Domain", domain)
        this.name = plist.getString("Name")
        this.description = plist.getString("Description")
        this.isAbstract = plist.getBoolean("IsAbstract", false)

        // Each option is parsed by `AppleBuildSystem.readSetting` into the `LinkedHashMap`, so
        // settings keep their plist order.
        for (option in plist.getAttributeList("Options", Dictionary::class.java, emptyList())) {
            AppleBuildSystem.readSetting(file, option, settings, null)
        }
        this.settings = Collections.unmodifiableMap<String, BuildSettingSpecification>(settings)

        // Descriptions are only loaded for named compilers. Three candidate `.strings` paths are
        // passed: next to the spec file, in `English.lproj`, and in `en.lproj`.
        descriptions = if (this.name != null)
            loadDescriptionsLayout(
                file.parent.resolve("$name.strings"),
                file.parent.resolve(FileUtil.join("English.lproj", "$name.strings")),
                file.parent.resolve(FileUtil.join("en.lproj", "$name.strings"))
            ) else null

        // Entries may be plain strings or dictionaries carrying `FileType`. Duplicates collapse in
        // the set, and any other type throws from `toInputFileType`.
        inputFileTypes = plist.getAttributeList("InputFileTypes", Any::class.java, listOf())
            .asSequence()
            .map { toInputFileType(it) }
            .toSet()

        // Declared values are only the settings that have a default value. The base is fetched
        // through `baseCompiler`, so it is resolved lazily each time it is asked for.
        settingValuesProvider = object : BuildSettingValuesProviderWithBase() {
            override fun getBase(): BuildSettingValuesProvider? {
                return this@AppleCompiler.baseCompiler
            }

            override fun getSettings(): Dictionary {
                val settings = Dictionary()
                for ((key, value) in this@AppleCompiler.settings) {
                    val defaultValue = value.defaultValue
                    if (defaultValue != null) settings[key] = defaultValue
                }
                return settings
            }
        }
    }

    /**
     * This is recomputed on every access through `platform.findCompilerByRef`. A spec added to the
     * platform later is therefore seen here.
     */
    val baseCompiler: AppleCompiler?
        get() = this.platform.findCompilerByRef(this.basedOnRef)

    override fun getDeclaredBuildSettingValues(): Dictionary {
        return settingValuesProvider.declaredBuildSettingValues
    }

    /**
     * Own keys come first, followed by the base chain's keys. Names that appear in both are kept
     * once, in their first position.
     */
    override fun getBuildSettings(): MutableSet<String> {
        val result = LinkedHashSet(settings.keys)
        val baseCompiler = baseCompiler
        if (baseCompiler != null) result.addAll(baseCompiler.buildSettings)
        return result
    }

    /**
     * A specification declared here shadows one with the same name further down the base chain.
     */
    override fun getSpecification(settingName: String?): BuildSettingSpecification? {
        if (settingName == null) return null
        var result = settings[settingName]
        if (result == null) {
            val baseCompiler = baseCompiler
            if (baseCompiler != null) result = baseCompiler.getSpecification(settingName)
        }
        return result
    }

    override fun getDescription(settingName: String?): BuildSettingDescription? {
        if (settingName == null) return null
        val result: BuildSettingDescription? = descriptions?.getDescription(settingName)
        if (result != null) return result
        val baseCompiler = baseCompiler
        return if (baseCompiler != null) baseCompiler.getDescription(settingName) else null
    }

    override fun getCategoryDescription(categoryName: String?): String? {
        if (categoryName == null) return null
        // This compiler's descriptions are asked first, then its base compilers'. The category
        // name itself is the last fallback, so with a non-null name this never returns null.
        val result = findCategoryDescription(categoryName) ?: categoryName

        // For example, name `Clang` and category `Warnings` with no description anywhere gives
        // `Clang - Warnings`. A null name produces the text `null` as the prefix.
        return "$name - $result"
    }

    private fun findCategoryDescription(categoryName: String): String? {
        return descriptions?.getCategoryDescription(categoryName)
            ?: baseCompiler?.findCategoryDescription(categoryName)
    }

    @NonNls
    override fun toString(): String {
        val domain = domain
        // This yields, for example, `Compiler: dom:com.x.clang Based on: com.x.base`. The domain
        // part and the based-on part are left out when those values are null.
        return "Compiler: " + (domain?.let { "$it:" } ?: "") + id + " " + (basedOnRef?.let { "Based on: $it" } ?: "")
    }

    /**
     * Equality ignores settings, name and base. Two specs with the same identifier and domain are
     * treated as the same compiler.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppleCompiler

        if (id != other.id) return false
        if (getDomain() != other.getDomain()) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        val domain = getDomain()
        result = 31 * result + (domain?.hashCode() ?: 0)
        return result
    }

    data class InputFileType(val fileType: String) {
        constructor(dictionary: Dictionary) : this(dictionary.getNotNullString("FileType"))
    }

    companion object {
        /**
         * Any entry that is neither a string nor a dictionary aborts construction of the whole
         * compiler with a `RuntimeException`.
         */
        private fun toInputFileType(o: Any): InputFileType {
            return when (o) {
                is String -> InputFileType(o)
                is Dictionary -> InputFileType(o)
                else -> throw RuntimeException("Unknown InputFileType $o")
            }
        }
    }
}
