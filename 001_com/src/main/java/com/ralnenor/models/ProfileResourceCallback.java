/*
 * One override logs success and marks profiles as posted through
 * ProfileResource.setProfilesPosted(true); the other only logs the error content. The constructor
 * ignores its argument.
 */
package com.ralnenor.models;

import com.d.a.a.f;

import debug.log.util.Logger;

final class ProfileResourceCallback extends f {

	ProfileResourceCallback(ProfileResource resource) {
	}

	@Override
	public void a(String response) {
		Logger.log("ProfileResource successfully posted profiles");
		ProfileResource.setProfilesPosted(true);
	}

	@Override
	public void a(Throwable error, String content) {
		Logger.log("ProfileResource error in posting profiles: " + content);
	}
}
