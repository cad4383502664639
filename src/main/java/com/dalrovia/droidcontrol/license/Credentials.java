package com.dalrovia.droidcontrol.license;

/**
 * Portal user name (the e-mail address) and password, as the credentials form shows them.
 */
public class Credentials {

    private final String username;
    private final String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
