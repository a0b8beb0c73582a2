package com.rennelio.Objects;

public class Subscriptions {

    private String title;

    private String expiresAt;

    public String getTitle() {
        return title;
    }

    public String getExpiresAt() {
        return expiresAt;
    }
}
