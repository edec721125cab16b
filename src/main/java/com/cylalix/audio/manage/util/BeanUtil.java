/*
 * Copies field values from one object onto another by reflection, matching fields by name and
 * type. copyProperties is the entry point and logs problems instead of throwing.
 */
package com.cylalix.audio.manage.util;

import android.util.Log;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class BeanUtil {

    /**
     * Only fields declared directly on each runtime class are seen, not inherited ones. Each
     * source field is copied to the first target field with the same name and type name. Static
     * final targets are skipped, and a null source value leaves the target unchanged.
     */
    private static void copy(Object dest, Object orig) throws Exception
    {
        Field destfields[] = dest.getClass().getDeclaredFields();
        Field origfields[] = orig.getClass().getDeclaredFields();
        AccessibleObject.setAccessible(destfields, true);
        AccessibleObject.setAccessible(origfields, true);
        for(int i = 0; i < origfields.length; i++)
        {
            String name = origfields[i].getName();
            String typename = origfields[i].getType().getName();
            for(int j = 0; j < destfields.length; j++)
            {
               if(!name.equals(destfields[j].getName()) || !typename.equals(destfields[j].getType().getName())
                       || (Modifier.isStatic(destfields[j].getModifiers()) && Modifier.isFinal(destfields[j].getModifiers())))
                   continue;
               Object value = origfields[i].get(orig);
               if(value != null)
                   destfields[j].set(dest, value);
               // Stops at the first matching target, since field names are unique within one
               // class.
               break;
            }

        }
    }

    /**
     * A null argument or a reflection failure is written to the debug log; no exception reaches
     * the caller.
     */
    public static void copyProperties(Object dest, Object orig)
    {

        String errMsg="";
        if(orig == null)
            errMsg = "  error: copy property error: orig is null";
        else
        if(dest == null)
        {
            errMsg = "  error: copy property error: dest is null";
        } else
        {
            try
            {
                copy(dest, orig);
            }
            catch(Exception e)
            {
                errMsg = "  error: copy property error: " + e.toString();
            }
        }
        if(errMsg != "")
            Log.d("tag",errMsg);
    }

}
