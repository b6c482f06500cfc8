package com.pelvevik.dategame;

/**
 * Keeps every field as the string received, with no parsing. LeaderboardActivity passes the
 * username as the second argument, returned by getUsername.
 */
public class ListLeader {
    private String n, username, image, money;

    public ListLeader(String n, String username, String image, String money) {
        this.n = n;
        this.username = username;
        this.image = image;
        this.money = money;
    }
    public String getImage() {return image;}
    public String getMoney() {return money;}
    public String getN() {return n;}
    public String getUsername() {return username;}
}
