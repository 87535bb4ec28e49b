/*
 * Shows a fixed help layout; it reads no data and keeps no state of its own.
 */
package pro.jaltalix.thoughts;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells how to use the search, the author list, the arrows, the star, the filter and the random
 * thought.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
