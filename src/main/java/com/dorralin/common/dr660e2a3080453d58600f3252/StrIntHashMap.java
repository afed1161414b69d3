/*
 * A HashMap from String to Integer under its own name, adding no behavior.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import java.util.HashMap;

public class StrIntHashMap extends HashMap<String, Integer> {

}
