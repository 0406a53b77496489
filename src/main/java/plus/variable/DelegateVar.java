/*
 * Wraps one value in a volatile field and presents it both as a Number and as a CharSequence.
 * Numeric views convert the value with NumHelper.doubleValue and then narrow it by cast. Character
 * views read the value's toString. Construction and update both flatten nested wrappers, so the
 * field never holds another DelegateVar.
 */
package plus.variable;

import plus.util.NumHelper;

/**
 * <code>equals</code>, <code>hashCode</code>, and
 * <code>toString</code> delegate directly to <code>obj</code>.
 * 
 * <p>
 * <code>obj</code> must not be a <tt>DelegateVar</tt>
 * </p>
 */
public class DelegateVar extends Number implements CharSequence
{
    private static final long serialVersionUID = 1L;
    private volatile Object obj;
    
    public DelegateVar(Object x)
    {
        obj=unwrap(x);
    }
    
    /**
     * Recurses through apply() until it reaches a value that is not a DelegateVar, so a wrapper of
     * a wrapper yields the innermost value.
     */
    private static Object unwrap(Object x)
    {
        return (x instanceof DelegateVar) ? unwrap(((DelegateVar)x).apply()) : x;
    }
        
    public final Object apply()
    {
        return obj;
    }
    
    public final char charAt(int index)
    {
        return toString().charAt(index);
    }
    
    public final double doubleValue()
    {
        return (NumHelper.doubleValue(obj));
    }
    
    public final boolean equals(Object other)
    {
        if(this == other)
        {
            return true;
        }
        // Exact class comparison means an instance of a subclass never equals a plain DelegateVar,
        // which keeps equals symmetric.
        if(other == null || getClass() != other.getClass())
        {
            return false;
        }
        
        DelegateVar that = (DelegateVar)other;
        return (obj == null) ? that.obj == null : obj.equals(that.obj);
    }
    
    public final float floatValue()
    {
        return (float)doubleValue();
    }
    
    public final int hashCode()
    {
        return (obj == null) ?0 :obj.hashCode();
    }
    
    /**
     * The cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
     */
    public final int intValue()
    {
        return (int)doubleValue();
    }
    
    public final int length()
    {
        return toString().length();
    }
    
    public final long longValue()
    {
        return (long)doubleValue();
    }
    
    public final CharSequence subSequence(int start, int end)
    {
        return toString().subSequence(start,end);
    }

    public final String toString() 
    {
        return obj.toString();
    }
    
    /**
     * Returns the unwrapped value that was stored, which differs from x when x is a DelegateVar.
     */
    public Object update(Object x)
    {
        obj=unwrap(x);
        return obj;
    }
}
