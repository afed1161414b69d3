/*
 * Builds an expression tree from a binary stream and evaluates it against a record's double
 * values. factory reads an operator name, any payload that operator needs, a child count and then
 * each child recursively, so the stream lists the tree in pre-order. Each node holds a function
 * chosen by its operator plus its child list. evaluate hands that function a callback that
 * evaluates child i only when asked. Results are always doubles: comparisons and logic give 1.0 or
 * 0.0, and give NaN when an operand is NaN.
 */
package com.dorralin.estimators.v1_4_26;

import com.dorralin.common.v1_4_26.BaseDataStructure;
import com.dorralin.common.v1_4_26.DRDataInputStream;
import com.dorralin.common.v1_4_26.VertexHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Expression implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * The operator's behaviour; it reaches its inputs only through the SubExpression callback.
   */
  private ExpressionFunction expressionFunction;
  /**
   * Children in stream order; index i given to SubExpression.eval selects the i-th. Nothing checks
   * the count against the operator, so a missing child shows up as an IndexOutOfBoundsException
   * during evaluation.
   */
  private List<Expression> subExpressions;

  /**
   * Lazy access to child results: eval(i) evaluates child i at the moment it is called.
   */
  @FunctionalInterface
  private interface SubExpression extends Serializable 
  {
    double eval(int index);
  }

  /**
   * Extends Serializable so the anonymous implementations held in expressionFunction, with the
   * values they capture, are serialized along with the tree.
   */
  @FunctionalInterface
  private interface ExpressionFunction extends Serializable 
  {
    double eval(BaseDataStructure in, SubExpression subExpression);
  }

  /**
   * Stream names map to these constants after upper-casing; valueOf needs an exact match.
   */
  @SuppressWarnings("unused")
  private enum Operator 
  {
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
   * Holds the NaN rule shared by the binary logic and comparison operators: if either operand is
   * NaN the result is NaN, otherwise the predicate's answer as 1.0 or 0.0.
   */
  private static class LogicExpression extends Expression
  {
    @FunctionalInterface
    private interface DoubleBiPredicate extends Serializable
    {
      boolean test(double operand1, double operand2);
    }

    private LogicExpression(DRDataInputStream dis, DoubleBiPredicate logic) throws IOException
    {
      super(dis, new ExpressionFunction()
      { 
        @Override
        public double eval(BaseDataStructure in, SubExpression subExpression)
        {
          double operand1;
          double operand2; 
          // Operand 2 is not evaluated when operand 1 is already NaN, because || stops at the
          // first true test.
          if (Double.isNaN(operand1 = subExpression.eval(0)) || Double.isNaN(operand2 = subExpression.eval(1)))
          {
            return Double.NaN;
          }
          else
          {
            return logic.test(operand1,operand2) ? 1.0 : 0.0;
          }
        }
      });
    }
  }

  /**
   * Reads one node and, through the constructor, its whole subtree; the stream must be positioned
   * at an operator name. Payloads of VARIABLE, INTEGER and CONSTANT are read here, before the
   * child count that the constructor reads.
   */
  public static Expression factory(DRDataInputStream dis) throws IOException
  {
    // Upper-casing with Locale.ROOT makes the match independent of the default locale, so "add"
    // becomes "ADD" everywhere.
    String operatorString = dis.readString().toUpperCase(Locale.ROOT);
    // A name with no Operator constant makes valueOf throw IllegalArgumentException.
    Operator operator = Operator.valueOf(operatorString);
    switch(operator)
    {
      case VARIABLE:
      {
        // Index into in.d; the value is returned as stored, infinities and NaN included.
        int variableIndex = dis.readInt();
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return in.d.get(variableIndex);
          }
        });
      }
      case INTEGER:
      {
        // Read as an int and returned widened to double.
        int integer = dis.readInt(); 
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return integer;
          }
        });
      }
      case CONSTANT:
      {
        // Read as a full double, unlike the INTEGER payload.
        double constant = dis.readDouble();
        return new Expression(dis, new ExpressionFunction()
        { 
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return constant;
          }
        });      
      }
      // Single-operand cases use only child 0 and pass NaN and infinities through Math's own
      // rules.
      case ABS:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.abs(subExpression.eval(0));
          }
        });
      case ACOS:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.acos(subExpression.eval(0));
          }
        });
      case ASIN:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.asin(subExpression.eval(0));
          }
        });
      case ATAN:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.atan(subExpression.eval(0));
          }
        });
      // Child 0 is the y argument and child 1 the x argument of atan2.
      case ATAN2:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.atan2(subExpression.eval(0),subExpression.eval(1));
          }
        });
      case CEIL:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.ceil(subExpression.eval(0));
          }
        });
      case COS:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.cos(subExpression.eval(0));
          }
        });
      case COSH:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.cosh(subExpression.eval(0));
          }
        });
      case EXP:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.exp(subExpression.eval(0));
          }
        });
      case FACTORIAL:
        throw new RuntimeException("Factorial not implemented");
      case FLOOR:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.floor(subExpression.eval(0));
          }
        });
      case LOG:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.log(subExpression.eval(0));
          }
        });
      case MAX:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            double operand1;
            double operand2;
            // Either NaN operand yields NaN before Math.max is reached.
            if (Double.isNaN(operand1 = subExpression.eval(0)) || Double.isNaN(operand2 = subExpression.eval(1)))
            {
              return Double.NaN;
            }
            else
            {
              return Math.max(operand1, operand2);
            }
          }
        });
      case MIN:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            double operand1;
            double operand2;
            // Same NaN rule as MAX.
            if (Double.isNaN(operand1 = subExpression.eval(0)) || Double.isNaN(operand2 = subExpression.eval(1)))
            {
              return Double.NaN;
            }
            else
            {
              return Math.min(operand1, operand2);
            }
          }
        });
      case POW:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.pow(subExpression.eval(0), subExpression.eval(1));
          }
        });
      case ROUND:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            // Math.round rounds halves up and gives a long, widened back to double: 2.5 becomes 3,
            // -2.5 becomes -2, and NaN becomes 0.
            return Math.round(subExpression.eval(0));
          }
        });
      case SGN:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            // Gives -1.0, 0.0 or 1.0; signed zeros and NaN are returned unchanged.
            return Math.signum(subExpression.eval(0));
          }
        });
      case SIN:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.sin(subExpression.eval(0));
          }
        });
      case SINH:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.sinh(subExpression.eval(0));
          }
        });
      case SQRT:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.sqrt(subExpression.eval(0));
          }
        });
      case TAN:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.tan(subExpression.eval(0));
          }
        });
      case TANH:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return Math.tanh(subExpression.eval(0));
          }
        });
      case ERF:
        throw new RuntimeException("Erf not implemented");
      case ERFC:
        throw new RuntimeException("Erfc not implemented");
      case ACOSH:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            // acosh as ln(x + sqrt(x*x - 1)): x = 1 gives 0, and any x below 1 gives NaN from the
            // square root.
            double numerator = subExpression.eval(0);
            return Math.log(numerator + Math.sqrt(numerator*numerator - 1.0));
          }
        });
      case ASINH:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            // asinh as ln(x + sqrt(x*x + 1)); x = 0 gives 0.
            double numerator = subExpression.eval(0);
            return Math.log(numerator + Math.sqrt(numerator*numerator + 1.0));
          }
        });
      case ATANH:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            double numerator = subExpression.eval(0);
            // atanh as half of ln((1+x)/(1-x)): x = 0.5 gives ln(3)/2, about 0.549, and x = 1
            // divides by zero and gives infinity.
            return Math.log((1.0+numerator)/(1.0-numerator))/2.0;
          }
        });
      case ADD:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return subExpression.eval(0) + subExpression.eval(1);
          }
        });
      case SUBTRACT:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return subExpression.eval(0) - subExpression.eval(1);
          }
        });
      case DIVIDE:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            // Plain floating-point division, so a zero divisor gives an infinity or NaN instead of
            // throwing.
            return subExpression.eval(0) / subExpression.eval(1);
          }
        });
      case MULTIPLY:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return subExpression.eval(0) * subExpression.eval(1);
          }
        });
      case NEGATE:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return -subExpression.eval(0);
          }
        });
      case MOD:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            double operand1 = subExpression.eval(0);
            double operand2 = subExpression.eval(1);
            // Floored modulo, so the result takes the divisor's sign: -7 mod 3 is -7 -
            // 3*floor(-2.33) = -7 + 9 = 2, where Java's % would give -1. A zero divisor gives NaN.
            return operand1 - operand2 * Math.floor(operand1/operand2);
          }
        });
      case IF:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            // Only the chosen branch is evaluated, since children run on demand; a condition of 0,
            // a negative value or NaN selects child 2.
            return subExpression.eval(0) > 0? subExpression.eval(1) : subExpression.eval(2);
          }
        });
      case NOT:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            double operand = subExpression.eval(0);
            // NaN stays NaN; values at or below 0 give 1.0 and positive values 0.0, so NOT(0) =
            // 1.0.
            return Double.isNaN(operand)? Double.NaN : operand <=0.0? 1.0 : 0.0;
          }
        });
      case STEP:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            double operand = subExpression.eval(0);
            // The opposite split to NOT: STEP(0) = 0.0 and STEP(0.1) = 1.0.
            return Double.isNaN(operand)? Double.NaN : operand <= 0.0? 0.0 : 1.0;
          }
        });
      case GAUSS:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            double operand = subExpression.eval(0);
            // exp(-x*x) through StrictMath, which gives the same result on every platform: x = 0
            // gives 1 and x = 1 about 0.368.
            return StrictMath.exp(-operand*operand);
          }
        });
      case AND:
        return new LogicExpression(dis, new LogicExpression.DoubleBiPredicate()
          {
            @Override
            public boolean test(double operand1, double operand2) 
            {
              // Operands count as true when above 0, so AND(2, 0.5) = 1.0 and AND(2, 0) = 0.0.
              return operand1 > 0 && operand2 > 0;
            }
          });
      case EQUAL:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            double operand1;
            double operand2; 
            if (Double.isNaN(operand1 = subExpression.eval(0)) || Double.isNaN(operand2 = subExpression.eval(1)))
            {
              return Double.NaN;
            }
            else
            {
              // Exact double comparison, so comparing 0.1 + 0.2 with 0.3 gives 0.0.
              return operand1 == operand2 ? 1.0 : 0.0;
            }
          }
        });
      case EQUATION_EQUAL:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            // Only child 1 is evaluated; child 0 is parsed from the stream but never evaluated.
            return subExpression.eval(1);
          }
        });
      case GREATER:
        return new LogicExpression(dis, new LogicExpression.DoubleBiPredicate()
        {
          @Override
          public boolean test(double operand1, double operand2) 
          {
            return operand1 > operand2;
          }
        });
      case GREATER_OR_EQUAL:
        return new LogicExpression(dis, new LogicExpression.DoubleBiPredicate()
        {
          @Override
          public boolean test(double operand1, double operand2) 
          {
            return operand1 >= operand2;
          }
        });
      case LESS:
        return new LogicExpression(dis, new LogicExpression.DoubleBiPredicate() 
        {
          @Override
          public boolean test(double operand1, double operand2) 
          {
            return operand1 < operand2;
          }
        });
      case LESS_OR_EQUAL:
        return new LogicExpression(dis, new LogicExpression.DoubleBiPredicate() 
        {
          @Override
          public boolean test(double operand1, double operand2) 
          {
            return operand1 <= operand2;
          }
        });
      case OR:
        return new LogicExpression(dis, new LogicExpression.DoubleBiPredicate() 
        {
          @Override
          public boolean test(double operand1, double operand2) 
          {
            return operand1 > 0 || operand2 > 0;
          }
        });
      case XOR:
        return new LogicExpression(dis, new LogicExpression.DoubleBiPredicate() 
        {
          @Override
          public boolean test(double operand1, double operand2) 
          {
            // True when exactly one operand is positive: XOR(1, -1) = 1.0 and XOR(1, 2) = 0.0.
            return (operand1 > 0) != (operand2 > 0);
          }
        });
      case LOGISTIC:
        return new Expression(dis, new ExpressionFunction()
        {
          @Override
          public double eval(BaseDataStructure in, SubExpression subExpression)
          {
            return VertexHelper.logistic(subExpression.eval(0));
          }
        });
      default:
        throw new IllegalArgumentException("Unexpected operator: "+operatorString);
    }
  }

  private static long factorial(int number)
  {
    long result = 1;
    for (int factor = 2; factor <= number; factor++) 
    {
      result *= factor;
    }
    return result;
  }
  
  /**
   * Reads the child count and builds each child through factory, so parsing recurses depth-first.
   * Leaf operators also pass through here, so the stream must carry a child count for them too,
   * normally zero.
   */
  private Expression(DRDataInputStream dis, ExpressionFunction expressionFunction) throws IOException
  {
    this.expressionFunction = expressionFunction;
    subExpressions = new ArrayList<Expression>();
    int nSubExpressions = dis.readInt(); 
    for(int i = 0; i < nSubExpressions; i++)
    {
      subExpressions.add(factory(dis));
    }
  }

  //Evaluates the ith sub expression
  private double evaluateSubExpression(int i, BaseDataStructure in)
  {
    return subExpressions.get(i).evaluate(in);
  }

  /**
   * The returned callback evaluates the child afresh on each call; nothing is cached, so a child
   * asked for twice is computed twice.
   */
  private SubExpression evalSubLazy(BaseDataStructure in)
  {
    return new  Expression.SubExpression()
    {
      @Override
      public double eval(int index)
      {
        return evaluateSubExpression(index, in);
      }
    };
  }


  /**
   * Runs this node's function with a callback bound to the same record, so every child sees the
   * same input. ADD over VARIABLE 0 and CONSTANT 2, with in.d holding 3 at index 0, returns 5.
   */
  public double evaluate(BaseDataStructure in)  
  {
    return expressionFunction.eval(in, evalSubLazy(in));
  }
}
