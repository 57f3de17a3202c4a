/*
 * Caches chat messages per room in one SQLite table. The database handle is a static field shared
 * by every instance and set only by openDatabase; getMessages and saveMessage reopen it when
 * closed but still dereference it, and the update methods use it as is, so openDatabase must run
 * before any of them. saveMessage inserts only unseen message ids and trims the room's oldest row,
 * and getMessages reads a room back newest first.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alsarel.tulip.Type.Message;

import java.util.ArrayList;

public class MessageDatabase extends SQLiteOpenHelper {

    private static SQLiteDatabase db;

    public MessageDatabase(Context c) {
        // Schema version 1; when the stored version is lower than this number, the helper calls
        // onUpgrade.
        super(c, "data_resources.db", null, 1);
    }

    private void reset() {
    }

    public void updateStoredImage(int messageId, byte[] stored_image) {
        ContentValues values = new ContentValues();
        values.put("stored_image", stored_image);
        // Matches the message id column, not the local _id key; an unknown id changes no row.
        db.update("Message", values, "id=?", new String[]{String.valueOf(messageId)});
    }

    public void clearPush(int messageId) {
        ContentValues values = new ContentValues();
        values.put("is_push", false);
        db.update("Message", values, "id=?", new String[]{String.valueOf(messageId)});
    }

    public ArrayList<Message> getMessages(int roomId) {
        if (!db.isOpen()) openDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM Message WHERE room_id=? ORDER BY id DESC", new String[]{String.valueOf(roomId)});
        if (cursor.isClosed() || cursor.getCount() <= 0) {
            cursor.close();
            return new ArrayList<>();
        }

        ArrayList<Message> ret = new ArrayList<>();
        while (cursor.moveToNext()) {
            Message message = new Message();
            message.message_id = cursor.getInt(cursor.getColumnIndex("id"));
            message.user_id = cursor.getInt(cursor.getColumnIndex("user_id"));
            message.date = cursor.getString(cursor.getColumnIndex("date"));
            message.content = cursor.getString(cursor.getColumnIndex("content"));
            message.image = cursor.getString(cursor.getColumnIndex("image"));
            message.stored_image = cursor.getBlob(cursor.getColumnIndex("stored_image"));
            // Stored as integers, so only 1 reads as true.
            message.read = (cursor.getInt(cursor.getColumnIndex("read")) == 1);
            message.isPush = (cursor.getInt(cursor.getColumnIndex("is_push")) == 1);

            ret.add(message);
        }
        cursor.close();
        return ret;
    }

    public void saveMessage(int roomId, Message message, boolean is_push) {
        if (!db.isOpen()) openDatabase();

        // An id already stored is skipped: the existing row is not updated.
        Cursor cursor = db.rawQuery("SELECT id FROM Message WHERE id=?", new String[]{String.valueOf(message.message_id)});
        if (!cursor.isClosed() && cursor.getCount() == 0) {
            // keep at most about 20 messages per room: drop the oldest one
            Cursor roomCursor = db.rawQuery("SELECT id FROM Message WHERE room_id=? ORDER BY id", new String[]{String.valueOf(roomId)});
            // Trimming starts once the room holds more than 20 rows and removes only the lowest id
            // per call, so a room of 21 loses one and regains one, staying at 21.
            if (!roomCursor.isClosed() && roomCursor.getCount() > 20) {
                roomCursor.moveToNext();
                int old_id = roomCursor.getInt(roomCursor.getColumnIndex("id"));
                // A message older than the room's oldest row is inserted without a deletion, so
                // the room grows by one.
                if (old_id < message.message_id) {
                    db.delete("Message", "id=?", new String[] {String.valueOf(old_id)});
                }
            }
            roomCursor.close();

            ContentValues values = new ContentValues();
            values.put("id", message.message_id);
            values.put("user_id", message.user_id);
            values.put("room_id", roomId);
            values.put("date", message.date);
            values.put("image", message.image);
            values.put("content", message.content);
            values.put("stored_image", message.stored_image);
            values.put("read", message.read);
            values.put("is_push", is_push);
            db.insert("Message", null, values);
        }
        cursor.close();
    }

    public boolean isReady() {
        if (db == null) return false;
        return db.isOpen();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is a local autoincrement key; id holds the message id and is unique, and booleans
        // are kept as integers 0 or 1.
        db.execSQL("create table Message(_id integer primary key autoincrement, id integer unique not null, user_id integer not null, room_id integer not null, date text not null, image text, content text, stored_image blob, read integer not null, is_push integer not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        reset();
        onCreate(db);
    }

    public void openDatabase() {
        db = getWritableDatabase();
    }
}
