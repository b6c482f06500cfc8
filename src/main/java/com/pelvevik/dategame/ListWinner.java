/*
 * Holds one winner entry as four strings (rank, username, image and money), set once in the
 * constructor and returned unchanged by the getters.
 */
package com.pelvevik.dategame;

public class ListWinner {
    private String winn, winusername, winimage, winmoney;

    public ListWinner(String winn, String winusername, String winimage, String winmoney) {
        this.winn = winn;
        this.winusername = winusername;
        this.winimage = winimage;
        this.winmoney = winmoney;
    }
    public String getWinimage() {return winimage;}
    public String getWinmoney() {return winmoney;}
    public String getWinn() {return winn;}
    public String getWinusername() {return winusername;}
}
