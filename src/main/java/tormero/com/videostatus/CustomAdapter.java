/*
 * Backs a grid of video URLs in which each row shows a 1-based number and buttons to play,
 * favourite, download or share the URL at its position. Favourites are kept in the "fvrit"
 * preferences as two string sets, one of URLs and one of position numbers. They are read on each
 * bind to pick the heart icon and rewritten on each like tap. A download tap checks storage
 * permission, records the position in a shared field and starts an AsyncTask that fetches the URL
 * on a worker thread into external storage, then reports the outcome in a toast. Construction asks
 * for storage permission and loads the shared interstitial ad, which a play tap shows after
 * starting VideoActivity.
 */
package tormero.com.videostatus;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The context is cast to Activity in every permission method, so the adapter must be built with an
 * Activity, not an application context.
 */
class CustomAdapter extends BaseAdapter {

    /**
     * Used for inflation, preferences, permission checks, broadcasts and starting activities, so
     * it must stay valid for the adapter's lifetime.
     */
    private Context mContext;
    /**
     * Request code for the write-permission requests made by checkPermissions; the Activity's
     * permission callback can tell these apart from STORAGE_PERMISSION_CODE requests.
     */
    private static final int REQUEST_CODE_FOR_EXTERNAL = 223;
    /**
     * Reassigned on every getView call, so it refers to whichever row was bound last; the click
     * handlers therefore work on their view argument rather than on this field.
     */
    GridHolder holder;
    /**
     * URLs, one per grid cell; the list passed to the constructor replaces this initial empty
     * list, and getCount, sharing and downloading all index it by position.
     */
    private ArrayList<String> images = new ArrayList<>();
    /**
     * Cached copy of the stored favourite URLs, refreshed in getView and in the like handler.
     */
    private ArrayList<String> videos = new ArrayList<>();
    /**
     * Working copies used by the like handler to rebuild the stored sets before writing them back.
     */
    ArrayList<String> possi = new ArrayList<>();
    private ArrayList<String> fvrt = new ArrayList<>();
    private ArrayList<String> posi = new ArrayList<>();


    public CustomAdapter(Context c, ArrayList<String> images) {

        mContext = c;
        // Runs before images is set; its boolean result is ignored, so construction goes ahead
        // whether or not permission is granted yet.
        checkPermissions();
        // MainActivity.mInterstitialAd is static and must already be created, or this call throws
        // a NullPointerException; each new adapter requests a fresh ad.
        MainActivity.mInterstitialAd.loadAd(new AdRequest.Builder().build());
        this.images = images;

    }


    @Override
    public int getCount() {
        // The grid gets exactly one cell per URL; an empty list shows no cells.
        return images.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows are never looked up through the adapter; getView and the handlers read images by
        // position directly.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Written by the download handler and read by ProgressBack on its worker thread; the task
     * reads it instead of taking the position as an argument.
     */
    int pos = 0;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View grid;
        holder = null;
        // A null convertView means a new row must be inflated and its child views found once and
        // cached in a GridHolder tag; a recycled row reuses the cached holder.
        if (convertView == null) {

            grid = inflater.inflate(R.layout.gridvideo, parent, false);
            holder = new GridHolder();

            holder.imageView = grid.findViewById(R.id.gridview_image);
            holder.counttext = grid.findViewById(R.id.count);
            // The placeholder is drawn only when the row is first inflated; a recycled row keeps
            // whatever image it already had.
            holder.imageView.setImageResource(R.drawable.a5);

            holder.like = grid.findViewById(R.id.gridview_like);
            holder.download = grid.findViewById(R.id.gridview_download);
            holder.sher = grid.findViewById(R.id.gridview_sher);
            holder.insta = grid.findViewById(R.id.gridview_insta);
            holder.whatsapp = grid.findViewById(R.id.gridview_whatsapp);
            grid.setTag(holder);
        } else {
            grid = convertView;
            holder = (GridHolder) grid.getTag();
        }

        // Favourites live in prefs "fvrit": "user" holds URLs and "pos" holds 1-based positions as
        // strings. When "user" is missing, nothing is stored yet and videos stays empty.
        SharedPreferences preferences = mContext.getSharedPreferences("fvrit", Context.MODE_PRIVATE);
        Set uniqueValues = preferences.getStringSet("user", null);
        if (uniqueValues != null) {
            // Copied into a new list so nothing later changes the set that preferences returned,
            // which must not be modified.
            videos = new ArrayList<String>(uniqueValues);
        }

        // Both branches set an icon because a recycled row still carries the icon from the
        // position it showed before.
        if (videos.contains(images.get(position))) {
            holder.like.setBackgroundResource(R.drawable.fillshar);
        } else {
            holder.like.setBackgroundResource(R.drawable.heart);
        }

        holder.counttext.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Fontin-Bold.ttf"));
        // The label is 1-based, so position 0 shows "1", matching the strings stored in the "pos"
        // set.
        holder.counttext.setText(String.valueOf(position + 1));
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either way VideoActivity starts with the position extra; when the ad is loaded,
                // it is shown after the activity start so that it appears over the player.
                if (MainActivity.mInterstitialAd.isLoaded()) {
                    Intent playerIntent = new Intent(mContext, VideoActivity.class).putExtra("position", position);
                    mContext.startActivity(playerIntent);
                    MainActivity.mInterstitialAd.show();
                } else {
                    Intent playerIntent = new Intent(mContext, VideoActivity.class).putExtra("position", position);
                    mContext.startActivity(playerIntent);
                }
            }
        });

        holder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = mContext.getSharedPreferences("fvrit", Context.MODE_PRIVATE);
                Set uniqueValues = preferences.getStringSet("user", null);
                Set uniqueValues1 = preferences.getStringSet("pos", null);
                // Three cases: both sets stored and non-empty with this URL present removes it,
                // both present without it adds it, and either set missing or empty replaces both
                // with a one-item set.
                if (uniqueValues != null && uniqueValues.size() != 0 && uniqueValues1 != null && uniqueValues1.size() != 0) {
                    videos = new ArrayList<String>(uniqueValues);
                    possi = new ArrayList<String>(uniqueValues1);

                    if (videos.contains(images.get(position))) {
                        v.setBackgroundResource(R.drawable.heart);
                        videos.remove(images.get(position));
                        // String.valueOf makes this remove(Object), not remove(int); for position
                        // 4 it removes the string "5" rather than the element at index 5.
                        possi.remove(String.valueOf(position + 1));
                        Set<String> set = new HashSet<>();
                        Set<String> set1 = new HashSet<>();
                        set.addAll(videos);
                        set1.addAll(possi);

                        SharedPreferences sp = mContext.getSharedPreferences("fvrit", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // Fresh HashSet instances are written rather than the sets from
                        // getStringSet, so the editor sees new objects; apply saves in the
                        // background without blocking the tap.
                        editor.putStringSet("user", set);
                        editor.putStringSet("pos", set1);
                        editor.apply();

                    } else {
                        // The stored sets are copied before adding, so the sets that preferences
                        // returned stay untouched.
                        fvrt = new ArrayList<String>(uniqueValues);
                        posi = new ArrayList<String>(uniqueValues1);

                        Set<String> set = new HashSet<>();
                        Set<String> set1 = new HashSet<>();
                        set.addAll(fvrt);
                        set1.addAll(posi);

                        v.setBackgroundResource(R.drawable.fillshar);
                        fvrt.add(images.get(position));
                        posi.add(String.valueOf(position + 1));
                        // The second addAll adds the new URL and position to the copied sets,
                        // giving the old favourites plus this one; duplicates collapse because
                        // these are sets.
                        set.addAll(fvrt);
                        set1.addAll(posi);
                        SharedPreferences sp = mContext.getSharedPreferences("fvrit", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putStringSet("user", set);
                        editor.putStringSet("pos", set1);
                        editor.apply();

                    }
                } else {
                    // Nothing stored: this item is the only favourite, so what fvrt and posi kept
                    // from before the sets emptied is dropped.
                    fvrt.clear();
                    posi.clear();
                    Set<String> set = new HashSet<>();
                    Set<String> set1 = new HashSet<>();

                    v.setBackgroundResource(R.drawable.fillshar);
                    fvrt.add(images.get(position));
                    posi.add(String.valueOf(position + 1));
                    set.addAll(fvrt);
                    set1.addAll(posi);
                    SharedPreferences sp = mContext.getSharedPreferences("fvrit", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putStringSet("user", set);
                    editor.putStringSet("pos", set1);
                    editor.apply();

                }
            }
        });
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without storage permission the tap only asks for it; a tap once it is granted
                // downloads.
                if (!isReadStorageAllowed()) {
                    requestStoragePermission();
                } else {
                    // The position is stored just before the task starts, so a second download tap
                    // before the worker reads pos changes which URL is fetched; the "" argument is
                    // not used by doInBackground.
                    pos = position;
                    new CustomAdapter.ProgressBack().execute("");
                }
            }
        });
        holder.sher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the video's URL as plain text through a system chooser, so any app that
                // accepts text can be picked.
                Intent in = new Intent(Intent.ACTION_SEND);
                in.setType("text/plain");
                in.putExtra(Intent.EXTRA_SUBJECT, "subject");
                in.putExtra(Intent.EXTRA_TEXT, images.get(position));
                in.putExtra(Intent.EXTRA_TITLE, "titale");
                mContext.startActivity(Intent.createChooser(in, "Select your favourite network"));
            }
        });
        holder.whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(Intent.ACTION_SEND);
                // setPackage limits the share to that one app; if startActivity throws
                // ActivityNotFoundException, the catch opens the app's store page in a browser or
                // store app.
                in.setPackage("com.whatsapp");
                in.setType("text/plain");
                in.putExtra(Intent.EXTRA_SUBJECT, "subject");
                in.putExtra(Intent.EXTRA_TEXT, images.get(position));
                in.putExtra(Intent.EXTRA_TITLE, "titale");
                try {
                    mContext.startActivity(Intent.createChooser(in, "Select your favourite network"));
                } catch (ActivityNotFoundException ex) {
                    mContext.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("https://play.google.com/store/apps/details?id=com.whatsapp&hl=en")));
                }
            }
        });
        holder.insta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(Intent.ACTION_SEND);
                // Same as the previous handler but aimed at another package; the catch likewise
                // opens that package's store page.
                in.setPackage("com.instagram.android");
                in.setType("text/plain");
                in.putExtra(Intent.EXTRA_SUBJECT, "subject");
                in.putExtra(Intent.EXTRA_TEXT, images.get(position));
                in.putExtra(Intent.EXTRA_TITLE, "titale");
                try {
                    mContext.startActivity(Intent.createChooser(in, "Select your favourite network"));
                } catch (ActivityNotFoundException ex) {
                    mContext.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                }
            }
        });
        return grid;
    }

    /**
     * Caches one row's child views so recycled rows skip findViewById; stored as the row view's
     * tag.
     */
    public class GridHolder {
        Button like;
        Button download;
        Button sher;
        Button insta;
        Button whatsapp;
        ImageView imageView;
        TextView counttext;

    }

    /**
     * True only when READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE are granted.
     */
    private boolean isReadStorageAllowed() {

        // Both permissions must be granted; if either is missing the method returns false and the
        // download handler asks for permission.
        int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    //Requesting permission
    private void requestStoragePermission() {
        // Requests read and write storage and phone state together. The result goes to the
        // Activity's callback with STORAGE_PERMISSION_CODE.
        ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The request always runs, and its result arrives asynchronously in the Activity, so the
        // tap that triggered it does not download.
        ActivityCompat.requestPermissions((Activity) mContext,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                STORAGE_PERMISSION_CODE);
    }

    /**
     * Reads the whole response into memory, then writes it to VideoStatus/<yyyyMMdd_HHmmss>.mp4 on
     * external storage. The fileName argument is only logged. Two downloads finishing within the
     * same second get the same name. Returns false, and scans nothing, when the download fails.
     */
    public boolean DownloadFromUrl(String DownloadUrl, String fileName) { //this is the downloader method
        File file = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            // Files go under VideoStatus in the external storage root; mkdirs returns false when
            // the folder already exists, which is ignored and harmless here.
            File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoStatus/");
            root.mkdirs();
            // A malformed URL throws MalformedURLException, a subclass of IOException, so it lands
            // in the catch below and returns false.
            URL url = new URL(DownloadUrl);
            file = new File(root, timeStamp + ".mp4");
            /* Open a connection to that URL. */
            long startTime = System.currentTimeMillis();
            Log.d("VideoManager", "download begining");
            Log.d("VideoManager", "download url:" + url);
            Log.d("VideoManager", "downloaded file name:" + fileName);
            /* Define InputStreams to read from the URLConnection. */
            BufferedInputStream bis = new BufferedInputStream(url.openConnection().getInputStream());
            /* Read bytes to the Buffer until there is nothing more to read(-1). */
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            // Bytes are read one at a time through the buffered stream and appended to a buffer
            // that starts at 50 bytes and grows, so the whole video sits in memory before writing.
            int current = 0;
            try {
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
            } finally {
                // The input stream is closed even when reading fails partway, before the exception
                // reaches the outer catch.
                bis.close();
            }
            /* Write the buffered bytes to the file. */
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // The file is only created once the full download has been read, so a failed read
                // leaves no partial file.
                fos.write(baf.toByteArray());
            } finally {
                fos.close();
            }
            // Elapsed time uses integer division, so 2500 ms is logged as 2 sec.
            Log.d("VideoManager", "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
        } catch (IOException e) {
            Log.d("VideoManager", "Error: " + e);
            return false;
        }

        // Only reached after a successful write; the media scanner broadcast makes the new file
        // visible to gallery and player apps.
        Intent intent =
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        mContext.sendBroadcast(intent);
        return true;
    }

    /**
     * On API 23 and above, write permission is checked at runtime; if it is missing, either a
     * rationale dialog whose positive button makes the request is shown, or the request is made
     * directly, and false is returned. Below API 23 permissions are granted at install, so it
     * returns true.
     */
    public boolean checkPermissions() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder d = new AlertDialog.Builder(mContext);
                    d.setCancelable(true);
                    d.setTitle("Permission necessary");
                    d.setMessage("Write Storage permission is necessary to Save Pdf!!!");
                    d.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_FOR_EXTERNAL);
                        }
                    });
                    AlertDialog alertDialog = d.create();
                    alertDialog.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_FOR_EXTERNAL);
                }
                return false;
            } else {

                return true;
            }
        } else {

            return true;
        }
    }

    /**
     * Request code for the combined read, write and phone-state request made by
     * requestStoragePermission.
     */
    private static final int STORAGE_PERMISSION_CODE = 23;

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
     * thread so the network read stays off the UI thread.
     */
    private class ProgressBack extends AsyncTask<String, String, String> {
        ProgressDialog PD;

            @Override
            protected void onPreExecute() {
                // An indeterminate dialog with no title; making it non-cancelable keeps it on
                // screen until onPostExecute dismisses it.
                PD = ProgressDialog.show(mContext, null, "Video Downloading ...", true);
                PD.setCancelable(false);
                Toast.makeText(mContext,
                        "Your Video is Downloading......", Toast.LENGTH_SHORT).show();

            }

            @Override
            protected String doInBackground(String... strings) {

                // Reads the shared pos field, so it downloads the URL of the most recent download
                // click. The result is the message that onPostExecute shows.
                return DownloadFromUrl(images.get(pos), "a")
                        ? "Video is Complete Downloaded" : "Video could not be downloaded";
            }

            @Override
            protected void onPostExecute(String s) {
                // The toast tells whether the download worked; the dialog is dismissed either way.
                super.onPostExecute(s);
                Toast.makeText(mContext,
                        s, Toast.LENGTH_SHORT).show();
                // Dismissed after the toast on both outcomes, since doInBackground always returns
                // a message.
                PD.dismiss();
            }
        }
    }
