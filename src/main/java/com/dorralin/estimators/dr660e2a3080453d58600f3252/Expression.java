/*
 * Builds an arithmetic and logic expression tree from a serialized stream and evaluates it to a
 * double against one data record. factory reads an operator name, then any payload for that
 * operator, then a child count, then each child through a recursive call, so nodes arrive in
 * pre-order with children right after their parent. Each node keeps an ExpressionFunction that
 * computes its value and a list of child nodes. Evaluation is pull-based: the function asks for a
 * child's value by index through a SubExpression, which recurses into that child. Nothing is
 * cached, so a child read twice is evaluated twice, and a child the operator never asks for is
 * never evaluated.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An expression tree that is read from a stream and evaluated against a data record.
 */
public class Expression implements Serializable{
    private final static long serialVersionUID = 1L;

    // factorial of n
    private static long factorial(int n){
        // Starting at 1 means n of 0, 1 or any negative value returns 1; the product fits a long
        // exactly only up to n = 20.
        long ret = 1;
        for(int i = 2; i <= n; ++i)
            ret *= i;
        return ret;
    }

    /**
     * Gives an operator's function lazy access to its children: eval(i) evaluates child i of the
     * current node against the same record at the moment it is called, so the operator decides
     * which children run and in what order.
     */
    @FunctionalInterface
    private interface SubExpression extends Serializable {
        double eval(int childIndex);
    }

    /**
     * Per-node computation that receives the record and the child accessor and returns this node's
     * value; leaf operators ignore the accessor and branch operators ignore the record. It extends
     * Serializable so the anonymous implementations held by each node serialize with the tree.
     */
    @FunctionalInterface
    private interface ExpressionFunction extends Serializable {
        double eval(BaseDataStructure in, SubExpression se);
    }

    /**
     * Truth test used by LogicExpression; it only ever receives two child values already checked
     * not to be NaN.
     */
    @FunctionalInterface
    private interface DoubleBiPredicate extends Serializable {
        boolean test(double v1, double v2);
    }

    /**
     * Adds only a constructor, so the logic and comparison operators share one NaN-checking
     * ExpressionFunction while the Expression constructor still reads their children from the
     * stream.
     */
    private static class LogicExpression extends Expression {

        /**
         * Creates a wrapper for logic functions. The result is 1 or 0, or NaN if either child evaluates to NaN.
         * Arguments:
         * @param dis
         *            The data stream the expression is read from
         * @param logic
         *            Returns whether or not the logic has been satisfied (greater, less, equal)
         */
        private LogicExpression(DRDataInputStream dis, DoubleBiPredicate logic) throws IOException {
            super(dis, new ExpressionFunction() {
                @Override
                public double eval(BaseDataStructure in, SubExpression se) {
                    double c0res, c1res;
                    // Children are evaluated in order and && short-circuits, so when child 0 is
                    // NaN, child 1 is never evaluated. Example with AND: children 0.5 and -2 give
                    // true for 0.5 > 0 and false for -2 > 0, so the result is 0.
                    if (!Double.isNaN(c0res = se.eval(0)) && !Double.isNaN(c1res = se.eval(1))) {
                        return (logic.test(c0res, c1res)) ? 1 : 0;
                    }
                    return Double.NaN;
                }
            });
        }
    }

    /**
     * The stream's operator string is upper-cased with Locale.ROOT and matched against these
     * names, so "add" selects ADD.
     */
    private enum Operator {
        ABS,
        ADD,
        AND,
        ACOS,
        ACOSH,
        ASIN,
        ASINH,
        ATAN,
        ATAN2,
        ATANH,
        CEIL,
        CONSTANT,
        COS,
        COSH,
        DIVIDE,
        EQUAL,
        EQUATION_EQUAL,
        ERF,
        ERFC,
        EXP,
        FACTORIAL,
        FLOOR,
        GAUSS,
        GREATER,
        GREATER_OR_EQUAL,
        IF,
        INTEGER,
        LESS,
        LESS_OR_EQUAL,
        LOG,
        LOGISTIC,
        MAX,
        MIN,
        MOD,
        MULTIPLY,
        NEGATE,
        NOT,
        OR,
        POW,
        ROUND,
        SGN,
        SIN,
        SINH,
        SQRT,
        STEP,
        SUBTRACT,
        TAN,
        TANH,
        VARIABLE,
        XOR
    }
    /**
     * Reads an expression tree from the stream and returns its root
     *
     * Arguments:
     * @param dis
     *          serialized expression stream
     */
    public static Expression factory(DRDataInputStream dis) throws IOException{
        //expression type
        final String operatorString = dis.readString().toUpperCase(Locale.ROOT);
        // valueOf throws IllegalArgumentException when the upper-cased string names no constant,
        // before anything more is read from the stream.
        final Operator operator = Operator.valueOf(operatorString);
        switch (operator) {
            case VARIABLE:
                // The payload, here the variable index, must be read before the Expression
                // constructor runs, because the constructor reads the child count next; reversing
                // the order would misalign the stream.
                final int variableIndex = dis.readInt();
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        // Reads column variableIndex of the record's d array on every evaluation,
                        // so one tree can be reused across many records.
                        return in.d.get(variableIndex);
                    }
                });
            case CONSTANT:
                final double constant = dis.readDouble();
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return constant;
                    }
                });
            case INTEGER:
                // The int is widened to double when returned, so INTEGER 3 evaluates to 3.0.
                final int d = dis.readInt();
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return d;
                    }
                });
            case FACTORIAL:
                throw new RuntimeException("Factorial not implemented");
            case ADD:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return se.eval(0) + se.eval(1);
                    }
                });
            case SUBTRACT:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return se.eval(0) - se.eval(1);
                    }
                });
            case DIVIDE:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        // Plain double division: 1/0 gives Infinity and 0/0 gives NaN instead of
                        // throwing.
                        return se.eval(0) / se.eval(1);
                    }
                });
            case MULTIPLY:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return se.eval(0) * se.eval(1);
                    }
                });
            case ATAN2:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        // Child 0 is y and child 1 is x, so children 1 and 1 give pi/4.
                        return Math.atan2(se.eval(0),se.eval(1));
                    }
                });
            case POW:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.pow(se.eval(0), se.eval(1));
                    }
                });
            case COS:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.cos(se.eval(0));
                    }
                });
            case EXP:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.exp(se.eval(0));
                    }
                });
            case LOG:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.log(se.eval(0));
                    }
                });
            case ABS:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.abs(se.eval(0));
                    }
                });
            case TAN:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.tan(se.eval(0));
                    }
                });
            case SIN:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.sin(se.eval(0));
                    }
                });
            case ASIN:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.asin(se.eval(0));
                    }
                });
            case ACOS:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.acos(se.eval(0));
                    }
                });
            case COSH:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.cosh(se.eval(0));
                    }
                });
            case SINH:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.sinh(se.eval(0));
                    }
                });
            case ATAN:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.atan(se.eval(0));
                    }
                });
            case ASINH:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        final double x = se.eval(0);
                        // Inverse hyperbolic sine as ln(x + sqrt(x*x + 1)); x = 0 gives ln(1) = 0.
                        return Math.log(x + Math.sqrt(x * x + 1));
                    }
                });
            case ACOSH:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        final double x = se.eval(0);
                        // Inverse hyperbolic cosine as ln(x + sqrt(x*x - 1)); x = 1 gives 0, and
                        // any x between -1 and 1 takes the square root of a negative number,
                        // giving NaN.
                        return Math.log(x + Math.sqrt(x * x - 1));
                    }
                });
            case TANH:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.tanh(se.eval(0));
                    }
                });
            case ATANH:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        final double x = se.eval(0);
                        // Inverse hyperbolic tangent as ln((1 + x) / (1 - x)) / 2; x = 0 gives 0,
                        // and x = 1 divides by zero, giving Infinity.
                        return Math.log((1 + x) / (1-x)) / 2;
                    }
                });
            case GAUSS:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        final double x = se.eval(0);
                        // Unnormalized bell curve exp(-x*x): x = 0 gives 1 and x = 1 gives about
                        // 0.368. StrictMath gives the same result on every platform.
                        return StrictMath.exp(-x*x);
                    }
                });
            case LOGISTIC:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        // Uses the same VertexHelper.logistic that LGBM.predict applies for its
                        // logistic objectives.
                        return VertexHelper.logistic(se.eval(0));
                    }
                });
            case SQRT:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.sqrt(se.eval(0));
                    }
                });
            case ERF:
                throw new RuntimeException("Erf not implemented");
            case ERFC:
                throw new RuntimeException("Erfc not implemented");
            case MOD:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        final double x = se.eval(0);
                        final double y = se.eval(1);
                        // Floored modulo, so the result takes the sign of y: x = -7, y = 3 gives
                        // -7 - 3 * floor(-2.33) = -7 + 9 = 2, where the % operator would give -1.
                        // When y = 0, x / y is infinite or NaN and the result is NaN.
                        return x - y * Math.floor(x / y);
                    }
                });
            case NEGATE:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return -se.eval(0);
                    }
                });
            case FLOOR:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.floor(se.eval(0));
                    }
                });
            case CEIL:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        return Math.ceil(se.eval(0));
                    }
                });
            case ROUND:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        // Math.round returns a long that is widened back to double. Halves round
                        // toward positive infinity, so 2.5 gives 3 and -2.5 gives -2, and NaN
                        // gives 0.
                        return Math.round(se.eval(0));
                    }
                });
            case SGN:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        // Returns -1, 0 or 1 by sign; signed zeros keep their sign and NaN passes
                        // through.
                        return Math.signum(se.eval(0));
                    }
                });
            case MAX:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        double c0res, c1res;
                        // When child 0 is already NaN, the explicit test returns NaN without
                        // evaluating child 1.
                        if (!Double.isNaN(c0res = se.eval(0)) && !Double.isNaN(c1res = se.eval(1))) {
                            return Math.max(c0res, c1res);
                        }
                        return Double.NaN;
                    }
                });
            case MIN:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        double c0res, c1res;
                        if (!Double.isNaN(c0res = se.eval(0)) && !Double.isNaN(c1res = se.eval(1))) {
                            return Math.min(c0res, c1res);
                        }
                        return Double.NaN;
                    }
                });
            case STEP:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        final double x = se.eval(0);
                        if(Double.isNaN(x))
                            return Double.NaN;
                        // Step with 0 mapped to 0: x = 0 gives 0 and x = 0.001 gives 1. NOT below
                        // returns the complement.
                        return (x <= 0) ? 0 : 1;
                    }
                });
            case NOT:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        final double x = se.eval(0);
                        if(Double.isNaN(x))
                            return Double.NaN;
                        // Negation under the same truth rule as the logic operators, where only
                        // values above 0 are true: 0 and -3 give 1, 0.2 gives 0, and NaN stays
                        // NaN.
                        return (x <= 0) ? 1 : 0;
                    }
                });
            case AND:
                return new LogicExpression(dis, new DoubleBiPredicate() {
                    @Override
                    public boolean test(double v1, double v2) {
                        // A value counts as true only when it is above 0, so negative numbers are
                        // false.
                        return v1 > 0 && v2 > 0;
                    }
                });
            case OR:
                return new LogicExpression(dis, new DoubleBiPredicate() {
                    @Override
                    public boolean test(double v1, double v2) {
                        return v1 > 0 || v2 > 0;
                    }
                });
            case XOR:
                return new LogicExpression(dis, new DoubleBiPredicate() {
                    @Override
                    public boolean test(double v1, double v2) {
                        // True when exactly one child is positive: 1 and -1 give 1, while 2 and 3
                        // give 0.
                        return (v1 > 0) != (v2 > 0);
                    }
                });
            case GREATER:
                return new LogicExpression(dis, new DoubleBiPredicate() {
                    @Override
                    public boolean test(double v1, double v2) {
                        return v1 > v2;
                    }
                });
            case GREATER_OR_EQUAL:
                return new LogicExpression(dis, new DoubleBiPredicate() {
                    @Override
                    public boolean test(double v1, double v2) {
                        return v1 >= v2;
                    }
                });
            case LESS:
                return new LogicExpression(dis, new DoubleBiPredicate() {
                    @Override
                    public boolean test(double v1, double v2) {
                        return v1 < v2;
                    }
                });
            case LESS_OR_EQUAL:
                return new LogicExpression(dis, new DoubleBiPredicate() {
                    @Override
                    public boolean test(double v1, double v2) {
                        return v1 <= v2;
                    }
                });
            case EQUAL:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        double c0res, c1res;
                        if (!Double.isNaN(c0res = se.eval(0)) && !Double.isNaN(c1res = se.eval(1))) {
                            // Exact double equality: 0.0 and -0.0 compare equal, while 0.1 + 0.2
                            // against 0.3 gives 0 because the two differ in the last bit.
                            return (c0res == c1res) ? 1 : 0;
                        }
                        return Double.NaN;
                    }
                });
            case IF:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        // Only the chosen branch is evaluated. A condition of exactly 0 selects
                        // child 2, and so does a NaN condition, because NaN > 0 is false; the
                        // result is then not NaN.
                        return (se.eval(0) > 0) ? se.eval(1) : se.eval(2);
                    }
                });
            case EQUATION_EQUAL:
                return new Expression(dis, new ExpressionFunction() {
                    @Override
                    public double eval(BaseDataStructure in, SubExpression se) {
                        // Yields the right-hand side, child 1; child 0 is never evaluated.
                        return se.eval(1);
                    }
                });
            default:
                throw new IllegalArgumentException("Unexpected operator: " + operatorString);
        }
    }

    /**
     * Both fields are set once by the constructor and only read during evaluation.
     */
    private ExpressionFunction expressionFunction;
    /**
     * Child nodes in stream order; child index i used by an operator refers to position i here.
     */
    private List<Expression> subExpressions;

    private Expression(DRDataInputStream dis, ExpressionFunction expressionFunction) throws IOException {
        this.expressionFunction = expressionFunction;
        this.subExpressions = new ArrayList<>();
        // Each child is read by a recursive factory call, so recursion depth equals tree depth. A
        // count of zero or less leaves the list empty, and a later child lookup then throws
        // IndexOutOfBoundsException.
        final int nSubExpressions = dis.readInt();
        for (int i = 0; i < nSubExpressions; i++) {
            subExpressions.add(Expression.factory(dis));
        }
    }

    private double lambdaChildReader(int idx, BaseDataStructure in) {
        // Evaluates the child again on every call, which is why MAX, MIN and the hyperbolic
        // operators read each child once into a local.
        return subExpressions.get(idx).evaluate(in);
    }

    private SubExpression evalSubLazy(final BaseDataStructure in) {
        // A new accessor is built on each evaluate call, capturing this node and the current
        // record; each child builds its own accessor when it is evaluated.
        return new SubExpression() {
            @Override
            public double eval(int childIndex) {
                return lambdaChildReader(childIndex, in);
            }
        };
    }

    /**
     * Returns the result value for this expression tree
     */
    public double evaluate(BaseDataStructure in) {
        return expressionFunction.eval(in, evalSubLazy(in));
    }
}
