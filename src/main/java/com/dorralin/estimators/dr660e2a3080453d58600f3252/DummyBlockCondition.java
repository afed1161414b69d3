package com.dorralin.estimators.dr660e2a3080453d58600f3252;

/**
 * Dummy indicator: the one-hot condition, with the "Missing value" label matched in any case.
 */
class DummyBlockCondition extends OneHotBlockCondition {

  DummyBlockCondition(String value) {
    // Any case of "Missing value" is stored as exactly "Missing value"; other values stay
    // unchanged.
    super(value.equalsIgnoreCase("Missing value") ? "Missing value" : value);
    myType = DUMMY;
  }
}
