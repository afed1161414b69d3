package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to convert command line arguments into enums mapped to their typed values.
 */
public class OptionsParsingUtil {

  /**
   * Parse given parameters for the Java Util.
   *
   * @param vargs arguments in format --key=value or --key
   * @return parsed and typed options
   */
  public static Map<CsvOption, Object> parseOptions(final String... vargs) {

    final Map<CsvOption, Object> result = new HashMap<>();
    final Map<String, CsvOption> mapping = CsvOption.getCsvOptionsMapping();

    for (String argument : vargs) {
      // Removes every "--" in the argument, not just the prefix, so a value containing "--" is
      // altered too.
      String replaced = argument.replace("--", "");
      // Splitting on the first "=" only keeps the whole value, so "a=b=c" yields value "b=c".
      String[] splitted = replaced.split("=", 2);

      String name = splitted[0];

      if (!mapping.containsKey(name)) {
        throw new IllegalArgumentException("Unknown option=[" + name + "].");
      }

      CsvOption option = mapping.get(name);

      // A bare "--flag" means true; only Boolean options may omit the value.
      String value = "true";
      if (splitted.length > 1 && !splitted[1].isEmpty()) {
        value = splitted[1];
      } else {
        if (option.getType() != Boolean.class) {
          throw new IllegalArgumentException("The parameter: " + argument + " can't be an empty "
              + "string!");
        }
      }

      // Number parsing throws NumberFormatException, an IllegalArgumentException, so bad numbers
      // fail the same way as unknown options.
      Object valueAsObject = convertStringToObject(value, option.getType());
      // A repeated option overwrites the earlier value.
      result.put(option, valueAsObject);
    }

    return result;
  }

  private static Object convertStringToObject(final String value, final Class<?> clazz) {

    if (clazz.equals(Boolean.class)) {
      // Any text other than "true", ignoring case, becomes false rather than an error.
      return Boolean.parseBoolean(value);
    }

    if (clazz.equals(Integer.class)) {
      return Integer.parseInt(value);
    }

    if (clazz.equals(Long.class)) {
      return Long.parseLong(value);
    }

    if (clazz.equals(Double.class)) {
      return Double.parseDouble(value);
    }

    if (clazz.equals(Character.class)) {
      // An empty value such as "--delimiter=" throws StringIndexOutOfBoundsException.
      return value.charAt(0);
    }

    if (clazz.equals(String.class)) {
      return value;
    }

    if (clazz.equals(Set.class)) {
      Set<String> set = new HashSet<>();
      if (value != null) {
        String[] columns = value.split(",");
        set.addAll(Arrays.asList(columns));
      }
      return set;
    }

    throw new UnsupportedOperationException("Could not parse to type=[" + clazz + "].");
  }

}
