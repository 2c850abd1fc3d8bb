package com.sample.buses;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows NextBus's live map of the route that MainActivity hands on in the extras "route" and
 * "agency".
 */
public class showMap extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView map=new WebView(this);
        map.getSettings().setJavaScriptEnabled(true);
        setContentView(map);
        // Example: agency sf-muni and route 5 load googleMap.jsp?a=sf-muni&r=5. A missing extra
        // puts the text null in its place.
        map.loadUrl("http://www.nextmuni.com/googleMap/googleMap.jsp?a="+getIntent().getStringExtra("agency")
                +"&r="+getIntent().getStringExtra("route"));
    }
}
