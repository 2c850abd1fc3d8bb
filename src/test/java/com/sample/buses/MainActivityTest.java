/*
 * Robolectric tests drive MainActivity through its screens by tapping list rows, toolbar items and
 * popup entries, then check the three text views and the list rows. The NextBusServer is started
 * once for the class. Before each test the proxy port points back at it and a fresh activity is
 * launched. answering(false) moves the proxy to a loopback socket that never replies, which checks
 * that failed loads leave the list empty. Timed refreshes only run when a test advances the main
 * looper with idle.
 */
package com.sample.buses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdView;

import nextbus.NextBusServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Each test launches MainActivity as the app does, against the NextBus stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Route titles in the order the server lists them, which is the file order kept by its
     * LinkedHashMap.
     */
    static final List<String> ROUTES=Arrays.asList("5-Fulton", "39-Coit", "NX-Judah Express");
    /**
     * Directions of 5-Fulton, the first route row.
     */
    static final List<String> DIRECTIONS=Arrays.asList("Outbound to Ocean Beach", "Inbound to Transbay Terminal");
    /**
     * Saved right after NextBusServer.start sets the property, so answering(true) can restore it
     * after a test has switched ports.
     */
    static String proxyPort;
    /**
     * Bound to an OS-chosen loopback port, and accept is never called, so connections wait in its
     * backlog of 50 and get no answer.
     */
    static ServerSocket silent;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @BeforeClass
    public static void server() throws Exception {
        NextBusServer.start();
        proxyPort=System.getProperty("http.proxyPort");
        silent=new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Points the app at the stand-in, or at a socket that takes requests and never answers. */
    static void answering(boolean yes) {
        System.setProperty("http.proxyPort", yes? proxyPort:""+silent.getLocalPort());
    }

    @Before
    public void launch() {
        // Reset for each test, since the previous one may have left the silent port in place.
        answering(true);
        // setup() carries the activity through create, start and resume, so the first route list
        // is already loaded when a test begins.
        controller=Robolectric.buildActivity(MainActivity.class).setup();
        main=controller.get();
    }

    List<String> rows() {
        List<String> rows=new ArrayList<>();
        // The adapter check gives an empty list when the activity has set no adapter, as after a
        // favourite opens a stop directly.
        for (int i=0; main.lv.getAdapter()!=null && i<main.lv.getCount(); i++) rows.add(""+main.lv.getItemAtPosition(i));
        return rows;
    }

    void tap(int row) {
        // No view is passed; the row index serves as both position and id for the activity's item
        // listener.
        main.lv.performItemClick(null, row, row);
    }

    /**
     * Goes through the action bar's toolbar menu, so the item is handled as a tap on it would be.
     */
    void menu(int id) {
        ((Toolbar) main.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
    }

    List<String> popup() {
        List<String> titles=new ArrayList<>();
        // Only the most recently shown popup is read, so call this after menu(R.id.favorite).
        Menu m=ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i=0; i<m.size(); i++) titles.add(m.getItem(i).getTitle().toString());
        return titles;
    }

    void pick(String title) {
        PopupMenu pm=ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item whose title matches; an absent title
        // gives index -1, and getItem then throws.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(popup().indexOf(title)));
    }

    String screen() {
        // Joined with "|" so a test can match all three views with one prefix check.
        return main.tvRoute.getText()+"|"+main.tvDirection.getText()+"|"+main.tvStop.getText();
    }

    void idle(int ms) {
        // Advances Robolectric's clock and runs the main-looper tasks that fall due; idle(0) runs
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    int predictionRows() {
        // Each "N min N sec" match splits the text once more, so five predictions followed by more
        // text give six pieces and a count of 5.
        return main.tvStop.getText().toString().split("\\d+ min \\d+ sec").length-1;
    }

    @Test
    public void launchGreetsAndListsRoutes() {
        assertEquals("Welcome aboard!", main.tvRoute.getText().toString());
        assertTrue(main.tvDirection.getText().toString().matches("Good (Morning|Afternoon|Evening|Night)"));
        assertEquals("Please choose your bus:", main.tvStop.getText().toString());
        assertEquals(ROUTES, rows());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)!=0);
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void greetingFollowsTheHour() {
        TimeZone zone=TimeZone.getDefault();
        int utc=Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The two-digit hour prefixes sit on both sides of each boundary: Afternoon from 12,
        // Evening from 18, Night from 21.
        String[] expected={"11Morning", "12Afternoon", "17Afternoon", "18Evening", "20Evening", "21Night"};
        try {
            for (String e: expected) {
                // This gives an offset in -12..11 with utc+offset ≡ hour (mod 24). For example,
                // utc 3 and hour 18 give (18-3+36)%24-12 = -9, and 3-9 = -6 ≡ 18.
                int hour=Integer.parseInt(e.substring(0, 2)), offset=(hour-utc+36)%24-12;
                TimeZone.setDefault(TimeZone.getTimeZone("GMT"+(offset<0? "-":"+")+Math.abs(offset)));
                assertEquals("Good "+e.substring(2), main.greeting());
            }
        } finally {
            // Restored so that later tests run in the JVM's own zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pickingARouteListsItsDirections() {
        tap(0);
        assertEquals("5-Fulton", main.tvRoute.getText().toString());
        assertEquals(DIRECTIONS, rows());
        main.onBackPressed();
        // Back returns to the routes. With the silent socket, the same tap must empty the list
        // rather than keep old rows.
        answering(false);
        tap(0);
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void singleDirectionRouteGoesToStopsAndBackToRoutes() {
        // 39-Coit has one direction, and the server links it straight to its stops, so the
        // direction list is skipped.
        tap(1);
        assertEquals("39-Coit", main.tvRoute.getText().toString());
        assertEquals(Arrays.asList("Fisherman's Wharf", "Washington Square", "Coit Tower"), rows());
        main.onBackPressed();
        assertEquals(ROUTES, rows());
        tap(1);
        // Picks Coit Tower. On a single-direction route, changeDir goes back to the routes and the
        // greeting.
        tap(2);
        menu(R.id.changeDir);
        assertEquals(ROUTES, rows());
        assertEquals("Welcome aboard!", main.tvRoute.getText().toString());
    }

    @Test
    public void pickingADirectionListsItsStops() {
        tap(0);
        tap(0);
        assertEquals("Outbound to Ocean Beach", main.tvDirection.getText().toString());
        assertEquals(Arrays.asList("Fulton St & Masonic Ave", "Fulton St & Arguello Blvd", "Fulton St & 25th Ave"), rows());
        main.onBackPressed();
        answering(false);
        tap(1);
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void pickingAStopShowsItsPredictionsEveryFiveSeconds() {
        tap(0);
        tap(0);
        tap(0);
        // Lets tasks already due on the main looper run before the stop text is read.
        idle(0);
        assertTrue(screen(), main.tvStop.getText().toString().startsWith("Stop: 4218\nFulton St & Masonic Ave\n"));
        assertEquals(5, predictionRows());
        // Clearing the text shows whether a refresh happened: none by 4900 ms, and a full one at
        // 5000 ms.
        main.tvStop.setText("");
        idle(4900);
        assertEquals("", main.tvStop.getText().toString());
        idle(100);
        assertEquals(5, predictionRows());
        // While paused, no refresh comes even after a minute. Resume refills the text at once,
        // without idling.
        controller.pause();
        main.tvStop.setText("");
        idle(60000);
        assertEquals("", main.tvStop.getText().toString());
        controller.resume();
        assertEquals(5, predictionRows());
    }

    @Test
    public void directionWithoutServiceHasNoPrediction() {
        // The third route's second direction is expected to have no buses running, so the stop
        // text carries no prediction rows.
        tap(2);
        tap(1);
        tap(0);
        assertTrue(main.tvStop.getText().toString().contains("No current prediction"));
        assertEquals(0, predictionRows());
    }

    @Test
    public void backAndMenuNavigate() {
        tap(0);
        tap(1);
        tap(0);
        main.onBackPressed();
        assertEquals(DIRECTIONS, rows());
        main.onBackPressed();
        assertEquals(ROUTES, rows());
        tap(0);
        tap(1);
        // On a route with several directions, changeDir returns to its direction list instead of
        // the routes.
        menu(R.id.changeDir);
        assertEquals(DIRECTIONS, rows());
        menu(R.id.changeRoute);
        assertEquals(ROUTES, rows());
        assertEquals("Welcome aboard!", main.tvRoute.getText().toString());
    }

    @Test
    public void showMapOpensTheRouteMap() {
        menu(R.id.showMap);
        assertEquals("Please select a route first", ShadowToast.getTextOfLatestToast());
        // Without a route, only a toast appears and no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(0);
        menu(R.id.showMap);
        Intent intent=shadowOf(main).getNextStartedActivity();
        assertEquals(showMap.class.getName(), intent.getComponent().getClassName());
        // The extra carries the route tag "5", not the row title.
        assertEquals("5", intent.getStringExtra("route"));
        assertEquals("sf-muni", intent.getStringExtra("agency"));
        showMap map=Robolectric.buildActivity(showMap.class, intent).setup().get();
        // showMap's WebView is its content view, so it is the first child of android.R.id.content.
        WebView web=(WebView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.nextmuni.com/googleMap/googleMap.jsp?a=sf-muni&r=5", shadowOf(web).getLastLoadedUrl());
    }

    void addFavorite(String name) {
        menu(R.id.favorite);
        pick("Add to favorite");
        AlertDialog dialog=(AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void favoritesAreAddedChosenKeptAndRemoved() {
        menu(R.id.favorite);
        pick("Add to favorite");
        assertEquals("Please select a bus stop first", ShadowToast.getTextOfLatestToast());
        tap(0);
        tap(0);
        tap(0);
        addFavorite("Home");
        menu(R.id.changeRoute);
        menu(R.id.favorite);
        pick("Home");
        assertTrue(screen(), screen().startsWith("5-Fulton|Outbound to Ocean Beach|Stop: 4218\n"));
        // A favourite opens the stop's predictions directly and leaves the list without an
        // adapter.
        assertNull(main.lv.getAdapter());

        // A new instance still lists Home, so favourites outlive the activity. Favourites come
        // first in the popup, before the two actions.
        main=Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(R.id.favorite);
        assertEquals(Arrays.asList("Home", "Add to favorite", "Remove favorite"), popup());
        // Remove favorite reopens the popup with the favourites alone, and picking one deletes it.
        pick("Remove favorite");
        assertEquals(Arrays.asList("Home"), popup());
        pick("Home");
        menu(R.id.favorite);
        assertFalse(popup().contains("Home"));
        // A fresh activity shows the removal also persisted.
        main=Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(R.id.favorite);
        assertFalse(popup().contains("Home"));
    }

    @Test
    public void atMostFiveFavorites() {
        tap(0);
        tap(0);
        tap(0);
        // Five stops fill every slot, so the next add only toasts.
        for (int i=1; i<=5; i++) addFavorite("Stop "+i);
        menu(R.id.favorite);
        assertEquals(Arrays.asList("Stop 1", "Stop 2", "Stop 3", "Stop 4", "Stop 5", "Add to favorite", "Remove favorite"), popup());
        pick("Add to favorite");
        assertEquals("Maximum 5 records used", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkAtLaunchWaitsForResume() {
        ConnectivityManager connectivity=main.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored later; null makes the new activity see no
        // connection.
        NetworkInfo network=connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller=Robolectric.buildActivity(MainActivity.class).setup();
        main=controller.get();
        assertEquals("Internet not ready", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), rows());
        // Without a connection, changeRoute loads nothing either.
        menu(R.id.changeRoute);
        assertEquals(Arrays.asList(), rows());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        answering(false);
        // The network is back but the server never answers, so resume retries and still gets no
        // rows. It lists the routes once the server answers again.
        controller.pause().resume();
        assertEquals(Arrays.asList(), rows());
        answering(true);
        controller.pause().resume();
        assertEquals(ROUTES, rows());
    }
}
