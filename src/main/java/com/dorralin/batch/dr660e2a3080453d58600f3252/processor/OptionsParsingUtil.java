package com.dorralin.batch.dr660e2a3080453d58600f3252.processor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns "--name=value" arguments into typed option values, rejecting any name not declared in
 * CsvOption.
 */
public class OptionsParsingUtil {

    /**
     * Parse all the supplied options and validate them to be known.
     *
     * @param arguments All the arguments supplied to the command line tool.
     * @return Map of the option name to the (object) value.
     */
    public static Map<CsvOption, Object> parseOptions(String... arguments) {
        Map<CsvOption, Object> result = new HashMap<>();
        Map<String, CsvOption> mapping = CsvOption.getCsvOptionsMapping();

        for (String argument : arguments) {
            // --login=root <-> login=root
            String nameToValue = argument.replace("--", "");

            // login=root <-> [login, root]
            String[] splitted = nameToValue.split("=", 2);
            String name = splitted[0]; // login

            // check if  known
            if (!mapping.containsKey(name)) {
                throw new IllegalArgumentException("Unknown option=[" + name + "].");
            }

            CsvOption option = mapping.get(name);
            // login=root
            String value = "true";

            if (splitted.length > 1 && !splitted[1].isEmpty()) {
                value = splitted[1]; // root
            } else if (option.getType() != Boolean.class) {
                throw new IllegalArgumentException("The parameter: " + argument + " can't be an empty string!");
            }

            // convert the string value to object
            Object valueAsObject = convertStringToObject(value, option.getType());
            // A repeated option overwrites the earlier value, so the last occurrence wins.
            result.put(option, valueAsObject);
        }

        return result;
    }


    /**
     * Convert the string by class type.
     *
     * @param value The string value.
     * @param clazz The type of value.
     * @return Object The parsed object to type.
     */
    private static Object convertStringToObject(String value, Class<?> clazz) {
        if (clazz.equals(Boolean.class)) {
            // Any text other than "true", ignoring case, parses as false instead of failing.
            return Boolean.parseBoolean(value);
        } else if (clazz.equals(Integer.class)) {
            // Non-numeric text throws NumberFormatException, which propagates out of parseOptions.
            return Integer.parseInt(value);
        } else if (clazz.equals(Long.class)) {
            return Long.parseLong(value);
        } else if (clazz.equals(Double.class)) {
            return Double.parseDouble(value);
        } else if (clazz.equals(Character.class)) {
            // Only the first character is kept; an empty value cannot reach here because
            // parseOptions treats it as missing and then fails on a missing value.
            return value.charAt(0);
        } else if (clazz.equals(String.class)) {
            return value;
        } else if (clazz.equals(Set.class)) {
            // parsing as set of strings as columns expected
            Set<String> set = new HashSet<>();
            if (value != null) {
                // Column names are not trimmed, so "a, b" keeps the leading space in " b".
                String[] columns = value.split(",");
                set.addAll(Arrays.asList(columns));
            }
            return set;
        }
        throw new UnsupportedOperationException("Could not parse to type=[" + clazz + "].");
    }
}
