/*
 * Holds the state that MainActivity and DataBase share: the one database helper, the "interesting
 * only" flag and the author search prefix. getInstance creates the instance on its first call and
 * returns that same object afterwards.
 */
package pro.jaltalix.thoughts;

public class VarSingleton {

    private static VarSingleton instance;
    private DataBase dbHelper;
    private boolean interesting = false;
    /**
     * The prefix is null until setAuthor runs; MainActivity sets it before the first query.
     */
    private String author;

    private VarSingleton() {
    }

    public static VarSingleton getInstance() {
        if (instance == null) {
            instance = new VarSingleton();
        }
        return instance;
    }

    public DataBase getDbHelper() {
        return dbHelper;
    }

    public void setDbHelper(DataBase dbHelper) {
        this.dbHelper = dbHelper;
    }

    public boolean isInteresting() {
        return interesting;
    }

    public void setInteresting(boolean interesting) {
        this.interesting = interesting;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
