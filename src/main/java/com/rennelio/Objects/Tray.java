package com.rennelio.Objects;

public class Tray {

    private long id;

    private SearchUser user;

    public SearchUser getUser() {
        return user;
    }
}
