package app;

public final class DbConstants {
    /** The first 16 bytes of every SQLite database file: "SQLite format 3" and a NUL. */
    public static final byte[] SQLITE_FILE_HEADER = {
            'S', 'Q', 'L', 'i', 't', 'e', ' ', 'f', 'o', 'r', 'm', 'a', 't', ' ', '3', 0};

    private DbConstants() {
    }
}
