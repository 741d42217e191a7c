/*
 * Reads the attributes of a shell-script build phase: its name, its input file-list paths as File
 * objects, and its script text. Both the paths and the script can be passed through a
 * BuildSettingsResolver.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsResolver;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public class PBXShellScriptBuildPhase extends PBXBuildPhase {
    public PBXShellScriptBuildPhase(PBXProjectFile file) {
        super(file, PBXBuildPhase.Type.SHELL_SCRIPT);
    }

    @NotNull
    public String getName() {
        return getString("name", "");
    }

    @NotNull
    @Unmodifiable
    public List<File> getInputFilesList(@NotNull BuildSettingsResolver resolver) {
        // Each path string in inputFileListPaths goes through resolver.resolvePath before it is
        // wrapped in a File. A missing attribute gives an empty list.
        return ContainerUtil.map(
                getAttributeList("inputFileListPaths", String.class, Collections.emptyList()),
                path -> new File(resolver.resolvePath(path)));
    }

    @NotNull
    public String getShellScript(@Nullable BuildSettingsResolver resolver) {
        // The script can be stored as a single string or as a list of line strings.
        Object attribute = getAttribute("shellScript", Object.class, null);
        if (attribute == null)
            return "";

        String result = null;
        // The string form is trimmed before unquoting, so whitespace outside the quotes is
        // dropped.
        if (attribute instanceof String) {
            final String unquotedScript = StringUtil.unquoteString(((String) attribute).trim());
            result = unquotedScript;
        } else if (attribute instanceof List) {
            for (Object o : (List) attribute) {
                checked(o, String.class);
            }
            // List lines are joined with newlines and then unquoted as a whole, so ["echo a",
            // "echo b"] becomes "echo a\necho b".
            final String joinedScript = StringUtil.join((List<String>) attribute, "\n");
            result = StringUtil.unquoteString(joinedScript);
        }

        // Any other stored type is logged as an error and returns an empty script.
        if (result == null) {
            XCLog.LOG.error("Unknown shell script type: " + attribute.getClass() + "\nAttribute contents:\n" + attribute);
            return "";
        }
        // With a resolver, the whole script text goes through resolvePath. A null resolver returns
        // the text as read.
        if (resolver != null) {
            result = resolver.resolvePath(result);
        }

        return result;
    }
}
