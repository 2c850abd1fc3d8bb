package com.sample.buses;

import nextbus.NextBusServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches MainActivity under Robolectric, as Android does, against the NextBus
 * stand-in server, and prints what the screen shows. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // This must come before the activity is built, since it sets the HTTP proxy that the app's
        // requests go through.
        NextBusServer.start();
        MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(main.tvRoute.getText()+"\n"+main.tvDirection.getText()+"\n"+main.tvStop.getText());
        for (int i=0; i<main.lv.getCount(); i++) System.out.println("  "+main.lv.getItemAtPosition(i));
    }
}
