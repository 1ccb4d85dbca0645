/*
 * main runs this class through JUnitCore, because only Robolectric's runner provides the Android
 * environment, prints each failure's trace and exits with 1 on failure, else 0. The single test
 * steps the main looper 40 times by 100 ms, printing scripts as they arrive.
 */
package com.velredor.grooved;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start, not a test: launches the app in Robolectric, its host here, as a phone's launcher
 * would, runs the main looper for a few seconds and prints each script handed to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class Start {

  public static void main(String[] args) {
    Result r = new JUnitCore().run(Start.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void launch() throws Exception {
    System.out.println("launched " + Page.launch().getClass().getName());
    int shown = 0;
    for (int step = 0; step < 40; step++) {
      Page.idle(100);
      while (shown < Page.SCRIPTS.size()) System.out.println(Page.SCRIPTS.get(shown++));
    }
  }
}
