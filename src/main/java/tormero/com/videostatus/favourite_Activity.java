package tormero.com.videostatus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

/**
 * The favourites grid. Favourite pairs its list with the stored numbers "pos" by position, so the
 * list is built in the order of that set: for each number n, MainActivity.videos at n-1.
 */
public class favourite_Activity extends AppCompatActivity {
    public static TextView write;
    GridView gridview_favourite;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite);

        write = findViewById(R.id.write);
        gridview_favourite = findViewById(R.id.gridview_favourite);
        ArrayList<String> favourites = new ArrayList<String>();
        // With no set stored yet the list stays empty, so the message shows.
        Set<String> pos = getSharedPreferences("fvrit", MODE_PRIVATE).getStringSet("pos", null);
        if (pos != null) {
            for (String n : pos) {
                // Stored numbers are 1-based, so "1" gives videos at 0; a number outside the list
                // throws, and a non-numeric one fails parseInt.
                favourites.add(MainActivity.videos.get(Integer.parseInt(n) - 1));
            }
        }
        write.setVisibility(favourites.isEmpty() ? View.VISIBLE : View.GONE);
        gridview_favourite.setAdapter(new Favourite(this, favourites));
    }
}
