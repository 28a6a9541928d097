/*
 * Stores the per-user book shelf and the download records of book files in SQLite, using plain SQL
 * with bound arguments. Shelf rows are written with REPLACE and read back through one private
 * query that maps the columns in BOOK_COLUMNS order. Download rows are keyed by an entry id built
 * by MedicalBook or BookDirDownloadEntry. queryFile reports only finished downloads whose file is
 * still on disk. Errors are printed and swallowed, leaving empty or null results.
 */
package com.evrovan.medicalrecord.bookdownload;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicinelib.download.DownloadEntry;

import java.io.File;
import java.util.ArrayList;

/**
 * The shelf (book_shelf, per uid) and the downloaded files of the books (download_entry).
 */
public class BookDownloadDao {
    /**
     * Column order here must match the argument order in saveBook and the cursor indexes 0 to 12
     * in query.
     */
    private static final String BOOK_COLUMNS =
            "id,type,info,author,fav_id,img,num,abs,name1,name,create_time,grade,dynasty";

    /**
     * A shared helper instance; every read and write here goes through its databases.
     */
    private DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();

    public void saveBook(MedicalBook book, String uid) {
        try {
            // Fourteen placeholders: uid first, then the thirteen BOOK_COLUMNS. A REPLACE that
            // clashes with an existing key deletes that row and inserts a new one, normally with a
            // new rowid, which moves the book to the front of queryAllBook.
            dataBaseHelper.getWritableDatabase().execSQL(
                    "REPLACE INTO book_shelf (uid," + BOOK_COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{uid, book.getId(), book.getType(), book.getInfo(), book.getAuthor(),
                            book.getFavId(), book.getImg(), book.getNum(), book.getAbs(), book.getBookName(),
                            book.getName(), book.getCreateTime(), book.getGrade(), book.getDynasty()});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void deleteBook(MedicalBook book, String uid) {
        try {
            dataBaseHelper.getWritableDatabase().execSQL("DELETE FROM book_shelf WHERE uid=? AND id=?",
                    new Object[]{uid, book.getId()});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * null when the user has no such book on the shelf.
     */
    public MedicalBook queryBook(String uid, String bookId) {
        ArrayList<MedicalBook> books = query("uid=? AND id=?", new String[]{uid, bookId});
        return books.size() > 0 ? books.get(0) : null;
    }

    /**
     * The user's shelf, the book saved last first.
     */
    public ArrayList<MedicalBook> queryAllBook(String uid) {
        return query("uid=?", new String[]{uid});
    }

    private ArrayList<MedicalBook> query(String where, String[] args) {
        ArrayList<MedicalBook> books = new ArrayList<>();
        try {
            SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
            // The where text is pasted into the SQL, so only fixed clauses belong there; values
            // travel in args.
            Cursor c = db.rawQuery("SELECT " + BOOK_COLUMNS + " FROM book_shelf WHERE " + where
                    + " ORDER BY rowid DESC", args);
            while (c.moveToNext()) {
                // The name1 column is read into position 8 and name into 9, matching saveBook,
                // which writes getBookName into name1 and getName into name.
                books.add(new MedicalBook(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getInt(6), c.getString(7), c.getString(8),
                        c.getString(9), c.getLong(10), c.getInt(11), c.getString(12)));
            }
            c.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return books;
    }

    /**
     * The path of a finished download of a book: kind 0 its text, 1 its directory; null when none.
     */
    public String queryFile(String bookId, int kind) {
        // Any kind other than 0 means the directory; for example bookId "42" with kind 1 looks up
        // the entry id "42_dir".
        String entryId = kind == 0 ? new MedicalBook(bookId, null).getEntryId()
                : new BookDirDownloadEntry(bookId).getEntryId();
        String path = null;
        try {
            Cursor c = dataBaseHelper.getReadableDatabase().rawQuery(
                    "SELECT file_name FROM download_entry WHERE entry_id=? AND status=?",
                    new String[]{entryId, String.valueOf(DownloadEntry.FINISHED)});
            // Only the first matching row is used.
            if (c.moveToNext()) {
                path = c.getString(0);
            }
            c.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A record whose file was removed from disk counts as no download, so callers fetch it
        // again.
        return path != null && new File(path).exists() ? path : null;
    }

    public void saveEntry(DownloadEntry entry) {
        try {
            // Each progress save rewrites the whole row for this entry id.
            dataBaseHelper.getWritableDatabase().execSQL(
                    "REPLACE INTO download_entry (entry_id,id,data_url,total_length,current_length,status,file_name)"
                            + " VALUES (?,?,?,?,?,?,?)",
                    new Object[]{entry.getEntryId(), entry.getId(), entry.getDataUrl(), entry.getTotalLength(),
                            entry.getCurrentLength(), entry.getStatus(), entry.getFileName()});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Forgets a download and removes its file, so the next request downloads it again.
     */
    public void deleteEntry(DownloadEntry entry) {
        try {
            // The row is removed first, whether or not the file delete below succeeds.
            dataBaseHelper.getWritableDatabase().execSQL("DELETE FROM download_entry WHERE entry_id=?",
                    new Object[]{entry.getEntryId()});
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // An empty file name means nothing was written yet, so there is no file to remove.
        if (entry.getFileName().length() > 0) {
            new File(entry.getFileName()).delete();
        }
    }
}
