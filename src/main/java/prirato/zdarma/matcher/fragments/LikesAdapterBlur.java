/*
 * Fills RecyclerView cards with people whose photos are blurred and cut to a circle, whose name
 * text is hidden and whose taps do nothing. The list passed to the constructor is held as is, and
 * updateData refills it and tells the list to redraw. A socket.io Socket is built once per adapter
 * by the instance initializer; every bind connects it and detaching the adapter from its
 * RecyclerView disconnects it. The card layout depends on the device SDK level, and both layouts
 * are read through MyViewHolder's id lookups.
 */
package prirato.zdarma.matcher.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Years;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.CircleTransform;

public class LikesAdapterBlur extends RecyclerView.Adapter<LikesAdapterBlur.MyViewHolder> {
    /**
     * Shared by all cards of this adapter: onBindViewHolder connects it and
     * onDetachedFromRecyclerView disconnects it.
     */
    private Socket socket;
    private String username;
    /**
     * Held by reference, so updateData changes the caller's own list too.
     */
    private ArrayList<People> mDataset;
    public Context mContext;

    {
        try {
            socket = IO.socket("https://likes-backend.example/");
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mText;
        public CardView mCardView;
        public TextView mTextView;
        public ImageView mImageView;
        public ImageView mNotification;
        public ImageView mNotification2;
        /**
         * Looks up the card, text, photo and indicator views by id in whichever layout
         * onCreateViewHolder chose.
         */
        public MyViewHolder(View v) {
            super(v);
            mCardView = v.findViewById(R.id.card_view);
            mTextView = v.findViewById(R.id.tv_text);
            mImageView = v.findViewById(R.id.iv_image);
            mNotification = v.findViewById(R.id.notification);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public LikesAdapterBlur(ArrayList<People> myDataset, Context context) {
        mDataset = myDataset;
        mContext = context;
        // Loads Joda-Time's zone data so that DateTime.now() and new LocalDate() in
        // onBindViewHolder can resolve the default zone.
        JodaTimeAndroid.init(context);
    }

    /**
     * Clears and refills the same list in place, then notifyDataSetChanged rebinds every visible
     * card.
     */
    public void updateData(ArrayList<People> viewModels) {
        mDataset.clear();
        mDataset.addAll(viewModels);
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public LikesAdapterBlur.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {

        // Devices at API 19 (KITKAT) or lower get small_card_item, and later ones get
        // card_item_grid.
        View v;
        // create a new view
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.small_card_item, parent, false);
        else // Build.VERSION.SDK_INT >= 20
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_item_grid, parent, false);
        return new MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {


        // A position past the end leaves the recycled card as it was; for example, size 3 with
        // position 3 returns here.
        if (mDataset.size() <= position || mDataset.size() == 0)
            return;

        // - get element from your dataset at this position
        final People u;
        try {
            u = mDataset.get(position);
            // A null entry is sent to the catch below, which logs it and returns without touching
            // the card.
            if (u == null)
                throw new Exception("Out of boundaries");
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // - replace the contents of the view with that element
        String onl = u.getOnline();

        String imageUrl = u.getPicture();
        Boolean isMale = u.getGender();


        DateTime date = DateTime.now();
        // Both limits are in epoch seconds, to match the online value. For example, with now at
        // 1,000,000 s, dateMinutesBack is 998,200 and dateMinutes is 956,800, so an online value
        // of 999,000 picks online_1 and 960,000 picks not_online_1.
        Long dateMinutesBack  = date.minusMinutes(30).getMillis()/1000;
        Long dateMinutes = date.minusMinutes(720).getMillis()/1000;

        try {
            Long online = Long.parseLong(onl);
            if (online > dateMinutesBack){
                holder.mNotification.setVisibility(View.VISIBLE);
                Picasso.with(mContext)
                        .load(R.drawable.online_1)
                        .into(holder.mNotification);
            }
            else if (online > dateMinutes){
                holder.mNotification.setVisibility(View.VISIBLE);
                Picasso.with(mContext)
                        .load(R.drawable.not_online_1)
                        .into(holder.mNotification);
            }
            else {
                holder.mNotification.setVisibility(View.GONE);
            }

            // the blurred list never shows the online indicator
            holder.mNotification.setVisibility(View.GONE);
        }
        catch (Exception e){
            e.printStackTrace();
        }


        String user_birthday = u.getUser_birthday();


        try {
            // The birthday is read as epoch seconds and turned into millis for Date, and year,
            // month and day are then formatted in the default time zone. For example, 0 gives
            // 1970-01-01 in UTC.
            Long birth = Long.parseLong(user_birthday);
            Date time = new Date(birth * 1000L);
            SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
            String year = formatYear.format(time);

            SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
            String month = formatMonth.format(time);

            SimpleDateFormat formatDay = new SimpleDateFormat("dd");
            String day = formatDay.format(time);

            LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            LocalDate now = new LocalDate();
            Years.yearsBetween(dt, now);

            // The name is still written to the view, but GONE hides it and frees its space in the
            // layout.
            holder.mTextView.setText(u.getFirst_name());
            holder.mTextView.setVisibility(View.GONE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // This runs on every bind, so scrolling calls it many times. Only detaching the adapter
        // disconnects the socket.
        socket.connect();

        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                // clicks on blurred cards do nothing
            }
        });

        // put image to the imageview.
        if (!imageUrl.equals("")) {
            // Picasso applies transforms in the order given: blur (radius 20, sampling 3) on the
            // full bitmap, then the circle crop. Cropping last leaves the circle's edge sharp.
            Picasso.with(mContext)
                    .load(imageUrl)
                    .transform(new BlurTransformation(mContext,20,3))
                    .transform(new CircleTransform())
                    .into(holder.mImageView);
        }
        else { // no picture available
            // Placeholders are shown unblurred. A load still pending for the holder's earlier
            // person is dropped first.
            Picasso.with(mContext).cancelRequest(holder.mImageView);
            // isMale is a Boolean, and the else-if below handles false.
            if (isMale){
                Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.placeholder_male);
                RoundedBitmapDrawable drw =
                        RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                // Placeholders stay square, unlike the circle-cropped photos.
                drw.setCircular(false);
                holder.mImageView.setImageDrawable(drw);
            }
            else if (!isMale) {
                Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.placeholder_female);
                RoundedBitmapDrawable drw =
                        RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                drw.setCircular(false);
                holder.mImageView.setImageDrawable(drw);
            }
        }
    }

    /**
     * Bound cards connect the socket; an adapter taken off its list lets it go. Binding connects it
     * again.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Closes the connection that bound cards opened.
        socket.disconnect();
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {

        // Every item is counted, with no cap on the list size.
        if (mDataset != null)
          return mDataset.size();
        else
            return 0;
    }

    /**
     * Shows s as a long toast. Any exception from Toast is logged and does not reach the caller.
     */
    private void makeToast(String s)
    {
        try {
            Toast.makeText(mContext,
                    s,
                    Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
