/*
 * Runs the ContactDBAuto writes inside one SQLite transaction per call, opening a fresh
 * DatabaseHelper each time and closing it afterwards. A call commits by marking the transaction
 * successful before endTransaction; any path that skips that step rolls back every row it wrote.
 * applyBatchContact also rejects contacts whose name matches, ignoring case, a valid contact of
 * the same account. It uses the static nameMatchTable, which initNameMatchTable fills from
 * ContactDB before the batch and clearNameMatchTable empties after it.
 */
package com.netease.rpmms.im.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ContactDBTransaction {
    /**
     * Maps a lowercased contact name to the id of the valid contact holding it; it is shared by
     * all calls, so applyBatchContact is synchronized around its fill, use and clear.
     */
    private static Hashtable<String, Long> nameMatchTable;

    public static boolean add163Contact(Context context, List<Contact> contacts, long accountId) {
        if (context == null) return false;

        boolean ret = true;

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        // Stops at the first null entry or failed insert; an empty list still returns true.
        for (Contact contact : contacts) {
            if (null == contact) {
                ret = false;
                break;
            }

            if (ContactDBAuto.save163Contact(db, contact) == -1) {
                ret = false;
                break;
            }
        }

        if (!ret) {
            RpmmsLog.log("-----add 163 contacts error---");
        } else {
            db.setTransactionSuccessful();
        }

        // Ending without setTransactionSuccessful rolls back every contact163 row inserted in this
        // call.
        db.endTransaction();
        dbHelper.close();

        return ret;
    }

    public static boolean replace163Contact(Context context, List<Contact> contacts, long accountId) {
        if (contacts == null) return false;

        boolean ret = true;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();

        // Clearing inside the same transaction means a failed insert below restores the old rows
        // as well as undoing the new ones.
        ContactDBAuto.clear163ContactByAccountId(db, accountId);

        for (Contact contact : contacts) {
            if (null == contact) {
                ret = false;
                RpmmsLog.log("-----add 163 contacts error---");
                db.endTransaction();
                dbHelper.close();
                return ret;
            }

            if (ContactDBAuto.save163Contact(db, contact) == -1) {
                ret = false;
                RpmmsLog.log("-----add 163 contacts error---");
                db.endTransaction();
                dbHelper.close();
                return ret;
            }
        }

        // Reached only when all inserts succeeded, so the clear and the inserts commit together.
        db.setTransactionSuccessful();
        db.endTransaction();
        dbHelper.close();

        return ret;
    }

    /**
     * Deletes the account's contact163 rows in a committed transaction; it reports true whenever
     * the context is non-null.
     */
    public static boolean clear163Contact(Context context, long accountId) {
        if (context == null) return false;

        boolean ret = true;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();

        ContactDBAuto.clear163ContactByAccountId(db, accountId);

        db.setTransactionSuccessful();
        db.endTransaction();

        dbHelper.close();
        return ret;
    }

    public synchronized static boolean applyBatchContact(Context context,
                                                         List<Contact> addConList, List<Contact> modifyConList, List<Long> deleteConList, long accountID) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The name table is loaded before the transaction starts, from the contacts as stored now,
        // minus those about to be deleted.
        initNameMatchTable(context, accountID, deleteConList);
        // Adds run first, then updates, then deletes; an early return ends the transaction without
        // marking it successful, so nothing from the batch is kept.
        db.beginTransaction();
        if (addConList != null) {
            for (Contact addCon : addConList) {
                if (null == addCon || checkAddContactName(addCon)) {
                    RpmmsLog.log("-----append null point or same name contact---");
                    db.endTransaction();
                    dbHelper.close();
                    return false;
                }
                long id = ContactDBAuto.saveContact(db, addCon);
                if (id == -1) {
                    RpmmsLog.log("-----append contacts error---");
                    db.endTransaction();
                    dbHelper.close();
                    return false;
                }
                // Writes the new row id back into the caller's contact object.
                addCon.setId(id);
            }
        }
        if (modifyConList != null) {
            for (Contact modifyCon : modifyConList) {
                if (null == modifyCon || checkUpdateContactName(modifyCon)) {
                    RpmmsLog.log("-----modify null point or same name contact---");
                    db.endTransaction();
                    dbHelper.close();
                    return false;
                }
                if (!ContactDBAuto.updateContact(db, modifyCon)) {
                    RpmmsLog.log("-----modify contacts error---");
                    db.endTransaction();
                    dbHelper.close();
                    return false;
                }
            }
        }
        if (deleteConList != null) {
            for (Long deleteCon : deleteConList) {
                if (null == deleteCon) {
                    RpmmsLog.log("-----delete contact null point---");
                    db.endTransaction();
                    dbHelper.close();
                    return false;
                }
                if (!ContactDBAuto.deleteContact(db, deleteCon)) {
                    RpmmsLog.log("-----delete contacts error---");
                    db.endTransaction();
                    dbHelper.close();
                    return false;
                }
            }
        }
        clearNameMatchTable();
        db.setTransactionSuccessful();
        db.endTransaction();

        dbHelper.close();
        return true;
    }

    private static void initNameMatchTable(Context context, long accountID, List<Long> deleteConList) {
        Hashtable<Long, String> temp;
        temp = ContactDB.getValidContactIdsAndNames(context, accountID);
        if (nameMatchTable == null) {
            nameMatchTable = new Hashtable<String, Long>();
        } else {
            nameMatchTable.clear();
        }

        if (deleteConList != null) {
            for (int i = 0; i < deleteConList.size(); i++) {
                Long id = deleteConList.get(i);
                // Names of contacts being deleted in this batch are dropped so that other contacts
                // may take them.
                if (temp.containsKey(id)) temp.remove(id);
            }
        }

        Enumeration<Long> enu = temp.keys();
        while (enu.hasMoreElements()) {
            Long id = enu.nextElement();
            // Inverts the map with lowercased keys: {5:"Tom", 7:"Ann"} with 7 being deleted leaves
            // {"tom":5}. If two contacts share a lowercased name, whichever comes later in the
            // enumeration wins.
            nameMatchTable.put((temp.get(id)).toLowerCase(), id);
        }
    }

    // check whether two contact which having valid name have the same name before user modify.
    private static boolean checkUpdateContactName(Contact modifyCon) {
        if (modifyCon == null) {
            return false;
        }
        if (!modifyCon.isValid()) {
            return false;
        }
        // Only valid contacts are checked, and a clash is a stored name held by a different id:
        // with {"tom":5}, contact 5 renamed "TOM" passes, while contact 9 named "Tom" is rejected.
        Long value = nameMatchTable.get(modifyCon.getName().toLowerCase());
        if (value == null) return false;
        return value.longValue() != modifyCon.getId();
    }

    private static void clearNameMatchTable() {
        if (nameMatchTable != null) {
            nameMatchTable.clear();
        }
    }

    private static boolean checkAddContactName(Contact addCon) {
        if (addCon == null) {
            return false;
        }
        if (!addCon.isValid()) {
            return false;
        }
        // A valid new contact clashes whenever its lowercased name is already in the table,
        // whatever its own id.
        Long value = nameMatchTable.get(addCon.getName().toLowerCase());
        if (value != null) return true;
        return false;
    }
}
