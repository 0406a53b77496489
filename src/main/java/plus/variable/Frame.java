/*
 * Stores named variables and arrays in three scopes: a global map shared by every thread, plus
 * per-thread local and closure maps with per-thread stacks of saved copies. _startLocal pushes
 * copies and folds locals into the closure, and _endLocal pops them, so the two calls must pair.
 * Reads search local, then closure, then globals, and a name found nowhere is created in the
 * globals. Writes into the closure are copied into the saved frames that already hold the name, so
 * they survive the next _endLocal. Two locks on the singleton separately serialize plain access
 * and ref-variable access.
 */
package plus.variable;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import plus.concurrent.AtomicMap;
import plus.concurrent.AtomicNumber;
import plus.eval.EvalVar;
import plus.util.NumHelper;

public final class Frame
{
    /**
     * The locks are instance fields, so every caller of getInstance shares the same two locks.
     */
    private static final Frame singleton=new Frame();
    
    private static final String EMPTY_VALUE=null;
    
    public static final AtomicMap GLOBALS=new AtomicMap();
    
    private static final ThreadLocal<AtomicMap> CLOSURE=new ThreadLocal<AtomicMap>()
    {
        protected AtomicMap initialValue()
        {
            return new AtomicMap();
        }
    };
    
    
    private static final ThreadLocal<AtomicMap> LOCAL=
            new ThreadLocal<AtomicMap>()
    {
        protected AtomicMap initialValue()
        {
            return new AtomicMap();
        }
    };
    
    /**
     * Index 0 is the most recently saved copy: _startLocal inserts there and _endLocal removes
     * from there.
     */
    private static final ThreadLocal<ArrayList<AtomicMap>> CLOSURESTACK=
            new ThreadLocal<ArrayList<AtomicMap>>()
    {
        protected ArrayList<AtomicMap> initialValue()
        {
            return (new ArrayList<AtomicMap>());
        }
    };
    
    private static final ThreadLocal<ArrayList<AtomicMap>> LOCALSTACK=
            new ThreadLocal<ArrayList<AtomicMap>>()
    {
        protected ArrayList<AtomicMap> initialValue()
        {
            return (new ArrayList<AtomicMap>());
        }
    };
    
    /**
     * Var guards _getAt and _putAt, and RefVar guards _getRefVar and _putRefVar; holding one does
     * not exclude callers of the other.
     */
    private final ReentrantLock Var=new ReentrantLock();
    
    private final ReentrantLock RefVar=new ReentrantLock();
    
    public static Frame getInstance()
    {
        return (singleton);
    }
    
    private Frame()
    {
        
    }
    
    public static void cleanup()
    {
        CLOSURE.get().clear();
        LOCAL.get().clear();
        CLOSURESTACK.get().clear();
        LOCALSTACK.get().clear();
    }
    
    /**
     * Returns the first container holding the name, in argument order, or undefined, which may be
     * null. For example, a name in both LOCAL and GLOBALS resolves to LOCAL when LOCAL is passed
     * first.
     */
    private static AtomicMap find(String name,AtomicMap undefined,AtomicMap... container)
    {
        for(AtomicMap map:container)
        {   
            if(map.containsKey(name))
            {
                return (map);
            }
        }
        return (undefined);
    }
    
    /**
     * A missing or non-Map value is overwritten by a new empty map stored under the name, so
     * indexing a scalar turns it into an array.
     */
    private static Map<?,?> getArray(String name,AtomicMap frame)
    {
        Object x=frame.get(name);
        if(x instanceof Map)
        {
            return ((Map<?,?>)x);
        }
        
        AtomicMap arr=new AtomicMap();
        frame.put(name,arr);
        return (arr);
    }

    
    /**
     * Never adds a name to a saved frame. It writes x into the newest saved local frame whose
     * replace reports a previous value, then does the same for the saved closure frames.
     */
    private static void updateStack(String name,Object x)
    {
        if(x==null)
        {
            throw (new NullPointerException(name));
        }
        for(AtomicMap map:LOCALSTACK.get())
        {   
            if(map.replace(name,x)!=null)
            {
                break;
            }
        }
        for(AtomicMap map:CLOSURESTACK.get())
        {   
            if(map.replace(name,x)!=null)
            {
                break;
            }
        }
    }

    /**
     * Any op other than "=" converts a stored value that is not a Number as NumHelper does, so a
     * missing or "" value is 0; AtomicNumber converts the right side.
     * A plain Number is cloned into an atom and stored back so the op changes the stored value.
     */
    private static Object calculate(AtomicMap frame,Object index,String op,Object value)
    {
        String k=(String)frame.arrayKey(index);
        
        // Plain assignment stores the value unconverted and skips the atom wrapping below.
        if("=".equals(op))
        {
            frame.put(k,value);
            return (value);
        }
        
        Object x=frame.get(k);
            
        if(!(x instanceof Number))
        {
            x=NumHelper.numberValue(x);
        }
        if(!(x instanceof AtomicNumber))
        {
            // Storing the clone makes later ops on this key act on the same atom.
            x=EvalVar._cloneAtom(x);
            frame.put(k,x);
        }
        
        return (((AtomicNumber)x).calculate(op,value));
    }
    
    public static Object _putLocalVar(String name, Object value)
    {
        Object x=modValue(value);
        LOCAL.get().put(name,x);
        
        return (value);
    }
    
    /**
     * Returns its argument unchanged, so stored values are the values passed in.
     */
    private static Object modValue(Object value)
    {
        return (value);
    }
    
    private static Object modGet(Map<?,?> map,Object index)
    {
        if(map.containsKey(index))
        {
            return (map.get(index));
        }
        return (null);
    }
    
    /**
     * Gives a copy of this thread's locals, suitable for passing later to _startNewContext.
     */
    public static AtomicMap _cloneLocalContext()
    {
        return (new AtomicMap(LOCAL.get()));
    }
    
    /**
     * Throws IndexOutOfBoundsException when no _startLocal is pending, because ArrayList.remove(0)
     * fails on an empty list.
     */
    public static void _endLocal()
    {
        AtomicMap closure=CLOSURE.get();
        closure.clear();
        closure.putAll(CLOSURESTACK.get().remove(0));
        
        AtomicMap local=LOCAL.get();
        local.clear();
        local.putAll(LOCALSTACK.get().remove(0));
    }
    
    public static void _startBlockContext()
    {
        CLOSURE.get().clear();
        CLOSURESTACK.get().clear();
        LOCAL.get().clear();
        LOCALSTACK.get().clear();
    }
    
    /**
     * Merges entries into the current closure, overwriting same-named ones, and pushes nothing
     * onto the stacks.
     */
    public static void _startNewContext(AtomicMap context)
    {
        CLOSURE.get().putAll(context);
    }
    
    /**
     * Example: with local {a=1} and closure {b=2}, the stacks receive {b=2} and {a=1}, the closure
     * becomes {a=1,b=2}, and local becomes {}.
     */
    public static void _startLocal()
    {
        AtomicMap closure=CLOSURE.get();
        
        CLOSURESTACK.get().add(0,new AtomicMap(closure));
        AtomicMap local=LOCAL.get();
        closure.putAll(local);
        
        LOCALSTACK.get().add(0,new AtomicMap(local));
        local.clear();
    }
        
    public Map<?,?> _allocArray(String name)
    {        
        // GLOBALS is the fallback, so a name absent from local and closure gets its array created
        // globally.
        AtomicMap frame=find(name,GLOBALS,LOCAL.get(),CLOSURE.get());
        if(frame==null)
        {
            throw (new AssertionError());
        }
        
        return (getArray(name,frame));
    }
    
    /**
     * With oldkey, the local name is bound to the same map object as oldkey's array, so writes
     * through either name are shared.
     */
    public void _allocLocalArray(String name,String oldkey)
    {
        Map<?,?> arr;
        if(oldkey!=null)
        {
            arr=_allocArray(oldkey);
        }
        else
        {
            arr=new AtomicMap();
        }
        LOCAL.get().put(name,arr);
    }
    
    
    public Object _getAt(String name,Object index)
    {
        Var.lock();
        Object x=null;
        try
        {
            // An unknown name leaves x null instead of throwing.
            AtomicMap frame=find(name,null,LOCAL.get(),CLOSURE.get(),GLOBALS);
            
            if(frame!=null)
            {
                x=modGet(frame,name);

                if(index != null)
                {
                    if(x instanceof Object[])
                    {
                        Object[] arr=(Object[])x;
                        int ix=NumHelper.intValue(index);
                        // Object[] values are indexed by the numeric value of index, and an index
                        // at or past the end yields EMPTY_VALUE.
                        x=(arr.length>ix)? arr[ix] :EMPTY_VALUE;
                    }
                    else
                    {
                        if(!(x instanceof AtomicMap))
                        {
                            // Reading an element of a scalar replaces the variable with an empty
                            // array, found through the same local, closure, global order.
                            x=_allocArray(name);
                        }
                        Map<?,?> arr=(Map<?,?>)x;
                        if(arr.containsKey(index))
                        {
                            x=modGet(arr,index);
                        }
                        else
                        {
                            // For "$" an absent key yields EMPTY_VALUE; any other name takes
                            // whatever arr.get returns for it.
                            x=("$".equals(name))? EMPTY_VALUE :arr.get(index);
                        }
                    }
                }
            }
        }
        finally
        {
            Var.unlock();
        }
        
        return (x);
    }
    
    public Object _putAt(String op,String name,Object index,Object value)
    {
        Var.lock();
        Object x;
        try
        {
            AtomicMap closure=CLOSURE.get();
            // GLOBALS is the fallback, so writing an unknown name creates it globally and the null
            // check never fires.
            AtomicMap frame=find(name,GLOBALS,LOCAL.get(),closure);
            if(frame==null)
            {
                throw (new IllegalStateException("NoSuchVariableException: "+name));
            }
            
            if(index != null)
            {
                Object arr=frame.getAt(name);
                
                if(!(arr instanceof AtomicMap))
                {
                    arr=_allocArray(name);
                }
                
                x=calculate((AtomicMap)arr,index,op,value);
            }
            else
            {
                // When the name already exists, calculate performs the assignment or applies the
                // op. A non-"=" op on a new name starts from the converted missing value.
                if("=".equals(op) && !frame.containsKey(name))
                {
                    Object val=modValue(value);
                    frame.put(name,val);
                    x=value;
                }
                else
                {
                    x=calculate(frame,name,op,value);
                }
            }
            
            if(closure==frame)
            {
                if(x==null) throw (new AssertionError());
                // An element changes the array in place, so the saved frames keep the array itself.
                updateStack(name,(index!=null)? frame.get(name) :x);
            }
        }
        finally
        {
            Var.unlock();
        }
         
        return (x);
    }
    
    /**
     * Searches only the closure and the globals and skips locals, so a name bound only locally
     * raises IllegalStateException.
     */
    public Object _getRefVar(String name,Object index)
    {
        RefVar.lock();
        Object x;
        try
        {
            AtomicMap closure=CLOSURE.get();
            AtomicMap frame=find(name,null,closure,GLOBALS);
            if(frame==null)
            {
                throw (new IllegalStateException("NoSuchVariableException: "+name));
            }
            
            if(index != null)
            {
                Map<?,?> arr=getArray(name,frame);
                x=arr.get(index);
            }
            else
            {
                x=frame.getAt(name);
            }
        }
        finally
        {
            RefVar.unlock();
        }
        
        return (x);
    }
    
    /**
     * Returns the previous value from Map.put. Indexed writes change the array in place and are
     * not mirrored to the saved frames.
     */
    public Object _putRefVar(String name,Object index, Object value)
    {
        RefVar.lock();
        Object x;
        try
        {
            AtomicMap closure=CLOSURE.get();
            AtomicMap frame=find(name,null,closure,GLOBALS);
            if(frame==null)
            {
                throw (new IllegalStateException("NoSuchVariableException: "+name));
            }
            
            if(index != null)
            {
                Map<Object,Object> arr=(Map<Object,Object>)getArray(name,frame);
                x=arr.put(index,value);
            }
            else
            {
                x=frame.put(name,value);
                if(closure==frame)
                {
                    if(x==null) throw (new AssertionError());
                    updateStack(name,value);
                }
            }
        }
        finally
        {
            RefVar.unlock();
        }
        
        return (x);
    }
    
    /**
     * A missing or scalar variable is first turned into an empty array. The variable itself is
     * never removed; only its elements are.
     */
    public void _remove(String name,Object index)
    {   
        Map<?,?> arr=_allocArray(name);
        
        if(index != null)
        {
            arr.remove(index);
        }
        else
        {
            arr.clear();
        }
    }
}
