/*
 * Binds a list of Video records to the rows of a list shown by HomeActivity. getView reuses
 * recycled rows through a ViewHolder kept in each row's tag, and shows a loading overlay unless
 * the video's mp4 field contains ".mp4". It starts an asynchronous thumbnail load through
 * Universal Image Loader with in-memory caching. The upload timestamp is turned from "yyyy-MM-dd
 * HH:mm:ss" into "dd-MM-yyyy" by the two private helpers, which run in sequence for every row.
 */
package com.fenlevo.iwishuandroid;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdapterVideos extends ArrayAdapter<Video> {

    protected HomeActivity context;
    private List<Video> list;
    /**
     * One options object is shared by every thumbnail load; cacheInMemory keeps decoded bitmaps in
     * memory, so a row that scrolls back into view can reuse its image.
     */
    private DisplayImageOptions displayOptions;

    public AdapterVideos(HomeActivity context, List<Video> list) {

        super(context, R.layout.list_item_layout_video, list);
        this.context = context;
        this.list = list;
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();

    }



    /**
     * Holds the child views of one inflated row, so findViewById runs only when a row is first
     * inflated, not on every rebind.
     */
    public class ViewHolder {

        public ImageView thumbnail;
        public TextView code;
        public TextView videocode;
        public TextView uploaded;
        public TextView played;
        public RelativeLayout loading;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The singleton loader is configured here, before displayImage is called further down, and
        // this runs on every getView call.
        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(this.context).build();
        ImageLoader.getInstance().init(imageLoaderConfig);

        View rowView = convertView;

        // font
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "font/Lato-Light.ttf");
        Typeface tfb = Typeface.createFromAsset(getContext().getAssets(), "font/Lato-Bold.ttf");

        // A null convertView means the list has no recycled row to offer. The row is inflated with
        // attachToRoot false because the list adds the row itself.
        if (rowView == null) {

            LayoutInflater inflater = this.context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.list_item_layout_video, parent, false);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.thumbnail = (ImageView) rowView.findViewById(R.id.thumbnail);
            viewHolder.code = (TextView) rowView.findViewById(R.id.code);
            viewHolder.videocode = (TextView) rowView.findViewById(R.id.videocode);
            viewHolder.uploaded = (TextView) rowView.findViewById(R.id.uploaded);
            viewHolder.played = (TextView) rowView.findViewById(R.id.played);
            viewHolder.loading = (RelativeLayout) rowView.findViewById(R.id.loading);
            // The holder is stored in the tag so that recycled rows can recover it at the getTag
            // call below without new lookups.
            rowView.setTag(viewHolder);


        }

        Video v = getItem(position);
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // A video whose mp4 field has no ".mp4" gets the overlay, and one whose field contains it
        // does not. Both branches set visibility explicitly so that a recycled row never keeps the
        // previous item's state.
        if(!v.mp4.contains(".mp4")){
            holder.loading.setVisibility(View.VISIBLE);
        }
        else{
            holder.loading.setVisibility(View.GONE);
        }

        if (holder.thumbnail != null && !holder.thumbnail.equals("")) {

            // The load runs asynchronously and all four callbacks are empty, so success or failure
            // of a thumbnail does not change anything else in the row.
            ImageLoader.getInstance().displayImage(v.thumbnail, holder.thumbnail, displayOptions,  new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }

        // A parse failure yields a null Date, and the formatter then returns an empty string, so
        // such a row shows a blank upload date instead of failing.
        Date d = convertStringToDate(v.uploaded);
        String data = convertDateToString(d);

        // set values
        holder.code.setText("Code: ");
        holder.videocode.setText(v.videocode);
        holder.uploaded.setText(data);
        // The icon goes on the left side with its intrinsic size, and it is set again on every
        // bind along with the text.
        holder.uploaded.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_calendar, 0, 0, 0);
        holder.played.setText(v.played);
        holder.played.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_eye, 0, 0, 0);

        holder.code.setTypeface(tf);
        holder.videocode.setTypeface(tfb);
        holder.uploaded.setTypeface(tf);
        holder.played.setTypeface(tf);
        return rowView;

    }

    /**
     * Parses the server timestamp pattern; on ParseException the stack trace is printed and null
     * is returned.
     */
    private Date convertStringToDate(String dtStart){

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(dtStart);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Keeps only day, month and year, with the day first, and drops the time. Any exception,
     * including the one from a null date, leaves the initial empty string as the result.
     */
    private String convertDateToString(Date date){

        String dateString = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        try{
            dateString = dateFormat.format(date);

        }catch (Exception ex ){
            ex.printStackTrace();

        }
        return dateString;
    }

}
