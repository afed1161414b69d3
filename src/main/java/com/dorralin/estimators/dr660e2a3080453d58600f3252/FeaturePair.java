/*
 * Builds one model term from CSV coefficient rows and then scores records with it. Repeated add
 * calls accept rows that share the first row's feature name and transforms. They resolve one or
 * two predictor columns, feed each row's values into two blocks and append its coefficient to a
 * list. finalize must then run once to turn the list into an array and pass text settings to any
 * text block. Only after that can transform score a record: it reads the two predictors, gets a
 * sparse vector from each block, multiplies the vectors and dots the result with the coefficients.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVRecord;

/* ======== FeaturePair ==========
   A feature built from up to two transparent blocks, each fed by its own predictor. The outputs of the
   two blocks are multiplied element by element and dotted with the coefficients.
*/
class FeaturePair extends TransparentTransformer
{
  private String featureName;
  /**
   * Coefficients gathered by add, one per accepted row, in row order.
   */
  private List<Double> coefficients;
  /**
   * Dense copy of coefficients made by finalize; transform sizes its vectors by it, so transform
   * cannot run before finalize.
   */
  private DoubleArray coefs;
  /**
   * Column positions of the two predictors, in the double or string table as chosen by the
   * matching predictorType slot.
   */
  private int[] featureIndex;
  /**
   * Slot 0 feeds block1 and slot 1 feeds block2; 1 means a double predictor and 2 a string
   * predictor.
   */
  private short[] predictorType;
  private TransparentBlock block1;
  private TransparentBlock block2;
  private String transform1;
  private String transform2;
  /**
   * The first add fixes name, transforms, predictors and blocks; every later add only compares
   * against them.
   */
  private boolean initialized = false;

  @Override
  public String getFeatureName()
  {
    return featureName;
  }
  
  /**
   * n selects the first or second transform; any other n gives the empty string, and both are null
   * before the first add.
   */
  @Override
  public String getTransform(int n)
  {
    if (n == 1) 
    {
      return transform1;
    }
    if (n == 2) 
    {
      return transform2;
    }
    return "";
  }
  /* ----- Method add ------
     Adds one coefficient row from a CSV record. In a feature pair, there should only be two transforms.
     
     Returns false if the record belongs to another feature or uses other transforms, and throws an
     exception if more than two transform columns are present.
  */
  public boolean add(CSVRecord csvRecord, Map<String, Integer> headerMap, Map<String, Integer> doublePredictorsMap, Map<String, Integer> stringPredictorsMap) throws Exception
  {
    String fType = csvRecord.get("Type");
    String lineName = csvRecord.get("Feature Name");
    String transf1 = csvRecord.get("Transform1");
    String value1 = csvRecord.get("Value1");

    // "1-Dummy" is stored as "Dummy", so rows using either spelling count as the same transform
    // when compared.
    if (transf1.equals("1-Dummy")) 
    {
      transf1 = "Dummy";
    }
    
    // Strips one pair of surrounding single quotes, so "'abc'" becomes "abc"; a lone "'" is kept
    // as it is.
    if (value1.length() >= 2 && value1.startsWith("'") && value1.endsWith("'"))
    {
      value1 = value1.substring(1, value1.length() - 1);
    }
    
    String transf2;
    String value2;

    // Without a Transform2 column, the second transform and value are "nan" for every row.
    if (csvRecord.isMapped("Transform2"))
    {
      transf2 = csvRecord.get("Transform2");
      value2 = csvRecord.get("Value2");
      
      if (transf2.equals("1-Dummy"))
      {
        transf2 = "Dummy";
      }
      
      if (value2.length() >= 2 && value2.startsWith("'") && value2.endsWith("'"))
      {
        value2 = value2.substring(1, value2.length() - 1);
      }
    }
    else
    {
      transf2 = "nan";
      value2 = "nan";
    }
    
    // Parsed before any state changes, so a malformed coefficient throws NumberFormatException and
    // leaves the feature untouched.
    double coef = Double.parseDouble(csvRecord.get("Coefficient"));

    if (!initialized)
    {
      coefficients = new ArrayList<>();
      transform1 = transf1;
      transform2 = transf2;
      featureName = lineName;
      
      String[] featureNames;
      
      if (fType.equals("2W-INT"))
      {
        // For "( A & B )" the split gives "( A" and "B )", and the trimming below leaves "A" and
        // "B".
        featureNames = lineName.split(" & ");

        int f = featureNames.length - 1;

        if (featureNames[0].startsWith("( ") )
        {
          featureNames[0] = featureNames[0].substring(2);
        }
        
        if (featureNames[f].endsWith(" )"))
        {
          featureNames[f] = featureNames[f].substring(0, featureNames[f].length() - 2);
        }
        
        // predictor names may themselves contain " & ": find the split into two known predictors
        if (f > 1)
        {
          // For "A & B & C" this tries "A" with "B & C", then "A & B" with "C"; the first split
          // where both halves are known predictors fills slots 0 and 1, and if none matches, the
          // first two pieces stay.
          String first = "";
          
          for (int i = 0; i < f; i++)
          {
            if (i == 0) 
            {
              first = featureNames[i]; 
            }
            else
            {
              first += " & " + featureNames[i];
            }
            
            String second = "";
            
            for (int j = i + 1; j <= f; j++)
            {
              if (j == i + 1) 
              {
                second = featureNames[j]; 
              }
              else
              { 
                second += " & " + featureNames[j];
              }
            }

            if (( (doublePredictorsMap.containsKey(first))  || (stringPredictorsMap.containsKey(first)) ) &&
                ( (doublePredictorsMap.containsKey(second)) || (stringPredictorsMap.containsKey(second)) ) )
            {
              featureNames[0] = first;
              featureNames[1] = second;
              break;
            }
          }
        }
      } 
      else
      {
        // Other types use one predictor, named by the feature, in both slots.
        featureNames = new String[2];
        featureNames[0] = featureName;
        featureNames[1] = featureName;
      }

      predictorType = new short[2];
      featureIndex = new int[2];

      // predictor type 1 = double predictor, 2 = string predictor
      for(int i = 0; i < 2; i++)
      {
        // A name missing from the double map is looked up as a string predictor; if it is in
        // neither map, the null result cannot be unboxed and a NullPointerException is thrown.
        if (doublePredictorsMap.containsKey(featureNames[i]))
        {
          predictorType[i] = 1;

          featureIndex[i] = doublePredictorsMap.get(featureNames[i]);
        } 
        else
        {
          predictorType[i] = 2;

          featureIndex[i] = stringPredictorsMap.get(featureNames[i]);
        }
      }
      // Counts consecutive headers Transform1, Transform2 and so on; headers up to Transform3 give
      // 3 and throw below. This check runs only on the first row.
      int maxIndex = 0;
      while (headerMap.containsKey(String.format("Transform%d", maxIndex + 1)))
      {
        maxIndex++;
      }

      if (maxIndex > 2) 
      {
        throw new Exception("FeaturePair needs exactly two transforms but got: " + maxIndex);
      }

      PassBlock gen = new PassBlock();

      // An empty or "nan" first transform gets an InitialPassBlock; the second block always comes
      // from the PassBlock factory, even for "nan".
      if (transform1.equals("nan") || transform1.equals(""))
      {
        block1 = new InitialPassBlock();
      }
      else
      {
        block1 = gen.createTransparentBlock(transform1);
      }
      block2 = gen.createTransparentBlock(transform2);
      
      initialized = true;
    } 
    else
    {
      // A mismatch returns false before anything is added, so a rejected row has no side effects.
      if (!lineName.equals(featureName)) 
      {
        return false;
      }
      if (!transf1.equals(transform1)) 
      {
        return false;
      }
      if (!transf2.equals(transform2)) 
      {
        return false;
      }
    }

    // Each accepted row adds one value to each block and one coefficient, keeping the three in the
    // same order.
    block1.add(value1);
    block2.add(value2);
    
    coefficients.add(coef);

    return true;
  }

  @Override
  public double transform(BaseDataStructure in) throws Exception
  {
    // Sized to the coefficient count so block outputs line up with coefs.
    DoubleArray values = new SparseDoubleArray(coefs.size());
    double v1;
    
    // block 1
    if (predictorType[0] == 1)
    {
      v1 = in.d.get(featureIndex[0]);
      // Infinite double inputs reach the block as NaN.
      if ((v1 == Double.POSITIVE_INFINITY) || (v1 == Double.NEGATIVE_INFINITY))
      {
        v1 = Double.NaN; 
      }
      block1.value(v1, values);
    }
    else
    {
      String s = in.s[featureIndex[0]];
      block1.value(s, values);
    }

    // block 2
    if (block2 instanceof PassBlock) // a PassBlock in the second position leaves the first block's values unchanged
    {
      // do nothing
    }
    else
    {
      // Filled separately so block2's output can be multiplied into block1's: [0,1,0] times
      // [0,1,1] gives [0,1,0], and with coefs [0.5,2,3] the dot is 2.0.
      DoubleArray values1 = new SparseDoubleArray(coefs.size());
      
      if (predictorType[1] == 1)
      {
        v1 = in.d.get(featureIndex[1]);
        if ((v1 == Double.POSITIVE_INFINITY) || (v1 == Double.NEGATIVE_INFINITY))
        {
          v1 = Double.NaN; 
        }
        block2.value(v1, values1);
      }
      else
      {
        String s = in.s[featureIndex[1]];
        block2.value(s, values1);
      }
      values.product(values1);
    }
    
    return values.dot(coefs);
  }

  // block type 7 is a TextBlock, 9 a TextBlockUsingIDF
  @Override
  public boolean isTextResiduals()
  {
    // True when either block reports TEXT or TEXT_IDF; the blocks exist only after the first add.
    return block1.getType() == TransparentBlock.TEXT ||
         block2.getType() == TransparentBlock.TEXT ||
         block1.getType() == TransparentBlock.TEXT_IDF ||
         block2.getType() == TransparentBlock.TEXT_IDF ;
  }

  /**
   * Must run after the last add and before transform: it copies the coefficient list into coefs
   * and finalizes both blocks.
   */
  @Override
  public void finalize( Map<String,String> params ) throws Exception
  {
    coefs = new DenseDoubleArray(coefficients.size());
    for(int i = 0; i < coefficients.size(); i++)
    {
      coefs.set(i, coefficients.get(i));
    }

    block1.finalize();
    block2.finalize();
    
    boolean binary;
    boolean sublinear_tf;
    int norm;
    boolean useLowerCase;
    
    // Settings are read only when some block is text-typed. Each setting takes the first key, in
    // map iteration order, ending with a space and its name, so a key "col binary" with value
    // "True" turns binary on.
    if (block1.getType() == TransparentBlock.TEXT ||
        block2.getType() == TransparentBlock.TEXT ||
        block1.getType() == TransparentBlock.TEXT_IDF ||
        block2.getType() == TransparentBlock.TEXT_IDF)
    {
      // Defaults are binary and sublinear_tf off, norm 0 and lowercase on; only "TRUE", "L1", "L2"
      // and "FALSE", in any case, change them.
      binary = false;

      for (String k : params.keySet())
      {
        if (k.endsWith(" binary"))
        {
          if (params.get(k).equalsIgnoreCase("TRUE")) 
          {
            binary = true;
          }
          break;
        }
      }

      sublinear_tf = false;

      for (String k : params.keySet())
      {
        if (k.endsWith(" sublinear_tf"))
        {
          if (params.get(k).equalsIgnoreCase("TRUE")) 
          {
            sublinear_tf = true;
          }
          break;
        }
      }

      norm = 0;

      // L1 gives 1 and L2 gives 2; any other value of the first matching key leaves 0.
      for (String k : params.keySet())
      {
        if (k.endsWith(" norm"))
        {
          if (params.get(k).equalsIgnoreCase("L1")) 
          {
            norm = 1;
          }
          else if (params.get(k).equalsIgnoreCase("L2")) 
          {
            norm = 2;
          }
          break;
        }
      }

      useLowerCase = true;

      for (String k : params.keySet())
      {
        if (k.endsWith(" lowercase"))
        {
          if (params.get(k).equalsIgnoreCase("FALSE")) 
          {
            useLowerCase = false;
          }
          break;
        }
      }

      // Every text block of either kind gets the same four settings.
      if (block1.getType() == TransparentBlock.TEXT)
      {
        ((TextBlock) block1).setParams(binary, sublinear_tf, norm, useLowerCase);
      }

      if (block2.getType() == TransparentBlock.TEXT)
      {
        ((TextBlock) block2).setParams(binary, sublinear_tf, norm, useLowerCase);
      }

      if (block1.getType() == TransparentBlock.TEXT_IDF)
      {
        ((TextBlockUsingIDF) block1).setParams(binary, sublinear_tf, norm, useLowerCase);
      }

      if (block2.getType() == TransparentBlock.TEXT_IDF)
      {
        ((TextBlockUsingIDF) block2).setParams(binary, sublinear_tf, norm, useLowerCase);
      }
    }
  }
}
