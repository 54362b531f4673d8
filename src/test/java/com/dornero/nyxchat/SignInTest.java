package com.dornero.nyxchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends AppTest {
  @Test public void startShowsTheLoginScreenFromTheLiveConfig() {
    launch();
    see("Continue with Google");
    assertEquals(Community.LIVE, app.api.host);
  }

  @Test public void startFallsBackToStagingWhenLiveDoesNotAnswer() {
    server.liveDown = true;
    launch();
    see("Continue with Google");
    assertEquals(Community.STAGE, app.api.host);
  }

  @Test public void startWithoutTheAppEnabledOffersTryAgain() {
    server.androidLevel = 1;
    launch();
    see("The community has not enabled NYX-CHAT for Android here yet.");
    server.androidLevel = 2;
    tap("Try again");
    see("Continue with Google");
  }

  @Test public void loginScreenDimsUnconfiguredProviders() {
    launch();
    see("Continue with Google");
    assertTrue(find("Continue with Google").isEnabled());
    assertFalse(find("Continue with Apple").isEnabled());
    assertEquals(0.55f, find("Continue with Fanvue").getAlpha(), 0.001f);
  }
}
