/*
 * Builds the about screen from one row of counts read through the shared database helper, putting
 * its two integer columns into a formatted string.
 */
package pro.jaltalix.thoughts;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and how many authors and thoughts the database holds, read through the
 * helper that MainActivity stored in VarSingleton.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Cursor counts = VarSingleton.getInstance().getDbHelper().getCounts();
        // The cursor starts before its first row, so it must be moved before getInt; column 0
        // fills the first placeholder and column 1 the second.
        counts.moveToFirst();
        TextView tvCounts = findViewById(R.id.tvCounts);
        tvCounts.setText(getString(R.string.about_counts, counts.getInt(0), counts.getInt(1)));
        counts.close();
    }
}
