/*
 * Backs a grid of favourite videos: each cell shows one URL from gridViewImageId as an animated
 * preview and a number taken from the saved favourite positions, plus buttons to play,
 * unfavourite, download or share it. Favourites live in the "fvrit" SharedPreferences as two
 * string sets, "user" holding URLs and "pos" holding 1-based indexes into MainActivity.videos, so
 * that static list must already be loaded before any cell is bound or clicked. Unfavouriting
 * rewrites both sets, rebuilds poss and fvrt from the saved positions, then calls refreshEvents to
 * swap them into the adapter's lists. A download click records the cell in pos and runs
 * ProgressBack, which calls DownloadFromUrl off the main thread.
 */
package tormero.com.videostatus;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

class Favourite extends BaseAdapter {

    private Intent intent;
    int ss;

    /**
     * Cell index of the last download click; ProgressBack reads it when its background work runs.
     */
    public int pos = 0;

    /**
     * URLs shown in the grid, one per cell; the constructor stores the caller's list object
     * itself, so removals here and refills in refreshEvents also change the caller's list.
     */
    private ArrayList<String> gridViewImageId = new ArrayList<String>();
    private Context mContext;

    private Target mTarget;
    private Resources resources;
    private static final int STORAGE_PERMISSION_CODE = 23;
    /**
     * 1-based indexes into MainActivity.videos, reloaded from the "pos" set on every getView call;
     * entry i serves as the label and play target of cell i, read in step with entry i of
     * gridViewImageId.
     */
    private ArrayList<Integer>positions =new ArrayList<Integer>();
    /**
     * URLs rebuilt from poss by looking each position up in MainActivity.videos; refreshEvents
     * copies them into gridViewImageId.
     */
    private ArrayList<String>fvrt =new ArrayList<String>();
    public static int fvrtimgid[];
    /**
     * Positions read back from preferences after an unfavourite; refreshEvents copies them into
     * positions.
     */
    ArrayList<Integer> poss = new ArrayList<Integer>();
    /**
     * String forms of the remaining positions, collected to build the saved "pos" set.
     */
    ArrayList<String>tmpposs = new ArrayList<String>();
    Intent data;
    public Favourite (Context c, ArrayList<String> imageId)
    {
        mContext = c;
        gridViewImageId=imageId;
    }

    @Override
    public int getCount() {

        // One cell per URL; positions is not consulted here, yet getView's label lookup needs it
        // to have at least as many entries as this list.
        return gridViewImageId.size();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        GridHolder viewHolder;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Child views are looked up only for a new cell; a recycled convertView already carries
        // its GridHolder in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gridvideo, parent, false);
            viewHolder = new GridHolder();
            viewHolder.gridimage = convertView.findViewById(R.id.gridview_image);
            viewHolder.share = convertView.findViewById(R.id.gridview_sher);
            viewHolder.like = convertView.findViewById(R.id.gridview_like);
            viewHolder.whatsapp = convertView.findViewById(R.id.gridview_whatsapp);
            viewHolder.insta = convertView.findViewById(R.id.gridview_insta);
            viewHolder.download = convertView.findViewById(R.id.gridview_download);
            viewHolder.counttext=convertView.findViewById(R.id.count);

            convertView.setTag(viewHolder);

        }
        else
            viewHolder = (GridHolder) convertView.getTag();


        // Loads the URL as an animated GIF with a cross-fade, caching the source data on disk so
        // rebinding the cell does not fetch it again.
        Glide.with(mContext).load(gridViewImageId.get(position)).asGif().crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(viewHolder.gridimage);

        viewHolder.like.setBackgroundResource(R.drawable.heart);
        final SharedPreferences prefs =mContext.getSharedPreferences("fvrit", Context.MODE_PRIVATE);
        // Read on every bind so labels and click targets follow the latest saved favourites; if
        // the set is missing, positions keeps its earlier contents. Because it is a set, duplicate
        // positions collapse and the order is the set's iteration order.
        Set<String> keys = prefs.getStringSet("pos", null);
        if (keys != null) {
             positions = new ArrayList<Integer>(keys.size());
             for (String key : keys) {
                 positions.add(Integer.valueOf(key));
             }
        }


        Typeface face= Typeface.createFromAsset(mContext.getAssets(),"Fontlin-Bold.ttf");
        viewHolder.counttext.setTypeface(face);
        // Shows the 1-based position, so a saved "7" labels the cell with 7.
        viewHolder.counttext.setText(String.valueOf(positions.get(position)));


        viewHolder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the URL up through the saved position: with positions.get(position) equal
                // to 7, MainActivity.videos.get(6) is removed from the grid list.
                gridViewImageId.remove(MainActivity.videos.get(positions.get(position)-1));
                // positions.get returns an Integer, so this calls remove(Object) and drops the
                // first entry equal to that value, not the entry at index position.
                positions.remove(positions.get(position));
                 v.setBackgroundResource(R.drawable.heart);
                final Set<String> hs = new HashSet<>();
                final Set<String> hsp = new HashSet<>();

                // The remaining URLs become the new "user" set.
                hs.addAll(gridViewImageId);
                // rebuild the saved positions from the remaining entries only
                tmpposs.clear();
                for(int m=0;m<positions.size();m++){
                    tmpposs.add(String.valueOf(positions.get(m)));
                }
                hsp.addAll(tmpposs);
                // Both sets go into one edit; apply updates the in-memory preferences at once,
                // which is why the reads just below already see the new values.
                SharedPreferences.Editor editor = mContext.getSharedPreferences("fvrit", Context.MODE_PRIVATE).edit();
                editor.putStringSet("user", hs);
                editor.putStringSet("pos", hsp);
                editor.apply();


                SharedPreferences prefs =mContext.getSharedPreferences("fvrit", Context.MODE_PRIVATE);
                Set<String> favourites = prefs.getStringSet("user", null);

                Set<String> keys = prefs.getStringSet("pos", null);

                // keys is not null here because "pos" was just written.
                poss = new ArrayList<Integer>(keys.size());
                for (String key : keys) {
                    poss.add(Integer.valueOf(key));
                }

                // Rebuilds the URL list from the saved positions so grid URLs and labels follow
                // the same set order; a position of 7 maps to MainActivity.videos.get(6).
                fvrt = new ArrayList<String>();
                for (int n : poss) {
                    fvrt.add(MainActivity.videos.get(n - 1));
                }

                // Must come after the two loops above, since refreshEvents fills the adapter's
                // lists from poss and fvrt.
                refreshEvents(gridViewImageId,positions);
                // When no favourite URLs remain, the static write view of favourite_Activity is
                // made visible.
                if((favourites==null||favourites.size()==0))
                {
                    favourite_Activity.write.setVisibility(View.VISIBLE);
                }

}
        });
        viewHolder.gridimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the 1-based saved position to the 0-based index VideoActivity receives
                // as "bb"; "ss" is passed as 1.
                int go=positions.get(position)-1;

                Intent playerIntent = new Intent(mContext, VideoActivity.class);

                playerIntent.putExtra("bb",go);
                playerIntent.putExtra("ss",1);
                mContext.startActivity(playerIntent);
            }
        });
        viewHolder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both read and write external storage must be granted; otherwise permissions are
                // requested and this click ends there, so the user taps again after granting.
                if(!isReadStorageAllowed())
                {
                    requestStoragePermission();

                }
                else
                {
                    // Kept in the shared field because ProgressBack takes no arguments; a second
                    // tap before the task runs replaces it.
                    pos=position;
                    new ProgressBack().execute("");
                }
            }
        });
        viewHolder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares the cell's video URL as plain text through the system chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, gridViewImageId.get(position));
                shareIntent.putExtra(android.content.Intent.EXTRA_TITLE,"titale");
                mContext.startActivity(Intent.createChooser(shareIntent, "Select your favourite network"));
            }
        });
        viewHolder.whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Restricts the share to one package; if no activity can take it, the catch opens
                // that app's store page instead.
                shareIntent.setPackage("com.whatsapp");
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, gridViewImageId.get(position));
                shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "titale");
                try {
                    mContext.startActivity(Intent.createChooser(shareIntent, "Select your favourite network"));
                } catch (ActivityNotFoundException ex) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp&hl=en")));
                }
            }
        });
        viewHolder.insta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Same flow as the previous button with a different target package.
                shareIntent.setPackage("com.instagram.android");
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, gridViewImageId.get(position));
                shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "titale");
                try {
                    mContext.startActivity(Intent.createChooser(shareIntent, "Select your favourite network"));
                } catch (ActivityNotFoundException ex) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                }
            }
        });
        return convertView;
    }

    public Intent getIntent() {

        return intent;
    }

    /**
     * Clears both adapter lists, refills them from poss and fvrt and asks the grid to redraw;
     * since gridViewImageId may be the caller's list object, the caller sees the new contents too.
     */
    public void refreshEvents(ArrayList<String> events ,ArrayList<Integer> nos) {
        this.positions.removeAll(this.positions);
        this.gridViewImageId.removeAll(this.gridViewImageId);
        this.positions.addAll(poss);
        this.gridViewImageId.addAll(fvrt);
        this.notifyDataSetChanged();
    }
    /**
     * Kept in each cell's tag so rebinding a recycled cell skips the view lookups.
     */
    public class GridHolder {

        ImageView gridimage;
        Button share;
        Button like;
        Button insta;
        Button whatsapp;
        Button download;
        TextView counttext;
    }
    /**
     * True only when both read and write external storage are granted.
     */
    private boolean isReadStorageAllowed() {
        //Getting the permission status
        int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);

        //If read and write permission are granted returning true
        if (result == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;

        //If permission is not granted returning false
        return false;
    }

    //Requesting permission
    private void requestStoragePermission() {

        ActivityCompat.shouldShowRequestPermissionRationale( (Activity) mContext,Manifest.permission.READ_EXTERNAL_STORAGE);

        //And finally ask for the permission
        ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE}, STORAGE_PERMISSION_CODE);
    }
    /**
     * Downloads imageURL into a new .mp4 under VideoStatus in external storage, returning true, or
     * false on any IOException; fileName is only logged. It does blocking network and file work,
     * so ProgressBack calls it from its background thread.
     */
    public boolean DownloadFromUrl(String imageURL, String fileName) {  //this is the downloader method, false when it fails
        File file = null;
        try {
            // Names the file by the current time to the second, pattern yyyyMMdd_HHmmss, so each
            // second yields a different name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File path=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoStatus/");
            //Extarnal directory path to save file

            //Create the folder if it does not exist
            path.mkdirs();

            URL url = new URL(imageURL);
             file = new File(path, timeStamp + ".mp4");  //file path and name

            long startTime = System.currentTimeMillis();
            Log.d("VideoManager", "download begining");
            Log.d("VideoManager", "download url:" + url);
            Log.d("VideoManager", "downloaded file name:" + fileName);

            /*Open a connection to that URL. */
            URLConnection ucon = url.openConnection();

            /*
             * Define InputStreams to read from the URLConnection.
             */
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            /*
             * Read bytes to the Buffer until there is nothing more to read(-1).
             */
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            // Reads one byte at a time into a buffer that starts at 50 bytes and grows, so the
            // whole video is held in memory before anything is written.
            int current = 0;
            try {
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
            } finally {
                bis.close();
            }

            /* Write the bytes read to the file. */
            FileOutputStream fos = new FileOutputStream(file);
            // Reached only after the full read succeeded, so a failed read creates no file.
            try {
                fos.write(baf.toByteArray());
            } finally {
                fos.close();
            }
            Log.d("VideoManager", "download ready in"
            + ((System.currentTimeMillis() - startTime) / 1000)+ " sec");

        } catch (IOException e) {
            Log.d("VideoManager", "Error: " + e);
            return false;
        }
        // Reached only when no IOException returned false above, so file is set here.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        //notify the media scanner so the saved file shows up without waiting for a device restart
        mContext.sendBroadcast(intent);
        return true;
    }

    /**
     * Shows a blocking progress dialog, downloads the URL of cell pos off the main thread, then
     * toasts the outcome message and dismisses the dialog.
     */
    private class ProgressBack extends AsyncTask<String, String, String> {
        ProgressDialog PD;

        @Override
        protected void onPreExecute() {
            // Indeterminate, and setCancelable(false) keeps the back key from closing it before
            // onPostExecute.
            PD = ProgressDialog.show(mContext, null, "Video Downloading ...", true);
            PD.setCancelable(false);
            Toast.makeText(mContext,"Your Video is Downloading......",Toast.LENGTH_SHORT).show();

        }

        @Override
        protected String doInBackground(String... params) {
            return DownloadFromUrl(gridViewImageId.get(pos), "a")
                    ? "Video is Complete Downloaded" : "Video could not be downloaded";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Toast.makeText(mContext,result,Toast.LENGTH_SHORT).show();

            PD.dismiss();
        }
    }


}
