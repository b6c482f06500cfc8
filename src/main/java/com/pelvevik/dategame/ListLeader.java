package com.pelvevik.dategame;

/**
 * Keeps every field as the string received, with no parsing. LeaderboardActivity passes the
 * username as the second argument, returned by getPhonenumber.
 */
public class ListLeader {
    private String n, phonenumber, image, money;

    public ListLeader(String n, String phonenumber, String image, String money) {
        this.n = n;
        this.phonenumber = phonenumber;
        this.image = image;
        this.money = money;
    }
    public String getImage() {return image;}
    public String getMoney() {return money;}
    public String getN() {return n;}
    public String getPhonenumber() {return phonenumber;}
}
