/*
 * Declares the Room reads and writes for the B2bGroupData table, with each row mapped to a
 * ContactGroup. Reads are sorted by mDisplayName, insert and update take any number of groups, and
 * deleteAll empties the table.
 */
package com.skt.prod.together.contact.provider.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.skt.prod.together.contact.provider.data.ContactGroup;

import java.util.List;

@Dao
public interface B2bGroupDao {
    @Query("SELECT * FROM B2bGroupData ORDER BY mDisplayName ASC")
    List<ContactGroup> getAll();

    /**
     * Returns a single group. When several rows share the name, the ORDER BY on that equal name
     * does not fix which one comes back.
     */
    @Query("SELECT * FROM B2bGroupData WHERE mDisplayName = :displayName ORDER BY mDisplayName ASC")
    ContactGroup findByDisplayName(String displayName);

    @Insert
    void insert(ContactGroup... ContactGroups);

    @Update
    void update(ContactGroup... ContactGroups);

    @Query("DELETE FROM B2bGroupData ")
    void deleteAll();

    @Query("SELECT COUNT(*) FROM B2bGroupData;")
    int count();

}
