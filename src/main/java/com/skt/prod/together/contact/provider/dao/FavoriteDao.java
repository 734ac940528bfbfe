/*
 * Declares Room access to the FavoriteData table: inserts that replace rows on a key conflict,
 * lookups by id or display name, updates, single and full deletes, and counts. getAll, getAllList,
 * getAllEntries and getAllItems run the same name-sorted query, as do count and getCount.
 * getAllLiveData offers that same list as observable LiveData.
 */
package com.skt.prod.together.contact.provider.dao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.skt.prod.together.contact.provider.data.FavoriteData;

import java.util.List;

@Dao
public interface FavoriteDao {
    /**
     * With REPLACE, an entry whose key already exists removes the old row and writes the new one,
     * instead of failing.
     */
    @Insert(onConflict = REPLACE)
    void insert(FavoriteData... favoriteData);

    @Query("SELECT * FROM FavoriteData ORDER BY mDisplayName ASC")
    List<FavoriteData> getAll();

    /**
     * Room re-runs this query and posts a new list whenever FavoriteData changes while the
     * LiveData is observed.
     */
    @Query("SELECT * FROM FavoriteData ORDER BY mDisplayName ASC")
    LiveData<List<FavoriteData>> getAllLiveData();

    @Query("SELECT * FROM FavoriteData ORDER BY mDisplayName ASC")
    List<FavoriteData> getAllList();

    @Query("SELECT * FROM FavoriteData ORDER BY mDisplayName ASC")
    List<FavoriteData> getAllEntries();

    /**
     * Returns null when no row has the given id.
     */
    @Query("SELECT * FROM FavoriteData WHERE id = :id")
    FavoriteData findById(long id);

    @Query("SELECT * FROM FavoriteData WHERE mDisplayName = :name ORDER BY mDisplayName ASC")
    FavoriteData findByName(String name);

    @Update
    void update(FavoriteData... favoriteData);

    @Delete
    void delete(FavoriteData favoriteData);

    @Query("DELETE FROM FavoriteData ")
    void deleteAll();

    @Query("SELECT COUNT(*) FROM FavoriteData;")
    int getCount();

    @Query("SELECT * from FavoriteData ORDER BY mDisplayName ASC")
    List<FavoriteData> getAllItems();

    @Query("SELECT COUNT(*) FROM FavoriteData;")
    int count();

}
