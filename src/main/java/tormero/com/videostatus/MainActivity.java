/*
 * Loads the list of video URLs from a fixed web endpoint in a background task, stores it in the
 * static videos list and then shows it in a grid through CustomAdapter. Other screens look entries
 * of that list up by saved 1-based position, so its order is the order the server returns. The
 * favourites button opens favourite_Activity, showing an interstitial ad at the same time only
 * when one is already loaded, and a banner ad is loaded on creation. The interstitial is created
 * and loaded in onCreate and again in onRestart.
 */
package tormero.com.videostatus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity {
    private AdView mAdView;
    /**
     * Public and static so other classes can reach the interstitial; replaced in onCreate and
     * onRestart.
     */
    public static InterstitialAd mInterstitialAd;
    public static Button fvrt,back;
    /**
     * Process-wide list of video URLs filled by LoadVideos; Favourite indexes it with saved
     * position minus one.
     */
    public static ArrayList<String> videos = new ArrayList<String>();
    TextView hedar;
    /**
     * Intent extra key used when opening favourite_Activity.
     */
    public static final String EXTRA_RESPONSE = "1";
    GridView gridview_imagetext1;
    AsyncTask<String, String, String> task;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);



        // Clears the static list first so creating the activity again does not append a second
        // copy of the URLs.
        videos.removeAll(videos);
        fvrt=findViewById(R.id.fvrt);
        back=findViewById(R.id.back);
        hedar=findViewById(R.id.appname);
        gridview_imagetext1=findViewById(R.id.gridview_imagetext1);
        Typeface font= Typeface.createFromAsset(getAssets(),"Fontin-Bold.ttf");
        hedar.setTypeface(font);
        back.setVisibility(View.INVISIBLE);
        mAdView = findViewById(R.id.ads1);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstial_ad_unit_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        fvrt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches start the favourites screen; an ad that is already loaded is shown
                // right after the start call, while one still loading is not waited for.
                if (mInterstitialAd.isLoaded()) {
                    Intent playerIntent = new Intent(MainActivity.this, favourite_Activity.class);

                    playerIntent.putExtra(EXTRA_RESPONSE,1);
                    MainActivity.this.startActivity(playerIntent);
                    mInterstitialAd.show();
                }
                else{
                    Intent playerIntent = new Intent(MainActivity.this, favourite_Activity.class);

                    playerIntent.putExtra(EXTRA_RESPONSE,1);
                    MainActivity.this.startActivity(playerIntent);
                }
            }
        });

        // Kept so onDestroy can cancel it.
        task = new LoadVideos().execute();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list that arrives after this is for a grid that no longer shows.
        task.cancel(true);
    }
    @Override
    public void onRestart() {
        super.onRestart();
        // A fresh interstitial is created and loaded each time the activity restarts.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstial_ad_unit_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private class LoadVideos extends AsyncTask<String, String, String> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setMessage("Please waiting...");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        public String doInBackground(String... arg0) {
            String t = null;
            DefaultHttpClient httpClient = new DefaultHttpClient();

            HttpPost httpPost = new HttpPost("http://videohost.example/ZZ_Inmportant/directory/Files/00/00/00/00/00/00/00/Good_Night_Video/Good_Night_Videos.php");

            HttpResponse httpResponse = null;
            try {
                // On IOException httpResponse stays null and the parsing below is skipped, leaving
                // videos empty.
                httpResponse = httpClient.execute(httpPost);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (httpResponse != null) {
                HttpEntity httpEntity = httpResponse.getEntity();

                try {
                    String json=EntityUtils.toString(httpEntity).trim();

                    // Expects an outer JSON array whose first element is an array of URL strings:
                    // [["a","b"]] adds a then b to videos in that order.
                    JSONArray arr = new JSONArray(json);
                    JSONArray c=arr.getJSONArray(0);
                    for (int i=0; i<c.length();i++){
                        String j=c.getString(i);
                        videos.add(j);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs after both success and a caught failure.
            httpClient.getConnectionManager().shutdown();
            return t;
        }

        @Override
        protected void onPostExecute(String arg) {
            super.onPostExecute(arg);
            // Runs on the main thread after doInBackground; the adapter gets the static list
            // itself, whether filled or empty.
            CustomAdapter customAdapter=new CustomAdapter(MainActivity.this,videos);
             gridview_imagetext1.setAdapter(customAdapter);
            pDialog.dismiss();


        }
    }
}
