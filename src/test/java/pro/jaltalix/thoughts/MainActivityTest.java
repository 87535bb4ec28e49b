/*
 * Drives MainActivity under Robolectric through its spinner, buttons, star, search box and drawer,
 * and checks what is shown against rows read straight from the database helper. Each test starts a
 * fresh activity with the interesting-only flag off, because VarSingleton outlives one activity.
 * After each action that posts work, the main looper is drained so the views show the result.
 * Expected thoughts are looked up by author id and 0-based index, while btPrior shows a 1-based
 * position and btNext the number of thoughts.
 */
package pro.jaltalix.thoughts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Each job of the app, driven through MainActivity's own views as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Authors sorted by name in the asset: Анна Лесная, Мария Светлова, Павел Грачёв, Платон Зорин.
    private static final int PLATON = 3;

    private MainActivity activity;
    private Spinner spAuthor;

    @Before
    public void startActivity() {
        // The flag is reset before the activity is built, so an earlier test that turned the
        // filter on cannot leave the list filtered.
        VarSingleton.getInstance().setInteresting(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the looper runs callbacks posted during startup, such as the spinner's
        // selection, before any view is read.
        idle();
        spAuthor = activity.findViewById(R.id.spAuthor);
    }

    /**
     * Native graphics mode makes drawWindow paint real pixels, so the saved screenshot shows the
     * window as laid out.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startCopiesDatabaseAndShowsRandomThought() throws Exception {
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("db_ver", 0));
        assertTrue(ShadowToast.showedToast("Создание базы данных..."));
        assertEquals(4, spAuthor.getCount());
        // Both the author and the thought are random: start again until neither is the first.
        for (int i = 0; i < 30 && (spAuthor.getSelectedItemPosition() == 0 || text(R.id.btPrior).equals("1")); i++) {
            startActivity();
        }
        assertNotEquals(0, spAuthor.getSelectedItemPosition());
        Cursor author = (Cursor) spAuthor.getSelectedItem();
        // btPrior holds the 1-based position, so position - 1 is the index given to thought(); at
        // position 3 the author's third thought is expected.
        int position = Integer.parseInt(text(R.id.btPrior));
        assertNotEquals(1, position);
        assertEquals(thought(author.getInt(0), position - 1), text(R.id.tvContent));

        System.out.println("Author: " + author.getString(1) + "\nThought: " + text(R.id.tvContent)
                + "\nPosition: " + position + " of " + text(R.id.btNext));
        // The screenshot and printed lines are only for a person to look at; nothing is asserted
        // on them.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            drawWindow().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void pickingAuthorShowsFirstThoughtWithCountersAndStar() {
        // PLATON is the spinner position of the author whose database id is 1, which is why
        // thought(1, ...) gives the expected text.
        select(PLATON);
        assertEquals(thought(1, 0), text(R.id.tvContent));
        assertEquals("1", text(R.id.btPrior));
        // btNext shows how many thoughts the author has, six here, and btPrior starts at 1.
        assertEquals("6", text(R.id.btNext));
        assertEquals(R.drawable.interesting, star());
    }

    @Test
    public void priorAndNextStopAtFirstAndLastThought() {
        select(PLATON);
        // Prior on the first thought stays at 1. Seven Next clicks on six thoughts stop at the
        // last one, 6, so Next never wraps.
        click(R.id.btPrior);
        assertEquals("1", text(R.id.btPrior));
        assertEquals(thought(1, 0), text(R.id.tvContent));
        for (int i = 0; i < 7; i++) {
            click(R.id.btNext);
        }
        assertEquals("6", text(R.id.btPrior));
        assertEquals(thought(1, 5), text(R.id.tvContent));
        click(R.id.btPrior);
        assertEquals("5", text(R.id.btPrior));
        assertEquals(thought(1, 4), text(R.id.tvContent));
    }

    @Test
    public void searchCapitalisesPrefixAndEmptiesListWhenNobodyMatches() {
        EditText etSearch = activity.findViewById(R.id.etSearch);
        // Mixed-case input still matches once the activity capitalises it, leaving one author,
        // whose first thought is shown.
        etSearch.setText("пЛАТОН");
        idle();
        assertEquals(1, spAuthor.getCount());
        assertEquals("Платон Зорин", ((Cursor) spAuthor.getItemAtPosition(0)).getString(1));
        assertEquals(thought(1, 0), text(R.id.tvContent));

        etSearch.setText("Платоша");
        idle();
        // A prefix nobody has empties the spinner and blanks the text and both counters instead of
        // keeping the previous thought.
        assertEquals(0, spAuthor.getCount());
        assertEquals("", text(R.id.tvContent));
        assertEquals("", text(R.id.btPrior));
        assertEquals("", text(R.id.btNext));
    }

    @Test
    public void starTogglesFlagInDatabaseAndKeepsThoughtShown() {
        select(PLATON);
        click(R.id.btNext);
        // The star writes the flag for the thought on screen (author 1, index 1) and keeps the
        // same position instead of going back to the first thought.
        click(R.id.ibInteresting);
        assertEquals(1, flag(1, 1));
        assertEquals(R.drawable.interesting, star());
        assertEquals("2", text(R.id.btPrior));
        assertEquals(thought(1, 1), text(R.id.tvContent));

        click(R.id.ibInteresting);
        assertEquals(0, flag(1, 1));
        assertEquals(R.drawable.not_interesting, star());
        assertEquals(thought(1, 1), text(R.id.tvContent));
    }

    @Test
    public void starClearedOnLastFilteredThoughtShowsTheOneBefore() {
        navigate(R.id.action_interesting);
        // With the filter on, one author drops out, so position 2 is the author with id 1.
        select(2);
        click(R.id.btNext);
        assertEquals("2", text(R.id.btPrior));
        click(R.id.ibInteresting);
        // The second filtered thought is index 3 of all that author's thoughts. Clearing its star
        // removes it from the filtered list, leaving one thought, so the view falls back to
        // position 1 of 1.
        assertEquals(0, flag(1, 3));
        assertEquals("1", text(R.id.btPrior));
        assertEquals("1", text(R.id.btNext));
        assertEquals(thought(1, 0), text(R.id.tvContent));
    }

    @Test
    public void randomOntoAuthorLeftWithNoInterestingThoughtShowsNothing() {
        navigate(R.id.action_interesting);
        select(0);
        // Clearing the star on author 0's only interesting thought leaves that author listed with
        // nothing to show. Selecting position 2 then gives random somewhere to start from.
        click(R.id.ibInteresting);
        select(2);
        // Random cannot be forced, so it is pressed up to 50 times until it lands on author 0,
        // whose content must then be blank.
        for (int i = 0; i < 50 && spAuthor.getSelectedItemPosition() != 0; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_random);
            idle();
        }
        assertEquals(0, spAuthor.getSelectedItemPosition());
        assertEquals("", text(R.id.tvContent));
    }

    @Test
    public void filterKeepsOnlyInterestingAuthorsAndThoughts() {
        NavigationView navView = activity.findViewById(R.id.nav_view);
        openDrawer();
        // The drawer item's title names its next action: the filter while everything is shown, and
        // showing everything once filtered.
        assertEquals(activity.getString(R.string.action_interesting), navView.getMenu().findItem(R.id.action_interesting).getTitle());

        navigate(R.id.action_interesting);
        assertEquals("Только интересные мне мысли", ShadowToast.getTextOfLatestToast());
        // Filtering drops the one author without an interesting thought, leaving 3 of 4. The
        // chosen author has 2 interesting thoughts, and the second is index 3 among all of them.
        assertEquals(3, spAuthor.getCount());
        select(2);
        assertEquals("Платон Зорин", ((Cursor) spAuthor.getSelectedItem()).getString(1));
        assertEquals("2", text(R.id.btNext));
        click(R.id.btNext);
        assertEquals(thought(1, 3), text(R.id.tvContent));
        openDrawer();
        assertEquals(activity.getString(R.string.action_all), navView.getMenu().findItem(R.id.action_interesting).getTitle());

        navigate(R.id.action_interesting);
        assertEquals("Все мысли", ShadowToast.getTextOfLatestToast());
        assertEquals(4, spAuthor.getCount());
    }

    @Test
    public void randomMenuItemShowsThoughtOfAnotherAuthor() {
        int before = spAuthor.getSelectedItemPosition();
        // Random may pick the same author again, so it is pressed up to 50 times until the
        // selection changes.
        for (int i = 0; i < 50 && spAuthor.getSelectedItemPosition() == before; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_random);
            idle();
        }
        assertNotEquals(before, spAuthor.getSelectedItemPosition());
        int author = ((Cursor) spAuthor.getSelectedItem()).getInt(0);
        // Whatever author and position random chose, the text must match that author's thought at
        // btPrior minus 1.
        assertEquals(thought(author, Integer.parseInt(text(R.id.btPrior)) - 1), text(R.id.tvContent));
    }

    @Test
    public void aboutShowsCountsOfDatabase() {
        navigate(R.id.action_about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // Four authors and thirteen thoughts are the totals held in the asset.
        assertEquals("Авторов: 4\nМыслей: 13", ((TextView) about.findViewById(R.id.tvCounts)).getText().toString());
    }

    @Test
    public void helpOpensFromDrawer() {
        navigate(R.id.action_help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // Building it through setup only checks that the help screen starts without error.
        Robolectric.buildActivity(HelpActivity.class, intent).setup();
    }

    @Test
    public void siteLinkInDrawerHeaderOpensBrowser() {
        NavigationView navView = activity.findViewById(R.id.nav_view);
        // Clicking the first header view must start a view intent for the site address.
        navView.getHeaderView(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.app-maker.example", intent.getDataString());
    }

    @Test
    public void backClosesOpenDrawerThenFinishes() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        openDrawer();
        // The first Back closes the drawer, and settle lets the closing finish before its state is
        // read. The second Back, with the drawer closed, finishes the activity.
        activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void idle() {
        // Runs every task queued on the main looper that is due now, without moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's animation run to its end: it moves only when the window is drawn. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawWindow();
        idle();
    }

    private Bitmap drawWindow() {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so this needs a measured window; a zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void select(int position) {
        // Setting a spinner to its current position fires no selection event. The helper therefore
        // first moves to the next position, wrapping with the modulo, and then back. With 4
        // authors and position 3, the detour goes to 0.
        if (spAuthor.getSelectedItemPosition() == position) {
            spAuthor.setSelection((position + 1) % spAuthor.getCount());
            idle();
        }
        spAuthor.setSelection(position);
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void openDrawer() {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
    }

    private void navigate(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int star() {
        // Returns the resource id that Robolectric's shadow records for the star's drawable, so
        // tests can compare it with R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(R.id.ibInteresting)).getDrawable()).getCreatedFromResId();
    }

    /** The text of an author's thought at a 0-based index among all of that author's thoughts. */
    private String thought(int author, int index) {
        return column(author, index, 2);
    }

    private int flag(int author, int index) {
        // Column 3 holds the interesting flag as 0 or 1, read as text and parsed.
        return Integer.parseInt(column(author, index, 3));
    }

    /**
     * Reads expected values straight from the helper. Column 2 is the thought text and column 3
     * the flag.
     */
    private String column(int author, int index, int column) {
        VarSingleton var = VarSingleton.getInstance();
        boolean interesting = var.isInteresting();
        // The filter is switched off so getThoughts returns all of the author's thoughts, and
        // finally restores it so the activity keeps its mode even if reading throws.
        var.setInteresting(false);
        try (Cursor cursor = var.getDbHelper().getThoughts(author)) {
            // An index outside the author's thoughts leaves no current row, and getString would
            // then throw.
            cursor.moveToPosition(index);
            return cursor.getString(column);
        } finally {
            var.setInteresting(interesting);
        }
    }
}
