/*
 * Plain holder for the phone model, phone OS and app version strings, with a getter and setter for
 * each field and a toString that prints all three quoted.
 */
package ai.nreal.nebula.logCenter;

public class AppInfoMsg {

    String phone_model;
    String phone_os;
    String app_version;

    public String getPhone_model() {
        return phone_model;
    }

    public void setPhone_model(String phone_model) {
        this.phone_model = phone_model;
    }

    public String getPhone_os() {
        return phone_os;
    }

    public void setPhone_os(String phone_os) {
        this.phone_os = phone_os;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    @Override
    public String toString() {
        // Fields that were never set print as 'null' inside the quotes, for example
        // phone_os='null'.
        return "AppInfoMsg{" +
                "phone_model='" + phone_model + '\'' +
                ", phone_os='" + phone_os + '\'' +
                ", app_version='" + app_version + '\'' +
                '}';
    }
}
