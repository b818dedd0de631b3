/*
 * Handles the result of posting profiles: success logs and marks profiles as posted on
 * ProfileResource, while failure only logs the response content.
 */
package com.ralnenor.models;

import com.d.a.a.f;

import sdk.core.util.SdkUtils;

final class ProfilePostHandler
  extends f
{
  ProfilePostHandler(ProfileResource resource) {}
  
  @Override
  public final void a(String response)
  {
    SdkUtils.log("ProfileResource successfully posted profiles");
    ProfileResource.setProfilesPosted(true);
  }
  
  @Override
  public final void a(Throwable error, String content)
  {
    SdkUtils.log("ProfileResource error in posting profiles: " + content);
  }
}
