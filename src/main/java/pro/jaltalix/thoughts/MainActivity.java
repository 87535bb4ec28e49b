/*
 * Main screen: a search field narrows a spinner of authors, choosing an author loads that author's
 * thoughts into a cursor, the prior and next buttons step through it, and a star button toggles a
 * thought's flag. onCreate stores a new DataBase in VarSingleton and opens it before MakeAuthor
 * runs, because every query goes through that shared helper. The cursor field holds the authors
 * right after MakeAuthor and the chosen author's thoughts after a selection, while the adapter
 * keeps its own author cursor. A drawer switches the "interesting only" filter, which both queries
 * read, and opens the about and help screens.
 */
package pro.jaltalix.thoughts;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.Random;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String COLUMN_NAMES = "names";
    private static final String COLUMN_DATES = "dates";
    private static final String COLUMN_INFO = "info";

    private TextView tvContent;
    private ScrollView svContent;
    private Spinner spAuthor;
    private ImageButton ibInteresting;
    private Button btPrior;
    private Button btNext;

    private Cursor cursor;
    private SimpleCursorAdapter scAdapter;
    private VarSingleton var = VarSingleton.getInstance();
    /**
     * Set by randomThoughts and read by the next onItemSelected, which then picks a random thought
     * instead of the first one.
     */
    private Boolean random = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // This must come before openDataBase and MakeAuthor, which reach the database only through
        // VarSingleton.
        var.setDbHelper(new DataBase(this));
        var.getDbHelper().openDataBase();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                NavigationView nw = findViewById(R.id.nav_view);
                // The title names the action a tap would take: with the filter on it offers
                // action_all, otherwise action_interesting.
                nw.getMenu().findItem(R.id.action_interesting).setTitle(getResources().getString(
                        var.isInteresting() ? R.string.action_all : R.string.action_interesting
                ));
            }
        };

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        final EditText etSearch = findViewById(R.id.etSearch);
        spAuthor = findViewById(R.id.spAuthor);
        tvContent = findViewById(R.id.tvContent);
        svContent = findViewById(R.id.svContent);
        btPrior = findViewById(R.id.btPrior);
        btNext = findViewById(R.id.btNext);
        ibInteresting = findViewById(R.id.ibInteresting);
        // An empty prefix makes the first author list show every name.
        var.setAuthor("");
        MakeAuthor();
        spAuthor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is also the row of the adapter's cursor, so column 0 of
                // that row is the chosen author's _id.
                scAdapter.getCursor().moveToPosition(position);
                // The thoughts loaded before are closed. Right after MakeAuthor, cursor holds the
                // adapter's authors, which stay open.
                if (cursor != scAdapter.getCursor()) {
                    cursor.close();
                }
                cursor = var.getDbHelper().getThoughts(scAdapter.getCursor().getInt(0));
                cursor.moveToFirst();

                // -1 shows the first thought. After randomThoughts, a random row index in [0,
                // count-1] is used instead, counted from the first row, if the author has any
                // thoughts left. The flag is then cleared, so manual selections start at the
                // first thought again.
                int move = -1;
                if(random){
                    Random random = new Random();
                    move = cursor.getCount() != 0 ? random.nextInt(cursor.getCount()) : -1;
                    MainActivity.this.random = false;
                }
                tvContent.setText(makeThoughts(move));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvContent.setText("");
                btPrior.setText("");
                btNext.setText("");
                // The text is lowered and its first letter raised before it becomes the search
                // prefix, e.g. "пУШ" becomes "Пуш".
                char[] arr = String.valueOf(s).toLowerCase().toCharArray();
                if (arr.length > 0) {
                    arr[0] = Character.toUpperCase(arr[0]);
                }
                var.setAuthor(String.valueOf(arr));
                MakeAuthor();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // At start a random author, and then a random thought of that author, is shown if the
        // author list isn't empty.
        randomThoughts();
    }

    /**
     * Rebuilds the adapter on every search or filter change. It also clears the text, the counters
     * and the star icon. The cursors loaded before are closed once the new adapter is set.
     */
    private void MakeAuthor(){

        tvContent.setText("");
        btPrior.setText("");
        btNext.setText("");
        ibInteresting.setImageResource(R.drawable.not_interesting);
        // The old cursors are kept and closed only after the new adapter is set, so the spinner
        // never holds a closed cursor.
        Cursor oldThoughts = cursor;
        Cursor oldAuthors = scAdapter != null ? scAdapter.getCursor() : null;
        cursor = var.getDbHelper().getAuthor();

        String[] from = {COLUMN_NAMES, COLUMN_DATES, COLUMN_INFO};
        int[] to = {R.id.tvName, R.id.tvDates, R.id.tvInfo};

        scAdapter = new SimpleCursorAdapter(this, R.layout.list_author, cursor, from, to, 0);
        spAuthor.setAdapter(scAdapter);
        // oldAuthors is null only on the first call, before any adapter exists.
        if (oldAuthors != null) {
            oldAuthors.close();
            oldThoughts.close();
        }
    }

    // move: -1 = first, -2 = previous, -3 = next, otherwise a relative offset
    private String makeThoughts(int move) {
        // The default case moves relative to the current row. Callers put the cursor on the first
        // row first, so an offset of n lands on row n, e.g. 2 shows the third thought.
        switch (move){
            case -1:
                cursor.moveToFirst();
                break;
            case -2:
                cursor.moveToPrevious();
                break;
            case -3:
                cursor.moveToNext();
                break;
            default:
                cursor.move(move);
        }

        // Each thought shown starts scrolled to the top.
        svContent.scrollTo(0, 0);

        // btPrior shows the 1-based position and btNext the total, e.g. "3" and "5" for the third
        // of five thoughts. Column 3 holds the flag and column 2 the text.
        if (cursor.getCount() != 0) {
            btPrior.setText(String.valueOf(cursor.getCount() != 0 ? cursor.getPosition() + 1 : 0));
            btNext.setText(String.valueOf(cursor.getCount()));
            ibInteresting.setImageResource(cursor.getInt(3) == 1 ? R.drawable.interesting : R.drawable.not_interesting);

        } else {
            btPrior.setText("");
            btNext.setText("");
        }

        return (cursor.getCount() != 0 ? cursor.getString(2) : "");
    }

    public void randomThoughts() {

        // The check uses whichever cursor is current: the authors in onCreate, otherwise the
        // chosen author's thoughts. Only the author is picked here, in [0, count-1]; the thought
        // is picked in onItemSelected.
        if (cursor.getCount() != 0) {
            random = true;
            Random random = new Random();
            spAuthor.setSelection(random.nextInt(spAuthor.getCount()));
        }
    }

    public void priorThoughts(View view) {
        // On the first row, or with no thoughts, the tap does nothing.
        if (cursor.getCount() != 0 && !cursor.isFirst()) {
            tvContent.setText(makeThoughts(-2));
        }
    }

    public void nextThoughts(View view) {
        // On the last row, or with no thoughts, the tap does nothing.
        if (cursor.getCount() != 0 && !cursor.isLast()) {
            tvContent.setText(makeThoughts(-3));
        }
    }

    /**
     * The open cursor does not see the update, so the list is queried again. Moving from the first
     * row by the old index returns to the same place. With the filter on, an unflagged thought
     * drops out, so that index then shows the row after it, or the new last row if it was last.
     */
    public void setInteresting(View view) {
        if (cursor.getCount() != 0) {
            int pos = cursor.getPosition();
            // The current flag is passed, and DataBase stores its opposite.
            var.getDbHelper().setInteresting(cursor.getInt(0), (cursor.getInt(3)));
            cursor = var.getDbHelper().getThoughts(scAdapter.getCursor().getInt(0));
            cursor.moveToFirst();
            // If the filter removes the only thought, count-1 is -1, which makeThoughts reads as
            // "first", and with a count of 0 it clears the text and counters.
            tvContent.setText(makeThoughts(Math.min(pos, cursor.getCount() - 1)));
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_interesting:
                // The list is rebuilt so both queries use the new filter value.
                var.setInteresting(!var.isInteresting());
                Toast.makeText(this, var.isInteresting() ? "Только интересные мне мысли" : "Все мысли", Toast.LENGTH_SHORT).show();
                MakeAuthor();
                break;

            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Returning true marks the item as handled.
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_random) {
            randomThoughts();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void openSite(View view) {
        Uri uri = Uri.parse("http://www.app-maker.example");
        Intent intent  = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The last thoughts, the adapter's authors and the database are closed.
        cursor.close();
        scAdapter.getCursor().close();
        var.getDbHelper().close();
    }
}
