package zalvitia.client;

import app.model.timetable.ClassSchedule;

import java.util.List;

/**
 * Implementations rename these parameters, but Java binds arguments by position, so callers must
 * keep this order.
 */
public interface ListListener {
    void onMessages(String type, String id, List<ClassSchedule> messages);
}
