// Stand-in for the host platform's GeneralCommandLine: an executable, its arguments, environment and
// working folder, started as a process.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;

public class GeneralCommandLine {
  public enum ParentEnvironmentType { NONE, SYSTEM, CONSOLE }

  private String myExePath;
  private File myWorkDirectory;
  private final Map<String, String> myEnvironment = new LinkedHashMap<>();
  private final ParametersList myParameters = new ParametersList();
  private ParentEnvironmentType myParentEnvironmentType = ParentEnvironmentType.CONSOLE;
  private Charset myCharset = StandardCharsets.UTF_8;
  private boolean myRedirectErrorStream;

  public GeneralCommandLine() {
  }

  public GeneralCommandLine(String... command) {
    this(Arrays.asList(command));
  }

  public GeneralCommandLine(List<String> command) {
    if (!command.isEmpty()) {
      myExePath = command.get(0);
      myParameters.addAll(command.subList(1, command.size()));
    }
  }

  public String getExePath() { return myExePath; }

  /**
   * Keeps the path exactly as given; the platform's class trims surrounding whitespace from it.
   */
  public void setExePath(String exePath) { myExePath = exePath; }

  public GeneralCommandLine withExePath(String exePath) {
    myExePath = exePath;
    return this;
  }

  public File getWorkDirectory() { return myWorkDirectory; }

  public void setWorkDirectory(String path) { myWorkDirectory = path == null ? null : new File(path); }

  public void setWorkDirectory(File directory) { myWorkDirectory = directory; }

  public GeneralCommandLine withWorkDirectory(String path) {
    setWorkDirectory(path);
    return this;
  }

  public GeneralCommandLine withWorkDirectory(File directory) {
    myWorkDirectory = directory;
    return this;
  }

  public GeneralCommandLine withWorkingDirectory(Path directory) {
    myWorkDirectory = directory == null ? null : directory.toFile();
    return this;
  }

  public Map<String, String> getEnvironment() { return myEnvironment; }

  public GeneralCommandLine withEnvironment(Map<String, String> environment) {
    if (environment != null) myEnvironment.putAll(environment);
    return this;
  }

  public GeneralCommandLine withEnvironment(String key, String value) {
    myEnvironment.put(key, value);
    return this;
  }

  public ParentEnvironmentType getParentEnvironmentType() { return myParentEnvironmentType; }

  public GeneralCommandLine withParentEnvironmentType(ParentEnvironmentType type) {
    myParentEnvironmentType = type;
    return this;
  }

  public ParametersList getParametersList() { return myParameters; }

  public void addParameter(String parameter) { myParameters.add(parameter); }

  public void addParameters(String... parameters) { myParameters.addAll(parameters); }

  public void addParameters(List<String> parameters) { myParameters.addAll(parameters); }

  public GeneralCommandLine withParameters(String... parameters) {
    myParameters.addAll(parameters);
    return this;
  }

  public GeneralCommandLine withParameters(List<String> parameters) {
    myParameters.addAll(parameters);
    return this;
  }

  public Charset getCharset() { return myCharset; }

  public void setCharset(Charset charset) { myCharset = charset; }

  public GeneralCommandLine withCharset(Charset charset) {
    myCharset = charset;
    return this;
  }

  public boolean isRedirectErrorStream() { return myRedirectErrorStream; }

  public GeneralCommandLine withRedirectErrorStream(boolean redirect) {
    myRedirectErrorStream = redirect;
    return this;
  }

  public List<String> getCommandLineList(String exeName) {
    List<String> result = new ArrayList<>();
    result.add(exeName != null ? exeName : myExePath);
    result.addAll(myParameters.getList());
    return result;
  }

  public String getCommandLineString() {
    StringBuilder sb = new StringBuilder();
    for (String part : getCommandLineList(null)) {
      if (sb.length() > 0) sb.append(' ');
      sb.append(part.contains(" ") ? '"' + part + '"' : part);
    }
    return sb.toString();
  }

  /**
   * Gives the same text as getCommandLineString, without the platform's per-OS escaping.
   */
  public String getPreparedCommandLine() {
    return getCommandLineString();
  }

  public ProcessBuilder toProcessBuilder() {
    ProcessBuilder builder = new ProcessBuilder(getCommandLineList(null));
    // SYSTEM and CONSOLE both keep this JVM's own environment here, while the platform loads the
    // user's shell environment for CONSOLE on macOS and Linux; only NONE starts from an empty map.
    if (myParentEnvironmentType == ParentEnvironmentType.NONE) builder.environment().clear();
    builder.environment().putAll(myEnvironment);
    if (myWorkDirectory != null) builder.directory(myWorkDirectory);
    builder.redirectErrorStream(myRedirectErrorStream);
    return builder;
  }

  /**
   * Unlike the platform's class, this does not first check that the working folder exists; a
   * missing folder shows up as the IOException from start, wrapped below.
   */
  public Process createProcess() throws ExecutionException {
    if (myExePath == null) throw new ExecutionException("No executable given");
    try {
      return toProcessBuilder().start();
    }
    catch (IOException e) {
      throw new ExecutionException(e.getMessage(), e);
    }
  }

  @Override
  public String toString() {
    return getCommandLineString();
  }
}
