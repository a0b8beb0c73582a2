package com.rennelio.Objects;

public class ProfileObject {

    private String profilePicUrl;

    private String username;

    private String fullName;

    private int followerCount;

    private int followCount;

    private int rennelioFriends;

    private int queriesToMe;

    private int queries;

    private StoryHiders storyHiders;

    public static class StoryHiders {

        private boolean isCompleted;

        private String active;

        public boolean isCompleted() {
            return isCompleted;
        }

        public String getActive() {
            return active;
        }
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getFollowCount() {
        return followCount;
    }

    public int getRennelioFriends() {
        return rennelioFriends;
    }

    public int getQueriesToMe() {
        return queriesToMe;
    }

    public int getQueries() {
        return queries;
    }

    public StoryHiders getStoryHiders() {
        return storyHiders;
    }
}
