/*
 * Lets the user pick a transit route, then a direction, then a stop, from lists parsed out of
 * fetched HTML pages, and then shows arrival predictions for that stop, refreshing them on a
 * timer. The busRoute, busDirection and busStop classes each fetch a page through http and split
 * it on "&nbsp;" into parallel arrays that back the ListView, while busInfo parses the prediction
 * feed. navigate(x, position) moves through the steps, and userRoute, userDir, r, s and nav record
 * what has been chosen so Back and the menu actions can step backwards. Favorites keep up to five
 * named route and stop pairs, both in memory arrays and in an SQLite table loaded at start. Each
 * fetch runs on a worker thread, but connect waits for that thread, so the caller is held until
 * the fetch ends.
 */
package com.sample.buses;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {
    Context context;
    ListView lv;
    /**
     * Favorites store: getAll fills its arrays in proceed, and the favorites popups read only
     * those arrays.
     */
    favorite myFavorite;
    String baseUrl="http://www.nextmuni.com/predictor/";
    String agency="sf-muni";
    String greeting_message="Welcome aboard!";
    /**
     * Built once at field initialisation from baseUrl and agency, so a later change to agency does
     * not change it.
     */
    String routeUrl=baseUrl+"adaRoute.jsp?a="+agency;

    private CountDownTimer myTimer;
    /**
     * ad1 wraps the route list and is also how onBackPressed detects that the route list is
     * showing. ad2 is rebuilt for each direction or stop list.
     */
    ArrayAdapter ad1,ad2;
    busRoute myRoute=new busRoute();
    busDirection myDir=new busDirection();
    busStop myStop=new busStop();
    busInfo myBus=new busInfo();
    /**
     * True while the chosen route is a single-direction route that went straight from the route
     * list to its stops.
     */
    boolean found_exception;

    PopupMenu pm;
    TextView tvRoute,tvDirection,tvStop;
    /**
     * -1 means no route has been chosen; otherwise it indexes the myRoute arrays. userDir true
     * means the list currently shows stops.
     */
    int userRoute=-1;
    boolean userDir=false;
    boolean alreadySetup=false;
    /**
     * Set before a cancel so that callbacks of a cancelled timer return without fetching.
     */
    boolean stopTimer;
    /**
     * r and s are the route tag and stop tag sent to the prediction feed. A non-null s means a
     * stop is chosen, which enables refresh and adding a favorite.
     */
    String r,s;
    /**
     * Last step passed to navigate: 0 routes, 1 directions, 2 stops, 3 predictions.
     */
    int nav=0;
    /**
     * Used as the connect and read timeout of each fetch and as the tick interval of the refresh
     * timer.
     */
    private int defaultDelay = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        proceed();
    }

    /**
     * Runs from onCreate and again from onResume while alreadySetup is false. Each run loads the
     * ad, reopens favorites, sets the list click handler and shows the greeting before trying to
     * load routes.
     */
    public void proceed(){
        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setMinimumHeight(32);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        //Keeps the screen on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context=this;
        tvRoute=(TextView)findViewById(R.id.route);
        tvDirection=(TextView)findViewById(R.id.direction);
        tvStop=(TextView)findViewById(R.id.msg);

        myFavorite=new favorite(this);
        myFavorite.getAll();

        lv=(ListView)findViewById(R.id.listview);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (userRoute<0){
                    // Takes the text after "r=" up to the next "&". For example, a query
                    // "a=x&r=38&d=in" gives r = "38".
                    r=myRoute.url[position].split("r=")[1].split("&")[0];
                    found_exception=false;
                    // A route url that already carries "&d=" has a single direction. It goes
                    // straight to stops, and found_exception makes Back and Change direction skip
                    // the direction list.
                    if (myRoute.url[position].contains("&d=")){
                        found_exception=true;
                        userRoute=position;
                        userDir=true;
                        s=null;

                        tvRoute.setText(myRoute.routeDescription[position]);
                        tvDirection.setText("");
                        tvStop.setText("");

                        myStop.getInfoFrom(myRoute.url[position]);
                        ad2 = new ArrayAdapter<String>(context, R.layout.activity_listview, myStop.description);
                        lv.setAdapter(ad2);

                    }
                    else navigate(1,position);
                }
                else  if (!userDir) navigate(2,position);
                else navigate(3,position);
            }
        });

        welcome();
        if (checkInternetConenction()) {
            // alreadySetup makes the route list load once. onResume calls proceed again only when
            // setup never completed, for example with no network at start or a failed fetch.
            if (!alreadySetup) {
                myRoute.getInfoFrom(routeUrl);
                // A count of zero means the route page gave no entries, so alreadySetup stays
                // false and onResume retries.
                alreadySetup=myRoute.count>0;
                // If setup failed, ad1 is still null here, so the list is cleared instead of
                // showing routes.
                navigate(0,0);
            }
        } else {
            msg("Internet not ready");
        }
    }

    @Override
    public void onBackPressed(){
        // nav is 2 or higher once a direction or stop was picked, so Back returns to the direction
        // list. Single-direction routes go back to the route list instead, and the route list
        // leaves the app.
        if (nav>=2 && !found_exception) changeDir();
        else if (lv.getAdapter()==ad1) super.onBackPressed();
        else changeRoute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Returns true whenever the system reports an active network entry.
     */
    private boolean checkInternetConenction() {
        // get Connectivity Manager object to check connection
        ConnectivityManager connec=(ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
        //Check for network connections
        return activeNetwork != null;
    }

    private void msg(String s){
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * x picks the step: 0 shows routes, 1 the directions of route position, 2 the stops of
     * direction position, 3 predictions for stop position. Steps 1 and 2 clear s, so refresh and
     * favorites wait until a stop is chosen again.
     */
    public void navigate(int x,int position){
        if (x==0){
            userRoute=-1;
            userDir=false;
            r=null;
            s=null;
            // The route adapter is built once and reused, since myRoute is loaded only once during
            // setup, and not before setup has loaded it.
            if (ad1==null && alreadySetup) ad1 = new ArrayAdapter<String>(context, R.layout.activity_listview, myRoute.routeDescription);
            lv.setAdapter(ad1);
        }
        if (x==1){
            userRoute=position;
            userDir=false;
            s=null;

            tvRoute.setText(myRoute.routeDescription[userRoute]);
            tvDirection.setText("");
            tvStop.setText("");

            // Replaces myDir's arrays, and the new adapter wraps the new dir array.
            myDir.getInfoFrom(myRoute.url[userRoute]);
            ad2 = new ArrayAdapter<String>(context, R.layout.activity_listview, myDir.dir);
            lv.setAdapter(ad2);
        }
        if (x==2){
            userDir=true;
            s=null;

            // The direction text is wrapped in a small tag so it shows in a smaller size.
            tvDirection.setText(Html.fromHtml("<small>"+myDir.dir[position]+"</small>"));
            tvStop.setText("");

            myStop.getInfoFrom(myDir.url[position]);
            ad2 = new ArrayAdapter<String>(context, R.layout.activity_listview, myStop.description);
            lv.setAdapter(ad2);
        }
        if (x==3){
            // r is normally already set by the list click handler; this reads the route tag from
            // myRoute when it is not.
            if (r==null) r=myRoute.route[userRoute];
            s=myStop.stop[position];
            updateBusInfo(r, s);
            // Restarts the refresh cycle for the newly chosen stop.
            startMyTimer();
        }
        nav=x;
    }

    /**
     * Builds the prediction query from agency, route and stop, then waits for the fetch. When it
     * fails, the stop text keeps its previous content.
     */
    public void updateBusInfo(String route,String stop){
        String url="http://webservices.nextbus.com/service/publicXMLFeed?command=predictions&a="+agency+"&r="+route+"&s="+stop;
        boolean status=myBus.getInfoFrom(url);
        if (status) tvStop.setText(myBus.toHtml());
    }

    public void welcome(){
        tvRoute.setText(greeting_message);
        tvDirection.setText(Html.fromHtml("<i>"+greeting()+"</i>"));
        tvStop.setText(Html.fromHtml("<small><u><i>Please choose your bus:</i></u></small>"));
    }

    /**
     * Menu click handlers take a MenuItem, so these overloads only forward to the methods without
     * arguments.
     */
    public void changeRoute(MenuItem x){
        changeRoute();
    }

    public void changeDir(MenuItem x){
        changeDir();
    }

    /**
     * r is set once a route is tapped or a favorite is opened, and it is passed with agency to the
     * map screen.
     */
    public void showMap(MenuItem x){
        if (r==null) msg("Please select a route first");
        else{
            Intent intent= new Intent(this,showMap.class);
            intent.putExtra("route",r);
            intent.putExtra("agency",agency);
            startActivity(intent);
        }
    }

    public void addToFavorite(MenuItem m){
        // The popup lists each saved name first, then the entries inflated from the favorite menu
        // for adding and removing.
        pm = new PopupMenu(this,findViewById(R.id.favorite));

        for (int i=0; i<myFavorite.count; i++){
            if (myFavorite.name[i]!=null){
                pm.getMenu().add(myFavorite.name[i]);
            }
        }
        pm.getMenuInflater().inflate(R.menu.favorite, pm.getMenu());

        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.addFavorite:
                        // full is true once all five slots hold a name.
                        if (myFavorite.full()) msg("Maximum 5 records used");
                        else if (s!=null) addFavoriteDialog();
                        else msg("Please select a bus stop first");
                        break;
                    case R.id.remove:
                        removeFavorite();
                        break;
                    default:
                        String x=item.getTitle().toString();
                        for (int i=0; i<myFavorite.count; i++){
                            // This compares references, not text. It matches, since each item's
                            // title is the name String itself, and its toString() returns it.
                            if (x==myFavorite.name[i]){
                                // Restores route and stop from slot i. The headers come from the
                                // feed's routeTitle and direction, since no lists were walked, and
                                // the list is cleared.
                                r=myFavorite.r[i];
                                s=myFavorite.s[i];
                                updateBusInfo(r,s);
                                tvRoute.setText(myBus.routeTitle);
                                tvDirection.setText(myBus.direction);
                                lv.setAdapter(null);
                                startMyTimer();
                                return true;
                            }
                        }
                        // No slot matched the tapped title.
                        return false;
                }
                return true;
            }
        });
        pm.show();
    }

    /**
     * Shows the saved names; tapping one deletes that favorite by name from both the table and its
     * slot. Titles from the inflated remove menu match no slot, so tapping them changes nothing.
     */
    public void removeFavorite(){
        pm = new PopupMenu(this,findViewById(R.id.favorite));

        for (int i=0; i<myFavorite.count; i++){
            if (myFavorite.name[i]!=null){
                pm.getMenu().add(myFavorite.name[i]);
            }
        }
        pm.getMenuInflater().inflate(R.menu.remove, pm.getMenu());
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Uses the same reference match on the title as the favorite popup above.
                myFavorite.delete(item.getTitle().toString());
                return false;
            }
        });
        pm.show();
    }

    /**
     * Asks for a name and, on OK, saves the current route and stop under it in the first free
     * slot.
     */
    public void addFavoriteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Name your favorite");
        // Set up the input
        final EditText input = new EditText(context);
        // Plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // r and s are read when OK is pressed, not when the dialog opened.
                myFavorite.add(input.getText().toString(),r,s);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Clears both choices and shows the route list with the greeting text.
     */
    public void changeRoute(){
        welcome();
        r=null;
        s=null;
        navigate(0,0);
    }

    /**
     * Without a route, or for a single-direction route, there is no direction list to return to,
     * so it falls back to the route list.
     */
    public void changeDir(){
        if (userRoute<0 || found_exception) changeRoute();
        else {
            s=null;
            navigate(1,userRoute);
        }
    }

    /**
     * Hours 0 to 11 give morning, 12 to 17 afternoon, 18 to 20 evening and 21 to 23 night. For
     * example, hour 19 gives "Good Evening".
     */
    public String greeting(){
        Calendar calendar = Calendar.getInstance();
        int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        String val=null;
        if (timeOfDay >= 0 && timeOfDay < 12)  val="Good Morning";
        else  if (timeOfDay < 18) val="Good Afternoon";
        else  if (timeOfDay < 21) val="Good Evening";
        else  if (timeOfDay < 24) val="Good Night";
        return val;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the refresh so no fetch runs while the activity is paused.
        stopMyTimer();
    }

    @Override
    public void onResume(){
        super.onResume();
        // onResume also follows onCreate, so after a failed setup at launch proceed runs a second
        // time here.
        if (!alreadySetup) proceed();
        // Resumes the refresh for a stop chosen before the pause.
        if (s!=null && checkInternetConenction()){
            updateBusInfo(r, s);
            startMyTimer();
        }
    }

    /**
     * Cancels any running timer first so only one runs. A cycle spans 30000 ms with a tick every
     * defaultDelay (5000 ms), so each tick refetches, and onFinish starts a new cycle, which keeps
     * the refresh going until stopMyTimer.
     */
    private void startMyTimer(){
        stopMyTimer();
        stopTimer=false;
        myTimer = new CountDownTimer(30000, defaultDelay) {
            public void onTick(long millisUntilFinished) {
                if (stopTimer) return;
                if (s!=null) updateBusInfo(r, s);
            }
            public void onFinish() {
                if (stopTimer) return;
                startMyTimer();
            }
        }.start();
    }

    private void stopMyTimer(){
        if (myTimer!=null){
            stopTimer =true;
            myTimer.cancel();
        }
    }

    /**
     * Holds the route list as parallel arrays indexed by list position: display text, route tag
     * and absolute page url.
     */
    class busRoute{
        String[] routeDescription, route, url;
        int count;
        private void getInfoFrom(String Url){
            http tmp=new http();
            tmp.connect(Url);
            // Because connect joins its thread, document is already final here. If the fetch
            // failed it is null, which gives an empty list.
            if (tmp.document==null) tmp.document="";
            // The text before the first "&nbsp;" is header, so the entries are lines[1..].
            // Example: 4 pieces give count 3.
            String[] lines=tmp.document.split("&nbsp;");
            count=lines.length-1;
            routeDescription=new String[count];
            route=new String[count];
            url=new String[count];
            for (int i=0;i<count;i++){
                // Takes the entry text between the first ">" and the next "<", with "&amp;" turned
                // back into "&".
                routeDescription[i]=lines[i+1].split(">")[1].split("<")[0].replace("&amp;","&");
                // The first double-quoted value in the entry is a relative link, made absolute
                // with baseUrl.
                url[i]=baseUrl+lines[i+1].split("\"")[1];
                // The route tag is the third piece when the url is split on "=". For example,
                // "p?a=x&r=5" splits into "p?a", "x&r" and "5", giving "5".
                route[i]=url[i].split("=")[2];
            }
        }
    }

    /**
     * Direction list as parallel arrays of display text and stop-list page url, indexed by list
     * position.
     */
    class busDirection{
        String[] dir, url;
        int count;
        public void getInfoFrom(String Url){
            http tmp= new http();
            tmp.connect(Url);
            // Same as busRoute: a failed fetch gives an empty list.
            if (tmp.document==null) tmp.document="";
            String[] lines=tmp.document.split("&nbsp;");
            count=lines.length-1;
            dir=new String[count];
            url=new String[count];
            for (int i=0;i<count;i++){
                url[i]=baseUrl+lines[i+1].split("\"")[1];
                dir[i]=lines[i+1].split(">")[1].split("<")[0];
            }
        }
    }

    /**
     * Stop list as parallel arrays of stop tag and display text, indexed by list position.
     */
    class busStop{
        String[] stop, description;
        int count;
        public void getInfoFrom(String url){
            http tmp=new http();
            tmp.connect(url);
            // Same as busRoute: a failed fetch gives an empty list.
            if (tmp.document==null) tmp.document="";
            String[] lines=tmp.document.split("&nbsp;");
            count=lines.length-1;
            stop=new String[count];
            description=new String[count];
            for(int i=0; i<count; i++){
                // Splits the entry on single quotes. The stop tag is the fifth piece of the first
                // quoted text split on "=". For example, "a=1&b=2&c=3&s=77" gives "77".
                String str[]=lines[i+1].split("'");
                stop[i]=str[1].split("=")[4];
                // Takes the text after the first tag in the piece after the quote. For example,
                // ">x<b>Main St</b>" splits on "<" into ">x", "b>Main St" and "/b>", and the part
                // after ">" gives "Main St".
                description[i]=str[2].split("<")[1].split(">")[1].replace("&amp;","&")
                        .replace("&#39;","'").replace("&apos;","'");

                // Decodes a fixed set of numeric entities for accented letters; other entities
                // stay as they are.
                description[i]=description[i].replace("&#233;","é").replace("&#224;","à")
                        .replace("&#232;","è").replace("&#238;","î").replace("&#235;","ë")
                        .replace("&#226;","â").replace("&#244;","ô").replace("&#231;","ç");
            }
        }
    }

    /**
     * Holds the last parsed prediction result; each successful fetch overwrites every field.
     */
    class busInfo {
        private String stopTag, stopTitle, routeTitle, direction;
        private String[] bus;
        private int[] seconds;

        /**
         * Lists predictions of at most one hour as minutes and seconds. For example, 125 seconds
         * gives "2 min 5 sec".
         */
        public String toString(){
            String val="Stop: "+stopTag+"\n"+stopTitle+"\n\n";
            if (bus!=null){
                for (int i=0; i<bus.length; i++){
                    if (seconds[i]<=3600) val+=(seconds[i]/60)+" min "+ (seconds[i]%60)+" sec \n";
                }
            }
            else val+="No current prediction\n\nPlease Check map\nfor bus location";
            return val;
        }

        /**
         * Shows at most seven predictions. Under 2 minutes is red, under 10 minutes is blue, and
         * over 20 minutes is small. For example, 125 seconds gives min 2, which is shown in blue
         * as "2 min 5 sec".
         */
        public Spanned toHtml(){
            String val="<small>Stop: "+stopTag+"</small><br><font color='#585bfc'><b><i><u>"+
                    stopTitle+"</u></i></b></font><br><br>";
            if (bus!=null){
                for (int i=0; i<bus.length && i<7; i++){
                    int min=seconds[i]/60;
                    if (min<2) val+="<font color='red'>&nbsp;&nbsp;";
                    else if (min<10) val+="<font color='blue'>&nbsp;&nbsp;";
                    if (min>20) val+="<small>";
                    val+=min+" min "+ (seconds[i]%60)+" sec <br>";
                    if (min>20) val+="</small>";
                    if (min<2) val+="</font>";
                    if (min<10) val+="</font>";
                }
            }
            else val+="<font color='red'><b><i>No current prediction</i></b></font>"
                    +"<br><font color='blue'><i>Please check map<br>for bus location</i></font><br>";
            return Html.fromHtml(val);
        }

        public boolean getInfoFrom(String url){
            boolean status=false;
            long start=System.currentTimeMillis();
            http tmp=new http();
            tmp.connect(url);
            // wait at most 6 seconds for the document
            while(tmp.document==null && System.currentTimeMillis()-start<6000){}

            if (tmp.document!=null){
                // lines[0] holds the stop and route attributes, and each "block=" ends one
                // prediction. For example, three occurrences give n 4 and three predictions.
                String lines[]=(tmp.document).split("block=");
                int n=lines.length;

                stopTag=getVal(lines[0], "stopTag");
                stopTitle=getVal(lines[0], "stopTitle");
                routeTitle=getVal(lines[0], "routeTitle");
                direction=getVal(lines[0], "direction");

                // Cleared so a feed with no predictions shows the no-prediction text instead of
                // the previous values.
                bus=null;
                seconds=null;

                if (n>=2){
                    bus=new String[n-1];
                    seconds=new int[n-1];
                    for (int i=0; i<n-1; i++){
                        // A prediction's vehicle and seconds come before its "block=", so
                        // lines[i] holds those of prediction i.
                        bus[i]=getVal(lines[i], "vehicle=");
                        // -1 marks a piece with no vehicle value.
                        seconds[i]= (bus[i]==null)? -1:Integer.parseInt(getVal(lines[i],"seconds"));
                    }
                }
                // True whenever a document arrived, even one with no predictions; false only when
                // the fetch gave nothing.
                status=true;
            }
            else msg("Internet connection time out");
            return status;
        }

        /**
         * Finds the first occurrence of tag and returns the text between the next two double
         * quotes, decoded; it returns null when the tag is absent. For example, stopTitle="Main
         * &amp; 1st" gives "Main & 1st".
         */
        private String getVal(String str, String tag){
            int n=str.indexOf(tag);
            return (n==-1)? null:str.substring(n).split("\"")[1]
                    .replace("&amp;","&").replace("&#39;","'").replace("&apos;","'")
                    .replace("&#233;","é").replace("&#224;","à").replace("&#232;","è")
                    .replace("&#238;","î").replace("&#235;","ë").replace("&#226;","â")
                    .replace("&#244;","ô").replace("&#231;","ç");
        }
    }

    /**
     * One instance per fetch: the worker thread writes document, and the caller reads it after the
     * join.
     */
    class http{
        private String Url;
        String document;

        /**
         * Blocks the caller until the worker thread ends because of the join below, so document is
         * either the full page or still null on return. A null document means the request failed,
         * was not HTTP 200 or went defaultDelay without an answer.
         */
        private void connect(String URL){
            // Reset first, so a skipped or failed fetch reads as null.
            document=null;
            Url=URL;
            if (checkInternetConenction()){
                //http related stuff must be run in another thread
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            URL url=new URL(Url);
                            HttpURLConnection httpConn=(HttpURLConnection) url.openConnection();
                            if (httpConn instanceof HttpURLConnection){
                                httpConn.setAllowUserInteraction(false);
                                httpConn.setInstanceFollowRedirects(true);
                                httpConn.setRequestMethod("GET");
                                httpConn.setConnectTimeout(defaultDelay);
                                httpConn.setReadTimeout(defaultDelay);
                                httpConn.connect();
                                int response=httpConn.getResponseCode();
                                if (response==HttpURLConnection.HTTP_OK){
                                    InputStream in=httpConn.getInputStream();
                                    // Reads the body as ISO-8859-1 and joins its lines with "\n",
                                    // so line breaks come back as "\n" in document.
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(in,"iso-8859-1"), 8);
                                    StringBuilder sb = new StringBuilder();
                                    String line=null;
                                    while ((line = reader.readLine()) != null)
                                    {
                                        sb.append(line + "\n");
                                    }
                                    reader.close();
                                    document=sb.toString();
                                }
                            }
                            else throw new IOException("URL is not an Http URL");
                        }
                        catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else {
                // No fetch is attempted, so document stays null.
                msg("Internet not ready");
            }
        }
    }

    /**
     * Five slots whose arrays r, s and name mirror rows of the bus_stop table, which are matched
     * to slots by the name column.
     */
    class favorite extends SQLiteOpenHelper{
        private static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "buses.db";
        public static final String TABLE_NAME = "bus_stop";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_ROUTE = "route";
        public static final String COLUMN_STOP = "stop";

        int count;
        String[] r,s,name;

        public favorite(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // count is both the array size and the limit checked by full, matching the "Maximum 5
            // records" message.
            count=5;
            r=new String[count];
            s=new String[count];
            name=new String[count];
        }
        public void onCreate(SQLiteDatabase db) {
            String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_ROUTE + " TEXT, "
                    + COLUMN_STOP + " TEXT)";
            db.execSQL(CREATE_TABLE);
        }
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change drops the table, so saved favorites are lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        /**
         * Fills the first empty slot and inserts a matching row. When no slot is free, nothing is
         * stored, so callers check full first.
         */
        public void add(String fav, String route, String stop){
            for (int i=0; i<count; i++){
                if (name[i]!=null) continue;
                name[i]=fav;
                r[i]=route;
                s[i]=stop;
                SQLiteDatabase db=getWritableDatabase();
                ContentValues val=new ContentValues();
                val.put(COLUMN_NAME,name[i]);
                val.put(COLUMN_ROUTE,r[i]);
                val.put(COLUMN_STOP,s[i]);
                db.insert(TABLE_NAME, null, val);
                break;
            }
        }

        /**
         * Clears every slot whose name is the same String reference as str, and deletes the rows
         * whose name column has that text.
         */
        public void delete(String str){
            for (int i=0; i<count; i++){
                if (name[i]==str){
                    SQLiteDatabase db = this.getWritableDatabase();
                    db.delete(TABLE_NAME, COLUMN_NAME + " = ?", new String[]{name[i]});
                    name[i]=null;
                    r[i]=null;
                    s[i]=null;
                }
            }
        }

        /**
         * Rows fill slots from 0 upward in the order the query returns them.
         */
        public void getAll(){
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM "+ TABLE_NAME,null);
            int i=0;
            while(c.moveToNext()) {
                int index[]={c.getColumnIndex(COLUMN_NAME),c.getColumnIndex(COLUMN_ROUTE),
                        c.getColumnIndex(COLUMN_STOP)};
                name[i]=c.getString(index[0]);
                r[i]=c.getString(index[1]);
                s[i]=c.getString(index[2]);
                i++;
            }
            c.close();
        }

        /**
         * Returns false as soon as one empty slot is found.
         */
        public boolean full(){
            boolean val=true;
            for (int i=0; i<count; i++) if (name[i]==null) {
                val=false;
                break;
            }
            return val;
        }
    }
}
