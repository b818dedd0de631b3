/*
 * Recursively converts org.json trees into plain Java collections. Objects become HashMaps and
 * arrays become ArrayLists, while strings, numbers, booleans and the JSONObject.NULL sentinel are
 * kept as they are.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final 
class JsonUtil {
	public static Map toMap(final JSONObject  object) throws JSONException {
	    Map map = new HashMap();
	    
	    // Keys are read in the JSONObject's order, but the result is a HashMap, so that order is
	    // not kept.
	    final Iterator keys = object.keys();
	    while(keys.hasNext())
	    {
	        final String key = (String) keys.next();
	        Object value = object.get(key);

	        if (value instanceof JSONArray)
	        {
	            // Example: {"a":[1,{"b":2}]} becomes a map with a mapped to the list [1, map with
	            // b mapped to 2].
	            value = toList((JSONArray) value);
	        }

	        else if(value instanceof JSONObject) 
	        {
	            value = toMap((JSONObject) value);
	        }
	        map.put(key, value);
	    }
	    return map;
	}


	private static List toList(final JSONArray  array) throws JSONException {
	    final List list = new ArrayList();
	    
	    for(int i = 0; i < array.length(); i++) 
	    {
	        Object value = array.get(i);
	        
            if (value instanceof JSONArray)
	        {
	            value = toList((JSONArray) value);
	        }

	        else if(value instanceof JSONObject) 
	        {
	            value = toMap((JSONObject) value);
	        }
	        list.add(value);
	    }

	    return list;
	}
}
