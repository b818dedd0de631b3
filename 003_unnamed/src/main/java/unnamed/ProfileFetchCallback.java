/*
 * Handles the profile fetch response text: the body is logged, parsed as JSON and saved through
 * ProfileSerializer using the resource's context.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

final
class ProfileFetchCallback
  extends TextResponseHandler
{
  final ProfileResource resource;

  ProfileFetchCallback(ProfileResource paramProfileResource)
  {
    this.resource = paramProfileResource;
  }

  @Override
  public final void onSuccess(String paramString)
  {
    ValvoNixLogger.log("ProfileResource fetched: " + paramString);
    try
    {
      ProfileSerializer localProfileSerializer = new ProfileSerializer(new JSONObject(paramString));
      localProfileSerializer.save(this.resource.context);
      return;
    }
    catch (JSONException localJSONException)
    {
      // Malformed JSON is only logged and traced, so no profiles are saved for that fetch.
      ValvoNixLogger.log(localJSONException.getLocalizedMessage());
      localJSONException.printStackTrace();
    }
  }

  @Override
  public final void onError(String paramString) {
    // Fetch errors are only logged here; this method does not retry.
    ValvoNixLogger.log("ProfileResource error in getting profiles : " + paramString);
  }
}
