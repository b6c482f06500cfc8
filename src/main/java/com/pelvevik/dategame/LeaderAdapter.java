/*
 * Binds a list of ListLeader entries to leader_item rows in a RecyclerView: rank, username and
 * money text plus an avatar loaded by Glide. The first three positions get a trophy image, white
 * rank text and their own background color; later rows hide the trophy and use a white background.
 * Two helpers download a bitmap over a plain URL connection and block the calling thread until the
 * image is read.
 */
package com.pelvevik.dategame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class LeaderAdapter extends RecyclerView.Adapter<LeaderAdapter.ViewHolder> {
    private Context context;
    /**
     * Kept by reference, not copied, so changes the caller makes to this list show only after one
     * of the adapter's notify methods is called.
     */
    private List<ListLeader> listLeader;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rbgitem;
        public TextView tv_n, tv_username, tv_money;
        public ImageView imgDp, imgTrophy;
        public RelativeLayout rl_leader;

        public ViewHolder(View v) {
            super(v);
            tv_n = (TextView) v.findViewById(R.id.n);
            tv_username = (TextView) v.findViewById(R.id.username);
            tv_money = (TextView) v.findViewById(R.id.money);
            imgTrophy = (ImageView) v.findViewById(R.id.trophy);
            // The profilepic view is cast to CircleImageView, so the layout must declare that
            // widget type there or the cast throws ClassCastException.
            imgDp = (CircleImageView) v.findViewById(R.id.profilepic);
            rbgitem = (RelativeLayout) v.findViewById(R.id.bgitem);
        }
    }

    public LeaderAdapter(List<ListLeader> listLeader, Context context) {
        this.listLeader = listLeader;
        this.context = context;
    }

    /**
     * This takes http and https URLs. It returns null on IOException or when the data cannot be
     * decoded.
     */
    public static Bitmap getBitmapFromURL(String src) {

        Bitmap myBitmap = null;
        HttpURLConnection connection = null;

        try {
            Log.e("src",src);
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            Log.e("Bitmap","returned");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception",e.getMessage());
        } finally {
            // Disconnecting in finally releases the connection whether decoding succeeded, failed
            // or threw.
            if (connection != null) connection.disconnect();
        }
        return myBitmap;

    }

    /**
     * Unlike getBitmapFromURL, this catches every Exception, not only IOException, and reads
     * through a BufferedInputStream; it returns null on any failure and logs through MyLog. It is
     * an instance method, not static.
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
            MyLog.e(Constants.TAG, "Error getting bitmap", e);
        }catch (Exception e12){
            MyLog.e2(Constants.TAG,e12.toString(),e12);
        }
        return bm;
    }

    @Override
    public int getItemCount() {
        return listLeader.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        final ListLeader collection = this.listLeader.get(position);
        viewHolder.tv_n.setText(collection.getN());
        viewHolder.tv_username.setText(collection.getUsername());
        viewHolder.tv_money.setText(collection.getMoney());

        ImageLoader imageLoader = ImageLoader.getInstance();
        // An empty image string falls back to a fixed blank-avatar URL. In both cases the
        // blank_avatar drawable shows while loading, DiskCacheStrategy.ALL caches the image on
        // disk, and dontAnimate stops the fade-in.
        if(!collection.getImage().equals(""))
        {
            Glide.with(this.context).load(collection.getImage()).
                    placeholder(R.drawable.blank_avatar).
                    diskCacheStrategy(DiskCacheStrategy.ALL).
                    dontAnimate().
                    into(viewHolder.imgDp);
        } else {
            Glide.with(this.context).load("https://avatars.example/images/blank_avatar.png").
                    placeholder(R.drawable.blank_avatar).
                    diskCacheStrategy(DiskCacheStrategy.ALL).
                    dontAnimate().
                    into(viewHolder.imgDp);
        }

        // Every branch sets trophy visibility, rank text color and background, which a recycled
        // holder needs so a row moved out of the top three does not keep its trophy or color. E.g.
        // a holder that showed position 1 and is reused at position 5 gets its trophy hidden and
        // its background reset to white.
        if (position>2) {
            viewHolder.imgTrophy.setVisibility(View.INVISIBLE);
            viewHolder.tv_n.setTextColor(ContextCompat.getColor(context, R.color.colorTextDefault));
            viewHolder.rbgitem.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
        } else {
            viewHolder.imgTrophy.setVisibility(View.VISIBLE);
            viewHolder.tv_n.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        }

        // Positions are zero-based, so 0, 1 and 2 are the first three ranks, each with its own
        // trophy drawable and win color.
        if (position==0) {
            Glide.with(this.context)
                    .load(R.drawable.trophy)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate()
                    .into( viewHolder.imgTrophy);
            viewHolder.rbgitem.setBackgroundColor(ContextCompat.getColor(context, R.color.win1));
        }
        else if (position==1) {
            Glide.with(this.context)
                    .load(R.drawable.trophy2)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate()
                    .into( viewHolder.imgTrophy);
            viewHolder.rbgitem.setBackgroundColor(ContextCompat.getColor(context, R.color.win2));
        }
        else if (position==2) {
            Glide.with(this.context)
                    .load(R.drawable.trophy3)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate()
                    .into( viewHolder.imgTrophy);
            viewHolder.rbgitem.setBackgroundColor(ContextCompat.getColor(context, R.color.win3));
        }
        MyLog.i(Constants.TAG,"leader : "+position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // attachToRoot is false because RecyclerView adds the view itself; passing the parent
        // still lets the inflater apply the row's layout params.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.leader_item, viewGroup, false);

        return new ViewHolder(view);
    }
}
