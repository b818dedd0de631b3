/*
 * Records the outcome of posting profiles. Success sets ProfileResource.profilesPosted so later
 * postProfiles calls return early, while an error only logs and leaves the flag as it was, so a
 * later call tries again.
 */
package unnamed;

final
class ProfilePostCallback
  extends TextResponseHandler
{
  final ProfileResource resource;

  ProfilePostCallback(ProfileResource paramProfileResource)
  {
    this.resource = paramProfileResource;
  }

  @Override
  public final void onSuccess(String paramString)
  {
    ValvoNixLogger.log("ProfileResource successfully posted profiles");
    ProfileResource.profilesPosted = true;
  }

  @Override
  public final void onError(String paramString) {
    ValvoNixLogger.log("ProfileResource error in posting profiles: " + paramString);
  }
}
