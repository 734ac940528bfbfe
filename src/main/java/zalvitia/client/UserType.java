/*
 * Three kinds of user, passed to ZalviTiaClient.setUserType.
 */
package zalvitia.client;

public enum UserType {
    TEACHER(),
    STUDENT(),
    ETC();
}
