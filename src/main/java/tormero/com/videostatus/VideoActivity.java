package tormero.com.videostatus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

/**
 * Plays one of MainActivity.videos: the index is "bb" when the favourites grid sends "ss" = 1,
 * else the main grid's "position".
 */
public class VideoActivity extends AppCompatActivity {
    /**
     * Left null until onCreate runs; StartApp reads it to print what is playing.
     */
    VideoView video;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Intent intent = getIntent();
        // Only ss == 1 selects bb; any other value of ss, or none, falls back to position.
        int index = intent.getIntExtra("ss", 0) == 1
                ? intent.getIntExtra("bb", 0)
                : intent.getIntExtra("position", 0);
        video = findViewById(R.id.video);
        // An intent with neither extra plays index 0; an index outside MainActivity.videos makes
        // get throw.
        video.setVideoURI(Uri.parse(MainActivity.videos.get(index)));
        video.start();
    }
}
