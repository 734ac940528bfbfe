/*
 * Declares the read, count, insert, update and delete operations on HistoryData records, one at a
 * time, in batches or all at once.
 */
package com.skt.prod.together.contact.provider.dao;

import com.skt.prod.together.contact.provider.data.HistoryData;

import java.util.List;

public interface HistoryDao {
    public abstract void deleteHistoryList(List<HistoryData> allValues);

    List<HistoryData> getAllHistory();

    HistoryData findHistoryById(long noId);

    int countHistory();

    void insertHistory(HistoryData... history);

    void deleteAllHistory();

    void deleteHistory(HistoryData history);

    void updateHistory(HistoryData... history);
}
