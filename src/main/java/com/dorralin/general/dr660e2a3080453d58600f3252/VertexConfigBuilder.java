/*
 * Assembles a ConfigReader.ConfigVertex through chained calls. Name, type and code go into an info
 * map, and the parent names fix the slot order of four per-parent index tables. dblFrom and
 * strFrom fill those slots by parent name, while the other setters store sizes and flags. build
 * copies the stored values into fresh ConfigInput and ConfigOutput objects but hands over the same
 * list, map and arrays, so builder calls made after build also change configs built earlier.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VertexConfigBuilder {

  /**
   * The position of a parent in this list is its row index in the four index tables.
   */
  private final List<String> parents;
  /**
   * Row i holds the source start positions for parent i and stays null until dblFrom is called
   * with that parent's name.
   */
  private final int[][] srcStartDouble;
  private final int[][] destStartDouble;
  private final int[][] srcStartString;
  private final int[][] destStartString;

  private final Map<String, String> info;
  /**
   * With duplicate parent names, the later position overwrites the earlier one, so dblFrom and
   * strFrom can only fill the last slot for that name.
   */
  private final Map<String, Integer> parentToIndex;

  /**
   * Sizes stay 0 unless set, so build then reports empty double and string sections.
   */
  private int numDoubleOutput;
  private int numStringOutput;
  private boolean isSparseOutput;
  private boolean isSinglePrecisionOutput;

  private int numDoubleInput;
  private int numStringInput;
  private boolean isSparseInput;
  private boolean isSinglePrecisionInput;

  private VertexConfigBuilder(
      String vertexName, String vertexType, String vertexCode, String... parents) {
    this.info =
        new HashMap<String, String>() {
          {
            put("code", vertexCode);
            put("type", vertexType);
            put("name", vertexName);
          }
        };
    this.parents = Arrays.asList(parents);
    this.parentToIndex = new HashMap<>();
    for (int i = 0; i < this.parents.size(); i++) {
      this.parentToIndex.put(this.parents.get(i), i);
    }
    this.srcStartDouble = new int[this.parents.size()][];
    this.destStartDouble = new int[this.parents.size()][];
    this.srcStartString = new int[this.parents.size()][];
    this.destStartString = new int[this.parents.size()][];

    setDefault();
  }

  private void setDefault() {
    this.isSparseOutput = false;
    this.isSparseInput = false;
    this.isSinglePrecisionInput = false;
  }

  public static VertexConfigBuilder newInstance(
      String vertexName, String vertexType, String vertexCode, String... parents) {
    return new VertexConfigBuilder(vertexName, vertexType, vertexCode, parents);
  }

  /**
   * Rejects names not passed at construction. A repeat call replaces the arrays for that parent,
   * and the arrays are stored as given, without any length check.
   */
  public VertexConfigBuilder dblFrom(String parentName, int[] srcIndexes, int[] destIndexes) {
    if (!parentToIndex.containsKey(parentName)) {
      throw new IllegalArgumentException("Unknown parent name [" + parentName + "].");
    }
    int index = parentToIndex.get(parentName);
    this.srcStartDouble[index] = srcIndexes;
    this.destStartDouble[index] = destIndexes;

    return this;
  }

  /**
   * Follows the same rules as dblFrom but fills the string tables.
   */
  public VertexConfigBuilder strFrom(String parentName, int[] srcIndexes, int[] destIndexes) {
    if (!parentToIndex.containsKey(parentName)) {
      throw new IllegalArgumentException("Unknown parent name [" + parentName + "].");
    }
    int index = parentToIndex.get(parentName);
    this.srcStartString[index] = srcIndexes;
    this.destStartString[index] = destIndexes;

    return this;
  }

  public VertexConfigBuilder doubleOutputSize(int size) {
    numDoubleOutput = size;
    return this;
  }

  public VertexConfigBuilder strOutputSize(int size) {
    numStringOutput = size;
    return this;
  }

  public VertexConfigBuilder doubleInputSize(int size) {
    numDoubleInput = size;
    return this;
  }

  public VertexConfigBuilder strInputSize(int size) {
    numStringInput = size;
    return this;
  }

  public VertexConfigBuilder isSparseOutput(boolean isSparse) {
    isSparseOutput = isSparse;
    return this;
  }

  public VertexConfigBuilder isSparseInput(boolean isSparse) {
    isSparseInput = isSparse;
    return this;
  }

  public VertexConfigBuilder isSinglePrecisionInput(boolean isSinglePrecisionInput) {
    this.isSinglePrecisionInput = isSinglePrecisionInput;
    return this;
  }

  public VertexConfigBuilder isSinglePrecisionOutput(boolean isSinglePrecisionOutput) {
    this.isSinglePrecisionOutput = isSinglePrecisionOutput;
    return this;
  }

  /**
   * Each call makes new config objects, but they share the parents list, the info map and the
   * index tables with this builder.
   */
  public ConfigReader.ConfigVertex build() {
    ConfigReader.ConfigVertex configVertex = new ConfigReader.ConfigVertex();
    configVertex.parents = parents;
    configVertex.info = info;

    ConfigReader.ConfigInput configInput = new ConfigReader.ConfigInput();

    configInput.numDouble = numDoubleInput;
    configInput.numString = numStringInput;
    // The sparse-input and single-precision settings are carried over to ConfigInput.
    configInput.isSparse = isSparseInput;
    configInput.isSinglePrecision = isSinglePrecisionInput;
    configInput.srcStartDouble = this.srcStartDouble;
    configInput.destStartDouble = this.destStartDouble;
    configInput.srcStartString = this.srcStartString;
    configInput.destStartString = this.destStartString;
    configVertex.configInput = configInput;

    ConfigReader.ConfigOutput configOutput = new ConfigReader.ConfigOutput();
    configOutput.numDouble = numDoubleOutput;
    configOutput.numString = numStringOutput;
    configOutput.isSparse = isSparseOutput;
    configOutput.isSinglePrecision = isSinglePrecisionOutput;
    configVertex.configOutput = configOutput;
    return configVertex;
  }
}
