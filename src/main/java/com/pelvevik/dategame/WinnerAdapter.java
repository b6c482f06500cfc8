/*
 * Binds each ListWinner to a winner_item row, showing username and money as text and loading the
 * avatar with Glide. The list is held by reference, so its size and contents at bind time decide
 * what the RecyclerView shows.
 */
package com.pelvevik.dategame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class WinnerAdapter extends RecyclerView.Adapter<WinnerAdapter.ViewHolder> {


    private List<ListWinner> listWinner;
    private Context context;

    //getting the context and winner list with constructor
    public WinnerAdapter(List<ListWinner> listWinner, Context context) {
        this.listWinner = listWinner;
        this.context = context;

    }
    /**
     * Blocks the calling thread while it opens the URL, reads the stream and decodes it. It
     * returns null when the connection or read throws IOException, including a malformed URL, or
     * when BitmapFactory cannot decode the bytes.
     */
    private Bitmap getImageBitmap(String url) {
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {

            MyLog.e("Trivia", "Error getting bitmap", e);
        }
        return bm;
    }
    @Override
    public WinnerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false applies the parent's layout params,
        // while leaving RecyclerView to add the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.winner_item, parent, false);
        return new WinnerAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(WinnerAdapter.ViewHolder holder, int position) {

        ListWinner listItem = listWinner.get(position);

        //Showing data on the views
        holder.tv_username.setText(listItem.getWinusername());
        holder.tv_money.setText(listItem.getWinmoney());
        // An empty image field falls back to a fixed default avatar URL. In both branches the
        // bundled blank avatar shows while loading, ALL caches both the original and the resized
        // image on disk, and dontAnimate sets the result without a transition.
        if(!listItem.getWinimage().equals("")) {
            Glide.with(context).load(listItem.getWinimage()).placeholder(R.drawable.blank_avatar).diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(holder.imgDp);
        }
        else {
            Glide.with(context).load("https://cdn.example/images/blank_avatar.png").placeholder(R.drawable.blank_avatar).diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(holder.imgDp);
        }

        MyLog.i("Trivia","winner : "+ position);



    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so entries added after the adapter is set appear only once the
        // RecyclerView is told of the change.
        return listWinner.size();
    }


    //Class to find and save the views of the layout
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_n, tv_username, tv_money;
        public ImageView imgTrophy;
        public ImageView imgDp;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_username = (TextView) itemView.findViewById(R.id.username);
            tv_money = (TextView) itemView.findViewById(R.id.money);
            // The cast requires the profilepic view in winner_item to be a CircleImageView; any
            // other view type fails here with ClassCastException.
            imgDp = (CircleImageView) itemView.findViewById(R.id.profilepic);
        }
    }

}
