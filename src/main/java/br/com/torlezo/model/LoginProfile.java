package br.com.torlezo.model;

/** A saved sign-in: the profile's name, the server URL and the account. */
public final class LoginProfile {
    public final String name;
    public final String host;
    public final String username;
    public final String password;

    public LoginProfile(String name, String host, String username, String password) {
        this.name = name;
        this.host = host;
        this.username = username;
        this.password = password;
    }
}
