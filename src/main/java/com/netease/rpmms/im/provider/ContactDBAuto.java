/*
 * Writes contact rows to SQLite through a database the caller passes in. 163 contacts go to the
 * contact163 table as single rows. Ordinary contacts go to the contact table, and their mobiles
 * and emails go to the mobile and email tables, linked by belongtocontact. The insert and update
 * statements use the OR ROLLBACK conflict clause, so a constraint failure rolls back the enclosing
 * transaction; none of these methods begins or commits a transaction itself. Failures show up as a
 * -1 id or false, and a corrupt-database exception is printed and rethrown after the statement is
 * closed.
 */
package com.netease.rpmms.im.provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteStatement;

import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsEmailAddress;
import com.netease.rpmms.im.service.RpmmsIMAddress;
import com.netease.rpmms.utils.pinyin.PinYin1;

import java.util.List;

/**
 * Holds only static helpers; each takes the open database as its first argument and returns false
 * or -1 at once when it is null.
 */
public class ContactDBAuto {
    /**
     * Removes every contact163 row whose belongtoaccount equals the id; it returns true for any
     * non-null database, even when no row matched.
     */
    public static boolean clear163ContactByAccountId(SQLiteDatabase db, long accountId) {
        if (db == null) return false;
        db.delete("contact163", "belongtoaccount" + "=" + accountId, null);

        return true;
    }

    /**
     * Deletes the contact row, then its child mobile and email rows; true only means the database
     * was non-null, not that a row with this id existed.
     */
    public static boolean deleteContact(SQLiteDatabase db, long contactId) {
        if (db == null) return false;
        db.delete("contact", "_id" + "=" + contactId, null);
        db.delete("mobile", "belongtocontact" + "=" + contactId, null);
        db.delete("email", "belongtocontact" + "=" + contactId, null);

        return true;
    }

    public static long save163Contact(SQLiteDatabase db, Contact contact) {
        if (db == null || contact == null) return -1;

        SQLiteStatement statement = null;
        StringBuilder sqlStr = new StringBuilder("");
        StringBuffer tempStr = new StringBuffer("");
        // OR ROLLBACK makes a constraint conflict undo the whole surrounding transaction rather
        // than just this insert.
        sqlStr.append(" INSERT OR ROLLBACK INTO ").append("contact163").append("(").append("name").append(",").append("mobiles").append(",").append("emails").append(",").append("belongtoaccount").append(",").append("pinyin").append(",").append("firstletter").append(")").append(" VALUES(").append("?,?,?,?,?,?").append(");");

        long contactId = -1;

        try {
            statement = db.compileStatement(sqlStr.toString());
            statement.bindString(1, contact.getName());

            // mobiles and emails are stored as comma separated lists
            String mobiles;
            // The raw List cast reinterprets the address list as RpmmsIMAddress elements; each
            // element must really be one, or the loop throws ClassCastException.
            for (RpmmsIMAddress p : (List<RpmmsIMAddress>) (List) contact.getMobileAddress()) {
                tempStr.append(p.getFullName()).append(",");
            }
            mobiles = tempStr.toString();
            // Emptying the shared buffer keeps the mobile text out of the email list built next.
            tempStr.setLength(0);
            // Drops the trailing comma: mobiles "a" and "b" build "a,b," and bind "a,b"; an empty
            // list binds an empty string.
            statement.bindString(2, mobiles.length() > 0 ? mobiles.substring(0, mobiles.length() - 1) : mobiles);

            String emails;
            for (RpmmsEmailAddress e : (List<RpmmsEmailAddress>) (List) contact.getEmailAddress()) {
                tempStr.append(e.getFullName()).append(",");
            }
            emails = tempStr.toString();
            tempStr.setLength(0);
            statement.bindString(3, emails.length() > 0 ? emails.substring(0, emails.length() - 1) : emails);

            statement.bindLong(4, contact.getAccountId());
            // The pinyin helper returns an array whose first entry fills the pinyin column and
            // whose second fills the firstletter column.
            String[] pinYinInfo = PinYin1.getInstance().getPinYin(contact.getName());
            statement.bindString(5, pinYinInfo[0]);
            statement.bindString(6, pinYinInfo[1]);

            // executeInsert yields the new row id, or -1 when the insert fails.
            contactId = statement.executeInsert();
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
            // Rethrown so the caller sees the corruption; the finally block still closes the
            // statement first.
            throw e;
        } finally {
            if (null != statement)
                statement.close();
        }

        if (contactId == -1) {
            return -1;
        }

        return contactId;
    }

    /**
     * Inserts the contact row, then one mobile row per mobile address and one email row per email
     * address, all pointing at the new id. Returns that id, or -1 if any insert fails. Rows
     * written before a failure stay until the caller's transaction is rolled back.
     */
    public static long saveContact(SQLiteDatabase db, Contact contact) {
        if (db == null) return -1;
        if (contact == null) return -1;

        SQLiteStatement statement = null;
        StringBuilder sqlStr = new StringBuilder("");
        sqlStr.append(" INSERT OR ROLLBACK INTO ").append("contact").append("(").append("serveruid").append(",").append("name").append(",").append("mobiledefault").append(",").append("mobilehotspot").append(",").append("emailhotspot").append(",").append("version").append(",").append("valid").append(",").append("islog").append(",").append("belongtoaccount").append(",").append("pinyin").append(",").append("firstletter").append(")").append(" VALUES(").append("?,?,?,?,?,?,?,?,?,?,?").append(");");

        long contactId = -1;
        try {
            statement = db.compileStatement(sqlStr.toString());
            statement.bindLong(1, contact.getServerId());
            statement.bindString(2, contact.getName());
            // mobiledefault holds the full name of the contact's default address, or NULL when it
            // has none.
            if (contact.getAddress() != null)
                statement.bindString(3, contact.getAddress().getFullName());
            else statement.bindNull(3);
            statement.bindLong(4, contact.getMobileHotspot());
            statement.bindLong(5, contact.getEmailHotspot());
            statement.bindLong(6, contact.getVersion());
            // Booleans are stored as 1 or 0.
            statement.bindLong(7, contact.isValid() ? 1 : 0);
            statement.bindLong(8, contact.isLog() ? 1 : 0);
            statement.bindLong(9, contact.getAccountId());
            statement.bindString(10, contact.getPinyin());
            statement.bindString(11, contact.getFirstLetter());

            contactId = statement.executeInsert();
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (null != statement)
                statement.close();
        }

        if (contactId == -1) {
            return -1;
        }

        List<Address> list;
        int length;
        // The builder is reused for each child insert and is emptied before every statement is
        // built.
        sqlStr.delete(0, sqlStr.length());
        list = contact.getMobileAddress();
        length = list.size();
        if (list != null && length > 0) {
            for (int index = 0; index < length; index++) {
                sqlStr.append(" INSERT OR ROLLBACK INTO ").append("mobile").append("(").append("mobile").append(",").append("state").append(",").append("belongtocontact").append(")").append(" VALUES(").append("?,?,?").append(");");
                // Mobile entries are cast to RpmmsIMAddress because their state is stored too;
                // email rows need only the base Address.
                RpmmsIMAddress address = (RpmmsIMAddress) list.get(index);
                long id = -1;
                try {
                    statement = db.compileStatement(sqlStr.toString());
                    statement.bindString(1, address.getFullName());
                    statement.bindLong(2, address.getState());
                    statement.bindLong(3, contactId);

                    id = statement.executeInsert();
                } catch (SQLiteDatabaseCorruptException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    if (null != statement)
                        statement.close();
                }

                // Stops at the first failed child insert, so later addresses are not written.
                if (id == -1) {
                    return -1;
                }

                sqlStr.delete(0, sqlStr.length());
            }
        }

        sqlStr.delete(0, sqlStr.length());
        list = contact.getEmailAddress();
        length = list.size();
        if (list != null && length > 0) {
            // Each email becomes its own row carrying the address text and the owning contact id.
            for (int index = 0; index < length; index++) {
                sqlStr.append(" INSERT OR ROLLBACK INTO ").append("email").append("(").append("email").append(",").append("belongtocontact").append(")").append(" VALUES(").append("?,?").append(");");
                Address address = list.get(index);
                long id = -1;
                try {
                    statement = db.compileStatement(sqlStr.toString());
                    statement.bindString(1, address.getFullName());
                    statement.bindLong(2, contactId);

                    id = statement.executeInsert();
                } catch (SQLiteDatabaseCorruptException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    if (null != statement)
                        statement.close();
                }

                if (id == -1) {
                    return -1;
                }

                sqlStr.delete(0, sqlStr.length());
            }
        }

        // Reached only when the contact row and every child row were inserted.
        return contactId;
    }

    /**
     * Rewrites the contact row whose _id equals contact.getId(), then replaces its child rows;
     * returns false if any child insert fails.
     */
    public static boolean updateContact(SQLiteDatabase db, Contact contact) {
        if (db == null) return false;
        if (contact == null) return false;

        SQLiteStatement statement = null;
        StringBuilder sqlStr = new StringBuilder("");
        sqlStr.append(" UPDATE OR ROLLBACK ").append("contact").append(" SET ").append("serveruid").append("=?,").append("name").append("=?,").append("mobiledefault").append("=?,").append("mobilehotspot").append("=?,").append("emailhotspot").append("=?,").append("version").append("=?,").append("valid").append("=?,").append("islog").append("=?,").append("belongtoaccount").append("=?,").append("pinyin").append("=?,").append("firstletter").append("=?").append(" WHERE ").append("_id").append("=?").append(";");
        try {
            statement = db.compileStatement(sqlStr.toString());
            statement.bindLong(1, contact.getServerId());
            statement.bindString(2, contact.getName());
            if (contact.getAddress() != null)
                statement.bindString(3, contact.getAddress().getFullName());
            else statement.bindNull(3);
            statement.bindLong(4, contact.getMobileHotspot());
            statement.bindLong(5, contact.getEmailHotspot());
            statement.bindLong(6, contact.getVersion());
            statement.bindLong(7, contact.isValid() ? 1 : 0);
            statement.bindLong(8, contact.isLog() ? 1 : 0);
            statement.bindLong(9, contact.getAccountId());
            statement.bindString(10, contact.getPinyin());
            statement.bindString(11, contact.getFirstLetter());
            // The twelfth parameter fills the WHERE _id clause, so the row to update is chosen by
            // the contact's own id.
            statement.bindLong(12, contact.getId());

            // execute reports no row count, so an id that matches no row still goes on to the
            // child rewrite.
            statement.execute();
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (null != statement)
                statement.close();
        }

        // Removing all existing mobile and email rows before reinserting makes the stored lists
        // mirror the contact exactly: an address dropped from the contact disappears, and none are
        // duplicated.
        db.delete("mobile", "belongtocontact" + "=" + contact.getId(), null);
        db.delete("email", "belongtocontact" + "=" + contact.getId(), null);

        List<Address> list;
        int length;
        sqlStr.delete(0, sqlStr.length());
        list = contact.getMobileAddress();
        length = list.size();
        if (list != null && length > 0) {
            for (int index = 0; index < length; index++) {
                sqlStr.append(" INSERT OR ROLLBACK INTO ").append("mobile").append("(").append("mobile").append(",").append("state").append(",").append("belongtocontact").append(")").append(" VALUES(").append("?,?,?").append(");");
                RpmmsIMAddress address = (RpmmsIMAddress) list.get(index);
                long id = -1;
                try {
                    statement = db.compileStatement(sqlStr.toString());
                    statement.bindString(1, address.getFullName());
                    statement.bindLong(2, address.getState());
                    statement.bindLong(3, contact.getId());

                    id = statement.executeInsert();
                } catch (SQLiteDatabaseCorruptException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    if (null != statement)
                        statement.close();
                }

                // Returning false here leaves the old child rows deleted; only the caller's
                // transaction can restore them.
                if (id == -1) {
                    return false;
                }

                sqlStr.delete(0, sqlStr.length());
            }
        }

        sqlStr.delete(0, sqlStr.length());
        list = contact.getEmailAddress();
        length = list.size();
        if (list != null && length > 0) {
            for (int index = 0; index < length; index++) {
                sqlStr.append(" INSERT OR ROLLBACK INTO ").append("email").append("(").append("email").append(",").append("belongtocontact").append(")").append(" VALUES(").append("?,?").append(");");
                Address address = list.get(index);
                long id = -1;
                try {
                    statement = db.compileStatement(sqlStr.toString());
                    statement.bindString(1, address.getFullName());
                    statement.bindLong(2, contact.getId());

                    id = statement.executeInsert();
                } catch (SQLiteDatabaseCorruptException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    if (null != statement)
                        statement.close();
                }

                if (id == -1) {
                    return false;
                }

                sqlStr.delete(0, sqlStr.length());
            }
        }

        return true;
    }
}
