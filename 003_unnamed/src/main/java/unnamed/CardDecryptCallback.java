/*
 * Converts a decrypt response into a flat map of strings for the decrypt handler, reading every
 * key through JsonUtil.toMap and keeping only string values as they are. Failures pass through to
 * decryptFailed.
 */
package unnamed;

import com.ralnenor.interfaces.ValvoNixDecryptHandler;
import com.ralnenor.models.Card;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final
class CardDecryptCallback
  implements CardCallback
{
  final ValvoNixDecryptHandler decryptHandler;
  final Card card;

  public CardDecryptCallback(Card paramCard, ValvoNixDecryptHandler paramValvoNixDecryptHandler)
  {
    this.card = paramCard;
    this.decryptHandler = paramValvoNixDecryptHandler;
  }

  @Override
  public final void onSuccess(JSONObject paramJSONObject)
  {
    ValvoNixLogger.log("Card decrypt successful");
    try {
        HashMap<String, String> map = new HashMap<String, String>();
        
        // For the JSONObject.NULL sentinel this check is skipped and the handler still gets an
        // empty map.
        if ( paramJSONObject != JSONObject.NULL ) {
            Map<String, ? extends Object> tMap = (JsonUtil.toMap(paramJSONObject));
            
            // Values that are not strings are reported as empty strings.
            for ( Map.Entry<String, ? extends Object> entry : tMap.entrySet() ) {
                if ( entry.getValue() instanceof String ) {
                    map.put(entry.getKey(), (String) entry.getValue());
                } else {
                    // Example: {"id":"7","n":5} gives {id=7, n=""}; nested objects and JSON nulls
                    // also become "".
                    map.put(entry.getKey(), "");
                }
            }
        }
        
        this.decryptHandler.decryptSuccess(map);
    } catch (JSONException e) {
        // A JSONException only prints a trace, so decryptSuccess is not called and the handler
        // hears nothing.
        e.printStackTrace();
    }
  }

  @Override
  public final void onFailure(String paramString, int paramInt) {
    this.decryptHandler.decryptFailed(paramString, paramInt);
  }
}
